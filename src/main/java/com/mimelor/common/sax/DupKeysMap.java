/*
 * Keeps every value put under a key: the second put turns the entry into a list, and getDupValue
 * walks that list one value per call. The cursor (valueIterator, lastKey) is shared by all keys,
 * so asking for a different key restarts the walk.
 */
package com.mimelor.common.sax;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DupKeysMap extends HashMap implements IDupKeysMap{
  Iterator valueIterator;
  Object lastKey;

  public DupKeysMap() {
  }

  public Object getDupValue(Object key) {
    Object value = super.get(key);
    if (value != null && value instanceof List) {
      if (lastKey == null || !lastKey.equals(key)) {
        valueIterator = ( (List) value).iterator();
        lastKey = key;
      }
      while (valueIterator.hasNext()) {
        Object res = valueIterator.next();
        // Nulls in the list, such as the placeholders SAXHandler puts, are skipped.
        if (res != null) {
          return res;
        }
      }
      return null;
    }
    // A plain value is returned once; further calls with the same key get null.
    if (lastKey != null && lastKey.equals(key)) {
      return null;
    }
    lastKey = key;
    return value;
  }

  public Object put(Object key, Object value) {
    Object existing = super.get(key);
    if (existing != null && existing instanceof List) {
      List values = (List) existing;
      values.add(value);
    }
    else if (existing != null) {
      List values = new ArrayList();
      values.add(existing);
      values.add(value);
      super.put(key, values);
    }
    else {
      super.put(key, value);
    }
    return value;
  }

}
