/*
 * Parses the whole document, then scans only the direct children of the first dict (or of the root
 * when there is none), keeping one pending key. A key element sets it; the next non-key element
 * uses it up. A duplicate key overwrites the earlier value, and parse errors escape the
 * constructor.
 */
package com.velbevik.tools;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a flat property-list dictionary: each key element is paired with the value element that
 * follows it, e.g. &lt;key&gt;12&lt;/key&gt;&lt;string&gt;A&lt;/string&gt; gives 12 → A.
 */
public final class PlistParser {

    public final HashMap<String, String> dictionary = new HashMap<>();

    public PlistParser(InputSource source, String keyTag, String valueTag) throws Exception {
        final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
        final NodeList dicts = document.getElementsByTagName("dict");
        final Node dict = dicts.getLength() > 0 ? dicts.item(0) : document.getDocumentElement();
        String key = null;
        for (Node node = dict.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (keyTag.equals(node.getNodeName())) {
                key = node.getTextContent().trim();
            } else if (key != null) {
                if (valueTag.equals(node.getNodeName())) {
                    dictionary.put(key, node.getTextContent().trim());
                }
                // Example with valueTag "string": key 12, then integer 3, then string A stores
                // nothing.
                key = null;
            }
        }
    }
}
