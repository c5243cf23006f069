/*
 * Helpers for SAX parsing with the charset taken from the XML declaration, a handler base that
 * hands text over trimmed and in one piece, escaping, and DOM loading.
 */
package hu.welralio.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlUtils
{
	
	/**
	 * SAX handler base that keeps a stack of open element names and gathers character data, so
	 * subclasses get each text run between tags as one trimmed string.
	 */
	public static abstract class XtraDefaultHandler extends DefaultHandler
	{
		
		protected List<String> openElements = new ArrayList<String>();
		
		/**
		 * Trims every character at or below a space from both ends, so "  ab \n" becomes "ab"; a
		 * run of only whitespace is dropped and nothing is delivered.
		 */
		private void flushChars() {
			if(charBuilderPosition > 0) {
				int p0 = 0;
				int p1 = charBuilderPosition - 1;
				while(p0 <= p1 && charBuilder[p0] <= ' ') p0 ++;
				while(p0 <= p1 && charBuilder[p1] <= ' ') p1 --;
				if(p0 <= p1) characters(new String(charBuilder, p0, p1 - p0 + 1));
				charBuilderPosition = 0;
			}
		}
		
		@Override
		public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Text collected before the tag is delivered first, so the subclass sees it before the
			// new element starts.
			flushChars();
			openElements.add(qName);
			startElement(qName, attributes);
		}
		
		@Override
		public final void endElement(String uri, String localName, String qName) throws SAXException {
			flushChars();
			// Removes the top of the stack, which assumes the parser reports properly nested tags.
			openElements.remove(openElements.size() - 1);
			endElement(qName);
		}
		
		private char[] charBuilder = new char[2000];
		private int charBuilderPosition = 0;
		
		@Override
		public final void characters(char[] ch, int start, int length) throws SAXException {
			int size = charBuilder.length;
			int prevSize = size;
			while(charBuilderPosition + length > size) size *= 2;
			if(size != prevSize) charBuilder = ArrayUtils.resize(charBuilder, size);
			System.arraycopy(ch, start, charBuilder, charBuilderPosition, length);
			charBuilderPosition += length;
		}
		
		public abstract void startElement(String name, Attributes attributes) throws SAXException;
		public abstract void endElement(String name);
		public abstract void characters(String s);
		
	}
	
	private static final String XML_ENCODING = "encoding=\"";
	private static final String XML_DEFAULT_CHARSET = "utf-8";
	
	/**
	 * Guesses the charset from the first 200 bytes, then parses the whole array through a reader
	 * in that charset.
	 */
	public static void saxParse(byte[] xml, DefaultHandler handler) throws SAXException, IOException, ParserConfigurationException {
		byte[] bytes = xml.length == 0 ? new byte[0] : Arrays.copyOfRange(xml, 0, Math.min(200, xml.length));
		// Bytes are signed, so this replaces zero and every byte at or above 128 with '?', which
		// leaves only ASCII text to search.
		for(int i = 0; i < bytes.length; i ++) if(bytes[i] <= 0) bytes[i] = (byte)'?';
		String s = new String(bytes).toLowerCase(Locale.US);
		Charset charset = null;
		String csName = XML_DEFAULT_CHARSET;
		// Only the double-quoted form encoding="..." is found; without it, or with a name the
		// platform does not know, UTF-8 is used.
		int p = s.indexOf(XML_ENCODING);
		if(p >= 0) {
			p += XML_ENCODING.length();
			int p2 = s.indexOf('"', p);
			if(p2 >= 0) csName = s.substring(p, p2);
		}
		try {
			charset = Charset.forName(csName);
		} catch(Exception e) {
			csName = XML_DEFAULT_CHARSET;
			charset = Charset.forName(XML_DEFAULT_CHARSET);
		}
		InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(xml), charset);
		InputSource is = new InputSource(reader);
		is.setEncoding(csName);
		SAXParserFactory.newInstance().newSAXParser().parse(is, handler);
	}
	
	public static String xmlEscape(String xml) {
		// Ampersands are replaced first so the entities added by the later steps are not escaped a
		// second time.
		return xml.replaceAll("\\&", "&amp;").replaceAll("\\<", "&lt;").replaceAll("\\>", "&gt;").replaceAll("\'", "&apos;").replaceAll("\"", "&quot;");
	}
	
	public static Document loadXml(File file) {
		try {
			FileInputStream fis = new FileInputStream(file);
			try {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fis);
				// Normalising merges adjacent text nodes and removes empty ones, so callers see
				// one text node per run.
				if(doc != null) doc.getDocumentElement().normalize();
				return doc;
			} finally {
				fis.close();
			}
		} catch(Exception e) {
			// Any failure, from opening the file to parsing it, gives null.
			return null;
		}
	}
	
}
