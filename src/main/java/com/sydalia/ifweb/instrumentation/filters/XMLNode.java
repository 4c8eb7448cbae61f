package com.sydalia.ifweb.instrumentation.filters;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An element of a configuration file: its name, trimmed text, attributes and element children.
 * Files are read with the JDK's SAX parser.
 */
public class XMLNode
{
	public String tagName;
	public String text;
	private final Map m_attributes = new LinkedHashMap();
	private final List m_children = new ArrayList();

	public XMLNode(String name)
	{
		tagName = name;
	}

	/**
	 * Builds the tree of nodes while the parser reads the file.
	 */
	private static class TreeBuilder extends DefaultHandler
	{
		private final List m_open = new ArrayList();
		private final List m_texts = new ArrayList();
		XMLNode m_root;

		public void startElement(String uri, String localName, String qName, Attributes attributes)
		{
			XMLNode node = new XMLNode(qName);
			for (int i = 0; i < attributes.getLength(); i++)
				node.setAttribute(attributes.getQName(i), attributes.getValue(i));
			if (m_open.isEmpty())
				m_root = node;
			else
				((XMLNode)m_open.get(m_open.size() - 1)).addChild(node);
			m_open.add(node);
			m_texts.add(new StringBuffer());
		}

		public void characters(char[] ch, int start, int length)
		{
			if (!m_texts.isEmpty())
				((StringBuffer)m_texts.get(m_texts.size() - 1)).append(ch, start, length);
		}

		public void endElement(String uri, String localName, String qName)
		{
			XMLNode node = (XMLNode)m_open.remove(m_open.size() - 1);
			node.setText(m_texts.remove(m_texts.size() - 1).toString());
		}
	}

	/**
	 * @return the root element of the file
	 * @throws Exception when the file cannot be read or is not well-formed XML
	 */
	public static XMLNode parseXML(String file) throws Exception
	{
		TreeBuilder builder = new TreeBuilder();
		SAXParserFactory.newInstance().newSAXParser().parse(new File(file), builder);
		return builder.m_root;
	}

	/**
	 * Writes the node and its children as indented XML.
	 */
	public static void printXML(XMLNode node, Writer writer) throws IOException
	{
		print(node, writer, "");
		writer.flush();
	}

	private static void print(XMLNode node, Writer writer, String indent) throws IOException
	{
		writer.write(indent + "<" + node.tagName);
		for (Iterator it = node.m_attributes.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry attribute = (Map.Entry)it.next();
			writer.write(" " + attribute.getKey() + "=\"" + InstanceContext.escapeHtml((String)attribute.getValue()) + "\"");
		}
		if (node.m_children.isEmpty())
		{
			writer.write(">" + InstanceContext.escapeHtml(node.text == null ? "" : node.text) + "</" + node.tagName + ">" + Constants.NEW_LINE_STR);
			return;
		}
		writer.write(">" + Constants.NEW_LINE_STR);
		for (Iterator it = node.m_children.iterator(); it.hasNext();)
			print((XMLNode)it.next(), writer, indent + "  ");
		writer.write(indent + "</" + node.tagName + ">" + Constants.NEW_LINE_STR);
	}

	public String getName()
	{
		return tagName;
	}

	public String getText()
	{
		return text;
	}

	/**
	 * Sets the text, trimmed.
	 * @return this node
	 */
	public XMLNode setText(String text)
	{
		this.text = text == null ? null : text.trim();
		return this;
	}

	/**
	 * @return the element children, in file order; never null
	 */
	public List getChildren()
	{
		return m_children;
	}

	public void addChild(XMLNode child)
	{
		m_children.add(child);
	}

	/**
	 * @return the attribute's value, or null when it is absent
	 */
	public String getAttributeValue(String name)
	{
		return (String)m_attributes.get(name);
	}

	public void setAttribute(String name, String value)
	{
		m_attributes.put(name, value);
	}
}
