/*
 * Checks XML decoding and the define-driven transform. XMLDecoder turns XML into maps and lists at
 * different field and level settings. A Transformer built from DEFINE, read from a temporary file
 * or from an already parsed map, rewrites the tree. Results are compared after BONPackerTest.norm
 * or a BON round trip.
 */
package org.ixtetix.bon;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransformerTest
{
	static final String DEFINE = "{\"widget\": {\"@prototype\": \"Widget\", \"width\": {\"type\": \"int\"},"
			+ " \"color\": {\"type\": \"int\"}},"
			+ " \"button\": {\"@prototype\": \"Button\", \"@inherit\": \"Widget\","
			+ " \"key\": {\"type\": \"hashcode\"}, \"kind\": {\"type\": \"enum\", \"enum\": {\"push\": 1, \"toggle\": 2}},"
			+ " \"flags\": {\"type\": \"combine\", \"enum\": {\"a\": 1, \"b\": 2, \"c\": 4}},"
			+ " \"label\": {\"type\": \"text\"}, \"tags\": {\"type\": \"array\", \"regex\": \";\"},"
			+ " \"words\": {\"merge\": true, \"element\": {\"type\": \"array\", \"regex\": \" \"}},"
			+ " \"on\": {\"type\": \"boolean\"}, \"style\": {\"type\": \"object\"}, \"count\": {\"type\": \"string\"}}}";
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	static Object decode(String xml, boolean elementAsField, int indexedLevel) throws Exception
	{
		return new XMLDecoder(new ByteArrayInputStream(xml.getBytes())).decode(elementAsField, indexedLevel);
	}
	
	/**
	 * Arguments alternate key and value, and LinkedHashMap keeps their order; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	static Map map(Object... pairs)
	{
		Map map = new LinkedHashMap();
		for(int i = 0; i < pairs.length; i += 2)
			map.put(pairs[i], pairs[i + 1]);
		return map;
	}
	
	File defineFile() throws IOException
	{
		File file = tmp.newFile("define.json");
		Files.write(file.toPath(), DEFINE.getBytes());
		return file;
	}
	
	@Test
	public void xmlToTransformedBONAndBack() throws Exception
	{
		Object tree = new XMLDecoder(new ByteArrayInputStream(
				"<button id=\"ok\" width=\"120\" label=\"Sch&#246;n\">Go</button>".getBytes("UTF-8"))).decode();
		byte[] bytes = BONPackerTest.pack(new Transformer(defineFile()).transform(tree, null), 0);
		// &#246; decodes to ö, width becomes a Long through the int type, the element text lands
		// under content, and the tag button becomes Button from the define.
		Object expected = Arrays.asList(map("prototype", "Button", "id", "ok", "width", 120L, "label", "Sch\u00f6n",
				"content", "Go"));
		assertEquals(expected, BONPackerTest.norm(BONPackerTest.unpack(bytes)));
	}
	
	@Test
	public void decoderPlacesElementsByLevel() throws Exception
	{
		String xml = "<panel title=\"A &amp; B\">\n <button id=\"ok\">Go &lt;now&gt;</button>\n"
				+ " <label>x</label><label>y</label>\n</panel>";
		Map button = map("prototype", "button", "id", "ok", "content", "Go <now>");
		List elements = Arrays.asList(button, map("prototype", "label", "content", "x"),
				map("prototype", "label", "content", "y"));
		Map panel = map("prototype", "panel", "title", "A & B", "elements", elements);
		// Level 0 wraps the root in a list, and whitespace-only text between children appears
		// nowhere in the result.
		assertEquals(Arrays.asList(panel), decode(xml, false, 0));
		
		panel.remove("prototype");
		assertEquals(panel, decode(xml, false, 1));
		
		// As fields, the child with an id keeps its whole map under that id, while the two labels
		// lose their prototype and gather in a list under their tag.
		Map fields = map("title", "A & B", "ok", button, "label", Arrays.asList(map("content", "x"), map("content", "y")));
		assertEquals(fields, decode(xml, true, 0));
		
		try
		{
			decode("<a><b></a>", false, 0);
			fail("not well formed");
		}
		catch(BONException e)
		{
		}
	}
	
	@Test
	public void defineTypesAndInheritance() throws Exception
	{
		Map src = map("prototype", "button", "width", "120", "color", "#ff0000", "key", "ok", "kind", "toggle",
				"flags", "a,c", "label", "Sch\u00f6n", "tags", "x;y", "on", "true",
				"style", "color: rgb(255, 0, 0); margin: 2px", "count", 5L, "words", Arrays.asList("a b", "c"),
				"plain", "as is");
		// Worked values: toggle gives 2, a,c gives 1|4 = 5, #ff0000 gives the int 0xFFFF0000
		// widened to long, count 5L becomes the string 5, and words splits each element at a space
		// and merges the parts.
		Map expected = map("prototype", "Button", "width", 120L, "color", 0xFFFFFFFFFFFF0000L, "key",
				(long)BONObject.hashString("ok"), "kind", 2L, "flags", 5L, "label", "Sch\u00f6n", "tags",
				Arrays.asList("x", "y"), "on", true, "style", map("color", "#ff0000", "margin", "2px"), "count", "5",
				"words", Arrays.asList("a", "b", "c"), "plain", "as is");
		
		Transformer[] transformers = {new Transformer(defineFile()),
				new Transformer((Map)JSONValue.parse(new StringReader(DEFINE)))};
		for(Transformer transformer : transformers)
		{
			Map dest = (Map)transformer.transform(new LinkedHashMap(src), null);
			assertTrue(dest.get("label") instanceof BONText);
			assertEquals(expected, BONPackerTest.norm(dest));
			// The boolean type also accepts the number 1.
			assertEquals(true, ((Map)transformer.transform(map("prototype", "button", "on", 1), null)).get("on"));
		}
	}
	
	@Test
	public void badDefineThrowsIOException() throws Exception
	{
		try
		{
			// Construction reads the define at once, so a missing file fails here.
			new Transformer(new File(tmp.getRoot(), "missing.json"));
			fail("missing define file");
		}
		catch(IOException e)
		{
		}
		
		try
		{
			// Valid JSON whose top level is an array is rejected too.
			new Transformer(new ByteArrayInputStream("[1, 2]".getBytes()));
			fail("define is not an object");
		}
		catch(IOException e)
		{
		}
	}
}
