/*
 * Tests the SDK's Facebook features on top of a logged-in login screen. Game requests are started
 * by the fbrequest page call and answered through Facebook's activity result. The FBLikeButton
 * screen needs a configured page URL and a login: it logs in to Facebook, shows the like dialog,
 * and reports success or cancel to its static listener. Results are fed back with receiveResult,
 * using protocol intents built by the Facebook SDK or by FacebookLoginResults.
 */
package com.milelix.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.FacebookActivity;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;
import com.facebook.login.FacebookLoginResults;
import com.facebook.share.widget.LikeView;
import com.milelix.SdkTest;
import com.milelix.activity.LoginActivity;
import com.milelix.listener.FacebookLikeListener;
import com.milelix.tools.FParame;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

public class FacebookTest extends SdkTest {

	/** The page asks for a game request; Facebook's web dialog answers with result or error. */
	private void request(LoginActivity login, Bundle result, FacebookException error) {
		navigate(login, FParame.sdkCall + "fbrequest");
		ShadowActivity.IntentForResult dialog = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(FacebookActivity.class.getName(), dialog.intent.getComponent().getClassName());
		assertEquals(64210, dialog.requestCode);
		// With no error the result bundle comes back with RESULT_OK. With an error it comes back
		// with RESULT_CANCELED, carrying that error.
		shadowOf(login).receiveResult(dialog.intent, error == null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
				NativeProtocol.createProtocolResultIntent(dialog.intent, result, error));
	}

	@Test
	public void gameRequestReportsTheInviteAndStepsBack() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		LoginActivity login = loggedIn("1");
		// Allowing goBack makes each request outcome's step back countable.
		shadowOf(browser(login)).setCanGoBack(true);
		Bundle sent = new Bundle();
		sent.putString("request", "req9");
		// The to[n] keys become, in the report to the server, the count 2 and the comma-joined
		// list id1,id2.
		sent.putString("to[0]", "id1");
		sent.putString("to[1]", "id2");
		request(login, sent, null);
		// The invite report is sent in the background, hence the wait.
		waitFor(() -> !server.shareInvites.isEmpty());
		Map<String, String> invite = server.shareInvites.get(0);
		assertEquals("req9", invite.get("request_id"));
		assertEquals("2", invite.get("frends_num"));
		assertEquals("id1,id2", invite.get("frends_fbid"));
		assertEquals("2", invite.get("event_type"));
		assertEquals(1, shadowOf(browser(login)).getGoBackInvocations());
		// isRunning is cleared once the request has ended.
		assertFalse(FacebookCore.isRunning);

		// Cancel and error both step back as well, the error's message is toasted, and neither
		// adds a second report.
		request(login, null, new FacebookOperationCanceledException());
		assertEquals(2, shadowOf(browser(login)).getGoBackInvocations());
		request(login, null, new FacebookException("no network"));
		assertEquals(3, shadowOf(browser(login)).getGoBackInvocations());
		assertEquals("no network", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.shareInvites.size());
	}

	@Test
	public void likeScreenLogsInShowsThePageAndReportsTheOutcome() throws Exception {
		// Without facebook_like_url and a login, the screen shows an alert and finishes when it is
		// confirmed.
		FBLikeButton idle = Robolectric.buildActivity(FBLikeButton.class).setup().get();
		assertEquals("功能尚未就緒！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(idle.isFinishing());

		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		meta.putString("facebook_like_url", "https://www.facebook.example/starpage");
		loggedIn("1");
		// The static listener is set before the screen is built, so it is in place when the
		// outcome is reported.
		FBLikeButton.mListener = new FacebookLikeListener() {
			public void onSuccess(String message) {
				heard.add("liked");
			}

			public void onCancel() {
				heard.add("cancel");
			}
		};
		ActivityController<FBLikeButton> screen = Robolectric.buildActivity(FBLikeButton.class).setup();
		ShadowActivity.IntentForResult asked = shadowOf(screen.get()).getNextStartedActivityForResult();
		assertEquals(FacebookActivity.class.getName(), asked.intent.getComponent().getClassName());
		// The screen first starts a Facebook login, and a token result for it opens the like
		// dialog.
		assertEquals(64206, asked.requestCode);
		shadowOf(screen.get()).receiveResult(asked.intent, Activity.RESULT_OK, FacebookLoginResults.success(asked.intent, "fbtok", "fb1"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String page = shadowOf((WebView) dialog.findViewById(FParame.getId(app, "likewebView"))).getLastLoadedUrl();
		// The dialog's WebView loads a page named after app_id 77 on the server, with a tiem
		// parameter appended.
		assertTrue(page, page.startsWith(server.baseUrl + "/77.html?tiem="));
		LikeView like = dialog.findViewById(FParame.getId(app, "likeView"));
		// The LikeView's objectId is read by reflection and must equal facebook_like_url.
		assertEquals("https://www.facebook.example/starpage", ReflectionHelpers.getField(like, "objectId"));
		// This result finishes the screen. The listener's entry is checked after the controller
		// destroys the screen, at index 1 because the login came first.
		screen.get().onActivityResult(64209, Activity.RESULT_OK, null);
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		assertEquals("liked", heard.get(1));

		ActivityController<FBLikeButton> refused = Robolectric.buildActivity(FBLikeButton.class).setup();
		asked = shadowOf(refused.get()).getNextStartedActivityForResult();
		// A canceled Facebook login finishes the screen, and the listener hears cancel.
		shadowOf(refused.get()).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		assertTrue(refused.get().isFinishing());
		refused.pause().stop().destroy();
		assertEquals("cancel", heard.get(2));
	}
}
