package org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.TypedValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Network, dimension and storage helpers shared by the screens.
 */
public final class Utility {

	private Utility() {
	}

	/**
	 * True when the active network is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The size in the given unit (TypedValue.COMPLEX_UNIT_DIP...) in pixels for this display.
	 */
	public static float getRawSize(int unit, float size, Context context) {
		return TypedValue.applyDimension(unit, size, context.getResources().getDisplayMetrics());
	}

	/**
	 * Writes the picture as a JPEG into Constants.SAVE_SD_FOLDER on external storage and returns
	 * the message to show: where it was saved, or that saving failed.
	 */
	public static String saveBitmapToSD(Bitmap bitmap, Context context) {
		File folder = new File(Environment.getExternalStorageDirectory(), Constants.SAVE_SD_FOLDER);
		File file = new File(folder, System.currentTimeMillis() + Constants.PIC_SUFFIX);
		try {
			folder.mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
					throw new IOException("not encoded");
				}
			} finally {
				out.close();
			}
			return "Picture saved to " + file.getPath();
		} catch (IOException e) {
			return "Saving the picture failed, please check your SD card.";
		}
	}
}
