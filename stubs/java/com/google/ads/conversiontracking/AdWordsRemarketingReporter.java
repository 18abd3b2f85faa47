// Stand-in for the AdWords remarketing reporter: keeps each report and a copy of its custom
// parameters in a public list instead of sending it.
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdWordsRemarketingReporter {

	/** Every remarketing report, oldest first. */
	public static final List<Report> reports = new ArrayList<Report>();

	public static void reportWithConversionId(Context context, String conversionId, Map<String, Object> customParameters) {
		Map<String, Object> copy = null;
		if (customParameters != null) copy = new HashMap<String, Object>(customParameters);
		reports.add(new Report(context, conversionId, copy));
	}

	public static class Report {
		public final Context context;
		public final String conversionId;
		/** A copy taken when reported; null when none was given. */
		public final Map<String, Object> customParameters;

		Report(Context context, String conversionId, Map<String, Object> customParameters) {
			this.context = context;
			this.conversionId = conversionId;
			this.customParameters = customParameters;
		}
	}
}
