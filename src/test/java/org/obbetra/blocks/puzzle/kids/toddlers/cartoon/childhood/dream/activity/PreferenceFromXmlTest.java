/*
 * Tests the settings screen. Its preference fragment writes mode, difficulty and vibration to the
 * default shared preferences under the keys the game reads, and the grid then starts the puzzle
 * activity that matches the chosen mode. The back key closes the screen.
 */
package org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceFromXmlTest {

    @After
    public void tearDown() {
        Host.destroyImageLoader();
    }

    @Test
    public void chosenSettingsAreTheOnesTheGameReads() {
        PreferenceFromXml activity = Robolectric.setupActivity(PreferenceFromXml.class);
        PreferenceFragment fragment =
                (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference mode = (ListPreference) fragment.findPreference("kJigsawModePreference");
        ListPreference difficulty = (ListPreference) fragment.findPreference("kJigsawDifficultyPreference");
        CheckBoxPreference vibrator = (CheckBoxPreference) fragment.findPreference("kCheckboxVibrator");
        assertEquals("Sliding blocks", mode.getEntries()[2]);
        assertEquals("[8x8] Crazy", difficulty.getEntries()[5]);
        // Vibration is on by default.
        assertTrue(vibrator.isChecked());

        // Index 2 selects the sliding-blocks mode shown above.
        mode.setValueIndex(2);
        difficulty.setValueIndex(0);
        vibrator.setChecked(false);
        // Choosing index 0 stores its value "0" right away, with no save step.
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("kJigsawDifficultyPreference", null));
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("kCheckboxVibrator", true));

        ImageGridActivity grid = Robolectric.setupActivity(ImageGridActivity.class);
        // Position 0 is level 1, which opens with no finished level stored.
        grid.listView.performItemClick(null, 0, 0);
        // Sliding-blocks mode sends the tap to the professional puzzle activity.
        assertEquals(DoJigsawProfessionalActivity.class.getName(),
                shadowOf(grid).getNextStartedActivity().getComponent().getClassName());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
