/*
 * Lets the user pick a symbol from a list and hands the tapped row back to the caller as an
 * activity result, then closes.
 */
package hu.welralio.humap;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import hu.welralio.utils.XtraActivity;

public class SymbolActivity extends XtraActivity {

	private ListView lv;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.symbol);
		
		//setContentView() first then findViewById()
		
		lv = findViewById(R.id.lv);
		lv.setAdapter(new SymbolListAdapter(this));
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// The extra is the raw list position, so 0 means the default row and n maps to
				// Symbol.values()[n-1], as SymbolListAdapter.getStaticItem decodes it.
				intent.putExtra("symbol", position);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
