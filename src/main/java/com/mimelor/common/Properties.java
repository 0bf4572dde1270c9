/*
 * Looks up a named value in an XML file whose path is read once, from the
 * excellence.system.property system property, when the class initializes. Each call parses the
 * file again.
 */
package com.mimelor.common;

import org.apache.commons.lang.StringUtils;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Properties {
	static final String SYSTEM_PROPERTY_FILE = System
			.getProperty("excellence.system.property");

	public Properties() {
	}

	/**
	 * 返回默认文件中的值
	 * */
	public static String getProperty(String key) throws Exception {
		DOMParser parser = new DOMParser();
		try {
			parser.parse(SYSTEM_PROPERTY_FILE);
			Document doc = parser.getDocument();
			Element root = doc.getDocumentElement();
			NodeList nl = root.getElementsByTagName("property");
			// The first property element whose name attribute equals key wins. An empty element
			// gives a null first child, which fails and is caught, yielding null.
			for (int i = 0; i < nl.getLength(); i++) {
				Element element = (Element) nl.item(i);
				if (element.getAttribute("name").equals(key)) {
					Text text = (Text) element.getFirstChild();
					return StringUtils.trim(text.getNodeValue());
				}
			}
			return null;

		} catch (Exception e) {
			return null;
		}
	}
}
