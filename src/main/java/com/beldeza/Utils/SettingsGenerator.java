/*
 * Builds the settings XML that goes with an upload. The logo id, the charge flag and the YouTube
 * values come from the setters, which must be called before generateXmlString. The six placement
 * values are read from AmemApp at the moment generateXmlString runs, so the output reflects the
 * placement current then, not when the setters were called.
 */
package com.beldeza.Utils;

import android.content.Context;
import android.util.Xml;

import com.beldeza.AmemApp;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Writes the upload settings:
 * <pre>
 * &lt;settings lang="en"&gt;
 *   &lt;logo id="..." charged="yes" x="" y="" sw="" sh="" o="" a=""/&gt;
 *   &lt;youtube add="false" channel="axi" token="" refreshToken=""/&gt;
 * &lt;/settings&gt;
 * </pre>
 * lang "default" becomes the device language. The logo placement comes from AmemApp.logoX,
 * logoY, logoSW, logoSH, logoO and logoA as they stand; a value not set is written as "".
 */
public class SettingsGenerator {

	/**
	 * All string fields start as null and are written as "" if never set; addToYouTube starts as
	 * false.
	 */
	private String logoID;
	private String logoCharget;
	private boolean addToYouTube;
	private String youTubeToken;
	private String youTubeTokenRefresh;
	private String youTubeChannel;

	public void setLogoID(String logoID) {
		this.logoID = logoID;
	}

	public void setLogoCharget(String logoCharget) {
		this.logoCharget = logoCharget;
	}

	public void setAddToYouTube(boolean addToYouTube) {
		this.addToYouTube = addToYouTube;
	}

	public void setYouTubeToken(String youTubeToken) {
		this.youTubeToken = youTubeToken;
	}

	public void setYouTubeTokenRefresh(String youTubeTokenRefresh) {
		this.youTubeTokenRefresh = youTubeTokenRefresh;
	}

	public void setYouTubeChannel(String youTubeChannel) {
		this.youTubeChannel = youTubeChannel;
	}

	public String generateXmlString(String lang, Context context) {
		// Written as "default".equals(lang), so a null lang skips this step and is then written as
		// "".
		if ("default".equals(lang)) {
			// Only the language code is kept: a device set to en_GB gives lang="en".
			lang = context.getResources().getConfiguration().locale.getLanguage();
		}
		try {
			StringWriter writer = new StringWriter();
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(writer);
			// The XML declaration carries standalone="yes".
			xml.startDocument("UTF-8", true);
			xml.startTag(null, "settings");
			xml.attribute(null, "lang", value(lang));

			xml.startTag(null, "logo");
			xml.attribute(null, "id", value(logoID));
			xml.attribute(null, "charged", value(logoCharget));
			xml.attribute(null, "x", value(AmemApp.logoX));
			xml.attribute(null, "y", value(AmemApp.logoY));
			xml.attribute(null, "sw", value(AmemApp.logoSW));
			xml.attribute(null, "sh", value(AmemApp.logoSH));
			xml.attribute(null, "o", value(AmemApp.logoO));
			xml.attribute(null, "a", value(AmemApp.logoA));
			xml.endTag(null, "logo");

			xml.startTag(null, "youtube");
			xml.attribute(null, "add", String.valueOf(addToYouTube));
			xml.attribute(null, "channel", value(youTubeChannel));
			xml.attribute(null, "token", value(youTubeToken));
			xml.attribute(null, "refreshToken", value(youTubeTokenRefresh));
			xml.endTag(null, "youtube");

			xml.endTag(null, "settings");
			xml.endDocument();
			return writer.toString();
		} catch (IOException e) {
			// a StringWriter does not fail
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Task fields missing from the task file are null; they are written as "".
	 */
	private static String value(String s) {
		return s == null ? "" : s;
	}
}
