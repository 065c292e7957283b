package org.ixtetix.bon.parser;

import java.io.IOException;

import org.ixtetix.bon.BONException;

/**
 * When unmarshaling a BON file, parser invokes the callbacks. They are good
 * places to store the parsed data.
 */
public interface ContentHandler {

	/** Sent when a <code>BON</code> object starts. */
	public boolean startObject() throws BONException, IOException;

	/** Sent when a <code>BON</code> object ends. */
	public boolean endObject() throws BONException, IOException;

	/**
	 * 开始插入一个键值对
	 * 
	 * @param key
	 * @return
	 * @throws BONException
	 *             解析异常
	 * @throws IOException
	 */
	public boolean startField(String key) throws BONException, IOException;

	/**
	 * 键值对的插入结束
	 * 
	 * @return
	 * @throws BONException
	 *             解析异常
	 * @throws IOException
	 */
	public boolean endField() throws BONException, IOException;

	/** Sent when a <code>BON array</code> starts. */
	public boolean startArray() throws BONException, IOException;

	/** Sent when a <code>BON array</code> ends. */
	public boolean endArray() throws BONException, IOException;

	/** Sent when a field is encountered. */
	public boolean field(Object obj) throws BONException, IOException;

	/** Sent when a field is encountered. */
	public boolean fieldChunk(Object obj) throws BONException, IOException;

	/** Sent when a <code>undefined value</code> appears in this BON. */
	public boolean fieldUndefine() throws BONException, IOException;

}
