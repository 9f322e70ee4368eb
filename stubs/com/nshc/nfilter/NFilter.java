/*
 * Stand-in for the closed secure-keypad SDK (com.nshc.nfilter), an input device with its own
 * Activity, which no package registry serves. Only the members that the components call:
 * it keeps the settings and starts NFilterKeypadActivity for a result.
 */
package com.nshc.nfilter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public class NFilter {
	public static final long KEYPAD_TEXT = 6868156910171058480L;
	public static final long KEYPAD_NUMBER = -2516352365369848050L;
	public static final long KEYPAD_SERIAL = -2515736638855147762L;

	static final String EXTRA_TYPE = "nfilter.type";
	static final String EXTRA_DESC = "nfilter.desc";
	static final String EXTRA_MAX_LENGTH = "nfilter.maxLength";
	static final String EXTRA_MASKING = "nfilter.masking";
	static final String EXTRA_PUBLIC_KEY = "nfilter.publicKey";
	static final String EXTRA_PLAIN_DATA = "nfilter.plainData";

	private final Activity mActivity;
	private boolean mNoPadding;
	private boolean mPlainDataEnable;
	private String mPublicKey;
	private int mMasking;
	private String mDesc;
	private int mMaxLength;

	public NFilter(Activity activity) {
		mActivity = activity;
	}

	/** Accepted and kept; the stand-in's keypad has no padding to add. */
	public void setNoPadding(boolean noPadding) {
		mNoPadding = noPadding;
	}

	public void setPlainDataEnable(boolean enable) {
		mPlainDataEnable = enable;
	}

	public void setPublicKey(String publicKey) {
		mPublicKey = publicKey;
	}

	/** Non-zero hides what is typed. */
	public void setMasking(int masking) {
		mMasking = masking;
	}

	public void setDesc(String desc) {
		mDesc = desc;
	}

	/** At most this many characters; 0 sets no limit. */
	public void setMaxLength(int maxLength) {
		mMaxLength = maxLength;
	}

	/** Opens the keypad of the given type; its result comes to the Activity's onActivityResult. */
	public void onNFilter(View anchor, long keypadType, int requestCode) {
		Intent intent = new Intent(mActivity, NFilterKeypadActivity.class)
				.putExtra(EXTRA_TYPE, keypadType)
				.putExtra(EXTRA_DESC, mDesc)
				.putExtra(EXTRA_MAX_LENGTH, mMaxLength)
				.putExtra(EXTRA_MASKING, mMasking)
				.putExtra(EXTRA_PUBLIC_KEY, mPublicKey)
				.putExtra(EXTRA_PLAIN_DATA, mPlainDataEnable);
		mActivity.startActivityForResult(intent, requestCode);
	}
}
