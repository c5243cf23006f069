/*
 * Backs a list that browses either one folder or the top-level overlays collection; which one is
 * fixed at construction by the root's runtime type. Row 0 is a synthetic entry: ".." for a folder
 * root, or the "my" folder for an overlays root. After row 0, a folder root lists its subfolders,
 * then POIs, then routes, while an overlays root lists its links. getView resolves each row
 * through getItem, chooses the icon and label by the item's type, and routes taps on the save and
 * delete icons to the listener as row positions.
 */
package hu.welralio.humap;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.welralio.humap.model.Folder;
import hu.welralio.humap.model.Overlays;
import hu.welralio.humap.model.POI;
import hu.welralio.humap.model.Route;
import hu.welralio.humap.model.Symbol;

public class OverlaysListAdapter extends BaseAdapter {

	static public interface Listener {
		void onItemSaveClick(int position);
		void onItemDeleteClick(int position);
	}
	
	private Context context;
	private Object root;
	/**
	 * If root is a Folder this is set and asOverlays is null, and if root is an Overlays the
	 * reverse; every member tests asFolder first to pick its branch.
	 */
	private Folder asFolder;
	private Overlays asOverlays;
	private Listener listener;
	
	public OverlaysListAdapter(Context context, Object root) {
		this.context = context;
		this.root = root;
		asFolder = root instanceof Folder ? (Folder) root : null;
		asOverlays = root instanceof Overlays ? (Overlays) root : null;
	}
	
	public Object getRoot() {
		return root;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	@Override
	public int getCount() {
		// The extra row is row 0 (".." or the "my" folder), which neither count includes.
		int childCount = asFolder != null ? asFolder.size() : asOverlays.links.size();
		return childCount + 1;
	}

	@Override
	public Object getItem(int position) {
		if ( asFolder != null ) {
			// Folder positions are split into consecutive ranges: ".", then folders, then POIs,
			// then routes. For example, with 2 folders and 3 POIs, position 4 becomes 3, is not
			// below 2, drops to 1, and returns pois.get(1).
			if ( position == 0 ) return "..";
			position--;
			if ( position < asFolder.folders.size() ) {
				return asFolder.folders.get(position);
			}
			position -= asFolder.folders.size();
			if ( position < asFolder.pois.size() ) {
				return asFolder.pois.get(position);
			}
			position -= asFolder.pois.size();
			return asFolder.routes.get(position);
		} else {
			// For an overlays root, row 0 is the "my" folder and each link sits one row below its
			// index in links.
			return position == 0 ? asOverlays.my : asOverlays.links.get(position-1);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.overlay_item, null);
		}
		
		Object item = getItem(position);

		ImageView ivIcon = view.findViewById(R.id.ivIcon);
		TextView tvName = view.findViewById(R.id.tvName);
		ImageView ivSave = view.findViewById(R.id.ivSave);
		ImageView ivDelete = view.findViewById(R.id.ivDelete);

		// A Folder or other model item never equals the string "..", so only row 0 of a folder
		// root matches.
		boolean isUp = "..".equals(item);
		// The "my" folder is matched by identity, so it gets its own label even though it also
		// takes the Folder branch below.
		boolean isMy = asOverlays != null && item == asOverlays.my;
		
		String name = "";
		// A recycled row may still have the route swatch's FIT_XY.
		ivIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if ( isUp ) {
			name = "..";
			ivIcon.setImageDrawable(null);
		} else if ( item instanceof POI ) {
			POI poi = (POI) item;
			name = poi.name == null ? context.getString(R.string.untitled) : poi.name;
			ivIcon.setImageBitmap(Symbol.defaultIfNull(poi.symbol).bitmap);
		} else if ( item instanceof Route ) {
			Route route = (Route) item;
			name = route.name == null ? context.getString(R.string.untitled) : route.name;
			// A 1x1 bitmap holding only the route colour, which FIT_XY stretches into a solid
			// swatch filling the icon.
			Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			bitmap.setPixel(0, 0, route.hasColor ? route.color : Route.defaultColor);
			ivIcon.setScaleType(ImageView.ScaleType.FIT_XY);
			ivIcon.setImageBitmap(bitmap);
		} else if ( item instanceof Folder ) {
			Folder folder = (Folder) item;
			name = isMy ? context.getString(R.string.my_overlays) : (folder.name == null ? context.getString(R.string.untitled) : folder.name);
			ivIcon.setImageResource(R.drawable.folder);
		} else if ( item instanceof Overlays.Link ) {
			name = ((Overlays.Link) item).filename.getName();
			ivIcon.setImageResource(R.drawable.link);
		}
		
		tvName.setText(name);
		
		// The click handlers read the position from the tag, which is reset on every bind, so a
		// recycled row reports the row it now shows.
		ivSave.setTag(position);
		ivSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( listener != null ) {
					listener.onItemSaveClick((Integer) v.getTag());
				}
			}
		});
		ivDelete.setTag(position);
		ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( listener != null ) {
					listener.onItemDeleteClick((Integer) v.getTag());
				}
			}
		});
		
		// Save is shown for POIs, routes and non-empty folders; it is hidden for "..", links and
		// empty folders, including an empty "my" folder.
		ivSave.setVisibility((item instanceof Folder && ((Folder) item).size() != 0) || item instanceof POI || item instanceof Route ? View.VISIBLE : View.GONE);
		// Delete is hidden only for ".." and for the "my" folder while it is empty.
		ivDelete.setVisibility(!isUp && (!isMy || asOverlays.my.size() != 0) ? View.VISIBLE : View.GONE);
		
		return view;
	}

}
