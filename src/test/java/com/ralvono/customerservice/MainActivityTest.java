/*
 * Robolectric tests drive MainActivity through the shadow of its WebView: the WebViewClient and
 * WebChromeClient it installed, the bridge object registered as "JSInterface", activity results
 * and key events. The LoadsWebView shadow records every loadUrl call, and loadsAfter clears that
 * record, runs an action and returns a copy of what the action loaded, so tests can assert exact
 * script sequences. chooseFile and pick act out the page's file input: the chrome client starts a
 * chooser for a result, and feeding a result back to the activity hands a Uri to the callback that
 * fills handedBack. The upload test starts a ServiceServer on a free local port and polls the main
 * looper until the background reply has been applied.
 */
package com.ralvono.customerservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.ServiceServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.LoadsWebView.class)
public class MainActivityTest {
	/** Keeps every URL the app loads, javascript: ones included, in order. */
	@Implements(WebView.class)
	public static class LoadsWebView extends ShadowWebView {
		/**
		 * Static because Robolectric creates the shadow and the test cannot reach its instance;
		 * the list outlives each test, so every reader clears it first.
		 */
		static final List<String> loads = new ArrayList<>();

		@Implementation
		protected void loadUrl(String url) {
			loads.add(url);
			// Calling super keeps ShadowWebView's own bookkeeping, so getLastLoadedUrl still
			// reports every URL, javascript: ones included.
			super.loadUrl(url);
		}
	}

	/**
	 * JUnit builds a new test instance per test method, so each test gets a freshly set-up
	 * activity.
	 */
	private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	/**
	 * Not final: the recreation test replaces it with the new instance, and web() and bridge()
	 * read this field, so they then reach the new WebView.
	 */
	private MainActivity activity = controller.get();
	private final List<Uri> handedBack = new ArrayList<>();

	private ShadowWebView web() {
		return shadowOf((WebView) activity.findViewById(R.id.webView));
	}

	private MainActivity.JavaScriptInterface bridge() {
		return (MainActivity.JavaScriptInterface) web().getJavascriptInterface("JSInterface");
	}

	/**
	 * The copy is returned so that later loads cannot change a list a test is still asserting on.
	 */
	private List<String> loadsAfter(Runnable action) {
		LoadsWebView.loads.clear();
		action.run();
		return new ArrayList<>(LoadsWebView.loads);
	}

	// The page's file input: the WebView asks the chrome client, which starts the chooser
	private Intent chooseFile() {
		// handedBack::add is the upload callback; every delivered result appends one entry, null
		// included, so indexes in handedBack follow the order of pick calls.
		web().getWebChromeClient().openFileChooser(handedBack::add, "image/*", "");
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	private void pick(Intent chooser, int resultCode, Intent data) {
		// receiveResult finds the request code by the started intent, so pick must get the chooser
		// intent exactly as chooseFile returned it.
		shadowOf(activity).receiveResult(chooser, resultCode, data);
	}

	@Test
	public void startShowsTheHomePageInAFullScreenWebView() throws Exception {
		WebView webView = activity.findViewById(R.id.webView);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getBuiltInZoomControls());
		assertTrue(bridge() instanceof MainActivity.JavaScriptInterface);
		assertEquals("file:///android_asset/index.html", web().getLastLoadedUrl());
		assertTrue(Arrays.asList(activity.getAssets().list("")).containsAll(
				Arrays.asList("index.html", "service.html", "boothinfo.html", "server.js")));
	}

	@Test
	public void linksOpenPagesWithTheirEventId() {
		WebView webView = activity.findViewById(R.id.webView);
		WebViewClient client = web().getWebViewClient();
		// A local link carrying an event_id fragment is loaded without the fragment and reported
		// as handled (true). The id is kept and only set on the page once it finishes, which is
		// what the next assertion checks.
		assertEquals(Arrays.asList("file:///android_asset/service.html"), loadsAfter(() -> assertTrue(
				client.shouldOverrideUrlLoading(webView, "file:///android_asset/service.html#event_id=7"))));
		assertEquals("javascript: eventId='7';",
				loadsAfter(() -> client.onPageFinished(webView, "file:///android_asset/service.html")).get(0));
		// Links on this site also stay in the WebView, while any other host returns false and
		// nothing is loaded.
		assertEquals(Arrays.asList("http://www.ralvono.co.th/news"), loadsAfter(() -> assertTrue(
				client.shouldOverrideUrlLoading(webView, "http://www.ralvono.co.th/news"))));
		assertEquals(Arrays.asList(), loadsAfter(() -> assertFalse(
				client.shouldOverrideUrlLoading(webView, "http://example.com/"))));
	}

	@Test
	public void pageStartSetsTheEscapedEventIdThenInitsThePage() {
		WebView webView = activity.findViewById(R.id.webView);
		WebViewClient client = web().getWebViewClient();
		// The apostrophe in the id is escaped with a backslash, so it's becomes 'it\'s' and the
		// script's string literal stays closed.
		client.shouldOverrideUrlLoading(webView, "file:///android_asset/boothinfo.html#event_id=it's");
		// The id is kept across pages: both boothinfo and service pages get it, each followed by
		// its own init call, while index.html gets no script at all.
		assertEquals(Arrays.asList("javascript: eventId='it\\'s';", "javascript: initBoothInfoPage();"),
				loadsAfter(() -> client.onPageFinished(webView, "file:///android_asset/boothinfo.html")));
		assertEquals(Arrays.asList("javascript: eventId='it\\'s';", "javascript: initServicePage();"),
				loadsAfter(() -> client.onPageFinished(webView, "file:///android_asset/service.html")));
		assertEquals(Arrays.asList(),
				loadsAfter(() -> client.onPageFinished(webView, "file:///android_asset/index.html")));
	}

