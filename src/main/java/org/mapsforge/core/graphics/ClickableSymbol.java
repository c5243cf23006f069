/*
 * Holds a symbol's screen bounding box, geographic position and key/value tags, and moves lists of
 * such symbols to and from an XML file. toXml renders one node element with the box and lat/lon as
 * attributes and each tag as a child tag element. saveListToFile wraps those nodes in an osm root
 * element. loadListFromFile reads them back with a SAX handler that opens a symbol on each node
 * element and attaches the following tag elements to it.
 */
package org.mapsforge.core.graphics;

import android.util.Log;

import hu.welralio.utils.StringUtils;
import hu.welralio.utils.XmlUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.model.Tag;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ClickableSymbol {
	public Rectangle boundingBox = new Rectangle(0, 0, 0, 0);
	public LatLong geoLocation = new LatLong(0, 0);
	public List<Tag> tags = new ArrayList<Tag>();

	public String toXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<node left='");
		sb.append(boundingBox.left);
		sb.append("' right='");
		sb.append(boundingBox.right);
		sb.append("' top='");
		sb.append(boundingBox.top);
		sb.append("' bottom='");
		sb.append(boundingBox.bottom);
		sb.append("' lat='");
		sb.append(geoLocation.latitude);
		sb.append("' lon='");
		sb.append(geoLocation.longitude);
		sb.append("'>\n");
		// The tags field is public and may be set to null; such a symbol is written as a node with
		// no children.
		if (tags != null) {
			for (Tag tag : tags) {
				sb.append("\t<tag k='");
				// Key and value are passed through xmlEscape because they sit inside single-quoted
				// attributes.
				sb.append(XmlUtils.xmlEscape(tag.key));
				sb.append("' v='");
				sb.append(XmlUtils.xmlEscape(tag.value));
				sb.append("'/>\n");
			}
		}
		sb.append("</node>\n");
		return sb.toString();
	}

	@Override
	public String toString() {
		return toXml();
	}

	/**
	 * Appends parsed symbols to output. On any exception it logs, clears output (which also drops
	 * entries that were there before the call) and returns false.
	 */
	public static boolean loadListFromFile(final List<ClickableSymbol> output, String file) {
		try {
			InputStream is = new FileInputStream(file);
			XmlUtils.XtraDefaultHandler handler = new XmlUtils.XtraDefaultHandler() {
				private ClickableSymbol clickableSymbol;

				@Override
				public void startElement(String name, Attributes attrs) throws SAXException {
					if ("node".equals(name)) {
						clickableSymbol = new ClickableSymbol();
						// The symbol is added before its attributes are parsed. A missing or
						// malformed number throws, and the catch then clears output.
						output.add(clickableSymbol);
						double left = Double.parseDouble(attrs.getValue("left"));
						double top = Double.parseDouble(attrs.getValue("top"));
						double right = Double.parseDouble(attrs.getValue("right"));
						double bottom = Double.parseDouble(attrs.getValue("bottom"));
						clickableSymbol.boundingBox = new Rectangle(left, top, right, bottom);
						double lat = Double.parseDouble(attrs.getValue("lat"));
						double lon = Double.parseDouble(attrs.getValue("lon"));
						clickableSymbol.geoLocation = new LatLong(lat, lon);
						return;
					}
					// A tag element outside any node finds clickableSymbol null, so the whole load
					// fails.
					if ("tag".equals(name)) {
						String k = attrs.getValue("k");
						String v = attrs.getValue("v");
						clickableSymbol.tags.add(new Tag(k, v));
					}
				}

				@Override
				public void endElement(String name) {
					if ("node".equals(name)) {
						// Resetting here keeps later stray tag elements from being attached to the
						// finished node.
						clickableSymbol = null;
					}
				}

				@Override
				public void characters(String ch) {
				}
			};
			final byte[] buffer = StringUtils.readAllBytes(is);
			is.close();
			XmlUtils.saxParse(buffer, handler);
			return true;
		} catch (Exception e) {
			Log.d("humap", "Loading ClickableSymbol list failed: " + e);
			output.clear();
			return false;
		}
	}

	/**
	 * FileWriter replaces any existing content. Any exception is logged and reported as false.
	 */
	public static boolean saveListToFile(List<ClickableSymbol> list, String file) {
		try {
			File f = new File(file);
			if (!f.exists()) {
				f.createNewFile();
			}
			FileWriter fw = new FileWriter(f.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			try {
				bw.write("<?xml version='1.0' encoding='utf-8'?>\n");
				bw.write("<osm>\n");
				for (ClickableSymbol cs : list) {
					bw.write(cs.toXml());
				}
				bw.write("</osm>\n");
				bw.flush();
			} finally {
				// Closing in finally releases the file even if writing a symbol throws.
				bw.close();
			}
			return true;
		} catch (Exception e) {
			Log.d("humap", "Saving ClickableSymbol list failed: " + e);
			return false;
		}
	}
}
