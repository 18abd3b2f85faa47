// Stand-in for Kochava's tracker (an ad service): keeps the configuration and the events it is
// given in public fields, so tests can read what would have been reported.
package com.kochava.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	/** The last configuration given to configure, or null. */
	public static Configuration configuration;
	/** Every event given to sendEvent, oldest first. */
	public static final List<Event> sentEvents = new ArrayList<Event>();

	public static void configure(Configuration config) {
		configuration = config;
	}

	public static void sendEvent(Event event) {
		sentEvents.add(event);
	}

	public static class Configuration {
		public Context context;
		public String appGuid;
		public int logLevel;

		public Configuration(Context context) {
			this.context = context;
		}

		public Configuration setAppGuid(String appGuid) {
			this.appGuid = appGuid;
			return this;
		}

		public Configuration setLogLevel(int logLevel) {
			this.logLevel = logLevel;
			return this;
		}
	}

	public static class Event {
		/** The name of a custom event; null for a standard one. */
		public String name;
		/** The number of a standard event; 0 for a custom one. */
		public int type;
		public final Map<String, String> custom = new LinkedHashMap<String, String>();
		public double price;
		public String currency;

		public Event(String name) {
			this.name = name;
		}

		public Event(int type) {
			this.type = type;
		}

		public Event addCustom(String key, String value) {
			custom.put(key, value);
			return this;
		}

		public Event setPrice(double price) {
			this.price = price;
			return this;
		}

		public Event setCurrency(String currency) {
			this.currency = currency;
			return this;
		}
	}
}
