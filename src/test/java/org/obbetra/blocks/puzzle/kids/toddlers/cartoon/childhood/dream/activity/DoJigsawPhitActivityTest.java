/*
 * Robolectric tests of the irregular-piece jigsaw screen. Pieces come from hmR and each is dragged
 * to its home margins, the top left of its bounding box, with the touch helpers of
 * DoJigsawActivityTest, which call the activity's listener directly. The tests check placement
 * flags, the stored finished level, the rejection of a drop on taken cells, and the picking up of
 * a placed piece again. The window's dispatch is used where hit testing matters, as when picking
 * the piece that owns a covered tile. The last test drives the VerticalGallery strip.
 */
package org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.R;
import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.entity.PhitBlockView;
import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.util.VerticalGallery;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DoJigsawPhitActivityTest {

    @After
    public void tearDown() {
        Host.destroyImageLoader();
    }

    /**
     * Waits for the picture and presses start, then idles the looper so work posted by the start
     * click has run before the test touches anything.
     */
    private static DoJigsawPhitActivity startLevel(int picNo, int difficulty) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoJigsawPhitActivity.class)
                .putExtra("kCurrentPicNo", picNo).putExtra("kCurrentDifficult", difficulty);
        DoJigsawPhitActivity activity = Robolectric.buildActivity(DoJigsawPhitActivity.class, intent).setup().get();
        Host.waitFor(() -> activity.sourcePicture != null);
        activity.findViewById(R.id.jigsawStartBtn).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Returns 1 when nothing has been stored yet.
     */
    private static int finishedLevel(Context context) {
        return context.getSharedPreferences("kFinishedLevelPreference", Context.MODE_PRIVATE)
                .getInt("kFinishedLevelKey", 1);
    }

    @Test
    public void placingEveryPieceAtItsHomeFinishesTheLevel() {
        DoJigsawPhitActivity activity = startLevel(7, 0);
        // Level 7 at difficulty 0 must be cut into 6 rows, and into more than one piece.
        assertEquals(6, activity.rows);
        assertTrue(activity.hmR.size() > 1);
        for (PhitBlockView piece : new ArrayList<>(activity.hmR.values())) {
            // A piece's home is its bounding box's top left, so dragging it to (minX, minY) must
            // place it.
            DoJigsawActivityTest.drag(activity, piece, piece.getMinX(), piece.getMinY());
            assertTrue(piece.isInDetail());
        }

        // Finishing level 7 must store 8.
        assertEquals(8, finishedLevel(activity));
        assertEquals("Level Complete", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.jigsawStartBtn).getVisibility());
    }

    @Test
    public void untilTheNextPictureLoadsPeekAndADifficultyChangeWait() {
        DoJigsawPhitActivity activity = startLevel(7, 0);
        for (PhitBlockView piece : new ArrayList<>(activity.hmR.values())) {
            DoJigsawActivityTest.drag(activity, piece, piece.getMinX(), piece.getMinY());
        }
        AlertDialog finished = DoJigsawActivityTest.pressNextAndHoldThePictureBack();

        activity.findViewById(R.id.game_view_linear).performClick();
        assertSame(finished, ShadowAlertDialog.getLatestAlertDialog());
        DoJigsawActivityTest.openSettings(activity, 0, 1);
        // The difficulty change waits for the held-back picture: the old 6 × 6 cut of 36 tiles
        // stays, and only start after the picture has loaded gives 64 tiles.
        assertEquals(36, activity.tinyBlocksHM.size());
        ImageLoader.getInstance().resume();
        Host.waitFor(() -> activity.sourcePicture != null);
        activity.findViewById(R.id.jigsawStartBtn).performClick();
        assertEquals(64, activity.tinyBlocksHM.size());
    }

    @Test
    public void aPieceDroppedOnPlacedOnesGoesBackAndAPlacedOneCanBeMovedAgain() {
        DoJigsawPhitActivity activity = startLevel(7, 0);
        List<PhitBlockView> pieces = new ArrayList<>(activity.hmR.values());
        // Every other piece is placed first, so the held-back piece has no free cells left except
        // its own.
        PhitBlockView last = pieces.remove(pieces.size() - 1);
        for (PhitBlockView piece : pieces) {
            DoJigsawActivityTest.drag(activity, piece, piece.getMinX(), piece.getMinY());
        }
        // Every cell but the last piece's own is taken, so it fits nowhere else.
        DoJigsawActivityTest.touch(activity, last, MotionEvent.ACTION_DOWN, 100, 100);
        // A 10 px move over placed pieces must show the reject view while the finger is down.
        DoJigsawActivityTest.touch(activity, last, MotionEvent.ACTION_MOVE, 110, 110);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reject_view).getVisibility());
        DoJigsawActivityTest.touch(activity, last, MotionEvent.ACTION_UP, 110, 110);

        // On release the reject view hides, the piece hides and stays unplaced, and the level is
        // not recorded as finished.
        assertEquals(View.GONE, activity.findViewById(R.id.reject_view).getVisibility());
        assertEquals(View.GONE, last.getVisibility());
        assertFalse(last.isInDetail());
        assertEquals(1, finishedLevel(activity));

        // The first piece holds the top left cell; picked up there, it frees its cells and lands
        // on them again.
        PhitBlockView first = pieces.get(0);
        // Half a cell from the corner lies inside the top left cell.
        float x = activity.picWidth / 2f;
        float y = activity.picHeight / 2f;
        DoJigsawActivityTest.touch(activity, first, MotionEvent.ACTION_DOWN, x, y);
        // A down alone must make the piece movable, and a release without a move must place it
        // again.
        assertTrue(first.isCanBeMoved());
        DoJigsawActivityTest.touch(activity, first, MotionEvent.ACTION_UP, x, y);
        assertTrue(first.isInDetail());
        DoJigsawActivityTest.drag(activity, last, last.getMinX(), last.getMinY());
        // With the held-back piece placed last, the level counts as finished.
        assertEquals(8, finishedLevel(activity));
    }

    @Test
    public void aTouchOnATileUnderAnotherPlacedPieceDragsThePieceThatOwnsIt() {
        // Level 3 at difficulty 2.
        DoJigsawPhitActivity activity = startLevel(3, 2);
        List<PhitBlockView> pieces = new ArrayList<>(activity.hmR.values());
        PhitBlockView last = pieces.remove(pieces.size() - 1);
        for (PhitBlockView piece : pieces) {
            DoJigsawActivityTest.drag(activity, piece, piece.getMinX(), piece.getMinY());
        }
        ShadowLooper.idleMainLooper();
        // Placed pieces lie at home, so a tile's home index is its cell; find one whose centre is
        // covered by the box of another piece drawn above it.
        PhitBlockView owner = null;
        int x = 0, y = 0;
        search:
        for (PhitBlockView piece : pieces) {
            for (int cell : piece.getSubTinyBlocksHM().keySet()) {
                // Turns a cell index into the centre of that cell. With cols = 4, cell 6 is column
                // 2 and row 1, so x = 2.5 * picWidth and y = 1.5 * picHeight.
                x = cell % activity.cols * activity.picWidth + activity.picWidth / 2;
                y = cell / activity.cols * activity.picHeight + activity.picHeight / 2;
                // Scans rl's children from the last, which is drawn on top. The first visible
                // child whose bounds hold the point is what a touch there hits. If that child is
                // another piece, the cell is the wanted one; if it is the piece itself, the next
                // cell is tried.
                for (int k = activity.rl.getChildCount() - 1; k >= 0; k--) {
                    View top = activity.rl.getChildAt(k);
                    if (top.getVisibility() == View.VISIBLE && top.getLeft() <= x && x < top.getRight()
                            && top.getTop() <= y && y < top.getBottom()) {
                        if (top != piece) {
                            owner = piece;
                            break search;
                        }
                        break;
                    }
                }
            }
        }
        assertTrue(owner != null);

        View window = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // Sent through the decor view so normal hit testing runs, and the piece owning the cell,
        // not the covering one, must follow the finger.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y + 2 * activity.picHeight, 0));
        // After a move of two cell heights, the owner's top margin must differ from its home
        // value.
        assertNotEquals(owner.getMinY(), ((ViewGroup.MarginLayoutParams) owner.getLayoutParams()).topMargin);
        // Dropped back home, it lands and holds its cells again.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(owner.isInDetail());
        // Each tile the owner holds must be marked placed on the board again.
        for (int cell : owner.getSubTinyBlocksHM().keySet()) {
            assertTrue(activity.tinyBlocksHM.get(cell).isHasBeenPlaced());
        }
        DoJigsawActivityTest.drag(activity, last, last.getMinX(), last.getMinY());
        // Finishing level 3 must store 4.
        assertEquals(4, finishedLevel(activity));
    }

    /**
     * Down and up at one point with no move between, which the gallery treats as a tap.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void theGalleryScrollsAndATappedItemShowsItsPieceOverTheBoard() {
        // Level 9 at difficulty 5. The strip has one item per piece, and the piece that randomMap
        // gives for the middle item must be shown over the board with its background.
        DoJigsawPhitActivity activity = startLevel(9, 5);
        VerticalGallery gallery = activity.findViewById(R.id.bottom_gallery);
        assertEquals(activity.hmR.size(), gallery.getChildCount());
        int middle = activity.hmR.size() / 2;
        PhitBlockView shown = activity.hmR.get(activity.randomMap.get(middle));
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selectedBlocksBg).getVisibility());

        // Dragged up by three items, the strip shows the fourth item at its top.
        View item = gallery.getChildAt(3);
        long now = SystemClock.uptimeMillis();
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        // Moving up by item 3's top scrolls by that much, so the scroll must equal item 3's top.
        // This drag selects nothing, and the shown piece stays.
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 300 - item.getTop(), 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 300 - item.getTop(), 0));
        assertEquals(item.getTop(), gallery.getScrollY());
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, shown.getVisibility());

        // With the strip scrolled, y = 5 falls 5 px into item 3. The tap hides the new piece at
        // once, and only the posted selection shows it, hides the old one and sets item 3's image
        // to block_green.
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 5, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 5, 0));
        PhitBlockView picked = activity.hmR.get(activity.randomMap.get(3));
        assertEquals(View.GONE, picked.getVisibility());
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, picked.getVisibility());
        assertEquals(View.GONE, shown.getVisibility());
        assertEquals(R.drawable.block_green, shadowOf(((ImageView) gallery.getChildAt(3)
                .findViewById(R.id.ItemImage)).getDrawable()).getCreatedFromResId());
    }
}
