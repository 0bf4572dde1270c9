/*
 * Turns an XML stream into nested DupKeysMaps. Each element name is a key in its parent's map,
 * mapping to its text for a leaf or to a child map otherwise, and repeated names become lists
 * through DupKeysMap.put. mapStack holds the open containers by depth and nameStack holds the open
 * names. For <a><b>1</b><c>2</c></a> the root is {a={b=1, c=2}}.
 */
package com.mimelor.common.sax;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXHandler extends DefaultHandler {
  private Map map = new DupKeysMap();
  private String elementName = null;
  private StringBuffer textBuffer = null;
  private ArrayList mapStack = new ArrayList();
  private int depth;
  private ArrayList nameStack = new ArrayList();

  public SAXHandler() {
    // Initial root level
    // 设置深度初始值
    mapStack.add(0, map);
    depth = 1;
    nameStack.add(0, "root");
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    if (textBuffer == null) {
      textBuffer = new StringBuffer();
    }
    // SAX may deliver one text node in several calls, so the pieces are appended.
    textBuffer = textBuffer.append(ch, start, length);
  }

  public void endElement(String uri, String localName, String qName) throws
      SAXException {
    try {
      // 当该节点是叶节点的时候，就将其文本内容加到当前层的map中去。
      if (elementName.equals(qName) && textBuffer != null) {
        map.put(elementName, textBuffer.toString());
        textBuffer = null;
      }
      // 移除下一层的容器，返回上一层
      if (depth < mapStack.size() && mapStack.get(depth) != null) {
        mapStack.remove(depth);
      }
      depth--;

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public Map getMap() {
    // 获得根节点的map
    return (Map) mapStack.get(0);
  }

  public Map parse(InputStream inputStream) throws
      ParserConfigurationException,
      SAXException, IOException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    SAXParser saxParser = factory.newSAXParser();
    // 为xml流文件，加载此解析handler
    saxParser.parse(inputStream, this);
    // The stacks are not reset, so a second parse on the same instance adds to the same root map.
    return getMap();
  }

  public void setMap(Map map) {
    this.map = map;
  }


  // 处理事件。当遇到xml节点的时候，就需要处理。创建或者处理事件。
  public void startElement(String uri, String localName, String qName,
                           Attributes atts) throws SAXException {
    elementName = qName;
    // Text seen before this element, such as the indentation after its parent's tag, is not part
    // of its value.
    textBuffer = null;
    // 请注意nameStack的处理，他在endElement中没有被处理，可以造成垃圾堆积，应该在endElement中处理
    // 任何时候遇到新节点上：将新的节点存放入nameStacks中。
    if (depth < nameStack.size()) {
      nameStack.set(depth, qName);
    }
    else {
      nameStack.add(depth, qName);
    }
    // 深度大和当前mapstack中的节点时候，就清除该节点数据，这一步很重要。
    if (depth < mapStack.size() && mapStack.get(depth) != null) {
      mapStack.remove(depth);
    }
    // 深度大于实际mapstack的深度的时候。深度会减一，当深度等于mapStack的长度时候，那么就要新建新的节点做为记录内容的容器。也就是深度大于mapstack的长度的时候，就要在mapstack中添加模拟节点。否则就要合并模拟节点，换句话来说，当前节点下的新遇到的节点应该跟此节点记录在统一hashmap中。当前的节点数据，也记录在同一容器中。
    if ( (depth - 1) < mapStack.size() && mapStack.get(depth - 1) != null) {
      map = (DupKeysMap) mapStack.get(depth - 1);
    }
    else {
      // This is the first child of the element at depth - 1: its container is created and put into
      // the map one level up under the parent's name, replacing the null placeholder or appending
      // if the name repeats.
      map = new DupKeysMap();
      mapStack.add(depth - 1, map);
      ( (DupKeysMap) mapStack.get(depth - 2)).put(nameStack.get(depth - 1), map);
    }
    // The placeholder keeps the name present even for an empty element; text or a child map later
    // replaces or extends it.
    map.put(qName, null);
    depth++;
  }

}
