package org.ixtetix.bon.parser.qdxml;

import java.util.Hashtable;

/**
 * The callbacks that QDParser sends while it reads an XML document.
 */
public interface DocHandler
{
	public void startDocument() throws Exception;
	
	public void endDocument() throws Exception;
	
	public void startElement(String tag, Hashtable attributes) throws Exception;
	
	public void endElement(String tag) throws Exception;
	
	public void text(String str) throws Exception;
}
