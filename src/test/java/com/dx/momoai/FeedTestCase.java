package com.dx.momoai;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import feedserver.FeedServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** Serves a feed through the stand-in in a folder of its own, and waits for background work. */
abstract class FeedTestCase {
	File feedFolder;
	FeedServer server;

	@Before
	public void startServer() throws IOException {
		// Each test gets a folder of its own, so serveItems can overwrite rss.xml without touching
		// stubs/feed.
		feedFolder = Files.createTempDirectory("feed").toFile();
		for (File file : new File("stubs/feed").listFiles()) {
			Files.copy(file.toPath(), new File(feedFolder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The proxy system properties outlive stop(). Each test's @Before points them at its own
		// new port.
		server = new FeedServer(feedFolder).useAsProxy();
	}

	@After
	public void stopServer() {
		server.stop();
		// The loader is a process-wide singleton; the next test's activity must set it up again.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	/** Replaces the feed with items 1 to count, item count the newest, each with red.png. */
	void serveItems(int count) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>");
		for (int i = 1; i <= count; i++) {
			// Item i is dated 10:i. Up to 59 items, a larger number is always a later pubDate:
			// item 1 is 10:01 and item 20 is 10:20.
			xml.append(String.format("<item><title>Item %d</title><guid>urn:item:%d</guid>"
					+ "<pubDate>Mon, 07 Dec 2026 10:%02d:00 +0000</pubDate><description><![CDATA[<p>Text %d</p>"
					+ "<img src=\"http://rss.feeds.example/red.png\"/>]]></description></item>", i, i, i, i));
		}
		xml.append("</channel></rss>");
		Files.write(new File(feedFolder, "rss.xml").toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The file GetFeed stores the item with this guid in. */
	static File storedFile(RssApplication application, String guid) {
		// This must name files as storeItem does, from the guid's hashCode.
		return new File(application.conentDir(), String.valueOf(guid.hashCode()));
	}

	/** Launches RssActivity and waits for its first fetch; returns its list. */
	static PullToRefreshListView launch() throws InterruptedException {
		RssActivity activity = Robolectric.setupActivity(RssActivity.class);
		PullToRefreshListView pullRefreshList = (PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list);
		waitUntil(() -> !pullRefreshList.isRefreshing());
		return pullRefreshList;
	}

	/** Runs the main looper until the condition holds, while worker threads go on. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds of 50 ms, about 10 s. The sleep lets worker threads run, and idleFor
		// moves the paused main looper's clock on and runs what is due.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// This is checked once more, so a condition that came true during the last round still
		// passes.
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}
}
