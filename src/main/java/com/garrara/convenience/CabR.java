/*
 * Resolves IDs by name in the app's own package through Resources.getIdentifier, which returns 0
 * for an unknown name. The ID getters pass that 0 on, while getString and getDrawable then fail
 * with Resources.NotFoundException.
 */
package com.garrara.convenience;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Looks the app's resources up by name, so that components need no generated R class.
 */
public class CabR {
	public static int getIdentifier(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static String getString(Context context, String name) {
		return context.getString(getIdentifier(context, name, "string"));
	}

	public static Drawable getDrawable(Context context, String name) {
		return context.getDrawable(getIdentifier(context, name, "drawable"));
	}

	public static int getId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static int getLayoutId(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getAnimId(Context context, String name) {
		return getIdentifier(context, name, "anim");
	}
}
