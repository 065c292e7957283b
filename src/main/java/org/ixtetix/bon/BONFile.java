package org.ixtetix.bon;

import java.io.File;

/**
 * Names a file that already holds one packed value; BONPacker embeds that value in place.
 */
public class BONFile extends File
{
	private static final long serialVersionUID = 2214807391066154375L;
	
	public BONFile(String pathname)
	{
		super(pathname);
	}
}
