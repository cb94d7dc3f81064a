package teldedor.classicalradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colors from the app's themes and derives the colors of the player controls from them.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The resource that a theme attribute points at, or 0.
	 */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();

		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The color of the current theme's attribute, or 0.
	 */
	public static int getAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();

		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
	}

	/**
	 * The primary color (colorPrimary) of the given theme style.
	 */
	public static int resolveThemeColor(Context context, int themeResId) {
		TypedArray array = context.obtainStyledAttributes(themeResId, new int[] {R.attr.colorPrimary});

		try {
			return array.getColor(0, Color.BLACK);
		} finally {
			array.recycle();
		}
	}

	/**
	 * Black on light colors, white on dark ones.
	 */
	public static int getContrastColor(int color) {
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;

		return luminance > 0.5 ? Color.BLACK : Color.WHITE;
	}

	/**
	 * The control color taken halfway towards the background color, for inactive indicators.
	 */
	public static int getMutedColor(int backColor, int controlColor) {
		return Color.argb(Color.alpha(controlColor),
				(Color.red(backColor) + Color.red(controlColor)) / 2,
				(Color.green(backColor) + Color.green(controlColor)) / 2,
				(Color.blue(backColor) + Color.blue(controlColor)) / 2);
	}
}
