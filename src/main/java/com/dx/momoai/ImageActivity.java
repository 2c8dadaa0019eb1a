/*
 * Full-screen viewer for a single image. It configures the shared ImageLoader singleton so its
 * disk cache lives in the application's media directory. It then loads the image whose key arrives
 * in the "image" intent extra, after cutting that key down to a URL with getImageUrl. The stub
 * icon shows while the image loads and also when the URI is empty.
 */
package com.dx.momoai;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;

public class ImageActivity extends Activity{
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageView image;
	private File cacheDir;
	private DisplayImageOptions options;
	private RssApplication application;
	private static final String TAG = ImageActivity.class.getSimpleName();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image);
        
        application = (RssApplication)getApplication();
        cacheDir = new File(application.mediaDir());
        
        options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.icon)
		.showImageForEmptyUri(R.drawable.icon)
		.cacheInMemory()
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.build();
        
        // Memory cache of 2,000,000 bytes, with entries decoded at most 480x800. The downloader
        // gets a 5 * 10000 = 50,000 ms connect timeout and a 30 * 10000 = 300,000 ms read timeout.
        // Disk cache files are named by URL hash code.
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
        
        image = (ImageView)findViewById(R.id.image);
        // The extra is a cache key, not a URL, so it must pass through getImageUrl before loading.
        imageLoader.displayImage(getImageUrl(getIntent().getStringExtra("image")), image, options);
    }
	
	// Strips the trailing "_..." suffix from the key to get the image URL.
	private String getImageUrl(String url){
		int i = url.length() - 1;
		for(;i >= 0;i--){
			if(url.charAt(i) == '_'){
				break;
			}
		}
		return url.substring(0, i);
	}
}
