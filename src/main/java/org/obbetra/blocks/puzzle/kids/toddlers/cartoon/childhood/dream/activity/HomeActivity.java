/*
 * Launch screen that, when the network is up, fetches a JSON level list from the server on a
 * background task, saves it in shared preferences, hands it to ImageGridActivity and closes
 * itself. onCreate loads the previously saved JSON first. If the download or parse fails, that
 * stored copy is what gets saved again and forwarded. Without network, a dialog is shown instead.
 * The progress bar is shown in onPreExecute and hidden after the hand-off in onPostExecute.
 */
package org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.R;
import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.entity.JsonResult;
import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.entity.ListInfo;
import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.util.Constants;
import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.util.Utility;
import org.json.JSONObject;

public class HomeActivity extends Activity {

	public static final String JSON_STRING = "jsonString";
	public static final String TOTAL_PICS_COUNT = "totalPicsCount";
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private final static int UPDATE_FAIL = 2;
	private Context mContext = this;
	private ImageView imageView;
	private TextView textView;
	private TextView studioTextShow;
	private ProgressBar progressBar;
	private JsonResult jsonResult;
	private SharedPreferences config;

	/**
	 * Starts as the JSON saved by the last run, or an empty string if there is none. It is
	 * replaced only when a downloaded body parses as JSON, and onPostExecute saves and forwards
	 * whatever it holds.
	 */
	private String jsonString;
	/**
	 * Set from the album count of a response whose success flag is true.
	 */
	private int totalCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content view is set, so the window is made
		// full-screen before setContentView.
		setFullscreen();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launch_activity);
		imageView = (ImageView) findViewById(R.id.launch_imageView);
		textView = (TextView) findViewById(R.id.launch_textview);
		studioTextShow = (TextView) findViewById(R.id.studio_textview);
		imageView.setImageResource(R.drawable.icon);
		textView.setText("Updating new levels. Wait a sec.");
		studioTextShow.setText(Constants.LAUNCH_STUDIO_TEXT);

		progressBar = (ProgressBar) findViewById(R.id.launch_progress);

		config = getSharedPreferences(Constants.LIST_INFO_PREFERENCE, Context.MODE_PRIVATE);
		jsonString = config.getString(Constants.LIST_INFO_TOTAL_JSONSTRING, "");

		// With no network no task starts; the update-failed dialog is shown instead, and its OK
		// opens the grid.
		downloadData();
	}

	public void downloadData() {
		if (Utility.isNetworkAvailable(this)) {
			// The path is appended to the server base built in BaseParser's constructor.
			new JsonParser().execute("list/cartoondream.txt");
		} else {
			showDialog(UPDATE_FAIL);
		}
	}

	/**
	 * Passes the current JSON to the grid under JSON_STRING, then finishes so this screen is not
	 * left on the back stack.
	 */
	public void initData() throws Exception {
		Intent intent = new Intent(this, ImageGridActivity.class);
		intent.putExtra(HomeActivity.JSON_STRING, jsonString);
		startActivity(intent);
		finish();
	}

	/**
	 * Base for background fetches: it builds the request URL and opens the response stream, and
	 * when the fetch is done it persists the JSON and opens the grid.
	 */
	abstract class BaseParser extends AsyncTask<String, Integer, ListInfo> {
		String urlStr;

		protected BaseParser(String urlStr) {
			// The server's base address; the system property "level.server" may name another.
			this.urlStr = System.getProperty("level.server", Constants.IMAGE_PREFIX_SERVER) + urlStr;
		}

		/**
		 * Concatenates the base URL with the path given to execute, for example the base followed
		 * by list/cartoondream.txt.
		 */
		private String makeUrlString(String symbol) {
			StringBuilder s = new StringBuilder(urlStr);
			s.append(symbol);
			return s.toString();
		}

		/**
		 * Asks for gzip, and wraps the body in a GZIPInputStream only when the server answers with
		 * a Content-Encoding of gzip (any letter case); otherwise the raw stream is returned. The
		 * caller must close it.
		 */
		protected InputStream getData(String symbol) throws Exception {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(new URI(makeUrlString(symbol)));
			request.addHeader("Accept-Encoding", "gzip");
			HttpResponse response = client.execute(request);
			InputStream stream = response.getEntity().getContent();
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				stream = new GZIPInputStream(stream);
			}
			return stream;
		}

		@Override
		protected void onPostExecute(ListInfo jr) {
			try {
				SharedPreferences.Editor editor = config.edit();
				editor.putString(Constants.LIST_INFO_TOTAL_JSONSTRING, jsonString);
				editor.commit();
				initData();
			} catch (Exception e) {
				e.printStackTrace();
			}
			hideProgress(progressBar);
		}
	}

	private class JsonParser extends BaseParser {
		public JsonParser() {
			super("");
		}

		@Override
		protected void onPreExecute() {
			showProgress(progressBar);
		}

		/**
		 * Reads the whole body line by line into one string, dropping line breaks, which JSON
		 * parsing does not need.
		 */
		protected ListInfo doInBackground(String... symbols) {
			InputStream stream = null;
			try {
				StringBuilder builder = new StringBuilder();
				stream = getData(symbols[0]);
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
				String line = reader.readLine();
				while (line != null) {
					builder.append(line);
					line = reader.readLine();
				}
				JSONObject jsonObj = new JSONObject(builder.toString());
				// Assigned only after the text parses as JSON, so a malformed body leaves the
				// stored copy in place.
				jsonString = builder.toString();
				// If success is missing or not a boolean, getBoolean throws and the catch returns
				// null, but jsonString has already been replaced by then.
				boolean isSuccess = jsonObj.getBoolean("success");
				if (isSuccess) {
					totalCount = jsonObj.getInt("albumCount");
				}
			} catch (Exception e) {
				Log.e("Launch updating error", "Exception getting JSON data", e);
				return null;
			} finally {
				// Closing runs on both the success and failure paths; stream is still null if the
				// request itself threw.
				try {
					if (stream != null) {
						stream.close();
						System.gc();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Both paths return null; results reach onPostExecute through the fields instead.
			return null;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
			// Shown by downloadData when there is no network; OK opens the grid, but without the
			// JSON extra.
			case UPDATE_FAIL:
				builder = new AlertDialog.Builder(this);
				builder.setTitle("").setMessage("Update new items failed, please check your network :( ")
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent intent = new Intent(mContext, ImageGridActivity.class);
								mContext.startActivity(intent);
								finish();
							}
						});
				dialog = builder.create();
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void setFullscreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public void setNoTitle() {
		// Like setFullscreen, this must be called before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Both helpers change visibility only when it differs from the target state.
	 */
	private void hideProgress(ProgressBar progressBar) {
		if (progressBar.getVisibility() != View.GONE) {
			progressBar.setVisibility(View.GONE);
		}
	}

	private void showProgress(ProgressBar progressBar) {
		if (progressBar.getVisibility() != View.VISIBLE) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}
}
