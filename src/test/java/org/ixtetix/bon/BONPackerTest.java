package org.ixtetix.bon;

import static org.ixtetix.bon.BONConst.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ixtetix.bon.parser.BONParser;
import org.ixtetix.bon.parser.ContentHandler;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BONPackerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	static byte[] pack(Object value, int flag) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new BONPacker(out).pack(value, flag);
		return out.toByteArray();
	}
	
	static Object unpack(byte[] bytes) throws Exception
	{
		return new BONUnpacker().unpack(new ByteArrayInputStream(bytes));
	}
	
	/**
	 * As a network stream may: each read hands out one byte and each skip passes one.
	 */
	static Object unpackByteByByte(byte[] bytes) throws Exception
	{
		InputStream in = new FilterInputStream(new ByteArrayInputStream(bytes))
		{
			public int read(byte[] b, int off, int len) throws IOException
			{
				return super.read(b, off, Math.min(len, 1));
			}
			
			public long skip(long n) throws IOException
			{
				return super.skip(Math.min(n, 1));
			}
		};
		return new BONUnpacker().unpack(in);
	}
	
	/**
	 * Whole numbers as Long, Float and Double as Double, BONText as String, so that a tree compares
	 * with what comes back.
	 */
	static Object norm(Object value)
	{
		if(value instanceof Map)
		{
			Map map = new LinkedHashMap();
			for(Iterator iter = ((Map)value).entrySet().iterator(); iter.hasNext(); )
			{
				Map.Entry entry = (Map.Entry)iter.next();
				map.put(entry.getKey(), norm(entry.getValue()));
			}
			return map;
		}
		if(value instanceof List)
		{
			List list = new ArrayList();
			for(Iterator iter = ((List)value).iterator(); iter.hasNext(); )
				list.add(norm(iter.next()));
			return list;
		}
		if(value instanceof Float || value instanceof Double)
			return ((Number)value).doubleValue();
		if(value instanceof Number)
			return ((Number)value).longValue();
		if(value instanceof BONText)
			return new String(((BONText)value).getBytes(), StandardCharsets.UTF_8);
		return value;
	}
	
	@Test
	public void treeComesBackInEachByteOrderAndForm() throws Exception
	{
		List items = new ArrayList();
		for(int i = 0; i < 40; i++)
			items.add("item number " + i);
		Map child = new LinkedHashMap();
		child.put("prototype", 0x12345600);
		child.put("x", 1);
		Map tree = new LinkedHashMap();
		tree.put("prototype", "Button");
		tree.put("name", "ok");
		tree.put("text", new BONText("h\u00e9llo \u4e16\u754c"));
		tree.put("ints", Arrays.asList(100, -5, -100, 200, -1000, 40000, -100000, 3000000000L, 4294967396L,
				5000000000L, -5000000000L));
		tree.put("f", 0.25f);
		tree.put("d", 1.5);
		tree.put("on", true);
		tree.put("none", null);
		tree.put("items", items);
		tree.put("child", child);
		
		Map expected = (Map)norm(tree);
		((Map)expected.get("child")).put("prototype", "12345600");
		int[] flags = {0, FLAG_BIG_ENDIAN, FLAG_USE_UTF8, FLAG_USE_UTF8 | FLAG_BIG_ENDIAN, FLAG_INDEXED,
				FLAG_INDEXED | FLAG_BIG_ENDIAN};
		for(int flag : flags)
		{
			assertEquals("flag " + flag, expected, norm(unpack(pack(tree, flag))));
			assertEquals("flag " + flag, expected, norm(unpackByteByByte(pack(tree, flag))));
		}
	}
	
	@Test
	public void prototypeKeepsTheFieldsAfterIt() throws Exception
	{
		Map named = new LinkedHashMap();
		named.put("prototype", "Kn\u00f6pfe");
		named.put("a", 1);
		Map unnamed = new LinkedHashMap();
		unnamed.put("prototype", null);
		unnamed.put("b", 2);
		Map tree = new LinkedHashMap();
		tree.put("named", named);
		tree.put("unnamed", unnamed);
		tree.put("c", 3);
		
		Map expected = (Map)norm(tree);
		((Map)expected.get("named")).put("prototype", new String("Kn\u00f6pfe".getBytes()));
		((Map)expected.get("unnamed")).remove("prototype");
		assertEquals(expected, norm(unpack(pack(tree, 0))));
		assertEquals(expected, norm(unpack(pack(tree, FLAG_INDEXED))));
	}
	
	@Test
	public void hashedKeysComeBackAsHexOfTheirHash() throws Exception
	{
		Map tree = new LinkedHashMap();
		tree.put("width", 3);
		tree.put("height", "4");
		Map expected = new LinkedHashMap();
		expected.put(Integer.toHexString(BONObject.hashString("width")), 3L);
		expected.put(Integer.toHexString(BONObject.hashString("height")), "4");
		assertEquals(expected, norm(unpack(pack(tree, FLAG_HASHED))));
		assertEquals(expected, norm(unpack(pack(tree, FLAG_HASHED | FLAG_INDEXED | FLAG_BIG_ENDIAN))));
	}
	
	@Test
	public void fileIsBinaryAndBONFileIsEmbedded() throws Exception
	{
		File bin = tmp.newFile("data.bin");
		Files.write(bin.toPath(), new byte[] {1, 2, 3});
		File inner = tmp.newFile("inner.bon");
		Files.write(inner.toPath(), pack(Arrays.asList("a", 1), 0));
		Map tree = new LinkedHashMap();
		tree.put("bin", bin);
		tree.put("inner", new BONFile(inner.getPath()));
		
		Map back = (Map)unpack(pack(tree, 0));
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[])back.get("bin"));
		assertEquals(norm(Arrays.asList("a", 1)), norm(back.get("inner")));
	}
	
	@Test
	public void arrayWriteWritesAsPackDoes() throws Exception
	{
		List list = Arrays.asList("a", 2, Arrays.asList(3));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BONArray.write(list, FLAG_BIG_ENDIAN, out);
		assertArrayEquals(pack(list, FLAG_BIG_ENDIAN), out.toByteArray());
		assertEquals(norm(list), norm(unpack(out.toByteArray())));
	}
	
	@Test
	public void parserDrivesACallersHandler() throws Exception
	{
		final StringBuilder events = new StringBuilder();
		ContentHandler handler = (ContentHandler)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {ContentHandler.class}, (proxy, method, args) -> {
					events.append(method.getName()).append(args == null ? " " : Arrays.toString(args) + " ");
					return true;
				});
		Map tree = new LinkedHashMap();
		tree.put("a", Arrays.asList(1, "x"));
		ByteArrayInputStream in = new ByteArrayInputStream(pack(tree, 0));
		in.skip(4);
		new BONParser(in).parse(handler, 0);
		assertEquals("startObject startField[a] startArray field[1] endField field[x] endField endArray endField "
				+ "endObject endField ", events.toString());
	}
	
	@Test
	public void badInputGivesNull() throws Exception
	{
		assertNull(unpack("BAD\0\u0001".getBytes()));
		assertNull(unpack("bo".getBytes()));
		assertNull(unpack(new byte[] {'b', 'o', 'n', 0, (byte)0xB2}));
		assertNull(unpack(new byte[] {'b', 'o', 'n', 0, (byte)0xAA, 1}));
		assertNull(unpack(new byte[] {'b', 'o', 'n', 0, (byte)0xC2, 1}));
		assertNull(unpack(new byte[] {'b', 'o', 'n', 0, (byte)0xC1, (byte)0xB4, 3, 0, 1}));
	}
	
	@Test
	public void byteFormsFollowTheComments() throws Exception
	{
		Map three = new LinkedHashMap();
		three.put("a", 1);
		three.put("b", 2);
		three.put("c", 3);
		byte[] bytes = pack(Arrays.asList(100, -5, -100, 200, "h\u00e9", three), 0);
		byte[] expected = {'b', 'o', 'n', 0, (byte)0xC6, 0x64, (byte)0xFB, (byte)0xA8, (byte)0x9C, (byte)0xAC,
				(byte)0xC8, (byte)0xA7, 4, 'h', (byte)0xC3, (byte)0xA9, 0, (byte)0x83};
		assertArrayEquals(expected, Arrays.copyOf(bytes, expected.length));
	}
	
	@Test
	public void hashRules()
	{
		assertEquals(0, BONObject.hashString("", 5));
		String classId = BONObject.hashClassNameToId("Button");
		assertTrue(classId.endsWith("00"));
		assertEquals(classId.substring(0, 6) + "07", BONObject.hashPropertyNameToId("Button", 7));
		assertNotEquals(BONObject.hashString("Button", 0), BONObject.hashString("Button", 1));
	}
}
