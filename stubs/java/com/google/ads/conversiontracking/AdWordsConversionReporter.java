// Stand-in for the AdWords conversion reporter: keeps each conversion report in a public list
// instead of sending it.
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdWordsConversionReporter {

	/** Every conversion reported, oldest first. */
	public static final List<Report> reports = new ArrayList<Report>();

	public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
		reports.add(new Report(context, conversionId, label, value, isRepeatable));
	}

	public static class Report {
		public final Context context;
		public final String conversionId;
		public final String label;
		public final String value;
		public final boolean repeatable;

		Report(Context context, String conversionId, String label, String value, boolean repeatable) {
			this.context = context;
			this.conversionId = conversionId;
			this.label = label;
			this.value = value;
			this.repeatable = repeatable;
		}
	}
}
