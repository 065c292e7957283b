/*
 * An ArrayList subtype for array values, with a static helper that packs any list to a stream
 * through BONPacker and prints, rather than throws, any failure.
 */
package org.ixtetix.bon;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class BONArray extends ArrayList implements List
{
	private static final long serialVersionUID = -3552785025018747387L;

	public BONArray()
	{
		super();
	}
	
	public static void write(List value, int flag, OutputStream out)
	{
		try
		{
			new BONPacker(out).pack(value, flag);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
}
