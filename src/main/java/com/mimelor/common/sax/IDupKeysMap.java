/*
 * Map whose getDupValue returns a key's repeated values one call at a time.
 */
package com.mimelor.common.sax;

import java.util.Map;

public interface IDupKeysMap extends Map{
  public Object getDupValue(Object key);
}
