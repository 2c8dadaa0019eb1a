/*
 * Main screen: a pull-to-refresh list of cached feed items, each stored as a JSON file in the
 * content directory. The list is sorted newest first and shown 15 rows per page. onCreate
 * configures the shared ImageLoader and builds the RssReaderHelper. It lists the files already on
 * disk so cached items appear at once, then runs GetDataTask. That task fetches the feed in the
 * background, lists the directory again and swaps the new array into feedFiles on the UI thread.
 * Each pull repeats the fetch, and may also add a page when the last loaded row is visible.
 * ItemAdapter parses each row's file on demand. A click opens ItemActivity with the chosen file's
 * path.
 */
package com.dx.momoai;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class RssActivity extends Activity {
	private RssReaderHelper helper;
	private File[] feedFiles;
	private File cacheDir;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private RssApplication application;
	private PullToRefreshListView mPullRefreshListView;
	private ItemAdapter adapter;
	/**
	 * Rows shown are min(file count, perPage * pages). pages only grows, one step per qualifying
	 * pull.
	 */
	private int perPage = 15;
	private int pages = 1;
	/**
	 * Written by ItemAdapter.getCount on each call and read by the refresh listener to tell
	 * whether the last loaded row is visible.
	 */
	private int count = 0;
	private static final String TAG = RssActivity.class.getSimpleName();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		application = (RssApplication) getApplication();
		// Only a warning: the activity continues, so cached files still show, and GetDataTask
		// skips the fetch when offline.
		if (!application.isIntenetConnect()) {
			Toast toast = Toast.makeText(getApplicationContext(),
					"未连接网络，无法加载数据。", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		cacheDir = new File(application.mediaDir());

		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.icon)
				.showImageForEmptyUri(R.drawable.icon).cacheInMemory()
				.cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		
		// Memory cache of 2,000,000 bytes, 50,000 ms connect timeout and 300,000 ms read timeout.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.memoryCacheExtraOptions(480, 800).threadPoolSize(5)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1000 * 1000))
				.discCache(new UnlimitedDiscCache(cacheDir))
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.imageDownloader(new BaseImageDownloader(getApplicationContext(), 5 * 10000, 30 * 10000))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.build();
		imageLoader.init(config);

		String contentDirPath = application.conentDir();
		String mediaDirPath = application.mediaDir();
		helper = new RssReaderHelper(
				"http://rss.feeds.example/?-e4-b9-88-e4-b9-88-e5-a9-86-e5-a9-86",
				contentDirPath, mediaDirPath);
		
		// Lists the files already on disk so the adapter has rows before the first fetch
		// completes.
		File dir = new File(application.conentDir());
		feedFiles = dir.listFiles();
		Arrays.sort(feedFiles, new FileLastModifSort());
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						mPullRefreshListView
								.setLastUpdatedLabel(DateUtils
										.formatDateTime(
												getApplicationContext(),
												System.currentTimeMillis(),
												DateUtils.FORMAT_SHOW_TIME
														| DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL));
						ListView listView = mPullRefreshListView.getRefreshableView();
						// Scrolled to the last loaded item: load one more page
						if(listView.getLastVisiblePosition() >= count){
							pages++;
							adapter.notifyDataSetChanged();
						}
						// Each pull also re-fetches, whether or not a page was added.
						new GetDataTask().execute();
					}
				});
		
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		mPullRefreshListView.setClickable(true);
		adapter = new ItemAdapter();
		actualListView.setAdapter(adapter);
		actualListView.setClickable(true);
		actualListView
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int index, long l) {
				Intent intent = new Intent(RssActivity.this,
						ItemActivity.class);
				// index is offset by the pull-to-refresh header
				intent.putExtra("feedFile",
						feedFiles[index - 1].getAbsolutePath());
				RssActivity.this.startActivity(intent);
			}

		});
		
		// Initial fetch. Until it completes, the list shows the files found on disk above.
		new GetDataTask().execute();
	}

	/**
	 * Returns the file's full contents as one string, read in 1024-char chunks with FileReader's
	 * default charset. The reader is closed even when a read throws.
	 */
	private String readFileAsString(File file) throws IOException {
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(file));
		char[] buf = new char[1024];
		int numRead = 0;
		try {
			while ((numRead = reader.read(buf)) != -1) {
				fileData.append(String.valueOf(buf, 0, numRead));
				buf = new char[1024];
			}
		} finally {
			reader.close();
		}
		return fileData.toString();
	}

	/**
	 * Reverse of the service's comparator: newer files sort first, so list position 0 is the most
	 * recent item.
	 */
	class FileLastModifSort implements Comparator<File> {

		@Override
		public int compare(File file1, File file2) {
			if (file1.lastModified() > file2.lastModified()) {
				return -1;
			} else if (file1.lastModified() == file2.lastModified()) {
				return 0;
			} else {
				return 1;
			}
		}

	}

	/**
	 * Starts from the current feedFiles. When offline, doInBackground leaves files unchanged, so
	 * onPostExecute only ends the refresh animation.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private File[] files = feedFiles;

		@Override
		protected void onPreExecute() {
			mPullRefreshListView.setRefreshing();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (application.isIntenetConnect()) {
				// Runs on the background thread, so the network fetch and file writes stay off the
				// UI thread.
				helper.GetFeed();
				// The new listing goes into the task's own field. feedFiles changes only in
				// onPostExecute on the UI thread, so the adapter never sees a half-built array.
				files = (new File(application.conentDir())).listFiles();
				Arrays.sort(files, new FileLastModifSort());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The swap happens before notifyDataSetChanged, so getCount recomputes count from the
			// new array.
			feedFiles = files;
			adapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * Rows are read from disk each time getView runs. No parsed data is kept between calls.
	 */
	class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Example: 40 files and pages 2 gives min(40, 30) = 30 rows. Storing the result in
			// count is what the refresh listener compares against.
			count = feedFiles.length < perPage * pages ? feedFiles.length : perPage * pages;  
			return count;
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId both return the position; the click listener goes straight to
			// feedFiles.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup group) {
			View view = convertView;
			ViewHolder holder;
			// A new row is inflated only when no recycled view is offered. Its child views are
			// looked up once and kept in the tag for reuse.
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.item_list, null);
				holder = new ViewHolder();
				holder.text = (TextView) view.findViewById(R.id.text);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.image = (ImageView) view.findViewById(R.id.image);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			try {
				// Each row's file must contain "text", "title" and an "images" array.
				JSONObject feedContent = new JSONObject(
						readFileAsString(feedFiles[position]));
				String desc;
				// Text longer than 140 chars is cut to its first 140 before Html.fromHtml. A
				// 300-char text shows chars 0 to 139.
				if(feedContent.getString("text").length() < 140){
					desc = feedContent.getString("text");
				}else{
					desc = feedContent.getString("text").substring(0, 140);
				}
				Log.i(TAG, desc);
				holder.text.setText(Html.fromHtml(desc));
				holder.title.setText(feedContent.getString("title"));
				// Only the first image is shown; an empty "images" array gives "", which shows the icon.
				String imageUrl = feedContent.getJSONArray("images")
						.optString(0);
				imageLoader.displayImage(imageUrl, holder.image, options);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return view;
		}

		/**
		 * Holds the row's child views so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			public ImageView image;
			public TextView text;
			public TextView title;
		}

	}

}
