/*
 * Holds one waypoint, made of coordinates and an optional name, description and symbol, and writes
 * it out as a GPX wpt element, a KML Placemark, a JSON object or a map link. Each format skips a
 * null optional field rather than writing an empty one. KML never carries the symbol. In JSON the
 * symbol is stored by its gpxName and read back through Symbol.gpxDecode, so a name that matches
 * no symbol comes back as null.
 */
package hu.welralio.humap.model;

import hu.welralio.utils.Jsonable;
import hu.welralio.utils.XmlUtils;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class POI implements Jsonable {
	public double latitude;
	public double longitude;
	public String name;
	public String description;
	public Symbol symbol;

	public POI() {
		clear();
	}

	public void clear() {
		latitude = 0;
		longitude = 0;
		name = null;
		description = null;
		symbol = null;
	}

	public String toGpx() {
		StringBuilder b = new StringBuilder();
		// Locale.US keeps a dot as the decimal separator whatever the device locale; %f prints six
		// decimals, so 47.5 becomes 47.500000.
		b.append(String.format(Locale.US, "<wpt lat='%f' lon='%f'>", latitude, longitude));
		if (name != null)
			b.append("<name>"+XmlUtils.xmlEscape(name)+"</name>");
		if (description != null)
			b.append("<desc>"+XmlUtils.xmlEscape(description)+"</desc>");
		if (symbol != null)
			b.append("<sym>"+XmlUtils.xmlEscape(symbol.gpxName)+"</sym>");
		b.append("</wpt>");
		return b.toString();
	}
	
	public String toKml() {
		StringBuilder b = new StringBuilder();
		b.append("<Placemark>");
		if (name != null)
			b.append("<name>"+XmlUtils.xmlEscape(name)+"</name>");
		if (description != null)
			b.append("<description>"+XmlUtils.xmlEscape(description)+"</description>");
		// KML puts longitude before latitude, so the format arguments are swapped relative to GPX.
		b.append(String.format(Locale.US, "<Point><coordinates>%f,%f</coordinates></Point>", longitude, latitude));
		b.append("</Placemark>");
		return b.toString();
	}

	/**
	 * Latitude and longitude are required, and getDouble throws JSONException when either is
	 * absent; missing optional keys reset their fields to null rather than keeping old values.
	 */
	public void fromJson(JSONObject json) throws JSONException {
		latitude = json.getDouble("latitude");
		longitude = json.getDouble("longitude");
		name = json.has("name") ? json.getString("name") : null;
		description = json.has("description") ? json.getString("description") : null;
		symbol = json.has("symbol") ? Symbol.gpxDecode(json.getString("symbol")) : null;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// fromJson does not read this "type" key back.
			json.put("type", "poi");
			json.put("latitude", latitude);
			json.put("longitude", longitude);
			if (name != null)
				json.put("name", name);
			if (description != null)
				json.put("description", description);
			if (symbol != null)
				json.put("symbol", symbol.gpxName);
		}
		catch (Exception ex) {}
		return json;
	}

	public String toUrl_OpenStreetMap() {
		// %.9g keeps nine significant digits, so 47.5 is written as 47.5000000.
		return String.format(Locale.US, "http://www.openstreetmap.org/index.html?mlat=%.9g&mlon=%.9g", latitude, longitude);
	}
	
	public String toUrl_GoogleMaps() {
		// The label joins name and description; for name "Peak" and description "View (north)" it
		// becomes "Peak, View north" once the brackets are removed, and is then URL-encoded inside
		// the brackets.
		String text = name;
		if (description != null)
			text = (text == null) ? description : text + ", "+ description;
		// the label is wrapped in brackets, so brackets inside it are removed
		if (text != null)
			text = text.replace("(", "").replace(")", "");
		return String.format(Locale.US, "http://maps.google.com/maps?q=%.9g,%.9g%s", latitude, longitude,
			(text == null) ? "" : "("+java.net.URLEncoder.encode(text)+")");
	}
}
