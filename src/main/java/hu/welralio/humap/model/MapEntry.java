/*
 * Describes one downloadable map: its file, localized names, the size listed in the catalog, the
 * installed size, its sort priority and its download state. getStatus derives an install status
 * from these fields. Two static loaders fill a list of entries, one from an XML catalog and one
 * from a numbered properties file. Both clear the whole output list on failure, including entries
 * added before the call.
 */
package hu.welralio.humap.model;

import android.util.Log;

import hu.welralio.utils.StringUtils;
import hu.welralio.utils.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MapEntry {
    public String filename;
    /**
     * The key "" holds the name used when no language-specific name exists.
     */
    public Map<String, String> names = new Hashtable<>(); // key: language code, value: name
    /**
     * -1 means unknown for size and not installed for installedSize.
     */
    public long size, installedSize;
    public int priority; // smaller first
    public boolean downloading;

    public enum Status {INSTALLED, NOT_INSTALLED, UPDATE_AVAILABLE, DOWNLOADING}

    public MapEntry()
    {
        clear();
    }

    public void clear()
    {
        names.clear();
        filename = "";
        size = -1;
        priority = Integer.MAX_VALUE;
        installedSize = -1;
        downloading = false;
    }

    /**
     * Lookup order: the exact language, then the "" name, then the file name, so the result is
     * never null unless filename is null.
     */
    public String getName(String language)
    {
        if (names.containsKey(language)) return names.get(language);
        if (names.containsKey("")) return names.get("");
        return filename;
    }

    public String getName()
    {
        return getName(Locale.getDefault().getLanguage());
    }

    /**
     * The checks are ordered, so a download in progress wins. For example, size 100 with
     * installedSize 80 gives UPDATE_AVAILABLE, while size -1 with installedSize 80 gives INSTALLED
     * because the size is unknown.
     */
    public Status getStatus()
    {
        if (downloading)
            return Status.DOWNLOADING;
        else if (installedSize < 0)
            return Status.NOT_INSTALLED;
        else if ((size >= 0) && (installedSize != size))
            return Status.UPDATE_AVAILABLE;
        else
            return Status.INSTALLED;
    }

    /**
     * A new entry is created at each map start tag and added to output at once. Child element text
     * is routed into it by the characters callback. The text of an appversion/code element is
     * appended to appVersionCode, if one is given.
     */
    public static boolean loadXml(final List<MapEntry> output, final StringBuilder appVersionCode, File filename)
    {
        try
        {
            InputStream s = new FileInputStream(filename);
            byte[] txt = StringUtils.readAllBytes(s);
            s.close();
            XmlUtils.saxParse(txt, new XmlUtils.XtraDefaultHandler()
            {
                private MapEntry mapEntry;
                @Override
                public void startElement(String elementName, Attributes attributes) throws SAXException
                {
                    if ("map".equals(elementName))
                    {
                        mapEntry = new MapEntry();
                        output.add(mapEntry);
                    }
                }

                @Override
                public void endElement(String elementName)
                {
                    if ("map".equals(elementName))
                    {
                        mapEntry = null;
                    }
                }

                @Override
                public void characters(String txt)
                {
                    final int size = openElements.size();
                    if (size == 0) return;
                    // The current and parent tag names come from the top of the handler's
                    // open-element stack, with the parent being "" at the top level.
                    final String currentElement = openElements.get(size - 1),
                            parentElement = (size < 2) ? "" : openElements.get(size - 2);

                    if ("appversion".equals(parentElement))
                    {
                        if ("code".equals(currentElement) && (appVersionCode != null))
                            appVersionCode.append(txt);
                    }
                    else if ("map".equals(parentElement))
                    {
                        if (mapEntry == null) return;

                        // "name" alone becomes the default name. For longer tags, the first five
                        // characters are skipped, so "name_hu" gives the key "hu".
                        if (currentElement.startsWith("name"))
                            mapEntry.names.put((currentElement.length() == 4) ? "" : currentElement.substring(5), txt);
                        else if ("filename".equals(currentElement))
                            mapEntry.filename = txt;
                        else if ("size".equals(currentElement))
                            try { mapEntry.size = Long.parseLong(txt); } catch (Exception ignored) {}
                        else if ("priority".equals(currentElement))
                            try { mapEntry.priority = Integer.parseInt(txt); } catch (Exception ignored) {}
                    }
                }
            });
            return true;
        }
        catch (Exception e)
        {
            output.clear();
            Log.d("humap", "Could not read maps xml", e);
            return false;
        }
    }

    /**
     * Reads keys such as entry0_title, entry0_fileName and entry0_size, counting up from 0 until
     * the first missing title. The counter also becomes the priority, so the file order is kept. A
     * missing or invalid size throws, which discards every entry.
     */
    public static boolean loadTxt(List<MapEntry> output, File filename)
    {
        try
        {
            Properties prop = new Properties();
            InputStream s = new FileInputStream(filename);
            try { prop.load(s); } finally { s.close(); }

            int i = 0;
            while (true)
            {
                String entryid = "entry" + i + "_";
                if (prop.getProperty(entryid + "title") == null) break;

                MapEntry mapEntry = new MapEntry();
                mapEntry.names.put("", prop.getProperty(entryid + "title"));
                mapEntry.filename = prop.getProperty(entryid + "fileName");
                mapEntry.size = Long.parseLong(prop.getProperty(entryid + "size"));
                mapEntry.priority = i;

                output.add(mapEntry);
                ++i;
            }

            return true;
        }
        catch (Exception e)
        {
            output.clear();
            return false;
        }
    }
}
