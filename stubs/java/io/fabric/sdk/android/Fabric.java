// Stand-in for Fabric (not served): kit start-up; this stand-in reports nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	public static void with(Context context, Kit... kits) {
	}
}
