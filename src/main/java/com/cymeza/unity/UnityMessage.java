package com.cymeza.unity;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message to one method of a Unity game object. put() collects a JSON object that send()
 * delivers; sendString() delivers plain text instead.
 */
public class UnityMessage
{
	private static final String LOG_TAG = "UnityMessage";

	private final String mReceiver;
	private final String mMethod;
	private final JSONObject mData = new JSONObject();

	public UnityMessage(String receiver, String method)
	{
		mReceiver = receiver;
		mMethod = method;
	}

	/**
	 * value is a String, an int or a boolean.
	 */
	public UnityMessage put(String key, Object value)
	{
		try
		{
			mData.put(key, value);
		}
		catch (JSONException e)
		{
			Log.e(LOG_TAG, e.getMessage());
		}
		return this;
	}

	public void send()
	{
		sendString(mData.toString());
	}

	public void sendString(String text)
	{
		UnityPlayer.UnitySendMessage(mReceiver, mMethod, text);
	}
}
