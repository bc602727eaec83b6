/*
 * Tests sharing a saved measurement from History. Before each test a local TwitterServer starts,
 * twitter4j is pointed at it, one average of 72 is saved, and History opens. Upload shows a
 * service picker, picking a service replaces it with a prefilled message dialog, and OK or Cancel
 * closes that dialog. Facebook posts are read back from the log and Twitter statuses from the
 * server. The Twitter sign-in is played by hand: fetch the authorization page, give its redirect
 * to TwitterLogin's WebViewClient, then return that result to History.
 */
package com.elbemex.pro.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.elbemex.pro.AppSteps;
import com.elbemex.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import standin.TwitterServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * Expected after the edited text in every Twitter status, as the statuses compared below show.
	 */
	private static final String TRAILER = "\n\nfrom Quick Heart Rate Monitor http://blog.example/elbemex";
	private ActivityController<History> controller;
	private History history;
	private TwitterServer twitter;

	@Before
	public void open() throws Exception {
		// Port 0 takes any free port. pointTwitter4j sets the system properties before the
		// activity is created.
		twitter = new TwitterServer(0);
		twitter.pointTwitter4j();
		AppSteps.saveMeasurements(72);
		controller = Robolectric.buildActivity(History.class).setup();
		history = controller.get();
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
		twitter.stop();
	}

	/** Upload, pick the service, and returns the message dialog, checking its prefilled text. */
	private Dialog pick(int service) {
		history.findViewById(R.id.list_select_upload).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		// Picking a service must close the picker and leave the message dialog as the latest one,
		// still showing.
		picker.findViewById(service).performClick();
		assertFalse(picker.isShowing());
		Dialog message = ShadowDialog.getLatestDialog();
		assertTrue(message.isShowing());
		// The prefilled text is the saved date, a line break, then the sentence with the average
		// 72.
		assertEquals("2026-12-01 10:00 AM\nMy heart rate is 72 bpm.", edit(message).getText().toString());
		return message;
	}

	private static EditText edit(Dialog message) {
		return message.findViewById(R.id.share_message);
	}

	private void share(int service, String text) {
		Dialog message = pick(service);
		edit(message).setText(text);
		message.findViewById(R.id.share_ok).performClick();
		assertFalse(message.isShowing());
	}

	@Test
	public void facebookPostsTheEditedMessageToTheFeed() {
		share(R.id.select_sns_facebook, "Resting pulse");
		// Each Facebook request is logged under its tag. Exactly one must be a POST to me/Feed
		// carrying the edited message, app name, description, link and picture as parameters.
		List<ShadowLog.LogItem> posts = ShadowLog.getLogsForTag("Facebook");
		assertEquals(1, posts.size());
		String post = posts.get(0).msg;
		assertTrue(post, post.startsWith("POST me/Feed"));
		assertTrue(post, post.contains("\nmessage=Resting pulse"));
		assertTrue(post, post.contains("\nname=ElbeMex Pro"));
		assertTrue(post, post.contains("\ndescription=" + history.getString(R.string.str_share_description)));
		assertTrue(post, post.contains("\nlink=http://blog.example/elbemex"));
		assertTrue(post, post.contains("\npicture=http://photos.example/elbemex_share.jpg"));
	}

	@Test
	public void twitterSignsInOnceThenPostsAtOnce() throws Exception {
		// No token is stored yet, so the first share starts TwitterLogin for a result with request
		// code 10 instead of posting.
		share(R.id.select_sns_twitter, "First share");
		ShadowActivity.IntentForResult login = shadowOf(history).getNextStartedActivityForResult();
		assertEquals(10, login.requestCode);
		assertEquals(TwitterLogin.class.getName(), login.intent.getComponent().getClassName());

		// The browser: the authorization page sends it on to the callback with the verifier.
		String authorization = login.intent.getStringExtra("auth_url");
		// The test acts as the browser. With redirects not followed, the 302 and its Location, the
		// callback carrying token and verifier, can be read.
		HttpURLConnection page = (HttpURLConnection) new URL(authorization).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		String callback = page.getHeaderField("Location");

		ActivityController<TwitterLogin> loginScreen = Robolectric.buildActivity(TwitterLogin.class, login.intent).setup();
		WebView web = (WebView) ((ViewGroup) loginScreen.get().findViewById(android.R.id.content)).getChildAt(0);
		// TwitterLogin must have loaded the auth_url it was given. Given the callback address, its
		// client must intercept it (true), finish, and set RESULT_OK.
		assertEquals(authorization, shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
		assertTrue(loginScreen.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(loginScreen.get()).getResultCode());
		Intent result = shadowOf(loginScreen.get()).getResultIntent();
		// Delivering the result to History makes it post the waiting status and store the access
		// token and secret, as the asserts that follow check.
		shadowOf(history).receiveResult(login.intent, Activity.RESULT_OK, result);

		assertEquals(List.of("First share" + TRAILER), twitter.statuses());
		assertFalse(Util.getAppPreferences(history, History.TWITTER_ACCESS_TOKEN).isEmpty());
		assertFalse(Util.getAppPreferences(history, History.TWITTER_ACCESS_TOKEN_SECRET).isEmpty());

		// With the token stored, the second share posts at once and starts no login activity.
		share(R.id.select_sns_twitter, "Second share");
		assertNull(shadowOf(history).getNextStartedActivityForResult());
		assertEquals(List.of("First share" + TRAILER, "Second share" + TRAILER), twitter.statuses());
	}

	@Test
	public void cancelClosesTheMessageAndSharesNothing() {
		// Cancel closes the dialog without starting a login or posting anything.
		Dialog message = pick(R.id.select_sns_twitter);
		message.findViewById(R.id.share_cancel).performClick();
		assertFalse(message.isShowing());
		assertNull(shadowOf(history).getNextStartedActivityForResult());
		assertEquals(List.of(), twitter.statuses());
	}
}
