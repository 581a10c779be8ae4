package com.evvalor.tools;

import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

/**
 * Small view helpers shared by the screens and dialogs.
 */
public class Utils {

	/**
	 * Rounds to the nearest pixel: at density 2, 70dp is 140 px.
	 */
	public static int dp2px(float dp, Context context) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Sets width and height on the view's own layout params, whatever their type.
	 */
	public static void setSize(View view, int w, int h) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = w;
		params.height = h;
		view.setLayoutParams(params);
	}

	public static void showKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideKeyboard(Context context, IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(windowToken, 0);
	}
}
