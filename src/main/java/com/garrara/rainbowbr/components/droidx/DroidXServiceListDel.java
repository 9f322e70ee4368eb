/*
 * Builds a scrolling screen in code from the launching Intent. A title shows the detected count
 * formatted into the droidx_detected string, then each entry gets its label, package and detection
 * name, followed by a button labelled with the droidx_remove string.
 */
package com.garrara.rainbowbr.components.droidx;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrara.convenience.CabR;

import net.nshc.droidx3.engine.ScanResult;

/**
 * Lists the packages that the scan detected (DX_TotalSize of them, in the DX_Malwares Bundle keyed
 * by package), each with a button that asks to uninstall it.
 */
public class DroidXServiceListDel extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(this);
		// DX_TotalSize defaults to 0 when absent. The count goes through String.format, so the
		// droidx_detected resource must hold a matching placeholder such as %d.
		title.setText(String.format(CabR.getString(this, "droidx_detected"), getIntent().getIntExtra("DX_TotalSize", 0)));
		list.addView(title);

		Bundle malwares = getIntent().getBundleExtra("DX_Malwares");
		for (String packageName : malwares.keySet()) {
			ScanResult result = (ScanResult) malwares.getSerializable(packageName);
			TextView item = new TextView(this);
			item.setText(result.appLabel + "\n" + result.packageName + " (" + result.detectionName + ")");
			list.addView(item);

			// The Bundle key, not ScanResult.packageName, names the package. ACTION_DELETE with a
			// package: URI asks the system to uninstall it, and the user confirms in the system's
			// own screen.
			final Uri uri = Uri.parse("package:" + packageName);
			Button remove = new Button(this);
			remove.setText(CabR.getString(this, "droidx_remove"));
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_DELETE, uri));
				}
			});
			list.addView(remove);
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(list);
		setContentView(scroll);
	}
}
