/*
 * Shows map-index search results in a list, one row per MapIndexResult, with a title, a
 * classification and, when a location is known, a distance. Rows are reused through convertView
 * and filled from the result list by position, and the position also serves as the item id.
 */
package hu.welralio.humap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hu.welralio.humap.model.GeoPoint;
import hu.welralio.humap.model.MapIndexResult;

import java.util.List;

public class MapIndexResultAdapter extends BaseAdapter {

    private Context context;
    private List<MapIndexResult> results;
    private GeoPoint myLocation;

    public MapIndexResultAdapter(Context context, List<MapIndexResult> results, GeoPoint myLocation) {
        this.context = context;
        this.results = results;
        this.myLocation = myLocation;
    }

    public int getCount() {
        return results.size();
    }

    public Object getItem(int position) {
        return results.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        MapIndexResult result = results.get(position);
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.search_result_item, null);
        }
        // The title falls back from the name to the classification, and then to the untitled
        // string. The classification line is hidden when it is empty.
        String classification = result.getClassification(context);
        ((TextView) view.findViewById(R.id.tvTitle)).setText(result.name == null || result.name.length() == 0
                ? (classification.length() == 0 ? context.getString(R.string.untitled) : classification)
                : result.name);
        TextView classificationTextView = view.findViewById(R.id.tvClassification);
        classificationTextView.setText(classification);
        classificationTextView.setVisibility(classification.length() > 0 ? View.VISIBLE : View.GONE);
        // Distance is set only when a location was supplied. It is measured from that location to
        // the result's lat and lon and formatted in MainActivity's system of units.
        if (myLocation != null) {
            double distance = myLocation.distanceFrom(result.lat, result.lon);
            ((TextView) view.findViewById(R.id.tvDistance)).setText(MainActivity.getSystemOfUnits().formatDistance(distance));
        }
        return view;
    }
}
