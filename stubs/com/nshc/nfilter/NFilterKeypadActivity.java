/*
 * Stand-in for the closed secure-keypad SDK's keypad screen (com.nshc.nfilter): the description,
 * one input and an OK button. OK finishes with RESULT_OK and the extras encdata, aesencdata,
 * plaintxt (only when plain data is enabled) and dummydata.
 */
package com.nshc.nfilter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nshc.nfilter.util.NFilterUtils;

import java.nio.charset.StandardCharsets;

public class NFilterKeypadActivity extends Activity {
	EditText mInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent request = getIntent();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView desc = new TextView(this);
		desc.setText(request.getStringExtra(NFilter.EXTRA_DESC));
		layout.addView(desc);

		mInput = new EditText(this);
		boolean number = request.getLongExtra(NFilter.EXTRA_TYPE, NFilter.KEYPAD_TEXT) == NFilter.KEYPAD_NUMBER;
		int inputType = number ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT;
		if (request.getIntExtra(NFilter.EXTRA_MASKING, 0) != 0)
			inputType |= number ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD;
		mInput.setInputType(inputType);
		int maxLength = request.getIntExtra(NFilter.EXTRA_MAX_LENGTH, 0);
		if (maxLength > 0) mInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
		layout.addView(mInput);

		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = mInput.getText().toString();
				String publicKey = request.getStringExtra(NFilter.EXTRA_PUBLIC_KEY);
				Intent result = new Intent();
				result.putExtra("encdata", NFilterUtils.seal(publicKey, text));
				result.putExtra("aesencdata", NFilterUtils.seal(publicKey, text));
				if (request.getBooleanExtra(NFilter.EXTRA_PLAIN_DATA, false))
					result.putExtra("plaintxt", NFilterUtils.getInstance().encrypt(text.getBytes(StandardCharsets.UTF_8)));
				result.putExtra("dummydata", text.replaceAll(".", "*"));
				setResult(RESULT_OK, result);
				finish();
			}
		});
		layout.addView(ok);
		setContentView(layout);
	}
}
