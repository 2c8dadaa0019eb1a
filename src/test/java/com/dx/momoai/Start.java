package com.dx.momoai;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start, not a test: launches RssActivity in Robolectric against the stand-in's
 * sample feed, waits for the fetch and prints each row the list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends FeedTestCase {

	@Test
	public void run() throws Exception {
		// No serveItems here, so this lists the sample feed from stubs/feed.
		ListView list = launch().getRefreshableView();
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Goes through the wrapped adapter, so the list's extra views aren't printed.
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, list);
			System.out.println(((TextView) row.findViewById(R.id.title)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.text)).getText().toString().trim());
		}
	}
}
