package com.evvivan.u3d.plugins.facebook;

import static org.junit.Assert.assertEquals;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.DialogPages;
import standins.GraphApi;
import standins.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class PostJobsTest {
	@Before
	public void setUp() {
		UnityHost.launch();
	}

	private static String codes() {
		StringBuilder b = new StringBuilder();
		for (String[] m : UnityPlayer.messages) b.append(m[1]).append(':').append(m[2]).append('\n');
		return b.toString();
	}

	@Test
	public void explore() throws Exception {
		UnityHost.initAndLogin();
		UnityHost.call("postScreenshot png shot");
		System.out.println("ANSWER " + DialogPages.answer());
		UnityHost.pump();
		System.out.println(codes());
		System.out.println(GraphApi.data().getJSONArray("photos"));
	}
}
