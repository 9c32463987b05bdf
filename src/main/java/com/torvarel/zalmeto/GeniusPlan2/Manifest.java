/*
 * Declares the push service permission name as a string constant.
 */
package com.torvarel.zalmeto.GeniusPlan2;

public final class Manifest {
	public static final class permission {
		public static final String GeniusPlan2 = "getui.permission.GetuiService."
				+ "com.torvarel.zalmeto.GeniusPlan2";
	}
}
