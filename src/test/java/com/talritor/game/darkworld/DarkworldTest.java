/*
 * Robolectric tests that start the game the way Android does and check what it hands to the Lua
 * side and to the channel SDK. The stubs write each call to the log under the tags "Lua" and
 * "ChannelInterface", and Launch reads those lines back. Each test sets up the channel stub's
 * answers, calls a static Darkworld entry point, and compares the logged lines. The tests cover
 * startup, the device id, lifecycle forwarding, account change, role and purchase reports, payment
 * and exit.
 */
package com.talritor.game.darkworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.utils.PSNative;
import org.cocos2dx.utils.PSNetwork;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import prj.chameleon.channelapi.ChannelInterface;

@RunWith(RobolectricTestRunner.class)
public class DarkworldTest {

	/**
	 * The stub's answers are static fields, so every test starts from these values whatever the
	 * previous test set, such as logoutCode 22 or exitCode 25.
	 */
	@Before
	public void resetChannel() {
		ChannelInterface.account = "player-1";
		ChannelInterface.supportSwitchAccount = false;
		ChannelInterface.switchAccountCode = 0;
		ChannelInterface.logoutCode = 0;
		// With 26, sdkExit shows the game's own confirmation dialog, as
		// exitConfirmsByDialogOnlyOnItsPositiveButton relies on.
		ChannelInterface.exitCode = 26;
		ChannelInterface.exitInfo = new JSONObject();
	}

	@Test
	public void startKeepsScreenOnInLandscapeWithTheEngineViewAndTheChannelReady() throws Exception {
		// setup() drives the activity from onCreate through onResume, so everything onCreate
		// prepares is in place before the asserts.
		Darkworld game = Launch.game().get();

		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		Cocos2dxGLSurfaceView view = (Cocos2dxGLSurfaceView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		// The order is red, green, blue, alpha, depth, stencil, the same order as the names array
		// in configSizes, so this expects an RGB565 surface with a 16-bit depth buffer, an 8-bit
		// stencil buffer and no alpha.
		assertEquals(Arrays.asList(5, 6, 5, 0, 16, 8), configSizes(view));
		// Nothing is set on the telephony or Wi-Fi shadows here, yet the hash still gives 32
		// uppercase hex characters.
		assertTrue(Darkworld.sdkDeviceId().matches("[0-9A-F]{32}"));
		Log.i("Darkworld", "device id " + Darkworld.sdkDeviceId());
		// The stub logs a call as its name, a space, then its arguments joined by ", ", so "init
		// false" is init called with isDebug false and is the first channel call.
		assertEquals("init false", Launch.channel().get(0));
		assertSame(game, PSNative.activity);
		assertSame(game, PSNetwork.activity);
	}

	/**
	 * Reads the platform's private GLSurfaceView fields by reflection. If a name does not exist in
	 * the Android jar Robolectric uses, getDeclaredField throws NoSuchFieldException and the test
	 * errors.
	 */
	private static List<Object> configSizes(GLSurfaceView view) throws Exception {
		Field chooserField = GLSurfaceView.class.getDeclaredField("mEGLConfigChooser");
		chooserField.setAccessible(true);
		Object chooser = chooserField.get(view);
		Object[] sizes = new Object[6];
		String[] names = { "mRedSize", "mGreenSize", "mBlueSize", "mAlphaSize", "mDepthSize", "mStencilSize" };
		for (int i = 0; i < names.length; i++) {
			Field size = chooser.getClass().getDeclaredField(names[i]);
			size.setAccessible(true);
			sizes[i] = size.get(chooser);
		}
		return Arrays.asList(sizes);
	}

	@Test
	public void deviceIdIsTheUppercaseMd5OfTelephonyIdAndWifiMac() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Granting READ_PHONE_STATE lets the telephony lookup in setDeviceId return the shadow's
		// id instead of throwing and leaving that part empty.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("AC:DE:48:00:11:22");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

		// The id is computed while the activity is created, so the shadows above must be filled in
		// before this launch.
		Launch.game();

		// The string is the telephony id followed by the MAC, in the same order setDeviceId joins
		// them. It is ASCII, so UTF-8 gives the same bytes as the default charset used there.
		byte[] md5 = MessageDigest.getInstance("MD5").digest("358240051111110AC:DE:48:00:11:22".getBytes(StandardCharsets.UTF_8));
		// BigInteger with signum 1 treats the digest as unsigned, and %032X left-pads with zeros,
		// which matches the two-digit-per-byte uppercase form built from the hex table.
		assertEquals(String.format("%032X", new BigInteger(1, md5)), Darkworld.sdkDeviceId());
	}

