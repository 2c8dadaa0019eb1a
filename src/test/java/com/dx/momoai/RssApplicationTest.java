/*
 * Robolectric test that both folder getters return existing directories and that creating the
 * application starts GetRssService. It also checks that the network checks follow the active
 * network: Wi-Fi makes both true, mobile makes only the internet check true, and no network makes
 * both false.
 */
package com.dx.momoai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class RssApplicationTest {

	@Test
	public void foldersExistAndNetworkStateFollowsActiveNetwork() {
		RssApplication application = (RssApplication) RuntimeEnvironment.getApplication();
		assertTrue(new File(application.conentDir()).isDirectory());
		assertTrue(new File(application.mediaDir()).isDirectory());
		// onCreate started the refresh service, so it is the next started service Robolectric
		// recorded.
		assertEquals(GetRssService.class.getName(),
				shadowOf(application).getNextStartedService().getComponent().getClassName());

		ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(application.isIntenetConnect());
		assertTrue(application.isWifiConnect());

		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(application.isIntenetConnect());
		assertFalse(application.isWifiConnect());

		// With no active network, activeNetwork returns null and both checks fall to false.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(application.isIntenetConnect());
		assertFalse(application.isWifiConnect());
	}
}
