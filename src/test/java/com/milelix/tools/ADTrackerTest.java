/*
 * Checks what the SDK hands to its trackers: the Kochava configuration, the install referrer, game
 * events sent to Facebook app events and Kochava, and AdWords reports. Before each test, the
 * recorded state of Tracker, ReferralReceiver, the three AdWords reporters and
 * GooglemTracker.mTracker is cleared, so assertions see only that test's calls. Tests put or
 * remove kochava_guid in meta and then call app.onCreate or FParame.start before sending events.
 */
package com.milelix.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.ads.conversiontracking.*;
import com.kochava.base.ReferralReceiver;
import com.kochava.base.Tracker;
import com.milelix.SdkTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

public class ADTrackerTest extends SdkTest {

	@Before
	public void clearStandIns() {
		Tracker.configuration = null;
		Tracker.sentEvents.clear();
		ReferralReceiver.referrer = null;
		AdWordsConversionReporter.reports.clear();
		AdWordsRemarketingReporter.reports.clear();
		AdWordsAutomatedUsageReporter.enabledIds.clear();
		GooglemTracker.mTracker = null;
	}

	/**
	 * Flattens the recorded Kochava events into one string per event: the name, or the type when
	 * the name is null, then the custom map, then price followed by currency when a currency is
	 * set, then ';'. For example, buying gem for "150" gives 6{product_id=gem}150.0TWD;.
	 */
	private static String kochava() {
		StringBuilder s = new StringBuilder();
		for (Tracker.Event e : Tracker.sentEvents)
			s.append(e.name != null ? e.name : e.type).append(e.custom).append(e.currency != null ? e.price + e.currency : "").append(';');
		return s.toString();
	}

	@Test
	public void applicationConfiguresKochavaOnlyWithItsGuid() {
		((GooglemTracker) app).InitKochava();
		assertNull(Tracker.configuration);
		meta.putString("kochava_guid", "kg-1");
		app.onCreate();
		assertEquals("kg-1", Tracker.configuration.appGuid);
	}

	@Test
	public void installReferrerGoesToAnalyticsAndKochava() throws Exception {
		Intent referral = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad");
		// The INSTALL_REFERRER broadcast must resolve to FBroadcastReceiver in the manifest; the
		// test instantiates the declared class by reflection and calls onReceive itself.
		ResolveInfo declared = app.getPackageManager().queryBroadcastReceivers(referral, 0).get(0);
		assertEquals(FBroadcastReceiver.class.getName(), declared.activityInfo.name);
		((BroadcastReceiver) Class.forName(declared.activityInfo.name).newInstance()).onReceive(app, referral);
		assertEquals("utm_source=ad", ReferralReceiver.referrer);
		// The same referrer must also reach a started service whose component name contains
		// CampaignTrackingService.
		Intent campaign = shadowOf(app).getAllStartedServices().stream()
				.filter(i -> String.valueOf(i.getComponent()).contains("CampaignTrackingService")).findFirst().get();
		assertEquals("utm_source=ad", campaign.getStringExtra("referrer"));
	}

	@Test
	public void gameEventsGoToAnalyticsFacebookAndKochava() {
		meta.putString("kochava_guid", "kg-1");
		FParame.start(app);
		FParame._LoginData = new HashMap<String, String>();
		FParame._LoginData.put("user_id", "1001");
		FParame._LoginData.put("first_active", "0");
		// APP_EVENTS logging with debug on lets the test find the Facebook events in the
		// FacebookSDK.AppEvents log.
		FacebookSdk.setIsDebugEnabled(true);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		ADTracker.SendGoogleStartGame(game);
		assertNotNull(GooglemTracker.mTracker);
		ADTracker.SendGoogleLoginGame(game);
		ADTracker.SendGoogleCreateRole();
		ADTracker.SendGooglePURCHASED("gem", "150");
		ADTracker.SendGooglePURCHASED("gem", "99.5");
		ADTracker.SendActiveEvent();
		FParame._LoginData.put("first_active", "1");
		ADTracker.SendActiveEvent();
		String fb = ShadowLog.getLogsForTag("FacebookSDK.AppEvents").toString();
		// The purchase amounts "150" and "99.5" must appear as numeric _valueToSum values.
		for (String event : new String[] { "LoginGame\"", "CreateRole\"", "Pay\"", "\"_valueToSum\":150,", "\"_valueToSum\":99.5," })
			assertTrue(event, fb.contains(event));
		// The Kochava string holds no start or login event. Of the two SendActiveEvent calls
		// (first_active 0, then 1), it holds exactly one GameActive.
		assertEquals("CreateCharacter{user_id=1001};6{product_id=gem}150.0TWD;6{product_id=gem}99.5TWD;GameActive{user_id=1001};", kochava());

		// After the guid is removed and FParame restarted, create-role and active events must add
		// nothing, so the count stays at the four events above.
		meta.remove("kochava_guid");
		FParame.start(app);
		ADTracker.SendGoogleCreateRole();
		ADTracker.SendActiveEvent();
		assertEquals(4, Tracker.sentEvents.size());
	}

	@Test
	public void adWordsReportsAndTheAppUpdateReportsOnce() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("level", 3);
		ADTracker.GoogleAdWords(game, "aw-1", "buy", "5");
		ADTracker.GoogleReportWithConversionId(game, params, "aw-2");
		ADTracker.GoogleAppUpdate(game, "aw-3", "update", "aw-4");
		ADTracker.GoogleAppUpdate(game, "aw-3", "update", "aw-4");
		StringBuilder s = new StringBuilder();
		for (AdWordsConversionReporter.Report r : AdWordsConversionReporter.reports)
			s.append(r.conversionId).append(r.label).append(r.value).append(';');
		// Two reports reach the conversion reporter: aw-1/buy/5 and the update with value 0.
		// Calling GoogleAppUpdate twice yields one report and one enabled automated-usage id.
		assertEquals("aw-1buy5;aw-3update0;", s.toString());
		// The remarketing report must carry the very params map passed for aw-2.
		assertEquals(params, AdWordsRemarketingReporter.reports.get(0).customParameters);
		assertEquals("[aw-4]", AdWordsAutomatedUsageReporter.enabledIds.toString());
	}
}
