/*
 * Shows a full-screen main menu whose tappable areas open the image grid, the settings screen, a
 * store search, a web page and a mail chooser. During creation it reads two ints from private
 * shared preferences: a finished-level count and a rate threshold. When the count has reached the
 * threshold, it shows a three-button rate dialog. Each button rewrites only the threshold. OK and
 * Never set it to 99999, and Later raises it by ten, so the count must reach the new value before
 * the prompt returns.
 */
package org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.R;
import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.util.Constants;

public class IndexActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView below, or Android throws
		// when the content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.index_activity);
		RelativeLayout playLayout = (RelativeLayout) this.findViewById(R.id.play_linear);
		RelativeLayout settingLayout = (RelativeLayout) this.findViewById(R.id.setting_linear);
		RelativeLayout moreAppsLayout = (RelativeLayout) this.findViewById(R.id.more_linear);
		ImageView homePage = (ImageView) findViewById(R.id.home_page);
		ImageView mailUs = (ImageView) findViewById(R.id.mail);
		
		playLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(IndexActivity.this, ImageGridActivity.class);
				IndexActivity.this.startActivity(intent);
			}
		});
		
		settingLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(IndexActivity.this, PreferenceFromXml.class);
				IndexActivity.this.startActivity(intent);
			}
		});
		
		moreAppsLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The market scheme is handled by an installed store app. If none answers, the
				// catch shows a toast instead of crashing.
				Uri uri = Uri.parse("market://search?q=pub:" + Constants.DEVELOPER_NAME);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				try {
					IndexActivity.this.startActivity(it);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(IndexActivity.this, "Couldn't launch the market !", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		homePage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.app-home.example/wp");
		        // Opens the home page in whatever app handles this web URI.
		        startActivity(new Intent(Intent.ACTION_VIEW,uri));
			}
		});
		
		mailUs.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sendMailByIntent();
			}
		});

	    // These defaults apply when nothing is stored yet. With a finished level of 1 and a
	    // threshold of 10, a fresh install shows no dialog until the stored level reaches 10.
	    final int finishedLevel = getSharedPreferences(Constants.K_FINISHED_LEVEL_PREF, MODE_PRIVATE).getInt(Constants.K_FINISHED_LEVEL_KEY, 1);
	    final int valueToRate = getSharedPreferences(Constants.K_VALUE_TO_RATE_PREF, MODE_PRIVATE).getInt(Constants.K_VALUE_TO_RATE_KEY, 10);
	    // The check runs on every creation of this screen, so a threshold left unchanged keeps the
	    // dialog coming back.
	    if (finishedLevel >= valueToRate) {
	        new AlertDialog.Builder(this).setIcon(android.R.drawable.star_on).setTitle("Rate us").setMessage("If you enjoy playing T-Puzzle, would you mind taking a moment to rate it? It won't take more than a minute. Thanks for your support!").
	                setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	    				    Uri uri = Uri.parse("market://details?id=" + getPackageName());
	                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	                        try {
	                            startActivity(goToMarket);
	                        } catch (ActivityNotFoundException e) {
	                            Toast.makeText(IndexActivity.this, "Couldn't launch the market !", Toast.LENGTH_SHORT).show();
	                        }

	                        // The dialog is dismissed whether or not the store opened. The
	                        // threshold is still raised afterwards, so a failed launch also ends
	                        // the prompting.
	                        dialog.dismiss();

	                        Editor editor = getSharedPreferences(Constants.K_VALUE_TO_RATE_PREF, MODE_PRIVATE).edit();
	                        // 99999 only blocks the prompt while the finished level stays below
	                        // it.
	                        editor.putInt(Constants.K_VALUE_TO_RATE_KEY, 99999);
	                        editor.commit();
	                    }
	                }).
	                setNegativeButton("Never", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        Editor editor = getSharedPreferences(Constants.K_VALUE_TO_RATE_PREF, MODE_PRIVATE).edit();
	                        editor.putInt(Constants.K_VALUE_TO_RATE_KEY, 99999);
	                        editor.commit();

	                        dialog.dismiss();
	                    }
	                }).
	                setNeutralButton("Later", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        Editor editor = getSharedPreferences(Constants.K_VALUE_TO_RATE_PREF, MODE_PRIVATE).edit();
	                        // valueToRate is the value read when this screen was created. With a
	                        // threshold of 10, Later stores 20, and the dialog next appears once
	                        // the finished level is 20 or more.
	                        editor.putInt(Constants.K_VALUE_TO_RATE_KEY, valueToRate + 10);
	                        editor.commit();
	                        
	                        dialog.dismiss();
	                    }
	                }).
	                create().show();
	    }
		
	}
	
	/**
	 * Builds a plain-text send intent with one fixed recipient, a fixed subject and an empty body.
	 * It wraps the intent in a chooser so the user picks the mail app. It returns 1 in every case,
	 * and the click handler ignores the result.
	 */
	public int sendMailByIntent() {
		String[] receiver = new String[] { "contact@app-home.example" };
		String mySubject = "T-Puzzle for android";
		String mybody = "";
		Intent myIntent = new Intent(Intent.ACTION_SEND);
		myIntent.setType("text/plain");
		myIntent.putExtra(Intent.EXTRA_EMAIL, receiver);
		myIntent.putExtra(Intent.EXTRA_SUBJECT, mySubject);
		myIntent.putExtra(Intent.EXTRA_TEXT, mybody);
		startActivity(Intent.createChooser(myIntent, "mail to: contact@app-home.example"));
		return 1;
	}
	
}
