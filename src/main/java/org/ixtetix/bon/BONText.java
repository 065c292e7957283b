package org.ixtetix.bon;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * A text value. BONPacker writes it with the text tags: UTF-8 under FLAG_USE_UTF8, otherwise
 * UTF-16 in the stream's byte order.
 */
public class BONText
{
	private String text;
	
	public BONText(String text)
	{
		this.text = text;
	}
	
	public byte[] getBytes()
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}
	
	public byte[] getBytes(String charsetName) throws UnsupportedEncodingException
	{
		return text.getBytes(charsetName);
	}
}
