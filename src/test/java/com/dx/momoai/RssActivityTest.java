package com.dx.momoai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RssActivityTest extends FeedTestCase {

	private ListView list(RssActivity activity) {
		return ((PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	private static String title(ListView list, int position) {
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		return ((TextView) rows.getView(position, null, list).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void launchFetchesAndListsNewestFifteen() throws Exception {
		serveItems(20);
		RssActivity activity = Robolectric.setupActivity(RssActivity.class);
		ListView list = list(activity);
		waitUntil(() -> list.getCount() == 17);

		assertEquals("Item 20", title(list, 0));
		assertEquals("Item 6", title(list, 14));
		ImageView image = (ImageView) list.getChildAt(1).findViewById(R.id.image);
		waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
		assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void tappingRowOpensItsEntry() throws Exception {
		serveItems(3);
		RssActivity activity = Robolectric.setupActivity(RssActivity.class);
		ListView list = list(activity);
		waitUntil(() -> list.getCount() == 5);

		list.performItemClick(null, 2, 2);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ItemActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(storedFile((RssApplication) activity.getApplication(), "urn:item:2").getAbsolutePath(),
				started.getStringExtra("feedFile"));
	}
}
