/*
 * Detail screen for one cached feed item. It reads the JSON file named by the "feedFile" intent
 * extra, which RssActivity sets on item click. It adds a text view with the item's "text",
 * followed by one image view per entry in its "images" array. Those views go into contentView in
 * array order. Before that, it configures the shared ImageLoader with a disk cache in the media
 * directory, so images already fetched for the list can be reused. File and JSON errors are only
 * printed. The screen keeps whatever views were added before the failure.
 */
package com.dx.momoai;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemActivity extends Activity{
	private TextView desc;
	private ListView imageListView;
	private LinkedList<String> images;
	private LinearLayout contentView;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private File cacheDir;
	private RssApplication application;
	private static final String TAG = ItemActivity.class.getSimpleName();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item);
        
        application = (RssApplication)getApplication();
        
        options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.icon)
		.showImageForEmptyUri(R.drawable.icon)
		.cacheInMemory()
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.build();
        
        cacheDir = new File(application.mediaDir());
        // Memory cache of 2,000,000 bytes, 50,000 ms connect timeout and 300,000 ms read timeout
        // (5 * 10000 and 30 * 10000). These are the same settings the other activities use.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.memoryCacheExtraOptions(480, 800)
			.threadPoolSize(5)
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.denyCacheImageMultipleSizesInMemory()
			.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1000 * 1000))
			.discCache(new UnlimitedDiscCache(cacheDir))
			.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
			.imageDownloader(new BaseImageDownloader(getApplicationContext(), 5 * 10000, 30 * 10000))
			.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
			.build();
        imageLoader.init(config);
        
        contentView = (LinearLayout)findViewById(R.id.contentView);
        
        File currentFeed = new File(getIntent().getStringExtra("feedFile"));
        try {
			// The file must hold a JSON object with a string "text" and an array "images". A
			// missing key throws JSONException. In that case the description is never added and no
			// images are shown.
			JSONObject feedContent = new JSONObject(readFileAsString(currentFeed));
			// The view is inflated without a parent and then added to contentView, so it sits at
			// the top above the images.
			TextView description = (TextView)getLayoutInflater().inflate(R.layout.text_view, null);
			description.setText(feedContent.getString("text"));
			contentView.addView(description);
			
			JSONArray imageArray = feedContent.getJSONArray("images");
			ImageView imageItem;
			// Each URL gets its own ImageView, appended below the previous one. An empty array
			// leaves only the text.
			for(int i = 0;i < imageArray.length();i++){
				imageItem = (ImageView)getLayoutInflater().inflate(R.layout.image_view, null);
				contentView.addView(imageItem);
				// Loading is asynchronous. The view shows the stub icon until the download or disk
				// cache read finishes.
				imageLoader.displayImage(imageArray.getString(i), imageItem, options);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Reads the whole file into one string in 1024-char chunks, using FileReader's default
	 * charset. A 2500-char file is read as 1024 + 1024 + 452, and then read returns -1, which ends
	 * the loop.
	 */
	private String readFileAsString(File file) throws IOException {
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new FileReader(file));
        char[] buf = new char[1024];
        int numRead = 0;
        try{
            while((numRead = reader.read(buf)) != -1){
                fileData.append(String.valueOf(buf, 0, numRead));
                buf = new char[1024];
            }
        }finally{
            // If read throws, the reader is still closed and the exception reaches the caller.
            reader.close();
        }
        return fileData.toString();
    }
}
