/*
 * Gives the display text for an error code from a table loaded lazily, on the first call, from the
 * app's ErrorCode.xml asset.
 */
package com.selravia.mcu.settings;

import android.content.Context;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Text for an error code. The table is filled once by ErrorCodeHandler from the asset
 * ErrorCode.xml, taking the element named after the locale's language; a code with no text there
 * reads as its number.
 */
public class ErrorMessages {
	static int errorBase = 16;
	static Map<Integer, String> messages = new HashMap<Integer, String>();
	private static boolean loaded = false;

	public static synchronized String getMessage(Context context, int code) {
		// The flag is set before parsing, so a failed or partial parse is never retried and the
		// table stays as far as it got for the life of the process.
		if (!loaded) {
			loaded = true;
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				XMLReader xr = spf.newSAXParser().getXMLReader();
				xr.setContentHandler(new ErrorCodeHandler(Locale.getDefault().getLanguage()));
				InputStream in = context.getAssets().open("ErrorCode.xml");
				xr.parse(new InputSource(in));
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Any code absent from the table, including every code after a failed load, falls back to
		// its number, e.g. 21 gives "Error 21".
		String message = messages.get(code);
		return message != null ? message : "Error " + code;
	}
}
