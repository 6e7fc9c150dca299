/*
 * Holds the current transaction's XML tree in a static field and reads direct children of its root
 * by name. setTree must run first, or every lookup fails on a null tree.
 */
package mirevel.engine.context;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * @title 当前交易的数据树，根节点下的子节点名为大写
 */
public class Etf
{
	private static Document tree;

	public static void setTree(Document document)
	{
		tree = document;
	}

	private static Element node(String name)
	{
		// element(name) returns only the first matching direct child, so later children with the
		// same name are never reached.
		return tree.getRootElement().element(name);
	}

	/**
	 * @param name 根节点下的子节点名
	 * @return 该节点的文本，没有该节点时为null
	 */
	public static String getChildValue(String name)
	{
		Element node = node(name);
		return node == null ? null : node.getText();
	}

	/**
	 * @param name 根节点下的子节点名
	 * @return 该节点的子节点列表，没有该节点时为null
	 */
	public static List<Element> childs(String name)
	{
		Element node = node(name);
		return node == null ? null : node.elements();
	}
}
