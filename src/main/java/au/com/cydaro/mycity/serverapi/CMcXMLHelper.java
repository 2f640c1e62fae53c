/*
 * Static helpers that read text, attributes and child elements from a W3C DOM tree. Most lookups
 * use the first element with a given tag and catch failures, so callers get an empty string rather
 * than an exception. getResultMessage picks an rm_ tag for an app language and uses
 * getSingleNodeValue for the lookup.
 */
package au.com.cydaro.mycity.serverapi;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CMcXMLHelper {
	/**
	 * Returns the first child node of the first element named name anywhere in the document, or
	 * null when there is no such element or it has no children.
	 */
	public static Node getSingleNode(Document dom, String name) {
		Node node = null;
		NodeList nl = dom.getElementsByTagName(name);

		
		if (nl.getLength() > 0) {
			node = nl.item(0);
			if (node.getChildNodes() != null) {
				node = node.getFirstChild();
			}
			else {
				node = null;
			}
		}

		return node;
	}
	
	/**
	 * Same as the Document form, but it searches only below the given element.
	 */
	public static Node getSingleNode(Element dom, String name) {
		Node node = null;
		NodeList nl = dom.getElementsByTagName(name);

		if (nl.getLength() > 0) {
			node = nl.item(0);
			if (node.getChildNodes() != null) {
				node = node.getFirstChild();
			}
			else {
				node = null;
			}
		}

		return node;
	}
	
	/**
	 * Only the first child's node value is read, so when that child is itself an element the
	 * result is null, not its text.
	 */
	public static String getSingleNodeValue(Element dom, String name) {
		String string = "";
		
		try {
			NodeList nl = dom.getElementsByTagName(name);
			if (nl.getLength() > 0) {
				Node node = nl.item(0);
				
				if (node.getChildNodes() != null) {
					string = node.getFirstChild().getNodeValue();
				}
			}		
		}
		catch(Exception e) {
			// a missing or empty element yields the empty string
		}

		return string;
	}
	
	public static String getSingleNodeValue(Document dom, String name) {
		String string = "";
		
		try {
			NodeList nl = dom.getElementsByTagName(name);
			if (nl.getLength() > 0) {
				Node node = nl.item(0);
				
				if (node.getChildNodes() != null) {
					string = node.getFirstChild().getNodeValue();
				}
			}		
		}
		catch(Exception e) {
			// a missing or empty element yields the empty string
		}

		return string;
	}
	
	/**
	 * Scans only direct children in document order, unlike getElementsByTagName, which walks all
	 * descendants.
	 */
	public static List<Element> getChildrenByTagName(Element parent, String name) {
        List<Element> nodeList = new ArrayList<Element>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                nodeList.add((Element) child);
            }           
        }  
        return nodeList;
    }
	
	/**
	 * If the element exists but lacks the attribute, getNamedItem returns null and the dereference
	 * throws. The exception is printed and the empty string is returned.
	 */
	public static String getAttribute(Document dom, String name, String attr) {
		String string = "";
		try {
			NodeList nl = dom.getElementsByTagName(name);
			if (nl.getLength() > 0) {
				Node node = nl.item(0);
				Node attrNode = node.getAttributes().getNamedItem(attr);
				string = attrNode.getNodeValue();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return string;
	}
	
	/**
	 * English and the fallback both read rm_local. getSingleNodeValue returns an empty string
	 * rather than null for a missing tag, so the fallback runs only when language matches none of
	 * the four constants.
	 */
	public static String getResultMessage(Document dom, String language) {
		String message = null;
		
		if (language.equals(CMcConstant.APP_LANG_KO)) {
			message = getSingleNodeValue(dom, "rm_ko");
		}
		else if (language.equals(CMcConstant.APP_LANG_EN)) {
			message = getSingleNodeValue(dom, "rm_local");
		}
		else if (language.equals(CMcConstant.APP_LANG_ZH_HANS)) {
			message = getSingleNodeValue(dom, "rm_zhs");
		}
		else if (language.equals(CMcConstant.APP_LANG_ZH_HANT)) {
			message = getSingleNodeValue(dom, "rm_zht");
		}
		
		if (message == null) {
			message = getSingleNodeValue(dom, "rm_local");
		}
		
		return message;
	}
}
