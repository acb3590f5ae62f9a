/*
 * Robolectric tests for the sliding-tile puzzle screen, started through its intent extras with
 * difficulty 0. The helper waits until the picture is loaded and then presses start. Tiles are
 * views whose ids are 1000 plus a cell index, and picIndex holds the piece shown in each cell,
 * with piece 8 as the blank. The first two tests solve the board by replaying the recorded shuffle
 * steps in reverse. The second then holds back the next picture and releases it by resuming the
 * shared ImageLoader. The third taps a tile that is not beside the blank and checks that nothing
 * moves.
 */
package org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DoJigsawProfessionalActivityTest {

    @After
    public void tearDown() {
        // The ImageLoader is a process-wide singleton, so it is destroyed after each test to keep
        // its state out of the next one.
        Host.destroyImageLoader();
    }

    /**
     * picNo goes in as kCurrentPicNo. Start is pressed only once sourcePicture is set, because the
     * picture arrives from the app's own threads and not during setup.
     */
    private static DoJigsawProfessionalActivity startMixedLevel(int picNo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoJigsawProfessionalActivity.class)
                .putExtra("kCurrentPicNo", picNo).putExtra("kCurrentDifficult", 0);
        DoJigsawProfessionalActivity activity =
                Robolectric.buildActivity(DoJigsawProfessionalActivity.class, intent).setup().get();
        Host.waitFor(() -> activity.sourcePicture != null);
        activity.findViewById(R.id.jigsawStartBtn).performClick();
        return activity;
    }

    @Test
    public void tappingTilesBackInOrderFinishesTheLevel() {
        DoJigsawProfessionalActivity activity = startMixedLevel(4);
        // Difficulty 0 gives a 3x3 board of nine cells.
        assertEquals(9, activity.picIndex.length);
        // Each recorded shuffle step, undone from the last, is a tap on a tile beside the blank.
        for (int i = activity.autoSteps.size() - 1; i >= 0 && activity.isGameStart; i--) {
            // The loop condition also checks isGameStart, so replay stops as soon as the board
            // counts as solved, even if shuffle steps remain.
            activity.findViewById(1000 + activity.autoSteps.get(i)).performClick();
        }

        assertFalse(activity.isGameStart);
        for (int i = 0; i < 9; i++) {
            assertEquals(i, activity.picIndex[i]);
        }
        // Cell 8 is the blank's home, and it gets a drawable once the level is done.
        assertNotNull(((ImageView) activity.findViewById(1000 + 8)).getDrawable());
        // Solving picture 4 stores 5 under the finished-level key, and the default of 1 would show
        // if nothing had been written.
        assertEquals(5, activity.getSharedPreferences("kFinishedLevelPreference", Context.MODE_PRIVATE)
                .getInt("kFinishedLevelKey", 1));
        assertEquals("Level Complete", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void untilTheNextPictureLoadsStartPeekAndADifficultyChangeWait() {
        DoJigsawProfessionalActivity activity = startMixedLevel(4);
        for (int i = activity.autoSteps.size() - 1; i >= 0 && activity.isGameStart; i--) {
            activity.findViewById(1000 + activity.autoSteps.get(i)).performClick();
        }
        // The completion dialog is kept here to show later that no newer dialog replaced it.
        AlertDialog finished = DoJigsawActivityTest.pressNextAndHoldThePictureBack();

        activity.findViewById(R.id.jigsawStartBtn).performClick();
        activity.findViewById(R.id.game_view_linear).performClick();
        // While no picture is loaded, the start and peek taps open nothing new.
        assertSame(finished, ShadowAlertDialog.getLatestAlertDialog());
        DoJigsawActivityTest.openSettings(activity, 2, 1);
        // Changing settings does not start a game while the picture is still missing.
        assertFalse(activity.isGameStart);
        ImageLoader.getInstance().resume();
        Host.waitFor(() -> activity.sourcePicture != null);
        activity.findViewById(R.id.jigsawStartBtn).performClick();
        // The new setting gives 16 cells, a 4x4 board.
        assertEquals(16, activity.picIndex.length);
    }

    @Test
    public void aTileNotBesideTheBlankStays() {
        DoJigsawProfessionalActivity activity = startMixedLevel(1);
        // Finds the cell that holds piece 8, the blank.
        int blank = 0;
        while (activity.picIndex[blank] != 8) {
            blank++;
        }
        // The cell diagonally across the middle is never beside the blank.
        int far = (2 - blank / 3) * 3 + (2 - blank % 3);
        // Only the centre cell 4 mirrors onto itself. Corner 0 is diagonal to the centre, so it is
        // not beside it either.
        if (far == blank) {
            far = 0;
        }
        int[] before = activity.picIndex.clone();
        activity.findViewById(1000 + far).performClick();

        assertEquals("You can only move the blocks next to the BLANK block!", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 9; i++) {
            // Every cell must keep the piece it had before the tap.
            assertEquals(before[i], activity.picIndex[i]);
        }
    }
}
