/*
 * Fetches an RSS feed over HTTP and keeps each item's title, link, guid, pubDate and description
 * in a map. Only after the whole document has parsed does it write each new item as a JSON file in
 * the content folder, named by the hash code of its guid, or of its link when there is no guid.
 * The description is split into its img src URLs and its text with the img tags removed. The
 * file's time is set from pubDate, and each image is then downloaded into the media folder under
 * the hash code of its URL.
 */
package com.dx.momoai;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the RSS 2.0 feed at one URL into the content folder, one JSON file
 * {"title","text","images"} per item, and downloads the items' images into the media folder.
 */
public class RssReaderHelper {
	/**
	 * Matches a whole img tag, attributes included, up to the first '>'; it is used both to find
	 * the images and to strip them from the text.
	 */
	private static final Pattern IMG_TAG = Pattern.compile("<img[^>]*>", Pattern.CASE_INSENSITIVE);
	/**
	 * Captures a src value in single or double quotes; for src="a.png" group 1 is a.png.
	 */
	private static final Pattern IMG_SRC = Pattern.compile("src\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);
	/**
	 * Only these child elements of an item are kept; any other element inside an item is passed
	 * over.
	 */
	private static final List<String> FIELDS = Arrays.asList("title", "link", "guid", "pubDate", "description");
	private static final String TAG = RssReaderHelper.class.getSimpleName();
	private String url;
	private String contentDir;
	private String mediaDir;
	
	public RssReaderHelper(String url, String contentDir, String mediaDir) {
		this.url = url;
		this.contentDir = contentDir;
		this.mediaDir = mediaDir;
	}
	
	/**
	 * Stores each item not stored yet. The whole feed is read before anything is written, so a
	 * feed that can't be reached or read leaves both folders as they were.
	 */
	public void GetFeed() {
		LinkedList<HashMap<String, String>> items;
		try {
			items = readItems();
		} catch (IOException e) {
			Log.e(TAG, "feed not read: " + url, e);
			return;
		} catch (XmlPullParserException e) {
			Log.e(TAG, "feed not read: " + url, e);
			return;
		}
		// Each item is stored on its own, so a failure on one is logged and the remaining items
		// are still stored.
		for (HashMap<String, String> item : items) {
			try {
				storeItem(item);
			} catch (IOException e) {
				Log.e(TAG, "item not stored: " + item.get("title"), e);
			} catch (JSONException e) {
				Log.e(TAG, "item not stored: " + item.get("title"), e);
			}
		}
	}
	
	private LinkedList<HashMap<String, String>> readItems() throws IOException, XmlPullParserException {
		LinkedList<HashMap<String, String>> items = new LinkedList<HashMap<String, String>>();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = connection.getInputStream();
		try {
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser find the encoding from the XML declaration or the
			// stream itself.
			parser.setInput(in, null);
			HashMap<String, String> item = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					// Fields are taken only between an item's start and end tags, so the channel's
					// own title is never put into an item.
					if (parser.getName().equals("item")) {
						item = new HashMap<String, String>();
					} else if (item != null && FIELDS.contains(parser.getName())) {
						// nextText moves the parser to the field's end tag; a field holding child
						// elements makes it throw, which fails the whole feed, and a repeated
						// field keeps its last value.
						item.put(parser.getName(), parser.nextText());
					}
				} else if (event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
					items.add(item);
					item = null;
				}
			}
		} finally {
			in.close();
		}
		return items;
	}
	
	private void storeItem(HashMap<String, String> item) throws IOException, JSONException {
		// The guid is preferred as identity; for guid urn:item:2 the file name is
		// String.valueOf("urn:item:2".hashCode()).
		String key = item.containsKey("guid") ? item.get("guid") : item.get("link");
		File feedFile = new File(contentDir, String.valueOf(key.hashCode()));
		// An existing file means the item was stored before; returning here also skips its images
		// and leaves the file's time as it is.
		if (feedFile.exists()) {
			return;
		}
		String description = item.containsKey("description") ? item.get("description") : "";
		JSONArray images = new JSONArray();
		Matcher tags = IMG_TAG.matcher(description);
		while (tags.find()) {
			Matcher src = IMG_SRC.matcher(tags.group());
			if (src.find()) {
				images.put(src.group(1));
			}
		}
		JSONObject feedContent = new JSONObject();
		feedContent.put("title", item.get("title"));
		// The whitespace around a removed tag stays, which is why "a green field  and" keeps two
		// spaces; trim only clears the ends.
		feedContent.put("text", IMG_TAG.matcher(description).replaceAll("").trim());
		feedContent.put("images", images);
		// The file is written before pubDate is applied, because setLastModified needs an existing
		// file.
		FileWriter writer = new FileWriter(feedFile);
		try {
			writer.write(feedContent.toString());
		} finally {
			writer.close();
		}
		if (item.containsKey("pubDate")) {
			try {
				// RFC 822 dates use English day and month names, so they are parsed in Locale.US
				// whatever the device locale is.
				SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
				feedFile.setLastModified(rfc822.parse(item.get("pubDate").trim()).getTime());
			} catch (ParseException e) {
				Log.w(TAG, "pubDate not parsed: " + item.get("pubDate"));
			}
		}
		// Images come after the JSON file, so a failed image download still leaves the entry
		// stored.
		for (int i = 0; i < images.length(); i++) {
			downloadImage(images.getString(i));
		}
	}
	
	/**
	 * Saves the image under the name the image loader's HashCodeFileNameGenerator gives it, so the
	 * loader's disc cache finds it.
	 */
	private void downloadImage(String imageUrl) {
		File imageFile = new File(mediaDir, String.valueOf(imageUrl.hashCode()));
		// An image shared by several items is fetched only once.
		if (imageFile.exists()) {
			return;
		}
		try {
			InputStream in = new URL(imageUrl).openStream();
			OutputStream out = new FileOutputStream(imageFile);
			try {
				byte[] buf = new byte[8192];
				int numRead;
				while ((numRead = in.read(buf)) != -1) {
					out.write(buf, 0, numRead);
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (IOException e) {
			// Removes a partly written file, so a later attempt doesn't find it by name and skip
			// it.
			imageFile.delete();
			Log.e(TAG, "image not saved: " + imageUrl, e);
		}
	}
}
