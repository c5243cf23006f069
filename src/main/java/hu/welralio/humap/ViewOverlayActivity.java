/*
 * Displays the active overlay held by GlobalOverlays, which is either a POI or a Route, with its
 * name, description, symbol and location or length, and a QR code of a map link for POIs. onCreate
 * binds the views and then runs onNewIntent to decide whether the Move button shows. onResume
 * refreshes the display and shows the edit buttons only when the active overlay is editable. Edit
 * opens EditOverlayActivity, Move hands the POI to MainActivity for repositioning, and Delete
 * removes the overlay after a confirmation.
 */
package hu.welralio.humap;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import hu.welralio.humap.model.GeoPoint;
import hu.welralio.humap.model.POI;
import hu.welralio.humap.model.Route;
import hu.welralio.humap.model.Symbol;
import hu.welralio.utils.Android;
import hu.welralio.utils.PixelatedImageView;
import hu.welralio.utils.QRCodeUtils;
import hu.welralio.utils.Runnable1;
import hu.welralio.utils.XtraActivity;

import java.util.HashMap;
import java.util.Map;

public class ViewOverlayActivity extends XtraActivity {

	/**
	 * The view fields are filled in onCreate right after setContentView and are used by every
	 * later method.
	 */
	protected TextView tvName;
	protected TextView tvDescription;
	protected TextView tvSymbol;
	protected TextView tvMisc;
	protected TextView tvCannotEditImportedOverlay;
	protected PixelatedImageView ivQRCode;
	protected LinearLayout lMyOverlay;
	protected Button bEdit;
	protected Button bMove;
	protected Button bDelete;
	
