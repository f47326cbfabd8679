// Stand-in for Unity's com.unity3d.player.UnityPlayer (the engine is not rebuilt): holds the game's
// current Activity and prints and records every message the plug-in sends to the game.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;

	/** Every message sent, as {object, method, payload}, in order. */
	public static final List<String[]> messages = new ArrayList<String[]>();

	/**
	 * Records and prints the message instead of delivering it to a GameObject, as Unity does.
	 */
	public static void UnitySendMessage(String object, String method, String payload) {
		synchronized (messages) {
			messages.add(new String[] { object, method, payload });
		}
		System.out.println(object + " <- " + method + " " + payload);
	}
}
