/*
 * Tests of sdkLogin against a LoginCheckServer that records each check request as a JSONObject.
 * The channel stub's login returns a uid and, optionally, a session id. The game posts these with
 * the device id and channel ids for checking, then tells Lua onSDKLoginSucc or onSDKLoginFail and
 * forwards the server's extras to the channel with onLoginRsp. The last test checks
 * Http.SubJsonString on its own.
 */
package com.talritor.game.darkworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talritor.game.darkworld.download.Http;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import prj.chameleon.channelapi.ChannelInterface;
import server.LoginCheckServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * The failure text Lua receives both when the server rejects the check and when the server
	 * cannot be reached.
	 */
	private static final String CHECK_FAILED = "onSDKLoginFail 服务器校验失败，请重试";

	private LoginCheckServer server;

	@Before
	public void startServer() throws Exception {
		ChannelInterface.account = "player-1";
		ChannelInterface.giveSessionId = true;
		server = new LoginCheckServer(LoginCheckServer.PORT);
		server.start();
		Launch.game();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static List<String> loginAnswer() throws InterruptedException {
		// Only Lua calls made after this count is taken end the wait, but the whole list is
		// returned, so a second call in one test accumulates.
		int answered = Launch.lua().size();
		Darkworld.sdkLogin();
		Launch.idleUntil(() -> Launch.lua().size() > answered);
		return Launch.lua();
	}

	@Test
	public void loginChecksTheChannelAccountWithTheServerAndTellsLua() throws Exception {
		List<String> lua = loginAnswer();

		// After a login, the last two channel lines are login, carrying the uid and session_id,
		// and then onLoginRsp.
		JSONObject account = new JSONObject(Launch.channel().get(Launch.channel().size() - 2).substring("login ".length()));
		JSONObject request = server.requests.get(0);
		assertEquals("19", request.get("idType"));
		assertEquals("9100000800000001", request.get("bizApiCode"));
		assertEquals("player-1", request.get("umid"));
		assertEquals(account.get("session_id"), request.get("token"));
		assertEquals(Darkworld.sdkDeviceId(), request.get("deviceId"));
		JSONObject extras = request.getJSONObject("extras");
		// game_id comes from SdkInfo, and the channel ids come from the channel stub's getters.
		assertEquals("100001", extras.get("game_id"));
		assertEquals(ChannelInterface.getChannelID(), extras.get("channel_id"));
		assertEquals(ChannelInterface.getGameChannelId(), extras.get("game_channel_id"));

		assertEquals(1, lua.size());
		// startsWith also fixes the order of the keys: platform, then idType, then busiInfo.
		assertTrue(lua.get(0), lua.get(0).startsWith("onSDKLoginSucc {\"platform\":\"junhai\",\"idType\":\"19\",\"busiInfo\":{"));
		JSONObject busiInfo = new JSONObject(lua.get(0).substring("onSDKLoginSucc ".length())).getJSONObject("busiInfo");
		assertEquals("000000", busiInfo.get("retCode"));
		assertEquals("player-1", busiInfo.get("umid"));
		String rsp = Launch.channel().get(Launch.channel().size() - 1);
		// Both sides are parsed and reprinted, so the comparison does not depend on spacing.
		assertEquals(extras.toString(), new JSONObject(rsp.substring("onLoginRsp ".length())).toString());
	}

	@Test
	public void aFailedCheckOrAServerThatIsDownFailsTheLogin() throws Exception {
		ChannelInterface.giveSessionId = false;
		assertEquals(Arrays.asList(CHECK_FAILED), loginAnswer());
		// A login without a session id still sends one request, and it is the server's answer that
		// fails it.
		assertEquals(1, server.requests.size());

		ChannelInterface.giveSessionId = true;
		server.stop();
		// With the server stopped the message is the same, and the list now holds both failures.
		assertEquals(Arrays.asList(CHECK_FAILED, CHECK_FAILED), loginAnswer());
	}

	@Test
	public void anAccountWithoutUidFailsTheLoginWithoutARequest() throws Exception {
		ChannelInterface.account = null;

		List<String> lua = loginAnswer();

		assertTrue(lua.get(0), lua.get(0).startsWith("onSDKLoginFail error("));
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void subJsonStringCutsAValueOutOfTheReply() {
		String reply = "{\"retCode\":\"000000\",\"extras\":{\"a\":{\"b\":1},\"c\":2},\"count\":42,\"end\":1}";

		// The nested braces are balanced, so the whole extras object comes back and does not stop
		// at the first "}".
		assertEquals("{\"a\":{\"b\":1},\"c\":2}", Http.SubJsonString(reply, "extras"));
		assertEquals("000000", Http.SubJsonString(reply, "retCode"));
		assertEquals("42", Http.SubJsonString(reply, "count"));
		// A quoted value comes back without quotes, a number as its text, and a missing key as "".
		assertEquals("", Http.SubJsonString(reply, "umid"));
	}
}
