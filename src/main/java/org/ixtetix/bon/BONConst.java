/*
 * Constants for the tag bytes and option flags that BONPacker writes. Each VALUE_ family is a base
 * tag plus a subtype in its low bits, selected by that family's _MASK; for example a 16-bit signed
 * integer is tagged 0xA8 + 0x01 = 0xA9. The COMBO bases pack small values into one byte and,
 * together with the A0 to BF tags, split the byte range: 00 to 7F are small non-negative integers,
 * 80 to 9F objects of up to 31 fields, C0 to DF arrays of up to 31 items, and E0 to FF integers
 * from -32 to -1.
 */
package org.ixtetix.bon;

final public class BONConst
{
	public static final char VALUE_NULL = 0xA0;
	
	public static final char VALUE_UNDEFINE = 0xA1;
	
	public static final char VALUE_BOOL = 0xA2;
	public static final char VALUE_BOOL_MASK = 0x01;
	public static final char VALUE_FALSE = 0x00;
	public static final char VALUE_TRUE = 0x01;
	
	public static final char VALUE_STRING = 0xA4;
	public static final char VALUE_STRING_MASK = 0x03;
	public static final char VALUE_STRING_ANSI = 0x00;
	public static final char VALUE_TEXT_NCS = 0x01;
	public static final char VALUE_TEXT_UCS2 = 0x02;
	public static final char VALUE_TEXT_UTF8 = 0x03;
	
	public static final char VALUE_INT = 0xA8;
	public static final char VALUE_INT_MASK = 0x03;
	public static final char VALUE_INT8 = 0x00;
	public static final char VALUE_INT16 = 0x01;
	public static final char VALUE_INT32 = 0x02;
	public static final char VALUE_INT64 = 0x03;
	
	public static final char VALUE_UINT = 0xAC;
	public static final char VALUE_UINT_MASK = 0x03;
	public static final char VALUE_UINT8 = 0x00;
	public static final char VALUE_UINT16 = 0x01;
	public static final char VALUE_UINT32 = 0x02;
	public static final char VALUE_UINT64 = 0x03;
	
	public static final char VALUE_FLOAT = 0xB0;
	public static final char VALUE_DOUBLE = 0xB1;
	
	public static final char VALUE_BINARY = 0xB4;
	public static final char VALUE_BINARY_MASK = 0x01;
	public static final char VALUE_BINARY16 = 0x00;
	public static final char VALUE_BINARY32 = 0x01;
	
	public static final char VALUE_ARRAY = 0xB6;
	public static final char VALUE_ARRAY_MASK = 0x01;
	public static final char VALUE_ARRAY16 = 0x00;
	public static final char VALUE_ARRAY32 = 0x01;
	
	public static final char VALUE_OBJECT = 0xB8;
	public static final char VALUE_OBJECT_MASK = 0x01;
	public static final char VALUE_OBJECT16 = 0x00;
	public static final char VALUE_OBJECT32 = 0x01;
	
	public static final char VALUE_PROTOTYPE = 0xBA;
	public static final char VALUE_PROTOTYPE_MASK = 0x01;
	public static final char VALUE_PROTOTYPE_HASH = 0x00;
	public static final char VALUE_PROTOTYPE_STRING = 0x01;
	
	public static final char VALUE_INDEX = 0xBC;
	public static final char VALUE_INDEX_MASK = 0x03;
	public static final char VALUE_INDEX8 = 0x00;
	public static final char VALUE_INDEX16 = 0x01;
	public static final char VALUE_INDEX32 = 0x02;
	public static final char VALUE_INDEX_SALT = 0x03;
	
	public static final char VALUE_UINT_COMBO = 0x7f;
	public static final char VALUE_MINT_COMBO = 0xE0;
	public static final char VALUE_ARRAY_COMBO = 0xC0;
	public static final char VALUE_ARRCB_MASK = 0x1F;
	public static final char VALUE_OBJECT_COMBO = 0x80;
	public static final char VALUE_OBJCB_MASK = 0x1F;
	
	/**
	 * Bits ORed into the flag given to BONPacker.pack: BIG_ENDIAN selects the "BON\0" magic and
	 * big-endian multi-byte fields, USE_UTF8 writes BONText as UTF-8 instead of UCS-2, INDEXED
	 * adds offset tables to objects and arrays, and HASHED replaces object keys by 32-bit hashes.
	 */
	public static final int FLAG_BIG_ENDIAN = 0x01;
	public static final int FLAG_USE_UTF8 = 0x02;
	public static final int FLAG_USE_NATIVE = 0x04;
	public static final int FLAG_INDEXED = 0x10;
	public static final int FLAG_HASHED = 0x20;
	
	/**
	 * Number of fresh random salts the packer tries after a key-hash collision in an indexed
	 * object before it gives up with BONException.
	 */
	public static final int MAX_SALT_RETRY = 10;
	
}
