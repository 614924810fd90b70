/*
 * Holds two integer settings, an upgrade behaviour and a confirmation method, and fills them from
 * an XML document read from a file path or a stream. Both load overloads build a SAX reader with
 * external entities turned off and hand it an inner handler, which writes straight into this
 * instance's fields as matching elements arrive. Each load returns true only when parsing ends
 * without a parser, SAX or I/O exception. Fields set before a failure keep their new values.
 */
package com.lorriro.ui.fan.model;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class UserKeyConfiguration {
	public static final int UpgradeMethodUnknown 	= 0;
	public static final int UpgradeMethod1			= 1;
	public static final int UpgradeMethod2			= 2;
	public static final int UpgradeMethod3			= 3;
	public static final int UpgradeMethod4			= 4;
	
	public static final int ConfirmationMethodUnknown	= 0;
	public static final int ConfirmationMethod1		= 1;
	public static final int ConfirmationMethod2		= 2;
	public static final int ConfirmationMethod3		= 3;
	public static final int ConfirmationMethod4		= 4;
	
	/**
	 * Both start at 0, which equals the Unknown constants, and stay so unless a matching item is
	 * parsed. The setters store any int without range checks.
	 */
	private int mUpgradeBehaviour 					= 0;
	private int mConfirmationMethod 					= 0;
	
	public UserKeyConfiguration() {
	}
	
	public int getUpgradeBehaviour() {
		return mUpgradeBehaviour;
	}
	
	public void setUpgradeBehaviour(int _value) {
		mUpgradeBehaviour = _value;
	}
	
	public int getConfirmationMethod() {
		return mConfirmationMethod;
	}
	
	public void setConfirmationMethod(int _value) {
		mConfirmationMethod = _value;
	}
	
	// Turns off external entity resolution where the parser supports it; unsupported features are skipped.
	private static void disableExternalEntities(XMLReader _reader) {
		try {
			_reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		}
		catch (SAXException ignored) {
		}
		try {
			_reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (SAXException ignored) {
		}
	}
	
	public boolean load(String _filepath) {
		boolean loaded = false;
		
		try {
			File xmlFile = new File(_filepath);
			// A missing file returns false before any parser is created.
			if (!xmlFile.exists()) {
					return loaded;
			}
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			disableExternalEntities(xr);
			ConfigXMLHandler handler = new ConfigXMLHandler();
			xr.setContentHandler(handler);
			
			FileInputStream in = new FileInputStream(xmlFile);
			try {
				InputSource is = new InputSource(in);
				xr.parse(is);
			}
			finally {
				// Closes the stream even when parsing throws. A failed close is ignored and does
				// not change the result.
				try {
					in.close();
				}
				catch (IOException ignored) {
				}
			}
			loaded = true;
		}
		catch (ParserConfigurationException pe) {
			Log.e("UserConfiguration", "sax parse error", pe);
		}
		catch (SAXException se) {
			Log.e("UserConfiguration", "sax error", se);
		}
		catch (IOException pe) {
			pe.printStackTrace();
		}
		
		return loaded;
	}

	public boolean load(InputStream _is) {
		boolean loaded = false;
		// A null stream returns false at once. This method never closes the stream it is given, so
		// the caller still owns it.
		if (_is == null) {
			return loaded;
		}
		
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			disableExternalEntities(xr);
			ConfigXMLHandler handler = new ConfigXMLHandler();
			xr.setContentHandler(handler);
			
			InputSource is = new InputSource(_is);
			xr.parse(is);
			loaded = true;
		}
		catch (ParserConfigurationException pe) {
			Log.e("UserConfiguration", "sax parse error", pe);
		}
		catch (SAXException se) {
			Log.e("UserConfiguration", "sax error", se);
		}
		catch (IOException pe) {
			pe.printStackTrace();
		}
		return loaded;
	}
	
	
	public class ConfigXMLHandler extends DefaultHandler {
		
		public void startElement(String uri, String localName, String qName,	Attributes attributes) {
			
			if (localName.equals("item")) {
				// Attributes are read by position, not by name: the first must match the key and
				// the second is parsed as hex, so a second value of "1f" stores 31. A missing or
				// non-hex second value is logged and leaves the field unchanged.
				if (attributes.getValue(0) != null && attributes.getValue(0).equalsIgnoreCase("userkey0")) {
					try {
					   	int value = Integer.parseInt(attributes.getValue(1), 16);
					   	mUpgradeBehaviour = value;
					} 
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Checked separately from the first key, and a later matching item overwrites the
				// value an earlier one set.
				if (attributes.getValue(0) != null && attributes.getValue(0).equalsIgnoreCase("userkey1")) {
					try {
					   	int value = Integer.parseInt(attributes.getValue(1), 16);
					   	mConfirmationMethod = value;
					} 
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		public void endElement(String uri, String localName, String qName) throws SAXException { 
			super.endElement(uri, localName, qName); 
		}
	}
}