	@Test
	public void lifecycleReachesTheChannelInOrder() throws Exception {
		ActivityController<? extends Darkworld> controller = Launch.game();
		Darkworld game = controller.get();
		Intent request = new Intent("pick");
		game.startActivityForResult(request, 7);
		// Clearing the log drops the calls made during setup, so callNames sees only the steps
		// below.
		ShadowLog.clear();

		// start() and windowFocusChanged come out differently: the expected list has no onStart
		// between onRestart and onResume, but does have onWindowFocusChanged.
		controller.pause().stop().restart().start().resume().newIntent(new Intent("again"));
		// RESULT_OK is -1 and the data is null, which with request code 7 logs as
		// "onActivityResult 7, -1, null".
		shadowOf(game).receiveResult(request, Activity.RESULT_OK, null);
		controller.windowFocusChanged(false).pause().stop().destroy();

		assertEquals(Arrays.asList("onPause", "onStop", "onRestart", "onResume", "onNewIntent", "onActivityResult",
				"onWindowFocusChanged", "onPause", "onStop", "onDestroy"), callNames());
		assertTrue(Launch.channel().contains("onActivityResult 7, -1, null"));
	}

	private static List<String> callNames() {
		List<String> calls = Launch.channel();
		// channel() builds a new list on each call, so replaceAll changes only this copy and
		// leaves the log as it was. It keeps the first word of each line, which is the method
		// name.
		calls.replaceAll(call -> call.split(" ")[0]);
		return calls;
	}

	@Test
	public void changeAccountLogsOutOrSwitchesAndLogsInAsTheAnswersSay() throws Exception {
		Launch.game();
		// Without a uid the login that follows fails before any request is sent.
		ChannelInterface.account = null;

		ShadowLog.clear();
		// logoutCode 0 is taken as a finished logout, and a login follows. Without a uid, that
		// login ends in onSDKLoginFail.
		Darkworld.sdkChangeAccount();
		assertEquals(Arrays.asList("logout", "login"), callNames());
		assertTrue(Launch.lua().get(0).startsWith("onSDKLoginFail error("));

		ShadowLog.clear();
		// With 22 the logout is not followed by a login.
		ChannelInterface.logoutCode = 22;
		Darkworld.sdkChangeAccount();
		assertEquals(Arrays.asList("logout"), callNames());

		ChannelInterface.supportSwitchAccount = true;
		ShadowLog.clear();
		// Once switching is supported, logout is not called at all. Code 1 from switchAccount is
		// followed by a login, and code 0 is not.
		ChannelInterface.switchAccountCode = 1;
		Darkworld.sdkChangeAccount();
		assertEquals(Arrays.asList("switchAccount", "login"), callNames());

		ShadowLog.clear();
		ChannelInterface.switchAccountCode = 0;
		Darkworld.sdkChangeAccount();
		assertEquals(Arrays.asList("switchAccount"), callNames());
	}

	/** The map of the last uploadUserData call. */
	private static JSONObject uploaded() throws Exception {
		List<String> calls = Launch.channel();
		String last = calls.get(calls.size() - 1);
		// The stub logs the map as JSON after "uploadUserData ", so parsing the rest of the line
		// gives the map back. The assert message shows the actual last line if it was some other
		// call.
		assertTrue(last, last.startsWith("uploadUserData "));
		return new JSONObject(last.substring("uploadUserData ".length()));
	}

