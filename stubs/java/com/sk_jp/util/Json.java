/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.util.Json): written from its callers
 * in this project, only the members they call.
 */
package com.sk_jp.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JsonHierarchicalStreamDriver;

/**
 * Writes an object's fields as JSON (through XStream's JSON driver; write only).
 */
public class Json {

	private static final XStream XSTREAM = new XStream(new JsonHierarchicalStreamDriver());

	public static String toString(Object o) {
		return XSTREAM.toXML(o);
	}
}
