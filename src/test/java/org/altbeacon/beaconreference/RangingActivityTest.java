package org.altbeacon.beaconreference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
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
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RangingActivityTest {
	static final String MAP = "[{\"SSID\":\"2f234454-cf6d-4a0f-adf2-f4911ba9ffa6\",\"POS\":\"100 200\",\"FloorNumber\":\"1\",\"BuildingId\":\"7\",\"FloorId\":\"11\"},"
			+ "{\"SSID\":\"92ab49be-4127-42f4-b532-90fac796cf67\",\"POS\":\"300 400\",\"FloorNumber\":\"2\",\"BuildingId\":\"7\",\"FloorId\":\"12\"}]";
	ActivityController<RangingActivity> controller;
	RangingActivity activity;

	RangingActivity start() {
		controller = Robolectric.buildActivity(RangingActivity.class).setup();
		return activity = controller.get();
	}

	@After
	public void stopTimer() {
		if (activity != null) ((Timer) ReflectionHelpers.getField(activity, "timer")).cancel();
	}

	String lastUrl() {
		return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	@SuppressWarnings("unchecked")
	<T> T bridge(String name) {
		return (T) shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface(name);
	}

	String log() {
		return ((EditText) activity.findViewById(R.id.rangingText)).getText().toString();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Takes the started activity whose action or class name contains the word. */
	Intent started(String word) {
		Intent next;
		while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
			if (String.valueOf(next.getAction()).contains(word) || String.valueOf(next.getComponent()).contains(word)) return next;
		}
		return null;
	}

	/** Answers the TTS data check and the engine's start, with or without a Chinese voice. */
	void speech(int check, boolean chinese) {
		shadowOf(activity).receiveResult(started(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), check, new Intent());
		if (chinese) ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
		if (check == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
			shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	static String spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}

	/** Beacons ranged through the BeaconManager, then one tick of the positioning timer. */
	void rangeAndTick(Beacon... beacons) {
		for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(activity).getRangingNotifiers())
			notifier.didRangeBeaconsInRegion(Arrays.asList(beacons), new Region("myRangingUniqueId", null, null, null));
		((Runnable) ReflectionHelpers.getField(activity, "task")).run();
		idle();
	}

	static Beacon beacon(String uuid, int rssi) {
		return new Beacon.Builder().setId1(uuid).setId2("1").setId3("2").setRssi(rssi).setTxPower(-59).build();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void startSetsUpBeaconsBluetoothSpeechAndTheHomePage() {
		start();
		BeaconManager beacons = BeaconManager.getInstanceForApplication(activity);
		assertEquals("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25", beacons.getBeaconParsers().get(1).getLayout());
		assertEquals("backgroundRegion", beacons.getMonitoredRegions().iterator().next().getUniqueId());
		assertEquals("myRangingUniqueId", beacons.getRangedRegions().iterator().next().getUniqueId());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertTrue(log().contains("应用程序准备就绪"));
		assertTrue(lastUrl().startsWith("http://zh.indoor-nav.example/intest/showui.php?fid=106&uid="));
		assertTrue(started(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA) != null);
	}

	@Test
	public void offlineShowsTheErrorPageAndReloadsTheHomePage() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		start();
		assertEquals("file:///android_asset/connect_error.html", lastUrl());

		shadowOf(cm).setActiveNetworkInfo(online);
		((RangingActivity.WebAppJavascriptInterface) bridge("WebJS")).reloadHomePage();
		idle();
		assertTrue(lastUrl().startsWith("http://zh.indoor-nav.example/"));

		WebView webView = (WebView) activity.findViewById(R.id.webView);
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", lastUrl());
		assertEquals("file:///android_asset/connect_error.html", lastUrl());
		assertEquals("网络连接失败 ,请连接网络。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void beaconMapIsKeptAndBadJsonToastsError() {
		start();
		((RangingActivity.JSPos) bridge("JSJava")).getUUIDPos(MAP);
		assertEquals("2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6", activity.mApPositionList.get(0).mSSID);
		assertEquals(Double.valueOf(400), activity.mApPositionList.get(1).mfPos[1]);

		((RangingActivity.WebAppJavascriptInterface) bridge("WebJS")).getUUIDPos("[{\"SSID\":");
		assertEquals("error", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rangedBeaconsGiveTheWeightedPosition() {
		start();
		((RangingActivity.WebAppJavascriptInterface) bridge("WebJS")).getUUIDPos(MAP);
		rangeAndTick(beacon("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", -60), beacon("92ab49be-4127-42f4-b532-90fac796cf67", -70));
		String pos = (200 - 40000 / 850.0) + "," + (300 - 40000 / 850.0) + ",2,7,12";
		assertEquals("javascript:setRealPos(" + pos + ")", lastUrl());
		assertTrue(log().contains(pos));
	}

	@Test
	public void beaconsOutsideTheMapGiveOnlyTheStrongestUuid() {
		start();
		((RangingActivity.WebAppJavascriptInterface) bridge("WebJS")).getUUIDPos(MAP);
		rangeAndTick(beacon("0b5e2e5a-1111-4a0f-adf2-f4911ba9ffa6", -65));
		assertEquals("javascript:setMaxUUID(\"0b5e2e5a-1111-4a0f-adf2-f4911ba9ffa6\")", lastUrl());
	}

	@Test
	public void voiceNavigationSpeaksThePromptsAlongThePath() {
		start();
		speech(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, true);
		((RangingActivity.JSPos) bridge("JSJava")).getUUIDPos(MAP);
		((RangingActivity.JSPathPos) bridge("JSLocSvr")).getPathPos("[{\"pos\":\"100 200\",\"type\":\"左转\"},{\"pos\":\"300 400\",\"type\":\"到达电梯\"}]");
		assertEquals("导航开始", spoken());

		rangeAndTick(beacon("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", -60));
		assertEquals("左转", spoken());
		assertEquals("javascript:setNaviWords(\"左转\")", lastUrl());

		rangeAndTick(beacon("92ab49be-4127-42f4-b532-90fac796cf67", -60));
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
		assertEquals("前方右转", spoken());

		((EditText) activity.findViewById(R.id.SpeakText)).setText("停车场在二楼");
		activity.findViewById(R.id.btnSpeak).performClick();
		assertEquals("停车场在二楼", spoken());
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		activity.findViewById(R.id.btnSpeak).performClick();
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void badSpeechDataOffersTheReinstall() {
		start();
		speech(TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA, false);
		assertEquals("语音数据错误", shadowOf(dialog()).getTitle());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA", shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void noChineseVoiceOrAFailedCheckOpensTheSpeechSettings() {
		for (int check : new int[] {TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL}) {
			start();
			speech(check, false);
			assertEquals("无法开启语音导航，请检查语音设置！", message(dialog()));
			dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		idle();
			assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
			controller.destroy();
			stopTimer();
		}
	}

	@Test
	public void backAsksThePageAndQuitCanBeCancelled() {
		start();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals("javascript:setReturn()", lastUrl());

		((RangingActivity.JSQuitApp) bridge("JSQuit")).getQuit();
		assertEquals("确定要退出吗?", message(dialog()));
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog().isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void pageControlsBluetoothSoundAndCache() throws Exception {
		start();
		RangingActivity.WebAppJavascriptInterface web = bridge("WebJS");
		BluetoothAdapter.getDefaultAdapter().disable();
		web.openBluetooth();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		web.setSpearker(1);
		assertTrue(audio.isSpeakerphoneOn());
		web.setSpearker(0);
		assertFalse(audio.isSpeakerphoneOn());
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		web.setMute(1);
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		web.setMute(0);
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

		java.io.File cached = new java.io.File(activity.getCacheDir(), "page.cache");
		assertTrue(cached.createNewFile());
		Thread.sleep(20);
		web.clearWebCache();
		assertFalse(cached.exists());
	}

	@Test
	public void regionNoticesGoToTheLogBoxInFrontAndToANotificationWhenPaused() {
		start();
		BeaconReferenceApplication app = (BeaconReferenceApplication) activity.getApplication();
		Region region = new Region("backgroundRegion", null, null, null);
		app.didEnterRegion(region);
		assertFalse(log().contains("传感器状态恢复"));
		app.didEnterRegion(region);
		app.didExitRegion(region);
		app.didDetermineStateForRegion(0, region);
		idle();
		assertTrue(log().contains("传感器状态恢复\n无法连接传感器\n传感器状态丢失 0"));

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
		assertEquals("javascript:setRealPos(500,500,3,4,3)", lastUrl());
		activity.findViewById(R.id.tjs).performClick();
		assertEquals("javascript:setRealPos(550,500,3,4,3)", lastUrl());
		activity.findViewById(R.id.btnGetSVG).performClick();
		assertEquals("http://cdn.indoor-nav.example/inner/intest/showui.php?fid=105&uid=YOUR_UID", lastUrl());
	}
}
