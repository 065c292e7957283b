/*
 * Checked exception whose toString appends the message given to the constructor after the standard
 * description.
 */
package org.ixtetix.bon;

public class BONException extends Exception
{
	private static final long serialVersionUID = 6589566808263080430L;
	
	private String message;
	
	public BONException(String string)
	{
		message = string;
	}
	
	public String toString()
	{
		return super.toString() + " " + message;
	}
	
}
