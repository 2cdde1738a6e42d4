/*
 * Checks that XmlWriter's static helpers write nested elements to a PrintStream, indented two
 * spaces per level. Escaped text keeps &, <, > and quotes as entities, a null attribute value is
 * left out of the tag, and an element with only attributes closes itself.
 */
package com.zalnoren.profiler.model;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class XmlWriterTest {

	@Test
	public void writesNestedElementsWithEscapedValuesAndOmitsNullAttributes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(bytes, true);
		String[] names = { "id", "name", "loader" };

		// the way ClassInfo and ThreadInfo print: free text goes through escape, a missing
		// loader is null
		XmlWriter.startElement(out, 1, "class", names,
				new String[] { "7", XmlWriter.escape("Map<K,V> & \"co\""), null });
		XmlWriter.writeElement(out, 2, "interface", new String[] { "id" }, new String[] { "9" });
		// The text form escapes its value itself, unlike the attribute values above, which go
		// through escape first and come out escaped only once.
		XmlWriter.writeElement(out, 2, "vmVendor", "A&B");
		XmlWriter.endElement(out, 1, "class");

		String nl = System.lineSeparator();
		assertEquals("  <class id=\"7\" name=\"Map&lt;K,V&gt; &amp; &quot;co&quot;\">" + nl
				+ "    <interface id=\"9\"/>" + nl
				+ "    <vmVendor>A&amp;B</vmVendor>" + nl
				+ "  </class>" + nl, bytes.toString());
	}
}
