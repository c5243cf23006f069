/*
 * Lists map entries with a title, an install status and a size, underlining the entry whose file
 * is the map currently in use. Rows are recycled through convertView, and each call sets the
 * title, status and size again.
 */
package hu.welralio.humap;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hu.welralio.humap.model.MapEntry;

import java.util.List;

public class MapListAdapter extends BaseAdapter {

    private Context context;
    private List<MapEntry> mapList;

    public MapListAdapter(Context context, List<MapEntry> mapList) {
        this.context = context;
        this.mapList = mapList;
    }

    public int getCount() {
        return mapList.size();
    }

    public Object getItem(int position) {
        return mapList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        MapEntry entry = mapList.get(position);
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.map_item, null);
        }
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setText(entry.getName());
        // Only an entry whose filename equals App.getMapFile() is underlined; an entry without a
        // filename is never underlined.
        if (entry.filename != null && entry.filename.equals(App.getMapFile())) {
            SpannableString sp = new SpannableString(tvTitle.getText());
            sp.setSpan(new UnderlineSpan(), 0, sp.length(), 0);
            tvTitle.setText(sp);
        }

        TextView tvStatus = view.findViewById(R.id.tvStatus);
        switch (entry.getStatus()) {
            case DOWNLOADING:
                tvStatus.setText(context.getString(R.string.downloading_map) + "...");
                tvStatus.setTextColor(Color.GREEN);
                break;
            case INSTALLED:
                // A negative size marks a custom map, which is labelled custom instead of
                // installed, and its installedSize then supplies the size label.
                tvStatus.setText(context.getString(entry.size < 0 ? R.string.custom_map : R.string.installed));
                tvStatus.setTextColor(context.getResources().getColor(R.color.emphasis));
                break;
            case NOT_INSTALLED:
                tvStatus.setText(context.getString(R.string.not_installed));
                tvStatus.setTextColor(context.getResources().getColor(R.color.text));
                break;
            case UPDATE_AVAILABLE:
                tvStatus.setText(context.getString(R.string.update_available));
                tvStatus.setTextColor(Color.RED);
                break;
        }
        // The label shows one more than the whole number of MB, so 0 bytes shows 1MB and 3,000,000
        // bytes shows 2 + 1 = 3MB. When both sizes are negative the label stays empty.
        long size = entry.size < 0 ? entry.installedSize : entry.size;
        TextView tvSize = view.findViewById(R.id.tvSize);
        tvSize.setText(size < 0 ? "" : (1 + size / 1048576) + "MB");
        return view;
    }
}
