/*
 * A LinkedHashMap subtype for object values that keeps insertion order, plus the 32-bit string
 * hash used to replace or index object keys and to build hex ids.
 */
package org.ixtetix.bon;

import java.util.LinkedHashMap;
import java.util.Map;

public class BONObject extends LinkedHashMap implements Map
{
	private static final long serialVersionUID = 4712758968376161085L;
	

	public BONObject()
	{
		super();
	}
	
	/**
	 * Each char is ORed with a position term (0x100 per position plus salt), the hash is rotated
	 * by 0 to 15 bits taken from that value and XORed with its square, and a final fold mixes the
	 * high half into the low. For "A" with salt 0: v = 0x141, rotation 1, ret = 0x19281, result
	 * 0x19280. Empty keys hash to 0 for any salt.
	 */
	public static int hashString(String key, int salt)
	{
		int count = key.length();
		if(count == 0) return 0;
		
		int n = 0x0100 + salt;
		int ret = 0;
		char[] c = key.toCharArray();
		for(int i = 0; i < count; i++)
		{
			int v = n | c[i];
			
			n += 0x0100;
			
			int r = ((v >> 2) ^ v) & 0x0f;
			ret = ret << r | ret >>> 32 - r;
			ret ^= v * v;
			
		}
		
		return (ret >>> 16) ^ ret;
	}
	
	public static int hashString(String str)
	{
		return hashString(str, 0);
	}
	
	public static String hashStringHex(String str)
	{
		return String.format("%08X", hashString(str, 0));
	}
	
	public static String hashClassNameToId(String str)
	{
		return String.format("%08X", hashString(str, 0) & 0xFFFFFF00);
	}
	
	/**
	 * The low byte of the hash is cleared and propertyId added, so "A" with id 5 gives "00019205".
	 */
	public static String hashPropertyNameToId(String str, int propertyId)
	{
		return String.format("%08X", (hashString(str, 0) & 0xFFFFFF00) + propertyId);
	}
}
