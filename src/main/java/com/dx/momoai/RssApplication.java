package com.dx.momoai;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Holds the folders the feed is stored in and the network state, and starts the refresh service
 * once per process.
 */
public class RssApplication extends Application{
	
	@Override
	public void onCreate() {
		super.onCreate();
		startService(new Intent(this, GetRssService.class));
	}
	
	/**
	 * Folder of the stored entries, one JSON file each.
	 */
	public String conentDir(){
		return makeDir("content");
	}
	
	/**
	 * Folder of the downloaded images, also the image loader's disc cache.
	 */
	public String mediaDir(){
		return makeDir("media");
	}
	
	/**
	 * Gives false rather than throwing when there is no active network.
	 */
	public boolean isIntenetConnect(){
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}
	
	public boolean isWifiConnect(){
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
	
	/**
	 * getActiveNetworkInfo gives null when no network is active, so both checks then return false.
	 */
	private NetworkInfo activeNetwork(){
		ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}
	
	private String makeDir(String name){
		File dir = new File(getFilesDir(), name);
		// This runs on every call, so a folder deleted since is made again. For a folder that
		// exists, mkdirs changes nothing.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
