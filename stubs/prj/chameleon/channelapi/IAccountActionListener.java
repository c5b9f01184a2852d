package prj.chameleon.channelapi;

import org.json.JSONObject;

/**
 * Stand-in for the channel SDK's listener of account actions.
 */
public interface IAccountActionListener {
	void preAccountSwitch();

	void onAccountLogout();

	void afterAccountSwitch(int code, JSONObject obj);

	void onGuestBind(JSONObject obj);
}
