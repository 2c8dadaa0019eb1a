/*
 * Robolectric tests of GetRssService's updater thread and its cache trimming. The first test
 * starts the service on a mobile connection and then on Wi-Fi. Only the Wi-Fi run may fill the
 * content folder with the sample feed's three items, and destroying the service must end the
 * thread within five seconds. The second fills both folders with files of known ages and checks
 * that clearCache leaves 1000 content and 5000 media files alone, and above that deletes the
 * oldest half of the limit.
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
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class GetRssServiceTest extends FeedTestCase {
	private RssApplication application;

	@Before
	public void setUp() {
		application = (RssApplication) RuntimeEnvironment.getApplication();
	}

	private void connect(int type) {
		// Replaces the network Robolectric reports as active, so the application's network checks
		// see a connected network of the given type.
		shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Starts the service and waits until its thread sleeps out the period; returns that thread. */
	private static Thread startAndWaitForSleep(ServiceController<GetRssService> controller) throws InterruptedException {
		controller.create().startCommand(0, 1);
		// Takes the first live thread of class GetRssService.Updater; get() fails the test if no
		// such thread is running.
		Thread updater = Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread instanceof GetRssService.Updater).findFirst().get();
		// TIMED_WAITING means the thread has reached its sleep, so any fetch before it has already
		// finished.
		waitUntil(() -> updater.getState() == Thread.State.TIMED_WAITING);
		return updater;
	}

	@Test
	public void fetchesOnWifiOnlyAndDestroyEndsThread() throws Exception {
		connect(ConnectivityManager.TYPE_MOBILE);
		ServiceController<GetRssService> mobile = Robolectric.buildService(GetRssService.class);
		Thread updater = startAndWaitForSleep(mobile);
		// On mobile data, no item may be stored even after the thread has gone to sleep.
		assertEquals(0, new File(application.conentDir()).list().length);
		mobile.destroy();
		updater.join(5000);
		assertFalse(updater.isAlive());

		connect(ConnectivityManager.TYPE_WIFI);
		ServiceController<GetRssService> wifi = Robolectric.buildService(GetRssService.class);
		updater = startAndWaitForSleep(wifi);
		// Three is the number of items in the sample feed.
		waitUntil(() -> new File(application.conentDir()).list().length == 3);
		// A second start command arrives before destroy, and the thread must still end afterwards.
		wifi.startCommand(0, 2);
		wifi.destroy();
		updater.join(5000);
		assertFalse(updater.isAlive());
	}

	/** Adds files named from to from + count - 1 to the folder, each file older than the next. */
	private static void addFiles(String dir, int from, int count) throws IOException {
		for (int i = from; i < from + count; i++) {
			File file = new File(dir, String.valueOf(i));
			file.createNewFile();
			// Times are one second apart from a fixed base, so file i is older than file i+1 and
			// the lowest numbers are the oldest.
			file.setLastModified(1000000000000L + i * 1000L);
		}
	}

	@Test
	public void clearCacheDropsOldestHalfPastLimits() throws Exception {
		GetRssService service = Robolectric.buildService(GetRssService.class).create().get();
		addFiles(application.conentDir(), 0, 1000);
		addFiles(application.mediaDir(), 0, 5000);
		// At exactly 1000 content files and 5000 media files, nothing is removed.
		service.clearCache();
		assertEquals(1000, new File(application.conentDir()).list().length);
		assertEquals(5000, new File(application.mediaDir()).list().length);

		addFiles(application.conentDir(), 1000, 1);
		addFiles(application.mediaDir(), 5000, 1);
		service.clearCache();
		// With 1001 files, the 500 oldest (files 0 to 499) go, leaving 501; media drops from 5001
		// to 2501 by the same rule with 2500.
		assertEquals(501, new File(application.conentDir()).list().length);
		assertFalse(new File(application.conentDir(), "499").exists());
		assertTrue(new File(application.conentDir(), "500").exists());
		assertEquals(2501, new File(application.mediaDir()).list().length);
	}
}