	@Test
	public void alertShowsANativeDialogWhoseOkConfirms() {
		boolean[] confirmed = {false};
		// A one-element array, because a lambda may only capture an effectively final variable;
		// the receiver records what the dialog's button reports.
		JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
		WebChromeClient client = web().getWebChromeClient();
		// Returning true tells the WebView that the client shows the dialog itself and will settle
		// the JsResult.
		assertTrue(client.onJsAlert(null, "file:///android_asset/index.html", "Please enter the event ID.", result));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Ralvono", shadowOf(dialog).getTitle().toString());
		assertEquals("Please enter the event ID.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's effect is posted to the main looper, so it is idled before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(confirmed[0]);
	}

	@Test
	public void photoIsPickedShotOrCancelled() throws Exception {
		Intent chooser = chooseFile();
		Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());

		Uri picked = Uri.parse("content://media/external/images/media/5");
		// Four results in order: a gallery pick, two RESULT_OK with no data, which are treated as
		// camera shots and handed back as file Uris, and a cancel, which hands back null. Each one
		// needs a fresh chooseFile so that a callback is waiting.
		pick(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		pick(chooseFile(), Activity.RESULT_OK, null);
		pick(chooseFile(), Activity.RESULT_OK, null);
		pick(chooseFile(), Activity.RESULT_CANCELED, null);

		assertEquals(picked, handedBack.get(0));
		// Shots are numbered from 1 in order, so the second and third results give names ending
		// _1.jpg and _2.jpg.
		for (int shot = 1; shot <= 2; shot++) {
			File file = new File(handedBack.get(shot).getPath());
			assertEquals("img_ralvono_" + shot + ".jpg", file.getName());
			byte[] jpeg = Files.readAllBytes(file.toPath());
			// The first two bytes are compared, so an empty file or one without the expected image
			// start fails.
			assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
		}
		assertNull(handedBack.get(3));
	}

	@Test
	public void wideBitmapsAreScaledTo800PixelsWide() {
		// The width is capped at 800 and the aspect ratio kept: 800/1600 = 0.5, so the height
		// becomes 1200 × 0.5 = 600.
		Bitmap wide = activity.getResizedBitmap(Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888), 800);
		assertEquals(800, wide.getWidth());
		assertEquals(600, wide.getHeight());
		Bitmap narrow = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		// A bitmap already within the limit comes back as the very same object, not a copy.
		assertSame(narrow, activity.getResizedBitmap(narrow, 800));
	}

	@Test
	public void uploadPostsThePhotoAndRunsTheReply() throws Exception {
		File photo = File.createTempFile("photo", ".jpg");
		// A CRLF inside the content checks that the multipart part reaches the server unsplit and
		// byte for byte, as the assertion below compares.
		byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, '\r', '\n', 4};
		Files.write(photo.toPath(), bytes);
		pick(chooseFile(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		// Port 0 lets the system choose a free port; the real one is read back from the server's
		// address.
		ServiceServer server = new ServiceServer(0, Files.createTempDirectory("uploads"));
		String url = "http://127.0.0.1:" + server.http.getAddress().getPort() + "/upload";
		try {
			bridge().uploadTmpFile(url);
			// The upload runs off the main thread and posts its reply there; this waits up to 200
			// × 50 ms = 10 s, idling the looper each round so the posted load runs. String.valueOf
			// turns a missing URL into "null" instead of throwing.
			for (int i = 0; i < 200 && !String.valueOf(web().getLastLoadedUrl()).startsWith("javascript:"); i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} finally {
			// Stopped in finally so that a failed wait never leaves the port bound.
			server.http.stop(0);
		}
		assertEquals("javascript:setTmpFile('picture_1.jpg');", web().getLastLoadedUrl());
		assertArrayEquals(bytes, Files.readAllBytes(server.uploads.resolve("picture_1.jpg")));

		// The server is gone: there is no reply to run, and the app says so
		bridge().uploadTmpFile(url);
		for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void formIsRefilledAfterTheActivityIsRecreatedDuringTheShot() throws Exception {
		Intent chooser = chooseFile();
		// The form's nine fields are stored before the activity is recreated, and the camera
		// result is delivered only to the new instance, so both must survive recreation.
		bridge().setData("Acme", "Ann", "B12", "0812345678", "Power", "Socket", "Extra", "Other", "Ann's note");
		controller.recreate();
		activity = controller.get();
		pick(chooser, Activity.RESULT_OK, null);

		// The WebView calls the bridge on a thread of its own; the page is driven on the UI thread
		LoadsWebView.loads.clear();
		// Calling the bridge from another thread must queue the page work on the UI thread:
		// nothing is loaded until the main looper is idled.
		Thread bridgeThread = new Thread(bridge()::onPageLoaded);
		bridgeThread.start();
		bridgeThread.join();
		assertEquals(Arrays.asList(), LoadsWebView.loads);
		shadowOf(Looper.getMainLooper()).idle();
		// Every value is quoted, and its apostrophe escaped, inside one setDataOnUi call, and the
		// upload of the pending shot is started only after the form is refilled.
		assertEquals(Arrays.asList("javascript:setDataOnUi('Acme','Ann','B12','0812345678','Power','Socket','Extra',"
				+ "'Other','Ann\\'s note');", "javascript:uploadTmpFile();"), LoadsWebView.loads);
		assertTrue(activity.uploadingTmpFileUri.getPath().endsWith("img_ralvono_1.jpg"));
	}

	@Test
	public void backGoesThroughTheHistoryThenCloses() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With history available, back goes one step back and the activity stays open; without it,
		// the same key finishes the activity.
		web().setCanGoBack(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, web().getGoBackInvocations());
		assertFalse(activity.isFinishing());
		web().setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}
}
