/*
 * Turns the settings of one slideshow into the XML script sent with its archive. The constructor
 * only stores the values. generateXmlString writes them in a fixed element order, through the
 * Android XmlSerializer, into a string; the serializer escapes quotes and angle brackets in names.
 */
package com.beldeza.Utils;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * Writes the video script:
 * <pre>
 * &lt;script name="..." width="1280" height="720"&gt;
 *   &lt;images&gt;&lt;image file="IMG_1.jpg"/&gt;...&lt;/images&gt;
 *   &lt;timing type="0" seconds="3"/&gt;
 *   &lt;transition type="0"/&gt;
 *   &lt;music fromDevice="false" name="..."/&gt;
 * &lt;/script&gt;
 * </pre>
 * Images are named by file name, as they stand in the archive. Timing type 0 gives seconds per
 * picture, types 1 and 2 the length of the whole video. The music element is left out when no
 * music is chosen; a device file (fromDevice="true") is named as it stands in the archive, an
 * online track by its collection name.
 */
public class ScriptGenerator {

	private final String videoName;
	private final int videoWidth;
	private final int videoHeight;
	/**
	 * Full paths. Only the last path segment is written, so it must match the entry name
	 * Compressor gives the same file.
	 */
	private final ArrayList<String> images;
	private final int timeType;
	private final int seconds;
	private final int transitionType;
	private final boolean musicFromDevice;
	private final String musicName;

	public ScriptGenerator(String videoName, int videoWidth, int videoHeight, ArrayList<String> images,
			int timeType, int seconds, int transitionType, boolean musicFromDevice, String musicName) {
		this.videoName = videoName;
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
		this.images = images;
		this.timeType = timeType;
		this.seconds = seconds;
		this.transitionType = transitionType;
		this.musicFromDevice = musicFromDevice;
		this.musicName = musicName;
	}

	public String generateXmlString() throws IOException {
		StringWriter writer = new StringWriter();
		XmlSerializer xml = Xml.newSerializer();
		xml.setOutput(writer);
		xml.startDocument("UTF-8", true);
		xml.startTag(null, "script");
		xml.attribute(null, "name", videoName);
		xml.attribute(null, "width", String.valueOf(videoWidth));
		xml.attribute(null, "height", String.valueOf(videoHeight));

		xml.startTag(null, "images");
		for (String image : images) {
			xml.startTag(null, "image");
			// /sdcard/DCIM/IMG_1.jpg becomes file="IMG_1.jpg", the name Compressor gives that file
			// in the archive.
			xml.attribute(null, "file", new File(image).getName());
			xml.endTag(null, "image");
		}
		xml.endTag(null, "images");

		xml.startTag(null, "timing");
		xml.attribute(null, "type", String.valueOf(timeType));
		// seconds is written for every timing type; what it means depends on type.
		xml.attribute(null, "seconds", String.valueOf(seconds));
		xml.endTag(null, "timing");

		xml.startTag(null, "transition");
		xml.attribute(null, "type", String.valueOf(transitionType));
		xml.endTag(null, "transition");

		// The element appears when the music comes from the device, even with an empty name, or
		// when an online track name is set. A null or "" name with fromDevice false leaves it out.
		if (musicFromDevice || (musicName != null && !musicName.equals(""))) {
			xml.startTag(null, "music");
			xml.attribute(null, "fromDevice", String.valueOf(musicFromDevice));
			// Maps null to "", so no null attribute value reaches the serializer.
			xml.attribute(null, "name", musicName == null ? "" : musicName);
			xml.endTag(null, "music");
		}

		xml.endTag(null, "script");
		xml.endDocument();
		return writer.toString();
	}
}
