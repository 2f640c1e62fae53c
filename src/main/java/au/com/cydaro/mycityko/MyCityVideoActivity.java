/*
 * Plays a video full screen in landscape. The "video" extra is resolved on a background task to a
 * stream URL, which is then set on a VideoView with a media controller. Resolution takes the id
 * from the URL's v query parameter, or from the last path segment of an embed URL, and fetches
 * that video's feed XML from the gdata service. It then picks a media:content url, and any failure
 * falls back to the URL it was given.
 */
package au.com.cydaro.mycityko;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MyCityVideoActivity extends BaseFragmentActivity {

	VideoView videoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		videoView = (VideoView) findViewById(R.id.videoview);
		Intent i = getIntent();
		String video = i.getStringExtra("video");
		new VideoAsyncTask().execute(new String[] { video });
	}

	private class VideoAsyncTask extends AsyncTask<String, Void, Void> {
		ProgressDialog progressDialog;
		/**
		 * Starts empty and is replaced in doInBackground; onPostExecute plays whatever value is
		 * here.
		 */
		String videoUrl = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(MyCityVideoActivity.this, "",
					"Loading Video wait...", true);
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				videoUrl = MyCityVideoActivity.getUrlVideoRTSP(params[0]);
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// Stops any current playback before the new URI is set.
			if (videoView.isPlaying()) {
				videoView.stopPlayback();
			}
			videoView.setVideoURI(Uri.parse(videoUrl));
			MediaController mediaController = new MediaController(
					MyCityVideoActivity.this);
			videoView.setMediaController(mediaController);
			videoView.requestFocus();
			videoView.start();
			mediaController.show();
		}
	}

	/**
	 * Each media:content element that has a yt:format attribute replaces the result with its url
	 * attribute, when present. The loop stops at the first element with format "2". For example,
	 * formats 1 (url A) then 6 (url B) give B, while 1 (A), 2 (B), 6 (C) give B. With no usable
	 * element, the input URL is returned.
	 */
	public static String getUrlVideoRTSP(String urlYoutube) {
		try {
			String gdUri = "http://gdata.youtube.com/feeds/api/videos/";
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve DTDs or external entities from the remote feed
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			String id = extractYoutubeId(urlYoutube);
			URL url = new URL(gdUri + id);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			Document doc;
			InputStream in = null;
			try {
				in = con.getInputStream();
				doc = db.parse(in);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ignored) {
					}
				}
				con.disconnect();
			}
			Element el = doc.getDocumentElement();
			NodeList list = el
					.getElementsByTagName("media:content");
			String cursor = urlYoutube;
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				if (node != null) {
					NamedNodeMap nodeMap = node.getAttributes();
					// Attributes are keyed by their qualified name, so "yt:format" matches only
					// when the feed uses that prefix.
					HashMap<String, String> maps = new HashMap<String, String>();
					for (int j = 0; j < nodeMap.getLength(); j++) {
						Attr att = (Attr) nodeMap.item(j);
						maps.put(att.getName(), att.getValue());
					}
					if (maps.containsKey("yt:format")) {
						String f = maps.get("yt:format");
						if (maps.containsKey("url")) {
							cursor = maps.get("url");
						}
						if (f.equals("2")) {
							break;
						}
					}
				}
			}
			return cursor;
		} catch (Exception ex) {
			// Network, parse or other errors all return the input URL unchanged.
			return urlYoutube;
		}
	}

	/**
	 * A query "v=abc&t=5" gives "abc"; if v repeats, the last one wins. Without a query, a URL
	 * containing "embed" gives its text after the last slash. Errors are logged, and the id found
	 * so far is returned, or null if none.
	 */
	protected static String extractYoutubeId(String url)
			throws MalformedURLException {
		String id = null;
		try {
			String query = new URL(url).getQuery();
			if (query != null) {
				String[] param = query.split("&");
				for (String row : param) {
					String[] param1 = row.split("=");
					if (param1[0].equals("v")) {
						id = param1[1];
					}
				}
			} else {
				if (url.contains("embed")) {
					id = url.substring(url.lastIndexOf("/") + 1);
				}
			}
		} catch (Exception ex) {
			Log.e("Exception", ex.toString());
		}
		return id;
	}
}
