/*
 * Combines the user's own overlay Folder with a list of Links, each naming a file whose contents
 * load into a separate Folder. It saves to and restores from JSON, tests membership, reloads
 * links, counts linked overlays and enumerates every folder, starting with the user's own.
 */
package hu.welralio.humap.model;

import hu.welralio.utils.EnumerationListener;
import hu.welralio.utils.Jsonable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Overlays implements Jsonable
{
	public Folder      my    = new Folder();
	public List<Link> links = new ArrayList<>();

	public void clear()
	{
		my.clear();
		links.clear();
	}

	public boolean contains(Object obj)
	{
		if (my.contains(obj, -1))
		{
			return true;
		}
		for (Link ln : links)
		{
			if (ln.overlays.contains(obj, -1))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public void fromJson(JSONObject obj) throws JSONException
	{
		my.fromJson(obj.getJSONObject("my"));
		JSONArray larr = obj.getJSONArray("links");
		// The list is cleared first, so loading replaces the existing links instead of adding to
		// them.
		links.clear();
		for (int i = 0; i < larr.length(); i++)
		{
			Link ln = new Link();
			// Only the filename is restored here, so each link's Folder stays empty until reload
			// is called.
			ln.fromJson(larr.getJSONObject(i));
			links.add(ln);
		}

	}

	@Override
	public JSONObject toJson()
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("type", "overlays");
			obj.put("my", my.toJson());

			JSONArray larr = new JSONArray();
			for (Link ln : links)
			{
				larr.put(ln.toJson());
			}
			obj.put("links", larr);
		}
		catch (Exception ignored)
		{
		}
		return obj;
	}

	/**
	 * Element i reports link i. It is true if the load succeeded or the link has no file, and
	 * false if loading threw.
	 */
	public boolean[] reloadLinks()
	{
		boolean[] result = new boolean[links.size()];

		for (int i = 0; i < links.size(); i++)
		{
			result[i] = links.get(i).reload();
		}
		return result;
	}

	public int getLinkOverlayCount()
	{
		int cnt = 0;
		for (Link link : links)
		{
			cnt += link.overlays.size();
		}
		return cnt;
	}

	public static class Link implements Jsonable
	{
		public File   filename = null;
		public Folder overlays = new Folder();

		@Override
		public void fromJson(JSONObject obj) throws JSONException
		{
			String fname = obj.getString("filename");
			// An empty string becomes null, matching toJson, which writes "" when there is no
			// file.
			filename = fname == null || "".equals(fname) ? null : new File(fname);
		}

		@Override
		public JSONObject toJson()
		{
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("type", "overlays.import");
				obj.put("filename", filename == null ? "" : filename.getAbsolutePath());
			}
			catch (Exception ignored)
			{
			}
			return obj;
		}

		public boolean reload()
		{
			try
			{
				if (filename != null)
				{
					overlays.loadXml(filename);
				}
				return true;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
	}

	public void enumerate(EnumerationListener listener)
	{
		// Enumeration stops as soon as a folder's enumerate returns false, so later links are not
		// visited.
		if (!my.enumerate(listener))
			return;

		for (Link link : links)
		{
			if (!link.overlays.enumerate(listener))
				return;
		}
	}
}
