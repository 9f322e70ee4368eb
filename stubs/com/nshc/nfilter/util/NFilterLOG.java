/*
 * Stand-in for the closed secure-keypad SDK's log switch (com.nshc.nfilter), which no package
 * registry serves.
 */
package com.nshc.nfilter.util;

public class NFilterLOG {
	public static boolean debug = false;
}
