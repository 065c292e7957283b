/*
 * Rebuilds a value tree from a packed stream: unpack checks the 4-byte magic to choose the byte
 * order and hands itself to BONParser as the ContentHandler. The start callbacks open a new
 * ArrayList or LinkedHashMap and push the enclosing container onto the stack, with that
 * container's pending key under it when it is a map. startField and field hold the key and value
 * until endField stores them, and endObject makes the finished container the pending value and
 * restores its parent. The outermost container stays in container and is what unpack returns.
 */
package org.ixtetix.bon;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.ixtetix.bon.parser.BONParser;
import org.ixtetix.bon.parser.ContentHandler;

public class BONUnpacker implements ContentHandler
{
	private Object container;
	
	private Stack stack = new Stack();
	
	private Object lastKey;
	
	private Object lastValue;
	
	
	
	public BONUnpacker()
	{
		container = null;
		lastKey = null;
		lastValue = null;
	}
	
	
	
	/**
	 * Returns null when fewer than 4 bytes are available, when the magic matches neither form, or
	 * when parsing throws BONException; IOException propagates.
	 */
	public Object unpack(InputStream in)
		throws IOException
	{
		int flag = 0;
		byte[] buffer = new byte[4];
		
		if(in.readNBytes(buffer, 0, 4) < 4)
			return null;
		
		String magic = new String(buffer, 0, 4);
		
		if(magic.equals("BON\0"))
			flag = BONConst.FLAG_BIG_ENDIAN;
		else if(!magic.equals("bon\0"))
			return null;
		
		BONParser parser = new BONParser(in);
		try
		{
			parser.parse(this, flag);
		}
		catch(BONException e)
		{
			e.printStackTrace();
			return null;
		}
		
		
		return container;
	}



	public boolean endArray() throws BONException, IOException
	{
		return endObject();
	}


	public boolean endField() throws BONException, IOException
	{
		// Lists ignore the key; with no open container nothing is stored and false is returned.
		if(container instanceof List)
			((List)container).add(lastValue);
		else if(container instanceof Map)
			((Map)container).put(lastKey, lastValue);
		else
			return false;
		
		lastValue = null;
		lastKey = null;
		
		return true;
	}


	/**
	 * At the outermost level the stack is empty, so container keeps the root and false is
	 * returned; otherwise a map parent also gets back the key under which endField can store the
	 * child.
	 */
	public boolean endObject() throws BONException, IOException
	{
		lastValue = container;
		if(!stack.empty())
		{
			container = stack.pop();
			if(container instanceof Map)
				lastKey = stack.pop();
			
			return true;
		}
		else
		{
			return false;
		}
	}


	public boolean field(Object value) throws BONException, IOException
	{
		lastValue = value;
		return true;
	}


	public boolean fieldChunk(Object value) throws BONException, IOException
	{
		return false;
	}


	public boolean startArray() throws BONException, IOException
	{
		saveLastContainer();
		
		container = new ArrayList();
		
		return true;
	}


	public boolean startField(String key) throws BONException, IOException
	{
		lastKey = key;
		return true;
	}


	public boolean startObject() throws BONException, IOException
	{
		saveLastContainer();
		
		container = new LinkedHashMap();
		
		return true;
	}
	
	/**
	 * The key is pushed before its container, so endObject pops them in reverse order.
	 */
	private void saveLastContainer()
	{
		if(container != null)
		{
			if(container instanceof Map)
			{
				stack.push(lastKey);
			}
			
			lastKey = null;
			stack.push(container);
		}
	}



	/**
	 * Drops the pending key and value without storing anything.
	 */
	public boolean fieldUndefine() throws BONException, IOException
	{
		lastValue = null;
		lastKey = null;
		
		return true;
	}

}
