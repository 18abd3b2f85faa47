// Stand-in for the AdWords automated usage reporter: remembers the conversion ids for which
// usage reporting was enabled.
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdWordsAutomatedUsageReporter {

	/** Conversion ids with usage reporting enabled, in the order first enabled. */
	public static final Set<String> enabledIds = new LinkedHashSet<String>();

	public static void enableAutomatedUsageReporting(Context context, String conversionId) {
		enabledIds.add(conversionId);
	}
}
