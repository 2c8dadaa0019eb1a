/*
 * Background service that downloads the feed every three hours while it runs, but only on Wi-Fi,
 * and then trims the local caches. onCreate builds the RssReaderHelper, which writes into the
 * application's content and media directories, and creates the worker thread. onStartCommand sets
 * runFlag and starts the worker. onDestroy clears runFlag and interrupts the worker. runFlag is
 * read by the worker thread and written by the service callbacks.
 */
package com.dx.momoai;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class GetRssService extends Service{
	final private int DELAY = 10800000;	//更新间隔:3小时
	private RssReaderHelper helper;
	private Updater updater;
	private boolean runFlag = false;
	private RssApplication application;
	private static final String TAG = GetRssService.class.getSimpleName();
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		application = (RssApplication)getApplication();
		String contentDirPath = application.conentDir();
		String mediaDirPath = application.mediaDir();
		helper = new RssReaderHelper("http://rss.feeds.example/?-e4-b9-88-e4-b9-88-e5-a9-86-e5-a9-86",
				contentDirPath, mediaDirPath);
		updater = new Updater();
		Log.d(TAG, "onCreate");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		runFlag = true;
		// A Thread can be started only once; a second start command leaves the running one.
		if(updater.getState() == Thread.State.NEW){
			updater.start();
		}
		Log.d(TAG,"onStart");
		// START_STICKY asks the system to recreate the service after it is killed, which restarts
		// the polling loop.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.runFlag = false;
		// The worker spends nearly all its time in sleep; the interrupt wakes it, and the catch
		// clears runFlag so the loop ends without waiting out the three hours.
		this.updater.interrupt();
		Log.d(TAG,"onDestroy");
	}
	
	public class Updater extends Thread{
		@Override
		public void run() {
			while(runFlag){
				try{
					if(application.isWifiConnect()){
						helper.GetFeed();
						clearCache();
						Log.i(TAG, "service get feed");
					}
					// The worker sleeps even when Wi-Fi is off, so the next check waits the full
					// delay.
					Thread.sleep(DELAY);
				}catch(InterruptedException e){
					runFlag = false;
				}
			}
		}
	}
	
	/**
	 * When a directory holds more than its limit (1000 content files, 5000 media files), it sorts
	 * the entries oldest first and deletes the older half. For example, 1001 content files gives
	 * 1001 / 2 = 500 deletions, leaving the 501 newest.
	 */
	public void clearCache(){
		File contentDir = new File(application.conentDir());
		File[] contentChildrenFile = contentDir.listFiles();
		if(contentChildrenFile.length > 1000){
			Arrays.sort(contentChildrenFile, new FileLastModifSort());
			for(int i = 0;i < contentChildrenFile.length / 2;i++){
				contentChildrenFile[i].delete();
			}
		}
		File mediaDir = new File(application.mediaDir());
		File[] mediaChildrenFile = mediaDir.listFiles();
		if(mediaChildrenFile.length > 5000){
			Arrays.sort(mediaChildrenFile, new FileLastModifSort());
			for(int i = 0;i < mediaChildrenFile.length / 2;i++){
				mediaChildrenFile[i].delete();
			}
		}
	}
	
	/**
	 * Sorts by ascending lastModified, so index 0 is the oldest file, the first one clearCache
	 * deletes.
	 */
	class FileLastModifSort implements Comparator<File>{

		@Override
		public int compare(File file1, File file2) {
			if(file1.lastModified()> file2.lastModified()){
				return 1;
			}else if(file1.lastModified() == file2.lastModified()){
				return 0;
			}else{
				return -1;
			}
		}
		
	}
}