	/**
	 * The text held by the QR code on screen, or null when no code is shown; ivQRCode_Click
	 * displays it and copies it.
	 */
	private String qrCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_overlay);
		
		tvName = findViewById(R.id.tvName);
		tvDescription = findViewById(R.id.tvDescription);
		tvSymbol = findViewById(R.id.tvSymbol);
		tvMisc = findViewById(R.id.tvMisc);
		tvCannotEditImportedOverlay = findViewById(R.id.tvCannotEditImportedOverlay);
		ivQRCode = findViewById(R.id.ivQRCode);
		lMyOverlay = findViewById(R.id.lMyOverlay);
		bEdit = findViewById(R.id.bEdit);
		bMove = findViewById(R.id.bMove);
		bDelete = findViewById(R.id.bDelete);
		
		//setContentView() first, then findViewById()!

		onNewIntent(getIntent());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshing here rather than in onCreate lets the screen pick up changes to the active
		// overlay made while another activity, such as the one bEdit starts, was in front.
		toUI(GlobalOverlays.getActiveOverlay());
		boolean editable = GlobalOverlays.isActiveEditable();
		lMyOverlay.setVisibility(editable ? View.VISIBLE : View.GONE);
		tvCannotEditImportedOverlay.setVisibility(editable ? View.GONE : View.VISIBLE);
	}
	
	public void onNewIntent(Intent intent) {
		// Moving is offered only when opened from the map and the overlay is a POI
		String caller = intent.getStringExtra("caller");
		// A missing "caller" extra gives null, which fails the equals check and hides the button.
		bMove.setVisibility("MainActivity".equals(caller) && GlobalOverlays.getActiveOverlay() instanceof POI ? View.VISIBLE : View.GONE);
	}

	public void toUI(Object overlay) {
		// Clearing the compound drawable first keeps no earlier symbol image attached when the
		// overlay changes; an object that is neither a POI nor a Route changes nothing else.
		tvSymbol.setCompoundDrawables(null, null, null, null);

		if (overlay instanceof POI) {
			POI poi = (POI)overlay;
			tvName.setText(getString(R.string.name) + ": " + (poi.name == null ? "--" : poi.name));
			tvDescription.setText(getString(R.string.description) + ": " + (poi.description == null ? "--" : poi.description));
			tvSymbol.setVisibility(View.VISIBLE);
			tvSymbol.setText(getString(R.string.symbol) + ": ");
            // A POI without a symbol shows the bitmap that Symbol.defaultIfNull returns in its
            // place.
            Symbol sym = Symbol.defaultIfNull(poi.symbol);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), sym.bitmap);
            // The WithIntrinsicBounds variant sizes the drawable from the bitmap itself, whereas
            // setCompoundDrawables would need bounds set on the drawable first.
            tvSymbol.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
			
			tvMisc.setText(getString(R.string.location) + ": " + GeoPoint.format(poi.latitude, poi.longitude));
			
			qrCodeInit(poi.toUrl_GoogleMaps());
		} else if (overlay instanceof Route) {
			Route route = (Route)overlay;
			tvName.setText(getString(R.string.name) + ": " + (route.name == null ? "--" : route.name));
			tvDescription.setText(getString(R.string.description) + ": " + (route.description == null ? "--" : route.description));
			tvSymbol.setVisibility(View.GONE);
			
			tvMisc.setText(getString(R.string.route_length) + ": " + MainActivity.getSystemOfUnits().formatDistance(route.getLength()) +
					", " + getString(R.string.node_count) + ": " + route.points.size());
			
			// Routes get no QR code: null hides the image and makes taps on it do nothing.
			qrCodeInit(null);
		}
	}

	private void qrCodeInit(String qrCode) {
		this.qrCode = qrCode;
		// An empty string is treated like null, so no blank code is drawn.
		if ("".equals(this.qrCode)) {
			this.qrCode = null;
		}
		
		Display display = getWindowManager().getDefaultDisplay();
		// The code's height is four fifths of the shorter screen side; for example, 1080 by 1920
		// gives 864 pixels, while the width fills the parent.
		int qrCodeSize = Math.min(display.getWidth(),display.getHeight()) * 4 / 5;
		
		Bitmap bmp = null;
		if (this.qrCode != null) {
			Map<EncodeHintType, ErrorCorrectionLevel> hints = new HashMap<EncodeHintType, ErrorCorrectionLevel>();
			// Level L is the lowest error correction level and needs the fewest modules for a
			// given text, so a long map URL stays readable.
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
			bmp = QRCodeUtils.encode(this.qrCode, Color.BLACK, Color.WHITE, hints);
		}

		ivQRCode.setVisibility(bmp == null ? View.GONE : View.VISIBLE);
		
		if (bmp != null) {
			// Layout params are only set when there is a bitmap to show.
			ivQRCode.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, qrCodeSize));
			ivQRCode.setBitmap(bmp);
		}
	}
	
	public void ivQRCode_Click(View v) {
		if (qrCode == null) return;
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(qrCode)
				.setCancelable(true)
				.setNeutralButton(getString(R.string.copy), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
							// The same text serves as both the clip label and the clip content.
							ClipData cd = ClipData.newPlainText(qrCode, qrCode);
							cm.setPrimaryClip(cd);
						} catch (Exception e) {}
						dialog.dismiss();
					}
				}).create();
		dialog.show();
		// The message view exists only after show(), so the text size is set afterwards; 10 dp
		// keeps a long URL compact.
		TextView msgView = dialog.findViewById(android.R.id.message);
		msgView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
	}
	
	public void bEdit_Click(View v) {
		Intent intent = new Intent(this, EditOverlayActivity.class);
		startActivity(intent);
	}
	
	public void bMove_Click(View v) {
		// finish() only schedules closing, so the rest of the method still runs and acts on
		// MainActivity; if no MainActivity instance exists, nothing else happens.
		finish();

		MainActivity mainActivity = MainActivity.instance();
		if (mainActivity == null) return;
		
		// The cast relies on onNewIntent showing Move only when the active overlay is a POI.
		POI poi = (POI)GlobalOverlays.getActiveOverlay();
		
		// GPS follow is switched off before the map is centered on the POI, and moving mode is
		// turned on even when the map view is null.
		if (mainActivity.mapView != null) {
			mainActivity.setGpsFollow(false);
			mainActivity.mapView.setCenter(poi.latitude, poi.longitude);
		}
		
		mainActivity.setPoiMovingMode(true);
	}
	
	public void bDelete_Click(View v) {
		// The answer arrives through the callback; only a true answer deletes the active overlay
		// and closes this screen.
		Android.showConfirmDialog(this, getString(R.string.confirm_delete_overlay), 0, new Runnable1<Boolean>() {
			public void run(Boolean res) {
				if (res) {
					GlobalOverlays.deleteActive(ViewOverlayActivity.this);
					finish();
				}
			}
		});
	}
}
