/*
 * Holds a tree of map content: each folder owns lists of POIs, routes and child folders and keeps
 * a back-link to its parent. Content enters through JSON, GeoJSON, or a SAX pass over GPX and KML
 * that builds POIs, routes and nested folders as elements open and close. It leaves as JSON or
 * KML, which keep the nesting, or as GPX, which first flattens the whole tree into one POI list
 * and one route list. collectAllElements and enumerate walk the tree depth-first, always handling
 * a folder's own items before its subfolders.
 */
package hu.welralio.humap.model;

import hu.welralio.utils.EnumerationListener;
import hu.welralio.utils.Jsonable;
import hu.welralio.utils.StringUtils;
import hu.welralio.utils.XmlUtils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Folder implements Jsonable
{
    /**
     * A US locale fixes the decimal separator to '.', so GPX and KML numbers parse the same
     * whatever the device locale. Each instance has its own formatter.
     */
    private NumberFormat usNumber = NumberFormat.getInstance(Locale.US);
    public static final String KML_MIME_TYPE = "application/vnd.google-earth.kml+xml";

    /**
     * Set by add(Folder) and by fromJson and loadXml through it. The KML loader climbs this link
     * when a Folder element closes.
     */
    public Folder parent;
    public String name;
    public ArrayList<POI> pois;
    public ArrayList<Route> routes;
    public ArrayList<Folder> folders;

    public Folder()
    {
        pois = new ArrayList<>();
        routes = new ArrayList<>();
        folders = new ArrayList<>();
        // The lists must exist before clear() runs, because clear() empties them.
        clear();
    }

    public void clear()
    {
        parent = null;
        name = null;
        pois.clear();
        routes.clear();
        folders.clear();
    }

    /**
     * Counts only direct children. Items inside subfolders are not included.
     */
    public int size()
    {
        return pois.size() + routes.size() + folders.size();
    }

    public void add(POI poi)
    {
        pois.add(poi);
    }

    public void add(Route route)
    {
        routes.add(route);
    }

    /**
     * Links the child back to this folder, which the KML loader needs to climb out of nested
     * folders.
     */
    public void add(Folder folder)
    {
        folders.add(folder);
        folder.parent = this;
    }

    /**
     * Dispatches on runtime type. Any other object is silently ignored.
     */
    public void add(Object o)
    {
        if (o instanceof POI) add(((POI)o));
        else if (o instanceof Route) add((Route)o);
        else if (o instanceof Folder) add((Folder)o);
    }

    public void remove(POI poi)
    {
        pois.remove(poi);
    }

    public void remove(Route route)
    {
        routes.remove(route);
    }

    public void remove(Folder folder)
    {
        folders.remove(folder);
    }

    /**
     * Like add(Object), this ignores objects of other types.
     */
    public void remove(Object o)
    {
        if (o instanceof POI) remove(((POI)o));
        else if (o instanceof Route) remove((Route)o);
        else if (o instanceof Folder) remove((Folder)o);
    }

    /**
     * recursionDepth 0 checks only this folder, a negative value searches the whole subtree, and n
     * searches n levels down. For example, 1 checks this folder and its direct subfolders, whose
     * own calls get 0.
     */
    public boolean contains(Object o, int recursionDepth)
    {
        if (o instanceof POI)
        {
            if (pois.contains(o)) return true;
        }
        else if (o instanceof Route)
        {
            if (routes.contains(o)) return true;
        }
        else if (o instanceof Folder)
        {
            if (folders.contains(o)) return true;
        }

        if (recursionDepth == 0) return false;
        // A negative depth is kept at -1 so unlimited searches never count toward zero.
        recursionDepth = (recursionDepth < 0) ? -1 : (recursionDepth - 1);

        for (Folder f : folders)
            if (f.contains(o, recursionDepth)) return true;
        return false;
    }

    @Override
    public void fromJson(JSONObject json) throws JSONException
    {
        // Name is optional, but the "pois", "routes" and "folders" arrays are required;
        // getJSONArray throws JSONException when one is missing.
        name = json.has("name") ? json.getString("name") : null;

        JSONArray aArray = json.getJSONArray("pois");
        pois.clear();
        for (int i = 0; i < aArray.length(); i++)
        {
            POI poi = new POI();
            poi.fromJson(aArray.getJSONObject(i));
            // Going through add keeps the same path as the other loaders; for folders, add also
            // sets the parent link.
            add(poi);
        }

        aArray = json.getJSONArray("routes");
        routes.clear();
        for (int i = 0; i < aArray.length(); i++)
        {
            Route route = new Route();
            route.fromJson(aArray.getJSONObject(i));
            add(route);
        }

        aArray = json.getJSONArray("folders");
        folders.clear();
        for (int i = 0; i < aArray.length(); i++)
        {
            Folder folder = new Folder();
            folder.fromJson(aArray.getJSONObject(i));
            add(folder);
        }
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject retval = new JSONObject();
        try
        {
            // The "type" key is written here but not read back by fromJson.
            retval.put("type", "folder");
            if (name != null) retval.put("name", name);

            JSONArray aArray = new JSONArray();
            for (POI poi : pois) aArray.put(poi.toJson());
            retval.put("pois", aArray);

            aArray = new JSONArray();
            for (Route route : routes) aArray.put(route.toJson());
            retval.put("routes", aArray);

            aArray = new JSONArray();
            for (Folder folder : folders) aArray.put(folder.toJson());
            retval.put("folders", aArray);
        }
        catch (Exception ex)
        {
            // ignore it
        }
        return retval;
    }

    /**
     * Parses one KML tuple "lon,lat[,alt]" into GeoPoint(lat, lon), ignoring any altitude.
     * Example: "19.04,47.49,120" has commas at 5 and 11, so lon is "19.04", lat is "47.49" and the
     * result is GeoPoint(47.49, 19.04). Returns null when there is no comma or a number fails to
     * parse.
     */
    private GeoPoint kmlParseTuple(String tuple)
    {
        int idx = tuple.indexOf(',');
        if (idx < 0) return null;
        int latStart = idx + 1;
        idx = tuple.indexOf(',', latStart);
        if (idx < 0) idx = tuple.length();
        try
        {
            double lon = usNumber.parse(tuple.substring(0, latStart - 1)).doubleValue();
            double lat = usNumber.parse(tuple.substring(latStart, idx)).doubleValue();
            return new GeoPoint(lat, lon);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public void loadXml(byte[] data) throws SAXException, IOException, ParserConfigurationException
    {
        // Only name and parent are reset, so the parsed content is appended to whatever this
        // folder already holds.
        parent = null;
        name = null;

        XmlUtils.saxParse(data, new XmlUtils.XtraDefaultHandler()
        {
            private POI poi = null;
            private Route route = null;
            // The current KML folder. It starts at this folder, moves down on each Folder start
            // and moves back up on its end.
            private Folder folder = Folder.this;
            // Name and description seen inside a KML Placemark are held here until its coordinates
            // arrive, because the POI or route is only created then.
            private String kmlName = null;
            private String kmlDescription = null;

            @Override
            public void startElement(String element, Attributes attributes) throws SAXException
            {
                char ch = element.charAt(0);
                // GPX tracks are renamed to routes and track points to route points, so both are
                // loaded as Route objects.
                if (ch == 't')
                {
                    if (element.equals("trk"))
                    {
                        element = "rte";
                        ch = 'r';
                    }
                    if (element.equals("trkpt"))
                    {
                        element = "rtept";
                        ch = 'r';
                    }
                }
                switch (ch)
                {
                    case 'F':
                        if (element.equals("Folder"))
                        {
                            Folder f = new Folder();
                            // A new folder joins the current one and becomes current, so later KML
                            // placemarks land inside it.
                            folder.add(f);
                            folder = f;
                        }
                        break;
                    case 'w':
                        if (element.equals("wpt"))
                        {
                            // The POI becomes current before its coordinates are checked, and it
                            // is added only after both lat and lon parse. A missing or bad
                            // coordinate returns early and leaves it out of the folder.
                            poi = new POI();
                            String s = attributes.getValue("lat");
                            if (s == null) return;
                            try
                            {
                                poi.latitude = usNumber.parse(s).doubleValue();
                            } catch (ParseException ex)
                            {
                                return;
                            }
                            s = attributes.getValue("lon");
                            if (s == null) return;
                            try
                            {
                                poi.longitude = usNumber.parse(s).doubleValue();
                            } catch (ParseException ex)
                            {
                                return;
                            }
                            // GPX waypoints go to the root folder, not the current KML folder.
                            Folder.this.add(poi);
                        }
                        break;
                    case 'r':
                        if (element.equals("rte"))
                        {
                            route = new Route();
                            // The route is added at once and filled by later rtept elements. A
                            // point with no open route is dropped.
                            Folder.this.add(route);
                        }
                        else if (element.equals("rtept"))
                        {
                            if (route != null)
                            {
                                String s = attributes.getValue("lat");
                                if (s == null) return;
                                double lat;
                                try
                                {
                                    lat = usNumber.parse(s).doubleValue();
                                } catch (ParseException ex)
                                {
                                    return;
                                }
                                s = attributes.getValue("lon");
                                if (s == null) return;
                                double lon;
                                try
                                {
                                    lon = usNumber.parse(s).doubleValue();
                                } catch (ParseException ex)
                                {
                                    return;
                                }
                                route.points.add(new GeoPoint(lat, lon));
                            }
                        }
                        break;
                }
            }

            @Override
            public void endElement(String element)
            {
                switch (element.charAt(0))
                {
                    case 'F':
                        // The parent check keeps the pointer from climbing above this folder,
                        // whose parent was nulled above.
                        if (element.equals("Folder") && (folder.parent != null)) folder = folder.parent;
                        break;
                    case 'w':
                        if (element.equals("wpt")) poi = null;
                        break;
                    case 'r':
                        if (element.equals("rte")) route = null;
                        break;
                    case 'P':
                        if (element.equals("Placemark"))
                        {
                            // Clearing both at the end of a Placemark stops a later name or
                            // description from overwriting the finished placemark.
                            poi = null;
                            route = null;
                        }
                        break;
                }
            }

            @Override
            public void characters(String text)
            {
                // Treats the last entry of openElements as the element holding this text and the
                // one before it as its parent. A top-level element gets the placeholder parent "
                // ".
                int cnt = openElements.size();
                if (cnt == 0) return;
                String key = openElements.get(cnt - 1);
                char ch = key.charAt(0);
                String parent = " ";
                if (cnt >= 2) parent = openElements.get(cnt - 2);
                char parentch = parent.charAt(0);
                switch (ch)
                {
                    case 's':
                        if (key.equals("sym"))
                        {
                            if (poi != null) poi.symbol = Symbol.gpxDecode(text);
                        }
                        break;
                    case 'n':
                        if (key.equals("name"))
                        {
                            // Every name is also remembered for a KML Placemark, whose POI or
                            // route does not exist yet at this point.
                            kmlName = text;
                            if (poi != null) poi.name = text;
                            else if (route != null) route.name = text;
                            // A name directly under Document goes to the root folder, and one
                            // directly under Folder goes to the folder just opened.
                            if (parent.equals("Document") || parent.equals("Folder")) folder.name = text;
                        }
                        break;
                    case 'd':
                        if (key.equals("desc"))
                        {
                            if (poi != null) poi.description = text;
                            else if (route != null) route.description = text;
                        }
                        else if (key.equals("description")) kmlDescription = text;
                        break;
                    case 'c':
                        if (key.equals("color"))
                        {
                            if (route != null)
                            {
                                route.hasColor = true;
                                // Parsing as long and then casting keeps 8-digit hex colours that
                                // do not fit a signed int. For example, "#FF0000FF" drops '#',
                                // gives 0xFF0000FF, and becomes a negative int with the same bits.
                                route.color = (int) Long.parseLong(text.substring(1), 16);
                            }
                        }
                        else if (key.equals("coordinates"))
                        {
                            // Only coordinates directly inside a Point or a LineString create
                            // anything. Coordinates elsewhere are ignored but still reset the
                            // pending name and description.
                            boolean hadPoi = (parentch == 'P') && parent.equals("Point");
                            boolean hadLine = (parentch == 'L') && parent.equals("LineString");
                            if (hadPoi || hadLine)
                            {
                                // KML separates tuples with whitespace and separates the numbers
                                // inside a tuple with commas.
                                String[] tuples = text.split("\\s+");
                                if (hadPoi && (tuples.length > 0))
                                {
                                    // A Point uses only the first tuple.
                                    GeoPoint gp = kmlParseTuple(tuples[0]);
                                    if (gp != null)
                                    {
                                        poi = new POI();
                                        poi.latitude = gp.latitude;
                                        poi.longitude = gp.longitude;
                                        poi.name = kmlName;
                                        poi.description = kmlDescription;
                                        folder.add(poi);
                                    }
                                }
                                else if (hadLine)
                                {
                                    route = new Route();
                                    route.name = kmlName;
                                    route.description = kmlDescription;
                                    for (String tuple: tuples)
                                    {
                                        GeoPoint gp = kmlParseTuple(tuple);
                                        // Tuples that do not parse are skipped. This includes an
                                        // empty token, which kmlParseTuple rejects for having no
                                        // comma.
                                        if (gp != null) route.points.add(gp);
                                    }
                                    folder.add(route);
                                }
                            }
                            // Clears the pending text so it cannot carry over into the next
                            // placemark.
                            kmlName = null;
                            kmlDescription = null;
                        }
                        break;
                }
            }
        });
    }

    public void loadXml(InputStream is) throws SAXException, IOException, ParserConfigurationException
    {
        loadXml(StringUtils.readAllBytes(is));
    }

    public void loadXml(File f) throws SAXException, IOException, ParserConfigurationException
    {
        InputStream is = null;
        try
        {
            is = new BufferedInputStream(new FileInputStream(f));
            loadXml(is);
        }
        finally
        {
            try
            {
                // If opening the file failed, is is still null. The NullPointerException from
                // close is then caught here, so the original open failure is the one that
                // propagates.
                is.close();
            }
            catch (Exception t)
            {
                // ignore
            }
        }
    }

    public void loadGeoJSON(byte[] data) throws IOException, JSONException
    {
        // Replaces all contents. Only the first feature is read, and its geometry's coordinates
        // must be an array of [lon, lat] positions, hence GeoPoint(lat, lon). A missing or empty
        // features array throws JSONException.
        clear();
        JSONObject json = new JSONObject(new String(data));

        JSONArray jFeatures = json.getJSONArray("features");

        json = jFeatures.getJSONObject(0);
        json = json.getJSONObject("geometry");

        JSONArray coors = json.getJSONArray("coordinates");
        Route route = new Route();
        for (int i = 0; i < coors.length(); i++)
        {
            JSONArray coor = coors.getJSONArray(i);
            double lon = coor.getDouble(0);
            double lat = coor.getDouble(1);
            route.points.add(new GeoPoint(lat, lon));
        }
        add(route);
    }

    /**
     * Appends items in depth-first order, each folder's own items before its subfolders'. A null
     * list skips that kind of item but still recurses, so the other list is filled from the whole
     * tree.
     */
    public void collectAllElements(ArrayList<POI> pois, ArrayList<Route> routes)
    {
        if (pois != null)
        {
            for (POI poi: this.pois)
            {
                pois.add(poi);
            }
        }
        if (routes != null)
        {
            for (Route route: this.routes)
            {
                routes.add(route);
            }
        }
        for (Folder folder: folders)
        {
            folder.collectAllElements(pois, routes);
        }
    }

    public static final String GPX_CREATOR = "HuMap";

    public void saveGpx(File file) throws IOException
    {
        ArrayList<POI> poiList = new ArrayList<POI>();
        ArrayList<Route> routeList = new ArrayList<Route>();
        // GPX has no folders, so the tree is flattened: folder structure and names are lost, and
        // all POIs are written before all routes.
        collectAllElements(poiList, routeList);
        // FileOutputStream truncates an existing file. The finally block closes the writer even
        // when a write fails.
        Writer writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(file), "UTF-8"));
        try
        {
            writer.write("<?xml version='1.0' encoding='UTF-8'?>");
            writer.write("<gpx xmlns='http://www.topografix.com/GPX/1/1' version='1.1' creator='" + GPX_CREATOR + "'>");
            for (POI poi: poiList) writer.write(poi.toGpx());
            for (Route route: routeList) writer.write(route.toGpx());
            writer.write("</gpx>");
        }
        finally
        {
            writer.close();
        }
    }

    /**
     * Writes the folder name, then subfolders, then POIs, then routes. Subfolders use the Folder
     * element name, which the loader recognises when reading the file back.
     */
    private void toKmlWriter(Writer writer, String elementName) throws IOException
    {
        writer.write("<" + elementName + ">");
        if (this.name != null)
        {
            writer.write("<name>" + XmlUtils.xmlEscape(this.name) + "</name>");
        }
        for (Folder folder: folders)
        {
            folder.toKmlWriter(writer, "Folder");
        }
        for (POI poi: pois)
        {
            writer.write(poi.toKml());
        }
        for (Route route: routes)
        {
            writer.write(route.toKml());
        }
        writer.write("</" + elementName + ">");
    }

    private void toKmlWriter(Writer writer) throws IOException
    {
        writer.write("<?xml version='1.0' encoding='UTF-8'?>");
        writer.write("<kml xmlns='http://www.opengis.net/kml/2.2'>");
        // The root folder becomes the KML Document, so its name sits directly under Document,
        // where loadXml reads it back into the root.
        toKmlWriter(writer, "Document");
        writer.write("</kml>");
    }

    public String toKml()
    {
        try
        {
            Writer writer = new StringWriter();
            toKmlWriter(writer);
            writer.flush();
            String ret = writer.toString();
            writer.close();
            return ret;
        }
        catch (IOException ioe)
        {
            // Any IOException during writing gives an empty string instead of partial KML.
            return "";
        }
    }

    public void saveKml(File file) throws IOException
    {
        Writer writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(file), "UTF-8"));
        try
        {
            toKmlWriter(writer);
        }
        finally
        {
            writer.close();
        }
    }

    /**
     * Passes each item together with the folder that directly holds it. A false from the listener
     * stops the walk and is returned through every level, so the whole traversal ends there.
     */
    public boolean enumerate(EnumerationListener listener)
    {
        for (POI poi: pois)
        {
            if (!listener.onObject(poi, this)) return false;
        }
        for (Route route: routes)
        {
            if (!listener.onObject(route, this)) return false;
        }
        for (Folder folder: folders)
        {
            if (!folder.enumerate(listener)) return false;
        }
        return true;
    }
}
