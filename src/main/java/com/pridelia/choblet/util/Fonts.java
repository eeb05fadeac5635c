/*
 * Loads the condensed bold typeface from assets on the first request and keeps it in a static
 * field, so later calls return that instance whatever context they pass.
 */
package com.pridelia.choblet.util;

import android.content.Context;
import android.graphics.Typeface;

public class Fonts {

	private static Typeface s_HelveticaCondensedBold = null;

	public static Typeface getHelveticaCondensedBold(Context context) {
		if (s_HelveticaCondensedBold == null) {
			s_HelveticaCondensedBold = Typeface.createFromAsset(
					context.getAssets(), "fonts/HelveticaNeue-CondensedBold.otf");
		}
		return s_HelveticaCondensedBold;
	}

}
