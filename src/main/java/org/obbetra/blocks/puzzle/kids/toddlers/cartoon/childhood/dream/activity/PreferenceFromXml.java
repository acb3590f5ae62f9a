/*
 * Full-screen settings screen that loads one preference XML resource. On API levels below 11 it
 * adds the preferences straight to the activity. From 11 up it puts a PreferenceFragment that
 * loads the same resource into the content view. A first Back press finishes the activity.
 */
package org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.R;

@SuppressLint("NewApi") public class PreferenceFromXml extends PreferenceActivity {

	
	public void onCreate(Bundle aSavedState) {
		// The window flags are set before super.onCreate, ahead of any content being attached.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(aSavedState);
		if (android.os.Build.VERSION.SDK_INT < 11) {
			addPreferencesFromResource(R.xml.preferences);
		} else {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Keys other than an initial Back press return false and are not passed to the superclass.
		boolean result = false;
	    // A repeat count of 0 limits this to the first Back event, not the repeats sent while the
	    // key is held.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
	    {
	        finish();
	        result = super.onKeyDown(keyCode, event);
	    }
	    
	    return result;
	}


	/**
	 * Only the API 11+ branch of onCreate creates this fragment.
	 */
	@SuppressLint("NewApi") public static class PrefsFragment extends PreferenceFragment {
		public void onCreate(Bundle aSavedState) {
			super.onCreate(aSavedState);
			addPreferencesFromResource(R.xml.preferences);
		}
	}

}
