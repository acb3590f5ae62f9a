/*
 * Tests the start screen. Each control fires its intent: the grid, the settings screen, a market
 * search, a web page, and a chooser that wraps a mail intent. When no activity can take the market
 * link, a toast appears. A rate prompt appears when the stored finished level (12) is past the
 * stored rate threshold (10). Each of its buttons writes a new threshold, and pressRateButton
 * seeds the same starting values before every press so the buttons are compared from one state.
 */
package org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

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
public class IndexActivityTest {

    @Test
    public void controlsSendTheirIntents() {
        IndexActivity activity = Robolectric.setupActivity(IndexActivity.class);
        // Fresh preferences show no rate prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.findViewById(R.id.play_linear).performClick();
        assertEquals(ImageGridActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.setting_linear).performClick();
        assertEquals(PreferenceFromXml.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.more_linear).performClick();
        assertEquals("market://search?q=pub:Example+Dev",
                shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.home_page).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, home.getAction());
        assertEquals("http://www.app-home.example/wp", home.getDataString());
        activity.findViewById(R.id.mail).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent is carried inside the chooser's EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("contact@app-home.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void moreAppsWithoutAMarketSaysSo() {
        IndexActivity activity = Robolectric.setupActivity(IndexActivity.class);
        // With activity checking on, starting an intent that no activity resolves throws, and the
        // app answers with this toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.more_linear).performClick();
        assertEquals("Couldn't launch the market !", ShadowToast.getTextOfLatestToast());
    }

    private static void store(String pref, String key, int value) {
        // commit writes synchronously, so the value is present before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(pref, Context.MODE_PRIVATE)
                .edit().putInt(key, value).commit();
    }

    private static int threshold() {
        // Returns -1 when no threshold has been stored.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("kValueToRatePreference", Context.MODE_PRIVATE)
                .getInt("kValueToRateKey", -1);
    }

    /** Opens the start screen at finished level 12 and presses one of the rate prompt's buttons. */
    private static IndexActivity pressRateButton(int button) {
        store("kFinishedLevelPreference", "kFinishedLevelKey", 12);
        store("kValueToRatePreference", "kValueToRateKey", 10);
        IndexActivity activity = Robolectric.setupActivity(IndexActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(true, dialog.isShowing());
        dialog.getButton(button).performClick();
        // Runs the work the button click posted before the tests read the stored threshold.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void ratePromptButtonsMoveTheThreshold() {
        IndexActivity activity = pressRateButton(DialogInterface.BUTTON_POSITIVE);
        // Rating opens this package's market details page.
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Rating raises the threshold to 99999.
        assertEquals(99999, threshold());

        pressRateButton(DialogInterface.BUTTON_NEGATIVE);
        // Declining sets the same 99999 as rating.
        assertEquals(99999, threshold());

        pressRateButton(DialogInterface.BUTTON_NEUTRAL);
        // The neutral button sets 20 instead, a threshold above the seeded finished level of 12.
        assertEquals(20, threshold());
    }
}
