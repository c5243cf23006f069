/*
 * Lets the user edit the overlay that GlobalOverlays marks as active: name and description for a
 * route, plus symbol and location for a POI. onCreate copies the active overlay into the fields
 * through toUI. A back press copies them back through fromUI, saves all overlays and closes, while
 * the cancel item closes without copying. The symbol is chosen in SymbolActivity and held in a
 * field until fromUI writes it. GlobalOverlays.setActive therefore has to be called before this
 * screen starts.
 */
package hu.welralio.humap;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import hu.welralio.humap.model.CoordinateParser;
import hu.welralio.humap.model.GeoPoint;
import hu.welralio.humap.model.POI;
import hu.welralio.humap.model.Route;
import hu.welralio.humap.model.Symbol;
import hu.welralio.utils.Android;
import hu.welralio.utils.XtraActivity;

public class EditOverlayActivity extends XtraActivity {
	
	protected EditText eName,eDescription,eLocation;
	protected Button bSymbol;
	protected ImageView ivSymbol;
	protected LinearLayout llPOI;
	/**
	 * Holds the pending choice, which reaches the POI only in fromUI, so cancelling drops a newly
	 * picked symbol.
	 */
	protected Symbol symbol;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_overlay);
		
		eName = findViewById(R.id.eName);
		eDescription = findViewById(R.id.eDescription);
		llPOI = findViewById(R.id.llPOI);
		ivSymbol = findViewById(R.id.ivSymbol);
		bSymbol = findViewById(R.id.bSymbol);
		eLocation = findViewById(R.id.eLocation);
		
		// An active overlay that is neither a POI nor a Route, such as null, leaves the fields
		// empty.
		toUI(GlobalOverlays.getActiveOverlay());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.overlaymenu,menu);
		try {
			// Any exception here is ignored, so the menu is still shown without the icon.
			menu.findItem(R.id.iCancel).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		} catch (Exception e) {}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.iCancel:
			actionCancelChanges();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * onActivityResult matches this code to recognize the reply from the symbol picker.
	 */
	private static final int REQUEST_CODE_SYMBOL = 123;
	
	private void symbolToUI() {
		ivSymbol.setImageBitmap(Symbol.defaultIfNull(symbol).bitmap);
	}
	
	private void toUI(Object overlay) {
		if (overlay instanceof POI) {
			POI poi = (POI)overlay;
			eName.setText(poi.name==null? "":poi.name);
			eDescription.setText(poi.description==null? "":poi.description);
			llPOI.setVisibility(View.VISIBLE);
			symbol = poi.symbol;
			symbolToUI();
			// Each coordinate is shown with nine significant digits, e.g. 47.4979 and 19.0402 show
			// as 47.4979000 19.0402000.
			eLocation.setText(String.format("%.9g %.9g", poi.latitude,poi.longitude));
		} else if (overlay instanceof Route) {
			Route route = (Route)overlay;
			eName.setText(route.name==null? "":route.name);
			eDescription.setText(route.description==null? "":route.description);
			llPOI.setVisibility(View.GONE);
		}
	}
	
	private void fromUI(Object overlay) {
		if (overlay instanceof POI) {
			POI poi = (POI)overlay;
			poi.name = eName.getText().toString().trim();
			// POI text is trimmed, and blank fields become null; route text below is stored
			// untrimmed, and only an empty field becomes null.
			if ("".equals(poi.name)) poi.name = null;
			poi.description = eDescription.getText().toString().trim();
			if ("".equals(poi.description)) poi.description = null;
			poi.symbol = symbol;
			// When the text can't be parsed, the old coordinates stay.
			GeoPoint pt = CoordinateParser.parse(eLocation.getText().toString());
			if (pt!=null) {
				poi.latitude = pt.latitude;
				poi.longitude = pt.longitude;
			}
		} else if (overlay instanceof Route) {
			Route route = (Route)overlay;
			route.name = eName.getText().toString();
			if ("".equals(route.name)) route.name = null;
			route.description = eDescription.getText().toString();
			if ("".equals(route.description)) route.description = null;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Each back press writes the fields back and saves, even when nothing was edited.
		fromUI(GlobalOverlays.getActiveOverlay());
		GlobalOverlays.save(this);
		Android.showToast(this, getString(R.string.success_save));
		finish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode==REQUEST_CODE_SYMBOL && resultCode==RESULT_OK) {
			// A missing extra falls back to index 0, and a cancelled picker leaves the symbol as
			// it was.
			symbol = SymbolListAdapter.getStaticItem(data.getIntExtra("symbol", 0));
			symbolToUI();
		}
	}

	public void bSymbol_Click(View v) {
		startActivityForResult(new Intent(this,SymbolActivity.class),REQUEST_CODE_SYMBOL);
	}
	
	public void actionCancelChanges() {
		finish();
	}
	
}
