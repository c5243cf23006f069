/*
 * Supplies list rows for every Symbol plus one leading row that stands for no symbol. Each row
 * shows the symbol's bitmap and its gpxName; the leading row shows a bracketed localized default
 * label instead of a name.
 */
package hu.welralio.humap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.welralio.humap.model.Symbol;

public class SymbolListAdapter extends BaseAdapter {

	private Context context;

	public SymbolListAdapter(Context context) {
		this.context = context;
	}

	public int getCount() {
		// One extra row for the "no symbol" entry at position 0, so with 5 symbols the count is 6.
		return Symbol.values().length+1;
	}

	/**
	 * Static so callers can turn a returned list position back into a Symbol: position 0 gives
	 * null, position 3 gives Symbol.values()[2].
	 */
	public static Symbol getStaticItem(int position) {
		if (position == 0) return null;
		else return Symbol.values()[position - 1];
	}
	
	public Object getItem(int position) {
		return getStaticItem(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A ConvertView módszer:
		// getView() metódusba kapunk egy convertView paramétert
		// ha ez null, akkor Inflaterrel elkészítjük az itemView-t
		// ha viszont nem null, akkor újrahasználjuk, és nem kell Inflaterozni
		if (convertView == null) {
			LayoutInflater ltInflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			convertView = ltInflater.inflate(R.layout.symbol_item, null);
		}

		ImageView ivSymbol = convertView.findViewById(R.id.ivSymbol);
		TextView tvName = convertView.findViewById(R.id.tvName);

		Symbol symbol = (Symbol)getItem(position);
        String symName;
        if (symbol == null) {
            symName = "(" + context.getString(R.string._default) + ")";
        } else {
            symName = symbol.gpxName;
        }
        // For the null row the image comes from Symbol.defaultIfNull, while the text keeps the
        // bracketed default label.
        ivSymbol.setImageBitmap(Symbol.defaultIfNull(symbol).bitmap);
        ivSymbol.setContentDescription(symName);
		tvName.setText(symName);
		
		return convertView;
	}

}
