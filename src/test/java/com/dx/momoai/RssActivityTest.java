/*
 * Robolectric tests of the main list screen against the served feed. They check that a launch
 * fetches and lists the newest fifteen items first, and that an offline launch shows a toast and
 * lists only stored entries. They also check that pulling up at the end adds the next page, that
 * pulling down fetches again, and that tapping a row opens ItemActivity with that entry's stored
 * file. ListView counts include two header or footer views, so 15 rows count as 17.
 */
package com.dx.momoai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RssActivityTest extends FeedTestCase {

	private static String title(ListView list, int position) {
		// Rows are built from the wrapped adapter, so position 0 is the first item and not a
		// header.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		return ((TextView) rows.getView(position, null, list).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void launchFetchesAndListsNewestFifteen() throws Exception {
		serveItems(20);
		ListView list = launch().getRefreshableView();

		// With 20 items served, 15 rows are shown, newest first, so they run from Item 20 down to
		// Item 6.
		assertEquals(17, list.getCount());
		assertEquals("Item 20", title(list, 0));
		assertEquals("Item 6", title(list, 14));
		// Every served item carries red.png, so any row's image must load at red.png's width of
		// 40.
		ImageView image = (ImageView) list.getChildAt(1).findViewById(R.id.image);
		waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
		assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		// A file trimmed away since the list was loaded still gets a row.
		storedFile((RssApplication) RuntimeEnvironment.getApplication(), "urn:item:20").delete();
		// getView reads the file again, so a deleted file gives its row an empty title instead of
		// failing.
		assertEquals("", title(list, 0));
	}

	private static void drag(PullToRefreshListView pullRefreshList, float fromY, float toY) {
		long time = SystemClock.uptimeMillis();
		// The four points are a press at fromY, a move of a tenth of the way, the full move, and a
		// release where it ended, which makes the view see a drag.
		float[] ys = {fromY, fromY + (toY - fromY) / 10, toY, toY};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < ys.length; i++) {
			// Event times are 20 ms apart from one base time, and x stays at 100.
			MotionEvent event = MotionEvent.obtain(time, time + i * 20, actions[i], 100, ys[i], 0);
			pullRefreshList.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/** Scrolls as a finger would, down (1) or up (-1), as far as the list goes. */
	private static void scrollToEnd(ListView list, int direction) throws InterruptedException {
		waitUntil(() -> {
			// Each poll scrolls 200 pixels further, and waitUntil's looper runs let the list lay
			// out new rows between steps.
			list.scrollListBy(direction * 200);
			return !list.canScrollVertically(direction);
		});
	}

	@Test
	public void offlineStartListsStoredEntriesOnly() throws Exception {
		RssApplication application = (RssApplication) RuntimeEnvironment.getApplication();
		// Stores the sample feed's three items first, then serves five new items, which must not
		// be fetched without a network.
		new RssReaderHelper("http://rss.feeds.example/", application.conentDir(), application.mediaDir()).GetFeed();
		serveItems(5);
		// A null active network makes both of the application's connectivity checks false.
		shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		PullToRefreshListView pullRefreshList = launch();

		assertEquals("未连接网络，无法加载数据。", ShadowToast.getTextOfLatestToast());
		// Still three files, so nothing was fetched.
		assertEquals(3, new File(application.conentDir()).list().length);
		assertEquals("Blue evening", title(pullRefreshList.getRefreshableView(), 0));
		// The three stored entries plus the two extra views.
		assertEquals(5, pullRefreshList.getRefreshableView().getCount());
	}

	@Test
	public void pullUpAtEndShowsNextPageAndPullDownFetchesAgain() throws Exception {
		serveItems(20);
		PullToRefreshListView pullRefreshList = launch();
		ListView list = pullRefreshList.getRefreshableView();
		assertEquals(17, list.getCount());

		scrollToEnd(list, 1);
		// Dragging from y 400 to 0 at the list's end is a pull up, which loads the next page: 20
		// rows, so the count becomes 22.
		drag(pullRefreshList, 400, 0);
		waitUntil(() -> !pullRefreshList.isRefreshing());
		assertEquals(22, list.getCount());

		// A 21st item is served, and pulling down from the top must fetch it and show it first.
		serveItems(21);
		scrollToEnd(list, -1);
		drag(pullRefreshList, 100, 500);
		waitUntil(() -> !pullRefreshList.isRefreshing());
		assertEquals("Item 21", title(list, 0));
		TextView label = (TextView) pullRefreshList.findViewById(com.handmark.pulltorefresh.library.R.id.pull_to_refresh_sub_text);
		assertEquals(View.VISIBLE, label.getVisibility());
	}

	@Test
	public void tappingRowOpensItsEntry() throws Exception {
		serveItems(3);
		ListView list = launch().getRefreshableView();
		assertEquals(5, list.getCount());

		// List position 2 is the second row after the header, which, newest first, is Item 2.
		list.performItemClick(null, 2, 2);

		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ItemActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(storedFile((RssApplication) RuntimeEnvironment.getApplication(), "urn:item:2").getAbsolutePath(),
				started.getStringExtra("feedFile"));
	}
}
