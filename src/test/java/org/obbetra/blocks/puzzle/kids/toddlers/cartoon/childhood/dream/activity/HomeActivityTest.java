/*
 * Tests the splash screen that fetches the level list over HTTP, caches it in shared preferences
 * and starts the image grid with it as an extra. Each test that needs a server runs a JDK
 * HttpServer on a free loopback port and points the app at it through the level.server system
 * property. tearDown stops the server and clears the property so later tests start without either.
 * The tests cover a fresh fetch, a body that is not JSON falling back to the cached copy, and no
 * network, where a failure dialog leads to the grid.
 */
package org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Stays null in the no-network test, which never calls serve.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        // Guards the test that never started a server.
        if (server != null) {
            server.stop(0);
        }
        System.clearProperty("level.server");
    }

    /** Serves the level list with this body on 127.0.0.1 and points the app at it. */
    private void serve(String body) throws Exception {
        // Port 0 lets the OS choose a free port. Backlog 0 selects the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is answered, so the app must ask for it under the base URL set below.
        server.createContext("/list/cartoondream.txt", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count, not the character count, which would
            // differ for non-ASCII bodies.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The base URL ends in a slash so that the served path can follow it directly.
        System.setProperty("level.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static String cached() {
        // Returns null when no list has been cached yet.
        return RuntimeEnvironment.getApplication().getSharedPreferences("listInfoPreference", Context.MODE_PRIVATE)
                .getString("listInfoJsonString", null);
    }

    /** Starts the splash and returns the grid intent it hands on. */
    private static Intent runSplash() {
        HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
        // This text shows while the fetch is still running.
        assertEquals("Updating new levels. Wait a sec.",
                ((TextView) activity.findViewById(R.id.launch_textview)).getText().toString());
        // The fetch finishes off the main thread, so the main looper is idled until the activity
        // finishes itself.
        Host.waitFor(activity::isFinishing);
        Intent grid = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageGridActivity.class.getName(), grid.getComponent().getClassName());
        return grid;
    }

    @Test
    public void theFetchedListIsCachedAndHandedToTheGrid() throws Exception {
        String list = "{\"success\": true, \"albumCount\": 83}";
        serve(list);
        Intent grid = runSplash();
        // The fetched body is cached exactly as received.
        assertEquals(list, cached());
        assertEquals(list, grid.getStringExtra(HomeActivity.JSON_STRING));
    }

    @Test
    public void aBodyThatIsNotJsonKeepsTheCachedList() throws Exception {
        String old = "{\"success\": true, \"albumCount\": 80}";
        // commit writes synchronously, so the cached list exists before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("listInfoPreference", Context.MODE_PRIVATE)
                .edit().putString("listInfoJsonString", old).commit();
        serve("<html>not found</html>");
        Intent grid = runSplash();
        // The HTML body is rejected and the older cached list is kept and passed on.
        assertEquals(old, cached());
        assertEquals(old, grid.getStringExtra(HomeActivity.JSON_STRING));
    }

    @Test
    public void withNoNetworkTheUpdateFailedDialogOpensTheGrid() {
        // With no active network info, the app treats the device as offline and shows the failure
        // dialog instead of fetching.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update new items failed, please check your network :( ", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted before checking what was started.
        ShadowLooper.idleMainLooper();
        assertEquals(ImageGridActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
