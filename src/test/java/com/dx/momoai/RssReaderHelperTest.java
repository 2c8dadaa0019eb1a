/*
 * Robolectric tests of RssReaderHelper against the served sample feed of three items. The first
 * checks one stored item's JSON, its file time taken from pubDate and its downloaded image. It
 * then checks that a second fetch leaves an already stored file untouched. The second checks that
 * a truncated feed and an unreachable server leave both folders as they were.
 */
package com.dx.momoai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RssReaderHelperTest extends FeedTestCase {
	private static final String POST_2 = "http://rss.feeds.example/posts/2";
	private RssApplication application;
	private RssReaderHelper helper;

	@Before
	public void setUp() {
		application = (RssApplication) RuntimeEnvironment.getApplication();
		// The server answers any path ending in "/" with the feed, and the query is not part of
		// the path, so the query doesn't change what is fetched.
		helper = new RssReaderHelper("http://rss.feeds.example/?-e4-b9-88-e4-b9-88-e5-a9-86-e5-a9-86",
				application.conentDir(), application.mediaDir());
	}

	private static String[] names(String dir) {
		String[] names = new File(dir).list();
		Arrays.sort(names);
		return names;
	}

	@Test
	public void storesEachItemAndItsImagesOnce() throws Exception {
		helper.GetFeed();

		File post = storedFile(application, POST_2);
		JSONObject content = new JSONObject(new String(Files.readAllBytes(post.toPath()), StandardCharsets.UTF_8));
		assertEquals("Green afternoon", content.getString("title"));
		assertEquals("<p>Two pictures: a green field  and the blue sea.</p>", content.getString("text"));
		assertEquals("http://rss.feeds.example/green.png", content.getJSONArray("images").getString(0));
		assertEquals("http://rss.feeds.example/blue.png", content.getJSONArray("images").getString(1));
		// The file's time must equal pubDate parsed with the same RFC 822 pattern, its offset
		// included.
		assertEquals(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
				.parse("Tue, 08 Dec 2026 14:30:00 +0800").getTime(), post.lastModified());
		File green = new File(application.mediaDir(), String.valueOf("http://rss.feeds.example/green.png".hashCode()));
		assertArrayEquals(Files.readAllBytes(new File("stubs/feed/green.png").toPath()), Files.readAllBytes(green.toPath()));
		assertEquals(3, names(application.conentDir()).length);
		// Three items and three different image URLs among them.
		assertEquals(3, names(application.mediaDir()).length);

		// Zeroing the time marks the file; a second fetch that rewrote it would change the time.
		post.setLastModified(0);
		helper.GetFeed();
		assertEquals(3, names(application.conentDir()).length);
		assertEquals(0, post.lastModified());
	}

	@Test
	public void feedThatCannotBeReadOrReachedChangesNothing() throws Exception {
		helper.GetFeed();
		String[] content = names(application.conentDir());
		String[] media = names(application.mediaDir());

		serveItems(2);
		File feed = new File(feedFolder, "rss.xml");
		String xml = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
		// Cuts the feed 20 characters past the first item's end, so the XML breaks off
		// mid-document and the parser throws before anything is stored.
		Files.write(feed.toPath(), xml.substring(0, xml.indexOf("</item>") + 20).getBytes(StandardCharsets.UTF_8));
		helper.GetFeed();
		assertArrayEquals(content, names(application.conentDir()));
		assertArrayEquals(media, names(application.mediaDir()));

		// With the server stopped, the connection fails, and the stored files, post 2's included,
		// remain.
		server.stop();
		helper.GetFeed();
		assertArrayEquals(content, names(application.conentDir()));
		assertTrue(storedFile(application, POST_2).isFile());
	}
}
