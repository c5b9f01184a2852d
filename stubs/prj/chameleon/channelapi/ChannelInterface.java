/*
 * Each callback is invoked before its method returns: init, onResume, onWindowFocusChanged and
 * login pass code 0, while switchAccount, logout and exit pass whatever the public static fields
 * hold at the moment of the call. Each log line is the call's name, then its arguments joined by
 * ", ", for example "onActivityResult 1, 2, null".
 */
package prj.chameleon.channelapi;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the channel's sign-in and billing SDK, which is not here. Each call is written to
 * the log under the tag "ChannelInterface"; billing always answers unpaid. A test may change the
 * other answers through the public static fields.
 */
public class ChannelInterface {

	private static final String TAG = "ChannelInterface";
	private static final int UNPAID = 1;

	/** The signed-in account's uid; null signs in an account without one. */
	public static String account = "player-1";
	/** Whether login answers with a session id. */
	public static boolean giveSessionId = true;
	public static boolean supportSwitchAccount = false;
	public static int switchAccountCode = 0;
	public static int logoutCode = 0;
	/** Exit answers 26: this channel has no exit screen of its own. */
	public static int exitCode = 26;
	public static JSONObject exitInfo = new JSONObject();

	private static final String channelId = "junhai";
	private static final String gameChannelId = "100001001";
	private static String loginRsp;

	private static void log(String call, Object... args) {
		StringBuilder line = new StringBuilder(call);
		for (int i = 0; i < args.length; i++) {
			line.append(i == 0 ? " " : ", ").append(args[i]);
		}
		Log.i(TAG, line.toString());
	}

	public static void init(Activity activity, boolean isDebug, IDispatcherCb cb) {
		log("init", isDebug);
		cb.onFinished(0, null);
	}

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		log("onActivityResult", requestCode, resultCode, data);
	}

	public static void onDestroy(Activity activity) {
		log("onDestroy");
	}

	public static void onRestart(Activity activity) {
		log("onRestart");
	}

	public static void onPause(Activity activity) {
		log("onPause");
	}

	public static void onResume(Activity activity, IDispatcherCb cb) {
		log("onResume");
		cb.onFinished(0, null);
	}

	public static void onStop(Activity activity) {
		log("onStop");
	}

	public static void onNewIntent(Activity activity, Intent intent) {
		log("onNewIntent", intent);
	}

	public static void onWindowFocusChanged(Activity activity, boolean hasFocus, IDispatcherCb cb) {
		log("onWindowFocusChanged", hasFocus);
		cb.onFinished(0, null);
	}

	public static void login(Activity activity, IDispatcherCb cb, IAccountActionListener listener) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("uid", account);
			if (giveSessionId) {
				obj.put("session_id", UUID.randomUUID().toString());
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		log("login", obj);
		cb.onFinished(0, obj);
	}

	public static String getChannelID() {
		return channelId;
	}

	public static String getGameChannelId() {
		return gameChannelId;
	}

	public static void onLoginRsp(String rsp) {
		log("onLoginRsp", rsp);
		loginRsp = rsp;
	}

	public static boolean isSupportSwitchAccount() {
		return supportSwitchAccount;
	}

	public static void switchAccount(Activity activity, IDispatcherCb cb) {
		log("switchAccount");
		cb.onFinished(switchAccountCode, null);
	}

	public static void logout(Activity activity, IDispatcherCb cb) {
		log("logout");
		cb.onFinished(logoutCode, null);
	}

	public static void exit(Activity activity, IDispatcherCb cb) {
		log("exit");
		cb.onFinished(exitCode, exitInfo);
	}

	public static void buy(Activity activity, String orderId, String uidInGame, String userNameInGame,
			String serverId, String productName, String productID, String payInfo, int productCount,
			int realPayMoney, String notifyUrl, IDispatcherCb cb) {
		log("buy", orderId, uidInGame, userNameInGame, serverId, productName, productID, payInfo,
				productCount, realPayMoney, notifyUrl);
		cb.onFinished(UNPAID, null);
	}

	public static void uploadUserData(Activity activity, Map<String, Object> userData) {
		log("uploadUserData", new JSONObject(userData));
	}
}
