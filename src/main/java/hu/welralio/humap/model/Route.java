/*
 * Holds an ordered line of GeoPoints with an optional name, description and colour, and writes it
 * out as a GPX rte, as a KML LineString placemark or as JSON. It can also read itself back from
 * JSON. It also derives a bounding box and a total length from the same point list. The colour
 * only reaches GPX and JSON output while hasColor is set. The point list object is never replaced;
 * clear and fromJson empty it in place.
 */
package hu.welralio.humap.model;

import hu.welralio.utils.Jsonable;
import hu.welralio.utils.XmlUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Route implements Jsonable {
	public final static int defaultColor = 0xFFFF0000;

	public String name;
	public String description;
	public ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
	public boolean hasColor;
	public int color; // ignored if hasColor == false
	
	public Route() {
		clear();
	}

	public void clear() {
		points.clear();
		name = null;
		description = null;
		hasColor = false;
		color = 0;
	}

	public String toGpx() {
		StringBuilder b = new StringBuilder();
		b.append("<rte>");
		if (name != null)
			b.append("<name>"+XmlUtils.xmlEscape(name)+"</name>");
		if (description != null)
			b.append("<desc>"+XmlUtils.xmlEscape(description)+"</desc>");
		if (hasColor)
			b.append("<extensions><color>#"+Integer.toHexString(color)+"</color></extensions>");
		for (GeoPoint point : points)
			b.append(String.format(Locale.US, "<rtept lat='%f' lon='%f'></rtept>", point.latitude, point.longitude));
		b.append("</rte>");
		return b.toString();
	}
	
	public String toKml() {
		StringBuilder b = new StringBuilder();
		b.append("<Placemark>");
		if (name != null)
			b.append("<name>"+XmlUtils.xmlEscape(name)+"</name>");
		if (description != null)
			b.append("<description>"+XmlUtils.xmlEscape(description)+"</description>");
		b.append("<LineString><coordinates>");
		for (GeoPoint point : points)
			b.append(String.format(Locale.US, "%f,%f ", point.longitude, point.latitude));
		b.append("</coordinates></LineString>");
		b.append("</Placemark>");
		return b.toString();
	}

	/**
	 * The points array is required. The list is emptied before parsing, so a bad element part-way
	 * leaves only the points read so far. When "color" is absent, hasColor becomes false but color
	 * keeps its previous value.
	 */
	public void fromJson(JSONObject json) throws JSONException {
		JSONArray array = json.getJSONArray("points");
		points.clear();
		for (int i = 0; i < array.length(); i++)
			points.add(new GeoPoint(array.getJSONObject(i)));
		name = json.has("name") ? json.getString("name") : null;
		description = json.has("description") ? json.getString("description") : null;
		hasColor = json.has("color");
		if (hasColor)
			color = json.getInt("color");
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			for (GeoPoint point : points)
				array.put(point.toJson());
			json.put("points", array);
			if (name != null)
				json.put("name", name);
			if (description != null)
				json.put("description", description);
			if (hasColor)
				json.put("color", color);
		}
		catch (Exception ex) {}
		return json;
	}

	public GeoRect getBoundingBox() {
		// An empty route gets a fixed GeoRect(0, 0, 1, 1) instead of an empty one grown by
		// include.
		if (points.size() == 0)
			return new GeoRect(0, 0, 1, 1);
		else {
			GeoRect r = new GeoRect();
			for (GeoPoint point : points)
				r.include(point.latitude, point.longitude);
			return r;
		}
	}

	public double getLength() {
		double l = 0;
		// Sums the distances between neighbouring points; three points give two segments, and with
		// zero or one point the loop never runs and the length is 0.
		for (int i = 0; i < points.size()-1; i++)
			l += points.get(i).distanceFrom(points.get(i+1));
		return l;
	}

}
