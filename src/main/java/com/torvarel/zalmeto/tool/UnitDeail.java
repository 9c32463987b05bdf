/*
 * Static helpers for converting dp to pixels and for hiding the soft keyboard.
 */
package com.torvarel.zalmeto.tool;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 单位换算和键盘处理
 */
public class UnitDeail {

	public static int Dp2Px(Context context, float dp) {
		// Adding 0.5 before the int cast rounds to nearest: 13 dp at density 1.5 is 19.5, plus 0.5
		// gives 20.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 隐藏软键盘
	 */
	public static void closeSoftKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		// With no focused view there is no window token to pass, so the call does nothing.
		if (view != null) {
			InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
