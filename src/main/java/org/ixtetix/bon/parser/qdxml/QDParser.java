/*
 * Turns SAX events into DocHandler calls. An anonymous DefaultHandler gathers character chunks in
 * one StringBuilder and sends them as a single text call before the next element start or end. Any
 * exception a DocHandler callback throws is rewrapped in SAXException, which ends the parse.
 */
package org.ixtetix.bon.parser.qdxml;

import java.io.Reader;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads one XML document with the JDK's SAX parser and drives a DocHandler. Character data is
 * collected until the next tag, so the handler gets one text call for each run of text.
 */
public class QDParser
{
	public static void parse(final DocHandler doc, Reader r) throws Exception
	{
		DefaultHandler handler = new DefaultHandler()
		{
			private StringBuilder text = new StringBuilder();
			
			private void flushText() throws Exception
			{
				// An empty buffer sends nothing, so adjacent tags give no empty text call;
				// setLength(0) keeps the buffer for the next run.
				if(text.length() > 0)
				{
					doc.text(text.toString());
					text.setLength(0);
				}
			}
			
			public void startDocument() throws SAXException
			{
				try
				{
					doc.startDocument();
				}
				catch(Exception e)
				{
					// SAX callbacks may only throw SAXException, so the handler's exception
					// travels as its cause.
					throw new SAXException(e);
				}
			}
			
			public void endDocument() throws SAXException
			{
				try
				{
					doc.endDocument();
				}
				catch(Exception e)
				{
					throw new SAXException(e);
				}
			}
			
			public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException
			{
				Hashtable attributes = new Hashtable();
				for(int i = 0; i < attrs.getLength(); i++)
					attributes.put(attrs.getQName(i), attrs.getValue(i));
				
				try
				{
					// Flushing first keeps text ahead of the tag that ends it, as the document has
					// it.
					flushText();
					doc.startElement(qName, attributes);
				}
				catch(Exception e)
				{
					throw new SAXException(e);
				}
			}
			
			public void endElement(String uri, String localName, String qName) throws SAXException
			{
				try
				{
					flushText();
					doc.endElement(qName);
				}
				catch(Exception e)
				{
					throw new SAXException(e);
				}
			}
			
			public void characters(char[] ch, int start, int length)
			{
				text.append(ch, start, length);
			}
		};
		
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(r), handler);
	}
}
