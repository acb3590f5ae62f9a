/*
 * Robolectric tests of the grid jigsaw screen. Each test opens a level by intent, waits for its
 * picture and drives the screen with touch events, menu clicks and dialog buttons. It then checks
 * the stored finished level, vibration, dialogs, toasts, started activities and saved files. The
 * static helpers openLevel, touch, drag, openSettings and pressNextAndHoldThePictureBack are also
 * used by DoJigsawPhitActivityTest. Blocks are found by the view ids 1000 + k.
 */
package org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DoJigsawActivityTest {

    @After
    public void tearDown() {
        Host.destroyImageLoader();
    }

    /** Opens a level as the grid does, at the given difficulty, and waits for its picture. */
    static DoJigsawActivity openLevel(int picNo, int difficulty) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoJigsawActivity.class)
                .putExtra("kGridPageNum", 1).putExtra("kCurrentPicNo", picNo).putExtra("kCurrentDifficult", difficulty);
        DoJigsawActivity activity = Robolectric.buildActivity(DoJigsawActivity.class, intent).setup().get();
        // The picture arrives asynchronously, so the caller only gets the activity once
        // sourcePicture is set.
        Host.waitFor(() -> activity.sourcePicture != null);
        return activity;
    }

    static void touch(View.OnTouchListener listener, View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Calls the listener directly with a single-pointer event whose down and event times
        // match, so no view hit testing takes part.
        listener.onTouch(v, MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Drags a block by the finger so that its left and top margins become the given ones. */
    static void drag(View.OnTouchListener listener, View block, int left, int top) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) block.getLayoutParams();
        // The finger moves by exactly the gap between the current and the wanted margins. A block
        // at margins (40, 60) sent to (120, 0) gets down at (100, 100), then move and up at (180,
        // 40).
        float x = 100 + left - lp.leftMargin;
        float y = 100 + top - lp.topMargin;
        touch(listener, block, MotionEvent.ACTION_DOWN, 100, 100);
        touch(listener, block, MotionEvent.ACTION_MOVE, x, y);
        touch(listener, block, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void draggingEveryBlockHomeFinishesTheLevel() {
        // Level 83 at difficulty 0 is cut into 3 rows, which gives nine blocks. Block k goes to
        // column k % 3 and row k / 3, so block 5 goes to (2 * picWidth, picHeight).
        DoJigsawActivity activity = openLevel(83, 0);
        activity.findViewById(R.id.jigsawStartBtn).performClick();
        assertEquals(3, activity.rows);
        for (int k = 0; k < 9; k++) {
            drag(activity, activity.findViewById(1000 + k), activity.picWidth * (k % 3), activity.picHeight * (k / 3));
        }

        // The stored value is read with a default of 1. Finishing level 83 must store 84, and the
        // vibrator must have been run for 50 ms.
        assertEquals(84, activity.getSharedPreferences("kFinishedLevelPreference", Context.MODE_PRIVATE)
                .getInt("kFinishedLevelKey", 1));
        assertEquals(50, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.jigsawStartBtn).getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Level Complete", shadowOf(dialog).getTitle());
        // Next on the finish dialog is its negative button. From this level it shows a toast
        // instead of opening a further level.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("This is the last level.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Spinner positions pick the mode and difficulty. The positive button applies them, and idling
     * the looper runs the work that the click posted.
     */
    static void openSettings(Activity activity, int mode, int difficulty) {
        shadowOf(activity).clickMenuItem(R.id.jigsaw_setting);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.jigsaw_mode_spinner)).setSelection(mode);
        ((Spinner) dialog.findViewById(R.id.jigsaw_difficulty_spinner)).setSelection(difficulty);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsDialogRecutsOrSwitchesMode() {
        DoJigsawActivity activity = openLevel(5, 0);
        // Mode 1 at difficulty 1 must give blocks with ids up to 1015 and none at 1016, which
        // makes sixteen.
        openSettings(activity, 1, 1);
        assertNotNull(activity.findViewById(1000 + 15));
        assertNull(activity.findViewById(1000 + 16));

        // Mode 2 must hand the same picture and difficulty to DoJigsawProfessionalActivity and
        // close this screen.
        openSettings(activity, 2, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DoJigsawProfessionalActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(5, started.getIntExtra("kCurrentPicNo", 0));
        assertEquals(1, started.getIntExtra("kCurrentDifficult", 0));
        assertTrue(activity.isFinishing());
    }

    /** Presses Next on the finish dialog while the image loader holds the next picture back. */
    static AlertDialog pressNextAndHoldThePictureBack() {
        AlertDialog finished = ShadowAlertDialog.getLatestAlertDialog();
        // Pausing the shared loader keeps the next picture from arriving until resume is called,
        // so the screen stays without a picture.
        ImageLoader.getInstance().pause();
        finished.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        return finished;
    }

    @Test
    public void untilTheNextPictureLoadsPeekAndADifficultyChangeWait() {
        DoJigsawActivity activity = openLevel(82, 0);
        activity.findViewById(R.id.jigsawStartBtn).performClick();
        for (int k = 0; k < 9; k++) {
            drag(activity, activity.findViewById(1000 + k), activity.picWidth * (k % 3), activity.picHeight * (k / 3));
        }
        AlertDialog finished = pressNextAndHoldThePictureBack();

        // With no picture yet, the peek click opens no dialog of its own, so the latest dialog is
        // still the finish dialog. The settings change removes the old blocks but cuts no new ones
        // until the picture arrives and start is pressed.
        activity.findViewById(R.id.game_view_linear).performClick();
        assertSame(finished, ShadowAlertDialog.getLatestAlertDialog());
        openSettings(activity, 1, 1);
        assertNull(activity.findViewById(1000));
        ImageLoader.getInstance().resume();
        Host.waitFor(() -> activity.sourcePicture != null);
        activity.findViewById(R.id.jigsawStartBtn).performClick();
        assertNotNull(activity.findViewById(1000 + 15));
    }

    @Test
    public void peekShowsThePictureAndHomeOrBackCloses() {
        DoJigsawActivity activity = openLevel(2, 0);
        activity.findViewById(R.id.game_view_linear).performClick();
        AlertDialog peek = ShadowAlertDialog.getLatestAlertDialog();
        // The peek dialog must show the very bitmap that the screen loaded.
        assertEquals(activity.sourcePicture,
                ((BitmapDrawable) ((ImageView) peek.findViewById(R.id.jigsaw_peek_image)).getDrawable()).getBitmap());
        peek.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(peek.isShowing());

        // The home menu item and the back key must each close the screen.
        shadowOf(activity).clickMenuItem(R.id.jigsaw_home);
        assertTrue(activity.isFinishing());
        DoJigsawActivity other = openLevel(2, 0);
        other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(other.isFinishing());
    }

    @Test
    public void saveShowsWhereThePictureWentOrThatItFailed() throws Exception {
        DoJigsawActivity activity = openLevel(1, 0);
        // A plain file on the save folder's path makes the save fail, so the failure message is
        // shown; once the file is deleted, the save succeeds.
        File folder = new File(Environment.getExternalStorageDirectory(), "TPuzzlePic");
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        shadowOf(activity).clickMenuItem(R.id.jigsaw_save);
        assertEquals("Saving the picture failed, please check your SD card.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        assertTrue(folder.delete());
        shadowOf(activity).clickMenuItem(R.id.jigsaw_save);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("Picture saved to " + folder.getPath()));
        // Exactly one picture file must have been written into the new folder.
        assertEquals(1, folder.list().length);
    }
}