	@Test
	public void roleReportUploadsTheRoleWithNumbersWhereTheChannelWantsThem() throws Exception {
		Launch.game();

		// Worked numbers: serverId 3.9 becomes "3" and prefixes the name as "3区Dawn"; balance 12.9
		// becomes 12; level "12" becomes the number 12; the non-numeric VIP level "vip" becomes 0;
		// the time strings become longs.
		Darkworld.sdkSubmitExt("r1", "Hero", "12", "vip", 12.9f, 3.9f, "Dawn", 2f, "1700000000", "1700000100");

		JSONObject role = uploaded();
		assertEquals(2, role.get("action"));
		assertEquals(1700000000L, ((Number) role.get("role_create_time")).longValue());
		assertEquals(1700000100L, ((Number) role.get("role_update_time")).longValue());
		assertEquals("3", role.get("serverID"));
		assertEquals("3区Dawn", role.get("serverName"));
		assertEquals("r1", role.get("roleID"));
		assertEquals("Hero", role.get("roleName"));
		assertEquals(12, role.get("roleLevel"));
		assertEquals(0, role.get("vipLevel"));
		assertEquals(12, role.get("balance"));
		assertEquals("", role.get("partyName"));

		// Time strings that are empty or not numbers, here "" and "later", are reported as 0
		// instead of failing the upload.
		Darkworld.sdkSubmitExt("r1", "Hero", "12", "vip", 12.9f, 3.9f, "Dawn", 3f, "", "later");
		role = uploaded();
		assertEquals(3, role.get("action"));
		assertEquals(0L, ((Number) role.get("role_create_time")).longValue());
		assertEquals(0L, ((Number) role.get("role_update_time")).longValue());
	}

	@Test
	public void purchaseReportUploadsActionFourWithCoinsAndItem() throws Exception {
		Launch.game();

		// Purchase reports reuse the role upload with action 4. The spent amount 6 fills both coin
		// fields, the remaining 94.5 fills both remain fields, and the item count is always 1
		// here.
		Darkworld.statBuyInfo(6f, 94.5f, "gem");

		JSONObject purchase = uploaded();
		assertEquals(4, purchase.get("action"));
		assertEquals(6.0, purchase.getDouble("CONSUME_COIN"), 0);
		assertEquals(6.0, purchase.getDouble("CONSUME_BIND_COIN"), 0);
		assertEquals(94.5, purchase.getDouble("REMAIN_COIN"), 0);
		assertEquals(94.5, purchase.getDouble("REMAIN_BIND_COIN"), 0);
		assertEquals("gem", purchase.get("ITEM_NAME"));
		assertEquals(1, purchase.get("ITEM_COUNT"));
	}

	@Test
	public void payBuysWithTheLastRoleAndThePriceInFen() throws Exception {
		Launch.game();
		Darkworld.sdkSubmitExt("r1", "Hero", "12", "1", 0f, 3f, "Dawn", 1f, "1", "2");

		// Price 6.0 is sent as 600, that is 6.0 × 100. The order, role id, name and server "3"
		// come from the sdkSubmitExt call just above, the pay info is empty, and the count is 1.
		Darkworld.sdkPay(6.0f, "60 gems", "gem60", "order-1");

		List<String> calls = Launch.channel();
		assertEquals("buy order-1, r1, Hero, 3, 60 gems, gem60, , 1, 600, http://gameserver.example:11005/pay/notify",
				calls.get(calls.size() - 1));
		// The stub answers every buy with code 1, and the test expects that answer to produce no
		// Lua call.
		assertTrue(Launch.lua().isEmpty());
	}

	@Test
	public void exitConfirmsByDialogOnlyOnItsPositiveButton() throws Exception {
		Launch.game();

		Darkworld.sdkExit();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling runs anything the click posted to the main looper, so an exit callback would be
		// logged before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Launch.lua().isEmpty());

		Darkworld.sdkExit();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// callbackForExit passes an empty value, so the bridge stub logs the name followed by a
		// single space.
		assertEquals(Arrays.asList("onSDKExitGame "), Launch.lua());
	}

	@Test
	public void exitByTheChannelsAnswer() throws Exception {
		Launch.game();

		// With 25 and no "content" in the info object, the exit is dropped: no dialog answer and
		// no Lua call.
		ChannelInterface.exitCode = 25;
		Darkworld.sdkExit();
		assertTrue(Launch.lua().isEmpty());

		// Still code 25, but the game reads the "content" value of the info object, and 34 there
		// leads to the exit callback.
		ChannelInterface.exitInfo.put("content", 34);
		Darkworld.sdkExit();
		assertEquals(1, Launch.lua().size());

		ChannelInterface.exitCode = 0;
		Darkworld.sdkExit();
		assertEquals(Arrays.asList("onSDKExitGame ", "onSDKExitGame "), Launch.lua());
		// Neither code 25 nor code 0 shows the game's own dialog.
		assertNull(ShadowAlertDialog.getLatestDialog());
	}
}
