package com.evnotec.yqbsdk.util;

import android.content.Context;

/**
 * Looks resources up by name, so the SDK's code doesn't depend on the host's R class.
 */
public class Resources {

	/** @return the id of the named resource in the context's package, 0 when there is none */
	public static int getResourceId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
