/*
 * Serializes a Java value tree into the binary format defined by BONConst. pack stores the flag
 * bits, resets the byte counter and writes the 4-byte magic, then write dispatches on the runtime
 * type and recurses through writeObject and writeArray for maps and lists. All output goes through
 * writeInt8 and writeBytes, and every multi-byte writer reads the flag field for byte order, so
 * pack must run before any other writer. In indexed mode, object and array children are first
 * serialized into a memory buffer so that their offsets are known before the index table written
 * ahead of them.
 */
package org.ixtetix.bon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class BONPacker
{
	/**
	 * Destination for pack; nested writers may instead target a temporary buffer passed as their
	 * out argument.
	 */
	private OutputStream outStream;
	/**
	 * Bytes passed through writeInt8 and writeBytes since the last pack, including those that went
	 * into temporary buffers.
	 */
	private long count;
	/**
	 * Option bits from BONConst.FLAG_*, fixed for the whole of one pack call.
	 */
	private int flag;
	
	public BONPacker(OutputStream out)
	{
		outStream = out;
		count = 0;
	}
	
	/**
	 * Can be called again on the same stream: each call restarts the counter and emits a fresh
	 * magic header before the value.
	 */
	public void pack(Object value, int flag) throws IOException, BONException
	{
		count = 0;
		
		this.flag = flag;
		
		String magic;
		if((flag & BONConst.FLAG_BIG_ENDIAN) == BONConst.FLAG_BIG_ENDIAN)
			magic = "BON\0";
		else
			magic = "bon\0";
		
		outStream.write(magic.getBytes());

		write(value, outStream);
	}
	
	/**
	 * OutputStream.write(int) keeps only the low 8 bits, so callers pass signed or wide ints and
	 * get their low byte, e.g. -5 becomes 0xFB.
	 */
	private void writeInt8(int b, OutputStream out) throws IOException
	{
		out.write(b);
		count++;
	}
	
	private void writeBytes(byte[] b, OutputStream out) throws IOException
	{
		out.write(b);
		count += b.length;
	}
	
	/**
	 * Branch order matters: Double and Float are tested before the generic Number case, and Map
	 * and List before BONFile and File; any type left unhandled becomes a single UNDEFINE byte.
	 */
	private void write(Object value, OutputStream out) throws IOException, BONException
	{
		if(value == null)
		{
			writeInt8(BONConst.VALUE_NULL, out);
		}
		else if(value instanceof BONText)
		{
			// The length is itself written through write, as a number, and counts the trailing
			// zero: five UTF-8 bytes give length 6, which is the single byte 0x06.
			if((flag & BONConst.FLAG_USE_UTF8) == BONConst.FLAG_USE_UTF8)
			{
				byte[] b = ((BONText)value).getBytes();
				writeInt8(BONConst.VALUE_STRING + BONConst.VALUE_TEXT_UTF8, out);
				write(b.length + 1, out);
				writeBytes(b, out);
				writeInt8(0, out);
			}
			else
			{
				writeInt8(BONConst.VALUE_STRING + BONConst.VALUE_TEXT_UCS2, out);
				
				byte[] b;
				if((flag & BONConst.FLAG_BIG_ENDIAN) == BONConst.FLAG_BIG_ENDIAN)
					b = ((BONText)value).getBytes("UTF-16BE"); // Big Endian
				else
					b = ((BONText)value).getBytes("UTF-16LE"); // Little Endian
				
				// The length counts the two-byte zero terminator written after the UTF-16 units,
				// which follow the chosen byte order.
				write(b.length + 2, out);
				writeBytes(b, out);
				writeInt16(0, out);
			}
		}
		else if(value instanceof String)
		{
			// Bytes are UTF-8. The ANSI tag is used only when every char became exactly one byte,
			// that is for ASCII text.
			byte[] b = ((String)value).getBytes(StandardCharsets.UTF_8);
			// For example "abc" gives 0xA4, 0x04, the three bytes, then 0x00.
			if(((String)value).length() == b.length)
			{
				writeInt8(BONConst.VALUE_STRING + BONConst.VALUE_STRING_ANSI, out);
			}
			else
			{
				writeInt8(BONConst.VALUE_STRING + BONConst.VALUE_TEXT_UTF8, out);
			}
			write(b.length + 1, out);
			writeBytes(b, out);
			writeInt8(0, out);
		}
		else if(value instanceof Double)
		{
			// Non-finite values have no encoding here and are written as UNDEFINE with no payload.
			if(((Double)value).isInfinite() || ((Double)value).isNaN())
			{
				writeInt8(BONConst.VALUE_UNDEFINE, out);
			}
			else
			{
				writeInt8(BONConst.VALUE_DOUBLE, out);
				// The IEEE bit pattern goes out as 8 bytes in the chosen order.
				writeLong64(Double.doubleToLongBits(((Double)value).doubleValue()), out);
			}
		}
		else if(value instanceof Float)
		{
			if(((Float)value).isInfinite() || ((Float)value).isNaN())
			{
				writeInt8(BONConst.VALUE_UNDEFINE, out);
			}
			else
			{
				writeInt8(BONConst.VALUE_FLOAT, out);
				writeInt32(Float.floatToIntBits(((Float)value).floatValue()), out);
			}
		}
		else if(value instanceof Number)
		{
			// The form is picked from longValue. Order matters: the combo ranges come first, then
			// signed before unsigned at each width. 100 becomes 0x64, -5 becomes 0xFB, -100
			// becomes 0xA8 0x9C, and 200 becomes 0xAC 0xC8.
			Number num = (Number)value;
			int n = num.intValue();
			long l = num.longValue();
			if(l >= 0 && l <= 127)
			{
				// 其实是VALUE_UINT_COMBO
				writeInt8(n, out);
			}
			else if(l < 0 && l >= -32)
			{
				// 其实是VALUE_MINT_COMBO
				writeInt8(n, out);
			}
			else if(l >= Byte.MIN_VALUE && l <= Byte.MAX_VALUE)
			{
				writeInt8(BONConst.VALUE_INT + BONConst.VALUE_INT8, out);
				writeInt8(n, out);
			}
			else if(l > Byte.MAX_VALUE && l <= 255)
			{
				writeInt8(BONConst.VALUE_UINT + BONConst.VALUE_UINT8, out);
				writeInt8(n, out);
			}
			else if(l >= Short.MIN_VALUE && l <= Short.MAX_VALUE)
			{
				writeInt8(BONConst.VALUE_INT + BONConst.VALUE_INT16, out);
				writeInt16(n, out);
			}
			else if(l > Short.MAX_VALUE && l <= 65535)
			{
				writeInt8(BONConst.VALUE_UINT + BONConst.VALUE_UINT16, out);
				writeInt16(n, out);
			}
			else if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
			{
				writeInt8(BONConst.VALUE_INT + BONConst.VALUE_INT32, out);
				writeInt32(n, out);
			}
			else if (l > Integer.MAX_VALUE && l <= 4294967295L)
			{
				writeInt8(BONConst.VALUE_UINT + BONConst.VALUE_UINT32, out);
				// n has wrapped to a negative int here, but writeInt32 takes only its low 32 bits,
				// so 3000000000 still yields the bytes B2 D0 5E 00 in big-endian order.
				writeInt32(n, out); // 在Java环境下实际是64位的双字节数
			}
			else if (l >= Long.MIN_VALUE && l <= Long.MAX_VALUE)
			{
				writeInt8(BONConst.VALUE_INT + BONConst.VALUE_INT64, out);
				writeLong64(l, out);
			}
			else
			{
				writeInt8(BONConst.VALUE_UNDEFINE, out);
			}
		}
		else if(value instanceof Boolean)
		{
			if(((Boolean)value).booleanValue() == true)
			{
				writeInt8(BONConst.VALUE_BOOL + BONConst.VALUE_TRUE, out);
			}
			else
			{
				writeInt8(BONConst.VALUE_BOOL + BONConst.VALUE_FALSE, out);
			}
		}
		else if(value instanceof Map)
		{
			// Maps, BONObject among them, become objects; the next branch sends Lists, BONArray
			// among them, to writeArray.
			writeObject((Map)value, out);
		}
		else if(value instanceof List)
		{
			writeArray((List)value, out);
		}
		else if(value instanceof BONFile)
		{
			// The content is copied raw from the file rather than encoded.
			writeObject((BONFile)value, out);
		}
		else if(value instanceof File)
		{
			// Any other file is embedded as a binary blob.
			writeBinary((File)value, out);
		}
		else
		{
			// 无效类型
			writeInt8(BONConst.VALUE_UNDEFINE, out);
		}
	}
	
	/**
	 * Skips the first 4 bytes, the size of the magic that pack writes, and copies the remainder
	 * unchanged into the stream; a file shorter than 4 bytes becomes NULL. The whole remainder is
	 * read into memory at once.
	 */
	private void writeObject(BONFile file, OutputStream out) throws IOException
	{
		long len = file.length() - 4;
		if(len < 0)
		{
			writeInt8(BONConst.VALUE_NULL, out);
			return;
		}
		
		byte[] buf = new byte[(int) len];
		
		RandomAccessFile raf = new RandomAccessFile(file.getAbsoluteFile(), "r");
		raf.seek(4);
		raf.readFully(buf);
		raf.close();
		
		writeBytes(buf, out);
	}
	
	/**
	 * Empty files, and files of 4294967295 bytes or more, become NULL. Others get a length prefix
	 * sized to the file: a 1000-byte file gives 0xB4 and 1000 as a 16-bit value, then its bytes.
	 */
	private void writeBinary(File file, OutputStream out) throws IOException
	{
		long len = file.length();
		
		if(len == 0)
		{
			writeInt8(BONConst.VALUE_NULL, out);
			return;
		}
		
		if(len < 65535)
		{
			writeInt8(BONConst.VALUE_BINARY + BONConst.VALUE_BINARY16, out);
			writeInt16((int) len, out);
		}
		else if(len < 4294967295L)
		{
			writeInt8(BONConst.VALUE_BINARY + BONConst.VALUE_BINARY32, out);
			writeInt32((int) len, out);
		}
		else
		{
			writeInt8(BONConst.VALUE_NULL, out);
			return;
		}
		
		// The whole file is held in memory before it is written.
		byte[] buf = new byte[(int) len];
		
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		raf.readFully(buf);
		raf.close();
		
		writeBytes(buf, out);
	}
	
	/**
	 * Emits the 8 bytes by shifting, most significant first when FLAG_BIG_ENDIAN is set and least
	 * significant first otherwise.
	 */
	private void writeLong64(long i, OutputStream out) throws IOException
	{
		if((flag & BONConst.FLAG_BIG_ENDIAN) == BONConst.FLAG_BIG_ENDIAN)
		{
			// Big Endian
			writeInt8((int)(i >>> 56) & 0xff, out);
			writeInt8((int)(i >>> 48) & 0xff, out);
			writeInt8((int)(i >>> 40) & 0xff, out);
			writeInt8((int)(i >>> 32) & 0xff, out);
			writeInt8((int)(i >>> 24) & 0xff, out);
			writeInt8((int)(i >>> 16) & 0xff, out);
			writeInt8((int)(i >>> 8) & 0xff, out);
			writeInt8((int)(i >>> 0) & 0xff, out);
		}
		else
		{
			// Little Endian
			writeInt8((int)(i >>> 0) & 0xff, out);
			writeInt8((int)(i >>> 8) & 0xff, out);
			writeInt8((int)(i >>> 16) & 0xff, out);
			writeInt8((int)(i >>> 24) & 0xff, out);
			writeInt8((int)(i >>> 32) & 0xff, out);
			writeInt8((int)(i >>> 40) & 0xff, out);
			writeInt8((int)(i >>> 48) & 0xff, out);
			writeInt8((int)(i >>> 56) & 0xff, out);
		}
	}
	
	/**
	 * Same scheme over 4 bytes: 0x12345678 is 12 34 56 78 big-endian and 78 56 34 12
	 * little-endian.
	 */
	private void writeInt32(int i, OutputStream out) throws IOException
	{
		if((flag & BONConst.FLAG_BIG_ENDIAN) == BONConst.FLAG_BIG_ENDIAN)
		{
			// Big Endian
			writeInt8(i >>> 24 & 0xff, out);
			writeInt8(i >>> 16 & 0xff, out);
			writeInt8(i >>> 8 & 0xff, out);
			writeInt8(i >>> 0 & 0xff, out);
		}
		else
		{
			// Little Endian
			writeInt8(i >>> 0 & 0xff, out);
			writeInt8(i >>> 8 & 0xff, out);
			writeInt8(i >>> 16 & 0xff, out);
			writeInt8(i >>> 24 & 0xff, out);
		}
	}
	
	/**
	 * Only the low 16 bits of i are written, so larger values lose their high bits.
	 */
	private void writeInt16(int i, OutputStream out) throws IOException
	{
		if((flag & BONConst.FLAG_BIG_ENDIAN) == BONConst.FLAG_BIG_ENDIAN)
		{
			// Big Endian
			writeInt8(i >>> 8 & 0xFF, out);
			writeInt8(i >>> 0 & 0xFF, out);
		}
		else
		{
			// Little Endian
			writeInt8(i >>> 0 & 0xFF, out);
			writeInt8(i >>> 8 & 0xFF, out);
		}
	}
	
	/**
	 * Layout is a size head counting the fields other than "prototype", the optional prototype
	 * record, and then either key/value pairs in iteration order or, with FLAG_INDEXED, an
	 * optional salt record, an index tag, an offset table and the buffered pairs.
	 */
	private void writeObject(Map map, OutputStream out) throws IOException, BONException
	{
		if(map == null)
		{
			writeInt8(BONConst.VALUE_NULL, out);
			return;
		}
		
		int count = map.size();
		Object prototype = map.get("prototype");
		// A present "prototype" key is never written as a field, so it is taken off the count even
		// when its value is null.
		if(map.containsKey("prototype"))
			count--;
				
		writeObjHead(count, out);
		
		if(prototype != null)
		{
			// A String prototype is written like a string record but with the platform default
			// charset; a Number prototype is written as a 32-bit value; null and other types write
			// nothing.
			if(prototype instanceof String)
			{
				byte[] b = ((String)prototype).getBytes();
				writeInt8(BONConst.VALUE_PROTOTYPE + BONConst.VALUE_PROTOTYPE_STRING, out);
				write(b.length + 1, out);
				writeBytes(b, out);
				writeInt8(0, out);
			}
			else if(prototype instanceof Number)
			{
				writeInt8(BONConst.VALUE_PROTOTYPE + BONConst.VALUE_PROTOTYPE_HASH, out);
				writeInt32(((Number)prototype).intValue(), out);
			}
		}
		
		if((flag & BONConst.FLAG_INDEXED) != BONConst.FLAG_INDEXED)
		{
			for(Iterator iter = map.entrySet().iterator(); iter.hasNext(); )
			{
				Map.Entry entry = (Map.Entry)iter.next();
					
				if(entry.getKey().equals("prototype"))
				{
					continue;
				}
				
				// With FLAG_HASHED, each key is replaced by 0xAE and its 32-bit unsalted hash.
				if((flag & BONConst.FLAG_HASHED) == BONConst.FLAG_HASHED)
				{
					int hash = BONObject.hashString(((String)entry.getKey()), 0);
					writeInt8(BONConst.VALUE_UINT + BONConst.VALUE_UINT32, out);
					writeInt32(hash, out);
				}
				else
				{
					// Keys are written as their String.valueOf text.
					write(String.valueOf(entry.getKey()), out);
				}
				
				write(entry.getValue(), out);
			}
			
			return;
		}
		
		// Indexed Object
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Offset of each key's value from the start of the buffer; it is taken after the key
		// record, so it points at the value.
		LinkedHashMap<String, Integer> offsets = new LinkedHashMap<String, Integer>();
		
		Iterator iter;
		
		// Build buffer and offset list
		iter = map.entrySet().iterator();
		
		// The salt starts at 0 and becomes a random int on each collision; hashSet maps each
		// salted hash to its key to detect them.
		int salt = 0;
		int retry = 0;
		Random rand = new Random();
		
		LinkedHashMap<Integer, String> hashSet = new LinkedHashMap<Integer, String>();
		for(; iter.hasNext(); )
		{
			Map.Entry entry = (Map.Entry)iter.next();
			if(entry.getKey().equals("prototype"))
			{
				continue;
			}
			
			String key = String.valueOf(entry.getKey());
			int hash = BONObject.hashString(key, salt);
			
			String keyOld;
			// On a collision the whole pass restarts from the first entry with a new salt and an
			// emptied buffer; the 11th collision ends it with BONException.
			if((keyOld = hashSet.put(hash, key)) != null)
			{
				System.err.printf("Object fields hash collision: [%s] vs. [%s]\n", key, keyOld);

				salt = rand.nextInt();
				iter = map.entrySet().iterator();
				buffer.reset();
				hashSet.clear();
				
				if(++retry > BONConst.MAX_SALT_RETRY)
					throw new BONException("Cannot find valid salt");
				
				continue;
			}
			
			// In indexed mode the hashed key uses the current salt, while the non-indexed path
			// always hashes with salt 0.
			if((flag & BONConst.FLAG_HASHED) == BONConst.FLAG_HASHED)
			{
				writeInt8(BONConst.VALUE_UINT + BONConst.VALUE_UINT32, buffer);
				writeInt32(hash, buffer);
			}
			else
			{
				write(String.valueOf(entry.getKey()), buffer);
			}
			
			offsets.put(String.valueOf(entry.getKey()), Integer.valueOf(buffer.size()));
			write(entry.getValue(), buffer);
		}
		
		// The salt record appears only when a nonzero salt was needed, so an index tag with no
		// salt record before it means salt 0.
		if(salt != 0)
		{
			writeInt8(BONConst.VALUE_INDEX + BONConst.VALUE_INDEX_SALT, out);
			writeInt32(salt, out);
		}
		
		// Offset width follows the buffer size: at most 255 bytes gives 0xBC and 1-byte offsets,
		// at most 65535 gives 0xBD and 2-byte ones, more gives 0xBE and 4-byte ones; a 300-byte
		// buffer uses 0xBD.
		int size = buffer.size();
		int type = BONConst.VALUE_INDEX;
		if(size <= 0xff)
		{
			type |= BONConst.VALUE_INDEX8;
		}
		else if(size <= 0xffff)
		{
			type |= BONConst.VALUE_INDEX16;
		}
		else
		{
			type |= BONConst.VALUE_INDEX32;
		}
		writeInt8(type, out);
		
		// One entry per written field, in map key order: its 4-byte salted key hash, then its
		// value offset in the width chosen above.
		iter = map.keySet().iterator();
		for(; iter.hasNext(); )
		{
			String key = String.valueOf(iter.next());
			if(offsets.get(key) == null) // Because key 'prototype' was skipped above
				continue;
			
			writeInt32(BONObject.hashString(key, salt), out);
			
			if(type == BONConst.VALUE_INDEX + BONConst.VALUE_INDEX8)
				writeInt8(offsets.get(key).intValue(), out);
			else if(type == BONConst.VALUE_INDEX + BONConst.VALUE_INDEX16)
				writeInt16(offsets.get(key).intValue(), out);
			else
				writeInt32(offsets.get(key).intValue(), out);
		}
		
		// The buffered pairs follow the table; ByteArrayOutputStream.writeTo bypasses writeInt8,
		// so the counter is advanced by hand.
		buffer.writeTo(out);
		count += size;
		buffer.close();
	}
	
	/**
	 * Below 32 fields the count sits in the low five bits of 0x80, e.g. 3 fields give 0x83; up to
	 * 65535 gives 0xB8 plus a 16-bit count, and beyond that 0xB9 plus a 32-bit count.
	 */
	private void writeObjHead(int size, OutputStream out) throws IOException
	{
		if(size < 0x20)
		{
			char type = BONConst.VALUE_OBJECT_COMBO;
			type |= size;
			writeInt8(type, out);
		}
		else
		{
			char type = BONConst.VALUE_OBJECT;
			if(size < 65536)
			{
				type |= BONConst.VALUE_OBJECT16;
				writeInt8(type, out);
				writeInt16(size, out);
			}
			else
			{
				type |= BONConst.VALUE_OBJECT32;
				writeInt8(type, out);
				writeInt32(size, out);
			}
		}
	}
	
	/**
	 * A plain array is a head then its items in order. With FLAG_INDEXED the items are first
	 * written to a buffer, then the head, an index tag sized as for objects, one offset per item
	 * and the buffer follow; unlike objects, no hashes or salt are involved.
	 */
	private void writeArray(List list, OutputStream out) throws IOException, BONException
	{
		if(list == null)
		{
			writeInt8(BONConst.VALUE_NULL, out);
			return;
		}
		
		if((flag & BONConst.FLAG_INDEXED) != BONConst.FLAG_INDEXED)
		{
			writeArrayHead(list.size(), out);
			for(Iterator iter = list.iterator(); iter.hasNext(); )
			{
				Object obj = iter.next();
				write(obj, out);
			}
			
			return;
		}
		
		// Indexed Array
		ByteArrayOutputStream	buffer = new ByteArrayOutputStream();
		ArrayList<Integer>	offsets = new ArrayList<Integer>();
		
		Iterator iter;
		
		iter = list.iterator();
		
		for(; iter.hasNext(); )
		{
			Object item = iter.next();
			
			// Each offset is taken before its item is written, so it marks where that item starts
			// in the buffer.
			offsets.add(Integer.valueOf(buffer.size()));
			write(item, buffer);
		}
		
		writeArrayHead(list.size(), out);
		
		int size = buffer.size();
		int type = BONConst.VALUE_INDEX;
		if(size <= 0xff)
		{
			type |= BONConst.VALUE_INDEX8;
		}
		else if(size <= 0xffff)
		{
			type |= BONConst.VALUE_INDEX16;
		}
		else
		{
			type |= BONConst.VALUE_INDEX32;
		}
		writeInt8(type, out);
		
		iter = offsets.iterator();
		for(; iter.hasNext(); )
		{
			Integer n = (Integer)iter.next();
			
			if(type == BONConst.VALUE_INDEX + BONConst.VALUE_INDEX8)
				writeInt8(n.intValue(), out);
			else if(type == BONConst.VALUE_INDEX + BONConst.VALUE_INDEX16)
				writeInt16(n.intValue(), out);
			else
				writeInt32(n.intValue(), out);
		}
		
		buffer.writeTo(out);
		buffer.close();
	}
	
	/**
	 * Same three size forms as objects, with the 0xC0 and 0xB6 bases: 5 items give 0xC5, and 40
	 * give 0xB6 plus a 16-bit count.
	 */
	private void writeArrayHead(int size, OutputStream out) throws IOException
	{
		if(size < 0x20)
		{
			char type = BONConst.VALUE_ARRAY_COMBO;
			type |= size;
			writeInt8(type, out);
		}
		else
		{
			char type = BONConst.VALUE_ARRAY;
			if(size < 65536)
			{
				type |= BONConst.VALUE_ARRAY16;
				writeInt8(type, out);
				writeInt16(size, out);
			}
			else
			{
				type |= BONConst.VALUE_ARRAY32;
				writeInt8(type, out);
				writeInt32(size, out);
			}
		}
	}
	
}
