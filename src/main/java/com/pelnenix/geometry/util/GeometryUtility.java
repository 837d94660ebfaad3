package com.pelnenix.geometry.util;

import android.graphics.Rect;

import com.pelnenix.util.StringUtility;

import java.util.StringTokenizer;

public class GeometryUtility {

	/**
	 * Parse rectangle string such as "{{213, 306}, {84, 15}}"
	 * or "{{0, 0}, {320, 480}}"
	 * A string rectangle has four components separated by commas, in the following form:
	 * "{{x, y}, {width, height}}" and "{origin, size}"
	 */
	public Rect rectangleFromString(String rectString) {
		// A null input yields an empty rectangle at the origin, never null.
		Rect rect = null;
		
		if (rectString == null) {
			rect = new Rect();
		} else {
			int left;
			int top;
			int right;
			int bottom;
			
			// Only exactly three opening and three closing braces count as well formed; anything
			// else becomes an all-zero rectangle.
			if
				(StringUtility.count(rectString, '{') == 3 &&
				StringUtility.count(rectString, '}') == 3
			) {
			
				// remove brackets so the elements are grouped together
				rectString = rectString.replaceAll("[{]", "");
				rectString = rectString.replaceAll("[}]", "");
				
				// After the braces are stripped, "{{213, 306}, {84, 15}}" becomes "213, 306, 84,
				// 15", four comma-separated tokens.
				StringTokenizer st = new StringTokenizer(rectString, ",");
				
				if (st.hasMoreElements()) {
					// Fewer than four tokens throws NoSuchElementException and a non-numeric token
					// throws NumberFormatException; neither is caught here.
					left = Integer.parseInt(st.nextToken().trim());
					top = Integer.parseInt(st.nextToken().trim());
					right = Integer.parseInt(st.nextToken().trim());
					bottom = Integer.parseInt(st.nextToken().trim());
				} else {
					left = 0;
					top = 0;
					right = 0;
					bottom = 0;
				}
			} else {
				left = 0;
				top = 0;
				right = 0;
				bottom = 0;
			}
			
			// The third and fourth values are width and height, so they are added to the origin:
			// {{213, 306}, {84, 15}} gives right 297 and bottom 321.
			rect = new Rect(left, top, left + right, top + bottom);
		}
		
		return rect;
	}
}
