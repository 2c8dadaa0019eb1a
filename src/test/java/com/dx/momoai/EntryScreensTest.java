/*
 * Robolectric tests of the entry and image screens, run against the feed that FeedTestCase serves.
 * The first test stores the feed and opens ItemActivity on one stored file. It checks that the
 * content view holds the text followed by one ImageView per image in stored order, and tells the
 * images apart by their loaded widths. The second opens ImageActivity with an image URL plus a
 * size suffix and checks the width of the image it loads.
 */
package com.dx.momoai;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntryScreensTest extends FeedTestCase {

	/** Waits until the loader replaces the 48 px placeholder, and returns the shown image's width. */
	private static int loadedWidth(ImageView image) throws InterruptedException {
		// Polls through waitUntil, which also runs the main looper so the loader's result is
		// posted to the view.
		waitUntil(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() != 48);
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void entryScreenShowsTextThenEachImageInOrder() throws Exception {
		RssApplication application = (RssApplication) RuntimeEnvironment.getApplication();
		new RssReaderHelper("http://rss.feeds.example/", application.conentDir(), application.mediaDir()).GetFeed();
		Intent intent = new Intent().putExtra("feedFile",
				storedFile(application, "http://rss.feeds.example/posts/2").getAbsolutePath());

		ItemActivity activity = Robolectric.buildActivity(ItemActivity.class, intent).setup().get();
		LinearLayout contentView = (LinearLayout) activity.findViewById(R.id.contentView);

		// Three children: one TextView for the text and one ImageView for each of the two images.
		assertEquals(3, contentView.getChildCount());
		assertEquals("<p>Two pictures: a green field  and the blue sea.</p>",
				((TextView) contentView.getChildAt(0)).getText().toString());
		// Child 1 must show the first image in the stored list and child 2 the second; their
		// different widths prove the order.
		assertEquals(30, loadedWidth((ImageView) contentView.getChildAt(1)));
		assertEquals(50, loadedWidth((ImageView) contentView.getChildAt(2)));
	}

	@Test
	public void imageScreenShowsImageOfCacheKey() throws Exception {
		// The extra is red.png's URL followed by a size suffix; width 40 is the one red.png shows
		// in the list test too.
		Intent intent = new Intent().putExtra("image", "http://rss.feeds.example/red.png_480x800");

		ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();

		assertEquals(40, loadedWidth((ImageView) activity.findViewById(R.id.image)));
	}
}
