package com.kk.poem.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * 统一设置文字的字体
 */
public class FontUtil {
	/** No font file ships with the app: the system serif face suits the classical texts. */
	private static final Typeface TYPEFACE = Typeface.SERIF;

	/**
	 * 给每个非null的控件设置字体，保留控件原有的粗体/斜体
	 */
	public static void applyFont(Context context, TextView... views) {
		for (TextView view : views) {
			// Null entries are skipped, so callers may pass optional views.
			if (view != null) {
				Typeface current = view.getTypeface();
				// A view with no typeface yet counts as NORMAL style.
				view.setTypeface(TYPEFACE, current == null ? Typeface.NORMAL : current.getStyle());
			}
		}
	}
}
