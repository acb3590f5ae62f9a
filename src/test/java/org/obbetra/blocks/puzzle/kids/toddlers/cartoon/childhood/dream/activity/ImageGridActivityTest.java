/*
 * Tests the level grid screen when it is started without extras. It pages 83 levels in pages of
 * 21, and the arrow drawables and the clickability of the next arrow follow the first and last
 * pages. Thumbnails load, and a lock icon covers every level past the stored finished level. A tap
 * on an open level starts the puzzle activity chosen by the stored jigsaw mode, while a tap on a
 * locked one starts nothing. The image loader is destroyed after each test.
 */
package org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageGridActivityTest {

    @After
    public void tearDown() {
        Host.destroyImageLoader();
    }

    private static String text(ImageGridActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int drawableOf(ImageGridActivity activity, int id) {
        // Compares by the resource id the drawable was built from, which Robolectric's shadow
        // records, so tests can check against R.drawable values.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void nextAndPrevMoveThroughTheFourPages() {
        ImageGridActivity activity = Robolectric.setupActivity(ImageGridActivity.class);
        GridView grid = activity.findViewById(R.id.gridview);
        assertEquals("Page 1/4", text(activity, R.id.jigsaw_page_text));
        // The first page holds 21 levels.
        assertEquals(21, grid.getAdapter().getCount());
        assertEquals(R.drawable.controlbar_backward_disable, drawableOf(activity, R.id.jigsaw_prev_image));
        View next = activity.findViewById(R.id.jigsaw_next_linear);
        // Three presses move from page 1 to page 4.
        next.performClick();
        next.performClick();
        next.performClick();
        assertEquals("Page 4/4", text(activity, R.id.jigsaw_page_text));
        // 83 - 3*21 leaves 20 levels on the last page.
        assertEquals(20, grid.getAdapter().getCount());
        assertEquals(R.drawable.controlbar_forward_disable, drawableOf(activity, R.id.jigsaw_next_image));
        // The next arrow stops being clickable on the last page, so further presses cannot page
        // past it.
        assertFalse(next.isClickable());
        assertEquals(R.drawable.controlbar_backward_enable, drawableOf(activity, R.id.jigsaw_prev_image));
        // Position 19 on page 4 is level 3*21+19+1 = 83.
        View last = grid.getAdapter().getView(19, null, grid);
        assertEquals("Level 83", ((TextView) last.findViewById(R.id.ItemText)).getText().toString());

        activity.findViewById(R.id.jigsaw_prev_linear).performClick();
        assertEquals("Page 3/4", text(activity, R.id.jigsaw_page_text));
        // Going back a page makes next clickable again.
        assertTrue(next.isClickable());
        activity.findViewById(R.id.jigsaw_back_linear).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thumbnailsLoadAndLevelsPastTheFinishedOneAreLocked() {
        // A finished-level value of 2 leaves level 2 open and level 3 locked.
        RuntimeEnvironment.getApplication().getSharedPreferences("kFinishedLevelPreference", Context.MODE_PRIVATE)
                .edit().putInt("kFinishedLevelKey", 2).commit();
        ImageGridActivity activity = Robolectric.setupActivity(ImageGridActivity.class);
        GridView grid = activity.findViewById(R.id.gridview);
        // These are the second and third cells of page 1, which hold levels 2 and 3.
        View level2 = grid.getChildAt(1);
        View level3 = grid.getChildAt(2);
        // Lock visibility is waited for instead of asserted at once, because it shows only after
        // the looper has run pending work.
        Host.waitFor(() -> level3.findViewById(R.id.gridImageLock).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, level2.findViewById(R.id.gridImageLock).getVisibility());
        ImageView thumb = level2.findViewById(R.id.gridImageItem);
        // A positive intrinsic width shows that a real thumbnail image was set, not an empty
        // drawable.
        assertTrue(thumb.getDrawable().getIntrinsicWidth() > 0);
    }

    @Test
    public void aTapOnAnOpenLevelStartsThePuzzleOfTheStoredMode() {
        RuntimeEnvironment.getApplication().getSharedPreferences("kFinishedLevelPreference", Context.MODE_PRIVATE)
                .edit().putInt("kFinishedLevelKey", 23).commit();
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("kJigsawModePreference", "1").commit();
        ImageGridActivity activity = Robolectric.setupActivity(ImageGridActivity.class);
        GridView grid = activity.findViewById(R.id.gridview);
        activity.findViewById(R.id.jigsaw_next_linear).performClick();

        // Position 1 on page 2 is level 21+1+1 = 23, the highest open level.
        grid.performItemClick(null, 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DoJigsawActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(23, started.getIntExtra("kCurrentPicNo", 0));
        // The current grid page is passed along with the level.
        assertEquals(2, started.getIntExtra("kGridPageNum", 0));

        grid.performItemClick(null, 2, 2);
        // Position 2 is level 24, past 23 and locked, so no activity starts.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
