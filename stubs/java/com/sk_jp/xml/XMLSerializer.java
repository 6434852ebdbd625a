/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.xml.XMLSerializer): written from its
 * callers in this project, only the members they call.
 */
package com.sk_jp.xml;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.w3c.dom.Element;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.DomReader;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.thoughtworks.xstream.security.TypeHierarchyPermission;

/**
 * Objects to XML and back by their fields (through XStream). Reading accepts only the program's
 * own classes (org.lorrano.**) and the JDK value types they hold.
 */
public class XMLSerializer {

	private static final String DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

	private static final XStream XSTREAM = new XStream();
	static {
		XSTREAM.addPermission(NoTypePermission.NONE);
		XSTREAM.addPermission(NullPermission.NULL);
		XSTREAM.addPermission(PrimitiveTypePermission.PRIMITIVES);
		XSTREAM.addPermission(new TypeHierarchyPermission(Enum.class));
		XSTREAM.allowTypes(new Class<?>[] { String.class, Boolean.class, Character.class, Byte.class, Short.class,
				Integer.class, Long.class, Float.class, Double.class, BigDecimal.class, Timestamp.class, Date.class,
				Locale.class, Class.class, LinkedHashMap.class, HashMap.class, ArrayList.class });
		XSTREAM.allowTypesByWildcard(new String[] { "org.lorrano.**" });
	}

	/**
	 * @return the object as indented XML with an XML declaration (UTF-8).
	 */
	public static String toXML(Object o) {
		return toXML(o, true, true);
	}

	/**
	 * @param withDeclaration true to begin with an XML declaration (UTF-8)
	 * @param indent true for one element a line, indented; false for no white space between
	 *        elements
	 */
	public static String toXML(Object o, boolean withDeclaration, boolean indent) {
		StringWriter out = new StringWriter();
		if (withDeclaration) {
			out.write(DECLARATION);
		}
		HierarchicalStreamWriter writer = indent ? new PrettyPrintWriter(out) : new CompactWriter(out);
		XSTREAM.marshal(o, writer);
		writer.flush();
		return out.toString();
	}

	/**
	 * @return the object written by toXML.
	 * @throws com.thoughtworks.xstream.XStreamException when the text cannot be read or names a
	 *         type not allowed
	 */
	public static Object toObject(String xml) {
		return XSTREAM.fromXML(xml);
	}

	/**
	 * @return the object written by toXML, from its parsed root element.
	 */
	public static Object toObject(Element element) {
		return XSTREAM.unmarshal(new DomReader(element));
	}
}
