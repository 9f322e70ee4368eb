/*
 * Dispatches by reflection. The URL's host picks a registered component, and its path names a
 * public method taking (HashMap, WebView), which receives the parsed JSON parameters.
 */
package com.garrara.rainbowbr.schememgr;

import android.util.Log;
import android.webkit.WebView;

import com.garrara.rainbowbr.components.CabBankXComponent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the components by their COMPONENT_KEY and calls &lt;method&gt;(HashMap, WebView) of the one
 * that a cab:// URL names.
 */
public class CabSchemeManager {
	public static final String SCHEME = "cab://";
	private static final String TAG = "CabSchemeManager";

	/**
	 * LinkedHashMap keeps registration order for getComponents. Registering a key again replaces
	 * the component but keeps its original place in that order.
	 */
	private final Map<String, CabBankXComponent> mComponents = new LinkedHashMap<String, CabBankXComponent>();

	public void registerComponent(String key, CabBankXComponent component) {
		mComponents.put(key, component);
	}

	public Collection<CabBankXComponent> getComponents() {
		return mComponents.values();
	}

	/** Returns false when no registered component has the URL's method. */
	public boolean callURL(String url, WebView webView) {
		CabParserURLAdapter adapter = new CabParserURLAdapter();
		adapter.parseURL(url);
		CabBankXComponent component = mComponents.get(adapter.getComponentKey());
		if (component == null) {
			Log.w(TAG, "no component: " + url);
			return false;
		}
		try {
			// getMethod finds public methods only, inherited ones included, and needs the exact
			// parameter types HashMap and WebView. Any other signature counts as no method.
			Method method = component.getClass().getMethod(adapter.getMethodName(), HashMap.class, WebView.class);
			method.invoke(component, adapter.getParam(), webView);
			return true;
		} catch (NoSuchMethodException | IllegalAccessException e) {
			Log.w(TAG, "no method: " + url);
			return false;
		} catch (InvocationTargetException e) {
			// Exceptions thrown inside the component method are not swallowed; they surface as a
			// RuntimeException carrying the URL and the original cause.
			throw new RuntimeException(url, e.getCause());
		}
	}
}
