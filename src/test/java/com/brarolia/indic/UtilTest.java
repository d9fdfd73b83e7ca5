/*
 * Checks Util's preference helpers and its connectivity check against Robolectric's application
 * context. Each preference test first reads the values before anything is saved, then saves values
 * and reads them back, so the expected defaults hold only if preferences start empty in each test.
 * The last test swaps the active network through the ConnectivityManager shadow and checks the
 * result after each change.
 */
package com.brarolia.indic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void darkModeAndPipAreOffUntilSaved() {
        assertFalse(Util.getDarkMode(context));
        assertFalse(Util.getPipEnabled(context));

        Util.saveDarkMode(context, true);
        Util.savePipEnabled(context, true);
        assertTrue(Util.getDarkMode(context));
        assertTrue(Util.getPipEnabled(context));
    }

    @Test
    public void preferencesGiveTheDefaultUntilSaved() {
        assertFalse(Util.getBoolPreferences(context, "subscribed"));
        // The default argument comes back unchanged while the key is unset: 7 for the int and
        // "none" for the string.
        assertEquals(7, Util.getIntPreferences(context, "channel", 7));
        assertEquals("none", Util.getStringPreferences(context, "token", "none"));

        Util.saveBoolPreferences(context, "subscribed", true);
        Util.saveIntPreferences(context, "channel", 3);
        Util.saveStringPreferences(context, "token", "abc");
        assertTrue(Util.getBoolPreferences(context, "subscribed"));
        assertEquals(3, Util.getIntPreferences(context, "channel", 7));
        assertEquals("abc", Util.getStringPreferences(context, "token", "none"));
    }

    @Test
    public void logoutClearsMyprefAndKeepsTheSettingsAndBooleans() {
        Util.saveDarkMode(context, true);
        Util.savePipEnabled(context, true);
        Util.saveBoolPreferences(context, "subscribed", true);
        Util.saveIntPreferences(context, "channel", 3);
        Util.saveStringPreferences(context, "token", "abc");

        // After logoutPref the int and string keys read back their defaults again, but dark mode,
        // picture-in-picture and the saved boolean still read true.
        Util.logoutPref(context);
        assertEquals(7, Util.getIntPreferences(context, "channel", 7));
        assertEquals("none", Util.getStringPreferences(context, "token", "none"));
        assertTrue(Util.getDarkMode(context));
        assertTrue(Util.getPipEnabled(context));
        assertTrue(Util.getBoolPreferences(context, "subscribed"));
    }

    @Test
    public void isConnectedOnlyWithAConnectedActiveNetwork() {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // The shadow replaces the network that isConnected reads, so no real connection is needed.
        shadowOf(manager).setActiveNetworkInfo(network(NetworkInfo.State.CONNECTED));
        assertTrue(Util.isConnected(context));

        shadowOf(manager).setActiveNetworkInfo(network(NetworkInfo.State.DISCONNECTED));
        assertFalse(Util.isConnected(context));

        // A null active network must also give false rather than fail.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(Util.isConnected(context));
    }

    private static NetworkInfo network(NetworkInfo.State state) {
        // Every argument except the state is fixed (Wi-Fi type, subtype 0, available), so each
        // assertion depends only on the state.
        return ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
    }
}
