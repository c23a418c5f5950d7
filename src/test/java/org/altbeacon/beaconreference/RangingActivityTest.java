/*
 * Drives RangingActivity under Robolectric through its real entry points. These are the WebView's
 * JavaScript bridges fetched by name, ranging notifiers on the BeaconManager, activity results,
 * clicks, broadcasts and a local HTTP server for updates. Each test calls start() first, which
 * fills the controller and activity fields every helper reads. Positioning is stepped by running
 * the activity's private timer task right after delivering beacons, and main-looper work is
 * flushed with idle(). Background work such as update checks is polled with waitFor(), and two
 * @After methods stop the activity's timer and the server so neither outlives a test.
 */
package org.altbeacon.beaconreference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zxing.activity.CaptureActivity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import priv.zhjcas.update.UpdateManager;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RangingActivityTest {
	/**
	 * Two beacon entries as the page hands them to getUUIDPos, in the same BuildingId on floors 1
	 * and 2 at 100 200 and 300 400. The UUIDs are lower case here and are expected to be stored
	 * upper case.
	 */
	static final String MAP = "[{\"SSID\":\"2f234454-cf6d-4a0f-adf2-f4911ba9ffa6\",\"POS\":\"100 200\",\"FloorNumber\":\"1\",\"BuildingId\":\"7\",\"FloorId\":\"11\"},"
			+ "{\"SSID\":\"92ab49be-4127-42f4-b532-90fac796cf67\",\"POS\":\"300 400\",\"FloorNumber\":\"2\",\"BuildingId\":\"7\",\"FloorId\":\"12\"}]";
	ActivityController<RangingActivity> controller;
	RangingActivity activity;
	HttpServer server;

	/**
	 * Builds and fully sets up a new activity and keeps both controller and activity in fields,
	 * because all helpers below read them.
	 */
	RangingActivity start() {
		controller = Robolectric.buildActivity(RangingActivity.class).setup();
		return activity = controller.get();
	}

	@After
	public void stopTimer() {
		// The activity's Timer runs on its own thread, so it is cancelled to keep ticks from
		// running into the next test; the check skips it when start() never ran.
		if (activity != null) ((Timer) ReflectionHelpers.getField(activity, "timer")).cancel();
	}

	/**
	 * The last URL given to the WebView shows both page loads and javascript: calls into the page,
	 * since both go through loading a URL.
	 */
	String lastUrl() {
		return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	@SuppressWarnings("unchecked")
	<T> T bridge(String name) {
		// The caller's target type picks the cast, so an unknown name gives null and a wrong type
		// fails only where the result is used.
		return (T) shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface(name);
	}

	String log() {
		return ((EditText) activity.findViewById(R.id.rangingText)).getText().toString();
	}

	static void idle() {
		// Runs what has been posted to the main looper so far, so work posted by callbacks or
		// other threads is visible to the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Takes the started activity whose action or class name contains the word. */
	Intent started(String word) {
		Intent next;
		// getNextStartedActivity removes each intent it returns, so skipped intents are gone for
		// later calls. String.valueOf turns a null action or component into the text null instead
		// of throwing.
		while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
			if (String.valueOf(next.getAction()).contains(word) || String.valueOf(next.getComponent()).contains(word)) return next;
		}
		return null;
	}

	/** Answers the TTS data check and the engine's start, with or without a Chinese voice. */
	void speech(int check, boolean chinese) {
		// Answers the activity's TTS data check request with the given code. The Chinese locale is
		// registered before onInit fires, so the activity's reaction to init already sees it.
		shadowOf(activity).receiveResult(started(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), check, new Intent());
		if (chinese) ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
		// onInit is fired only for a passing check; for other codes the tests expect a dialog and
		// no engine start.
		if (check == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
			shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	static String spoken() {
		// Stays at the previous text when nothing new is spoken, which lets tests show that a text
		// was skipped.
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}

	/** Beacons ranged through the BeaconManager, then one tick of the positioning timer. */
	void rangeAndTick(Beacon... beacons) {
		range(beacons);
		((Runnable) ReflectionHelpers.getField(activity, "task")).run();
		// The private task is run on the test thread instead of waiting for the timer, and idle()
		// then flushes what the tick posted, such as the javascript: call the asserts read.
		idle();
	}

	void range(Beacon... beacons) {
		// Every ranging notifier gets the list with a region whose unique id matches the ranged
		// region checked in the first test. An empty argument list delivers an empty ranging
		// result.
		for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(activity).getRangingNotifiers())
			notifier.didRangeBeaconsInRegion(Arrays.asList(beacons), new Region("myRangingUniqueId", null, null, null));
	}

	/** Runs the call on a thread of its own, as the scanner and the WebView's bridge do, and gives it 300 ms. */
	static Thread meanwhile(Runnable call) {
		Thread thread = new Thread(call);
		thread.start();
		try {
			// join(300) returns after at most 300 ms even if the call is still running; callers
			// decide whether a live thread is a failure.
			thread.join(300);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		return thread;
	}

	static Beacon beacon(String uuid, int rssi) {
		// Major, minor and TX power are fixed, so beacons built here differ only in UUID and RSSI.
		return new Beacon.Builder().setId1(uuid).setId2("1").setId3("2").setRssi(rssi).setTxPower(-59).build();
	}

	static AlertDialog dialog() {
		// The most recent dialog, or null if none was shown; it is still returned after being
		// dismissed.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void startSetsUpBeaconsBluetoothSpeechAndTheHomePage() {
		start();
		BeaconManager beacons = BeaconManager.getInstanceForApplication(activity);
		// Index 0 holds the library's default parser, so index 1 is the first layout the activity
		// added.
		assertEquals("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25", beacons.getBeaconParsers().get(1).getLayout());
		assertEquals("backgroundRegion", beacons.getMonitoredRegions().iterator().next().getUniqueId());
		assertEquals("myRangingUniqueId", beacons.getRangedRegions().iterator().next().getUniqueId());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertTrue(log().contains("应用程序准备就绪"));
		assertTrue(lastUrl().startsWith("http://zh.indoor-nav.example/intest/showui.php?fid=106&uid="));
		// The TTS data check is started during setup, which is what speech() later answers.
		assertTrue(started(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA) != null);
	}

	@Test
	public void foreignLinksLeaveTheMapForTheBrowser() {
		start();
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// A link on the map's own host is loaded in the WebView. Another host is refused with true
		// and handed to an ACTION_VIEW intent, leaving the WebView's URL unchanged.
		client.shouldOverrideUrlLoading(webView, "http://zh.indoor-nav.example/intest/shop.php");
		assertEquals("http://zh.indoor-nav.example/intest/shop.php", lastUrl());
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://ads.other.example/"));
		assertEquals("http://zh.indoor-nav.example/intest/shop.php", lastUrl());
		assertEquals(Uri.parse("http://ads.other.example/"), started(Intent.ACTION_VIEW).getData());
	}

	@Test
	public void offlineShowsTheErrorPageAndReloadsTheHomePage() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be put back after simulating no connection.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		start();
		assertEquals("file:///android_asset/connect_error.html", lastUrl());

		shadowOf(cm).setActiveNetworkInfo(online);
		((RangingActivity.WebAppJavascriptInterface) bridge("WebJS")).reloadHomePage();
		idle();
		assertTrue(lastUrl().startsWith("http://zh.indoor-nav.example/"));

		WebView webView = (WebView) activity.findViewById(R.id.webView);
		// -2 is WebViewClient.ERROR_HOST_LOOKUP; a failed lookup is expected to bring back the
		// bundled error page and show a toast.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", lastUrl());
		assertEquals("file:///android_asset/connect_error.html", lastUrl());
		assertEquals("网络连接失败 ,请连接网络。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void beaconMapIsKeptAndBadJsonToastsError() {
		start();
		((RangingActivity.JSPos) bridge("JSJava")).getUUIDPos(MAP);
		// Both the JSJava and WebJS bridges accept the map. POS is split on the space into two
		// numbers, so the second entry's y is 400.
		assertEquals("2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6", activity.mApPositionList.get(0).mSSID);
		assertEquals(Double.valueOf(400), activity.mApPositionList.get(1).mfPos[1]);

		((RangingActivity.WebAppJavascriptInterface) bridge("WebJS")).getUUIDPos("[{\"SSID\":");
		// Truncated JSON is expected to end in a toast instead of an exception from the bridge
		// call.
		assertEquals("error", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rangedBeaconsGiveTheWeightedPosition() {
		start();
		((RangingActivity.WebAppJavascriptInterface) bridge("WebJS")).getUUIDPos(MAP);
		rangeAndTick(beacon("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", -60), beacon("92ab49be-4127-42f4-b532-90fac796cf67", -70));
		// The x and y mean the -60 beacon carries 0.8 of the weight and the -70 one 0.2:
		// 0.8*100+0.2*300=140 and 0.8*200+0.2*400=240. Floor, building and floor id come from the
		// -60 beacon's entry.
		String pos = "140.0,240.0,1,7,11";
		assertEquals("javascript:setRealPos(" + pos + ")", lastUrl());
		assertTrue(log().contains(pos));
	}

	@Test
	public void beaconsOutsideTheMapGiveOnlyTheStrongestUuid() {
		start();
		((RangingActivity.WebAppJavascriptInterface) bridge("WebJS")).getUUIDPos(MAP);
		rangeAndTick(beacon("0b5e2e5a-1111-4a0f-adf2-f4911ba9ffa6", -65), beacon("0b5e2e5a-2222-4a0f-adf2-f4911ba9ffa6", -80));
		// Neither UUID is in the map, so no position can be weighed; only the UUID with the higher
		// RSSI, -65 over -80, goes to the page.
		assertEquals("javascript:setMaxUUID(\"0b5e2e5a-1111-4a0f-adf2-f4911ba9ffa6\")", lastUrl());
	}

	@Test
	public void beaconsArrivingDuringATickWaitForIt() throws Exception {
		start();
		((RangingActivity.WebAppJavascriptInterface) bridge("WebJS")).getUUIDPos(MAP);
		// Holds the thread that delivers a second beacon. The override starts it the first time
		// the tick reads this beacon's UUID, so the delivery overlaps the running tick.
		Thread[] arrival = new Thread[1];
		Beacon second = beacon("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", -60);
		rangeAndTick(new Beacon(beacon("92ab49be-4127-42f4-b532-90fac796cf67", -60)) {
			@Override
			public Identifier getId1() {
				if (arrival[0] == null) arrival[0] = meanwhile(() -> range(second)); // while the tick runs
				return super.getId1();
			}
		});
		// The overlapping delivery is expected to be held until the tick ends, so this tick sees
		// only the floor 2 beacon.
		assertEquals("javascript:setRealPos(300.0,400.0,2,7,12)", lastUrl());
		arrival[0].join();
		// The next tick gets an empty ranging result and is expected to use the beacon that
		// arrived during the previous tick.
		rangeAndTick();
		assertEquals("javascript:setRealPos(100.0,200.0,1,7,11)", lastUrl());
	}

	@Test
	public void voiceNavigationSpeaksThePromptsAlongThePath() {
		start();
		speech(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, true);
		((RangingActivity.JSPos) bridge("JSJava")).getUUIDPos(MAP);
		((RangingActivity.JSPathPos) bridge("JSLocSvr")).getPathPos("[{\"pos\":\"100 200\",\"type\":\"左转\"},{\"pos\":\"300 400\",\"type\":\"到达电梯\"}]");
		// Receiving a path is expected to announce the start at once, before any ranging.
		assertEquals("导航开始", spoken());

		rangeAndTick(beacon("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", -60));
		// Standing on the first point speaks its type and shows the same words on the page.
		assertEquals("左转", spoken());
		assertEquals("javascript:setNaviWords(\"左转\")", lastUrl());

		rangeAndTick(beacon("92ab49be-4127-42f4-b532-90fac796cf67", -60));
		// At the last point an end-of-navigation phrase replaces that point's own type.
		assertEquals("到达终点导航结束", spoken());
		assertEquals("javascript:setNaviWords(\"到达终点导航结束\")", lastUrl());
	}

	@Test
	public void speechWelcomesAndSpeaksThePageAndTheTypedText() {
		start();
		speech(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, true);
		assertEquals("欢迎来到一导通", spoken());

		((RangingActivity.JSSpeakNavi) bridge("JSSpeak")).speakNavi("前方右转");
		assertEquals("前方右转", spoken());
		((RangingActivity.WebAppJavascriptInterface) bridge("WebJS")).speakNavi("");
		// An empty text is not spoken, so the last spoken text stays the same.
		assertEquals("前方右转", spoken());
		RangingActivity.JSPathPos path = bridge("JSLocSvr");
		idle();
		Throwable[] thrown = new Throwable[1];
		// The call runs on another thread, as the WebView's bridge calls do. It must return within
		// 300 ms without throwing, and even an empty path announces the start.
		Thread page = meanwhile(() -> { try { path.getPathPos("[]"); } catch (Throwable t) { thrown[0] = t; } });
		assertFalse(page.isAlive());
		assertNull(thrown[0]);
		assertEquals("导航开始", spoken());

		((EditText) activity.findViewById(R.id.SpeakText)).setText("停车场在二楼");
		activity.findViewById(R.id.btnSpeak).performClick();
		assertEquals("停车场在二楼", spoken());
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// A second press with the same text is expected to mute the music stream.
		activity.findViewById(R.id.btnSpeak).performClick();
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void badSpeechDataOffersTheReinstall() {
		start();
		speech(TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA, false);
		// Missing data without a Chinese voice raises this dialog, and its positive button starts
		// the TTS data install.
		assertEquals("语音数据错误", shadowOf(dialog()).getTitle());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA", shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void noChineseVoiceOrAFailedCheckOpensTheSpeechSettings() {
		// A passing check with no Chinese voice and a failed check both end in the same dialog
		// leading to the speech settings.
		for (int check : new int[] {TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL}) {
			start();
			speech(check, false);
			assertEquals("无法开启语音导航，请检查语音设置！", message(dialog()));
			dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
			// Each pass starts a new activity, so the previous one is destroyed and its timer
			// stopped here; the @After method only reaches the last one.
			controller.destroy();
			stopTimer();
		}
	}

	@Test
	public void backAsksThePageAndQuitCanBeCancelled() {
		start();
		// Back is expected to be passed to the page through setReturn instead of closing the
		// activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals("javascript:setReturn()", lastUrl());
		// Keys other than back are not consumed.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

		((RangingActivity.JSQuitApp) bridge("JSQuit")).getQuit();
		assertEquals("确定要退出吗?", message(dialog()));
		// The negative button must close the dialog and leave the activity running.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog().isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void pageControlsBluetoothSoundAndCache() throws Exception {
		start();
		RangingActivity.WebAppJavascriptInterface web = bridge("WebJS");
		// The adapter is switched off first, so only openBluetooth can have switched it back on.
		BluetoothAdapter.getDefaultAdapter().disable();
		web.openBluetooth();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		web.setSpearker(1);
		assertTrue(audio.isSpeakerphoneOn());
		// setSpearker(0) turns the speakerphone off and leaves the audio mode in-call.
		web.setSpearker(0);
		assertFalse(audio.isSpeakerphoneOn());
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		web.setMute(1);
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		web.setMute(0);
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

		File cached = new File(activity.getCacheDir(), "page.cache");
		assertTrue(cached.createNewFile());
		Thread.sleep(20);
		// clearWebCache is expected to delete files placed in the app's cache folder.
		web.clearWebCache();
		assertFalse(cached.exists());
	}

	@Test
	public void regionNoticesGoToTheLogBoxInFrontAndToANotificationWhenPaused() {
		start();
		BeaconReferenceApplication app = (BeaconReferenceApplication) activity.getApplication();
		Region region = new Region("backgroundRegion", null, null, null);
		// The first region entry after start is expected to stay out of the log box; later events
		// are appended one per line.
		app.didEnterRegion(region);
		assertFalse(log().contains("传感器状态恢复"));
		app.didEnterRegion(region);
		app.didExitRegion(region);
		app.didDetermineStateForRegion(0, region);
		idle();
		assertTrue(log().contains("传感器状态恢复\n无法连接传感器\n传感器状态丢失 0"));

		// Once paused, the BeaconManager is in background mode, and a region entry raises
		// notification 1, whose intent opens RangingActivity.
		controller.pause();
		assertTrue(BeaconManager.getInstanceForApplication(app).getBackgroundMode());
		app.didEnterRegion(region);
		android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		android.app.Notification notification = shadowOf(nm).getNotification(1);
		assertEquals("Indoor navigation Application", shadowOf(notification).getContentTitle());
		assertEquals(RangingActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void testButtonsMoveTheTestPositionAndLoadTheSvgPage() {
		start();
		activity.findViewById(R.id.tjs).performClick();
		// Each press moves the test position 50 along x, from 500 to 550, while the other values
		// stay fixed.
		assertEquals("javascript:setRealPos(500,500,3,4,3)", lastUrl());
		activity.findViewById(R.id.tjs).performClick();
		assertEquals("javascript:setRealPos(550,500,3,4,3)", lastUrl());
		// The SVG button loads a fixed page with fid=105.
		activity.findViewById(R.id.btnGetSVG).performClick();
		assertEquals("http://cdn.indoor-nav.example/inner/intest/showui.php?fid=105&uid=YOUR_UID", lastUrl());
	}

	/** Opens the scanner from the scan button and brings its surface up. */
	CaptureActivity openScanner() {
		activity.findViewById(R.id.btnCodeScanner).performClick();
		// The intent the scan button started is used to build the scanner, as the system would.
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started("CaptureActivity")).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		// Calling surfaceCreated by hand on each callback is what opens the camera and registers
		// the preview callback in CaptureActivity.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		return capture;
	}

	/** A 640x480 NV21 camera frame, white, with the QR code in it when there is one. */
	static byte[] frame(String code) throws Exception {
		// NV21 size: 640*480 = 307200 luminance bytes followed by half as many chroma bytes,
		// 460800 in all.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		// Luminance 255 is white and chroma 128 is the neutral value, so the frame has no colour.
		Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
		// With no code, a 1x1 matrix with no set bits is used, so the loop draws nothing.
		BitMatrix qr = code == null ? new BitMatrix(1) : new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
		for (int y = 0; y < qr.getHeight(); y++)
			for (int x = 0; x < qr.getWidth(); x++)
				if (qr.get(x, y)) frame[(y + 90) * 640 + x + 170] = 0;
		return frame;
	}

	@Test
	public void parkingScanStoresTheCodeAndNavigatesToIt() throws Exception {
		start();
		CaptureActivity capture = openScanner();
		// invokePreviewCallback hands the frame to onPreviewFrame, which decodes it and finishes
		// with RESULT_OK.
		shadowOf((Camera) ReflectionHelpers.getField(capture, "camera")).invokePreviewCallback(frame("B2-045"));
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

		// The scanner's result is delivered back as the answer to the scan request. The activity
		// is expected to send the code to the page at once and keep it for getNaviToPark.
		shadowOf(activity).receiveResult(new Intent(activity, CaptureActivity.class), Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		assertEquals("javascript:setNaviToParkAuto(\"B2-045\")", lastUrl());
		((RangingActivity.WebAppJavascriptInterface) bridge("WebJS")).getNaviToPark();
		assertEquals("javascript:setNaviToPark(\"B2-045\")", lastUrl());
	}

	@Test
	public void framesWithoutACodeAndCancelReturnNothing() throws Exception {
		start();
		CaptureActivity capture = openScanner();
		shadowOf((Camera) ReflectionHelpers.getField(capture, "camera")).invokePreviewCallback(frame(null));
		assertFalse(capture.isFinishing());
		capture.findViewById(R.id.btn_cancel_scan).performClick();
		assertTrue(capture.isFinishing());
		// Cancel finishes without setResult, so the default RESULT_CANCELED is reported.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());

		String page = lastUrl();
		shadowOf(activity).receiveResult(new Intent(activity, CaptureActivity.class), Activity.RESULT_CANCELED, null);
		((RangingActivity.WebAppJavascriptInterface) bridge("WebJS")).getNaviToPark();
		// A cancelled scan stores no code, so getNaviToPark loads nothing and the last URL stays
		// as it was.
		assertEquals(page, lastUrl());
	}

	/** Serves the update files on this machine, at the address in assets/update_info.xml. */
	void serve(String version, byte[] apk) throws IOException {
		// Binds a fixed local port, so only one server can run at a time, and stopServer releases
		// it.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
		// version.length() equals the byte count only for single-byte characters, such as the
		// digits used here.
		server.createContext("/update.txt", exchange -> reply(exchange, version.getBytes(), version.length()));
		// apkLength is read when a request arrives, not when the server starts, so a test can
		// change it between downloads.
		server.createContext("/app-release.apk", exchange -> reply(exchange, apk, apkLength));
		server.start();
	}

	/** The APK's length as the server gives it: 0 sends it chunked, with no length. */
	long apkLength;

	static void reply(HttpExchange exchange, byte[] body, long length) throws IOException {
		// When length exceeds the body, the response ends short of the announced size, which is
		// how a cut download is produced.
		exchange.sendResponseHeaders(200, length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 250 times at 20 ms, about 5 s, idling the main looper each round so posted
		// results appear. On timeout it returns quietly and the following asserts report the
		// failure.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
	}

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	/** Where the update goes. The app keeps the external storage folder of the first start in this host; a device's stays too. */
	static File saved() {
		// Only the folder two levels above the file is created, not the file's own folder.
		File saved = new File((String) ReflectionHelpers.getStaticField(UpdateManager.class, "FILE_NAME"));
		saved.getParentFile().getParentFile().mkdirs();
		return saved;
	}

	/** Waits for the update notice, takes "下载" and waits until the progress dialog closes. */
	static void download() throws InterruptedException {
		// The earlier dialog is kept so the wait ends only when a new one, the update notice,
		// appears.
		AlertDialog before = dialog();
		waitFor(() -> dialog() != before);
		assertEquals("软件版本更新", shadowOf(dialog()).getTitle());
		assertEquals("发现新版本，是否下载更新？", message(dialog()));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The dialog after the click is the progress dialog, and the download is over once it
		// stops showing.
		AlertDialog progress = dialog();
		waitFor(() -> !progress.isShowing());
		// The short sleep and idle let work that follows the close reach the main looper before
		// the file is checked.
		Thread.sleep(100);
		idle();
	}

	@Test
	public void newerVersionIsOfferedAndDownloadedButAForeignApkIsNotInstalled() throws Exception {
		byte[] apk = "an APK that is not this app".getBytes();
		apkLength = apk.length;
		serve("2", apk);
		assertTrue(saved().getPath().endsWith("/autoupdate/autoupdate.apk"));
		start();
		download();
		// The served bytes are saved unchanged, but they are not a package of this app, so no
		// install intent is started.
		assertArrayEquals(apk, Files.readAllBytes(saved().toPath()));
		assertNull(started(Intent.ACTION_VIEW));
	}

	@Test
	public void anUpdateWithNoLengthIsReadToTheEndAndACutOneEndsWithAnError() throws Exception {
		byte[] apk = new byte[3000];
		Arrays.fill(apk, (byte) 7);
		// apkLength stays 0, so the APK is sent chunked and the client must read until the stream
		// ends.
		serve("2", apk);
		start();
		download();
		assertArrayEquals(apk, Files.readAllBytes(saved().toPath()));

		// Announcing 5000 bytes while sending 3000 cuts the download short, which closes the
		// progress dialog and shows the failure toast.
		apkLength = 5000;
		((RangingActivity.WebAppJavascriptInterface) bridge("WebJS")).UpdateVersion();
		download();
		assertFalse(dialog().isShowing());
		assertEquals("下载失败，请检查网络！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void manualCheckSaysUpToDateOrThatTheServerIsDownWhichTheStartLeavesUnsaid() throws Exception {
		start();
		// No server runs yet, so the check made at start fails. No toast appears after 300 ms,
		// showing that the automatic check stays silent.
		Thread.sleep(300);
		idle();
		assertNull(ShadowToast.getLatestToast());
		RangingActivity.WebAppJavascriptInterface web = bridge("WebJS");
		web.UpdateVersion();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("检查更新失败，请检查网络！", ShadowToast.getTextOfLatestToast());
		assertNull(dialog());

		// Version 1 counts as up to date, while 2 in the earlier tests counts as newer.
		serve("1", new byte[0]);
		// Clearing toasts makes waitFor wait for the new toast instead of returning on the old
		// failure toast.
		ShadowToast.reset();
		web.UpdateVersion();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("已经是最新版本！", ShadowToast.getTextOfLatestToast());
		assertNull(dialog());
	}

	@Test
	public void missingWholesaleAppIsDownloadedAndInstalled() {
		start();
		((RangingActivity.WebAppJavascriptInterface) bridge("WebJS")).openpifa();
		// With no launchable app for the package installed, openpifa offers a download.
		assertEquals("没有发现市场应用程序，需要重新下载", message(dialog()));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		// getRequest(0) is the first queued download; its id 0 is the one the completion broadcast
		// names.
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
		assertEquals("http://zh.indoor-nav.example/intest/app/zhenhaipifa.apk", request.getUri().toString());
		File apk = new File(activity.getExternalFilesDir("indoor"), "zhenhaipifa.apk");
		assertEquals(Uri.fromFile(apk), request.getDestination());

		Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
		// The first completion arrives before the file reports a package, so no install is
		// started.
		activity.sendBroadcast(done);
		idle();
		assertNull(started(Intent.ACTION_VIEW));
		PackageInfo pifa = new PackageInfo();
		pifa.packageName = "com.zhkj.zhpf";
		// Once the archive reports the expected package name, the same broadcast starts the
		// install intent with the APK MIME type.
		shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getPath(), pifa);
		activity.sendBroadcast(done);
		idle();
		Intent install = started(Intent.ACTION_VIEW);
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void installedWholesaleAppIsLaunched() {
		ComponentName pifa = new ComponentName("com.zhkj.zhpf", "com.zhkj.zhpf.MainActivity");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// A launcher activity registered for the package makes it count as installed, so openpifa
		// starts it directly and shows no dialog.
		packages.addActivityIfNotPresent(pifa);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(pifa, launcher);
		start();
		((RangingActivity.WebAppJavascriptInterface) bridge("WebJS")).openpifa();
		assertEquals(pifa, started("zhpf").getComponent());
		assertNull(dialog());
	}
}
