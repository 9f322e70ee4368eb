/*
 * Stand-in for the closed anti-malware engine's scan result (net.nshc.droidx3), which no package
 * registry serves: one detected package.
 */
package net.nshc.droidx3.engine;

import java.io.Serializable;

public class ScanResult implements Serializable {
	private static final long serialVersionUID = 1L;

	public final String packageName;
	public final String appLabel;
	public final String detectionName;

	public ScanResult(String packageName, String appLabel, String detectionName) {
		this.packageName = packageName;
		this.appLabel = appLabel;
		this.detectionName = detectionName;
	}
}
