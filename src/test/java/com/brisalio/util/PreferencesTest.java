/*
 * Checks that Preferences.create turns a plain interface into an object that reads and writes
 * SharedPreferences. Getter and setter names map to keys without their prefix, and an extra
 * argument is appended to the key. For the bare get and set, that argument is the key itself.
 * Serializable values come back equal, and an observe method's listener runs when its value
 * changes.
 */
package com.brisalio.util;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.Serializable;
import java.util.Date;

import javax.annotation.Nullable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferencesTest {

    /** The forms the app's interfaces use (ContentLock, RentalActivity, HomeActivity). */
    interface Prefs {
        /**
         * The unlockable id is appended to the key, so 42 is stored as unlocked42.
         */
        boolean isUnlocked(boolean def, long unlockable);
        void setUnlocked(boolean unlocked, long unlockable);
        boolean hasShownRentalSplash();
        void setHasShownRentalSplash(boolean shown);
        long getSampleLong(long def);
        void setSampleLong(long value);
        /**
         * Registers the listener for sampleLong; the test counts its calls.
         */
        SharedPreferences.OnSharedPreferenceChangeListener observeSampleLong(Preferences.PrefChangedListener listener);
    }

    /** A value kept in its serialized form, and bare keys named by the second argument. */
    interface StoredPrefs {
        /**
         * A Serializable default, which may be null.
         */
        Serializable getSaved(@Nullable Serializable def);
        void setSaved(Serializable value);
        String get(String def, String key);
        void set(String value, String key);
    }

    @Test
    public void accessorNamesMapToSharedKeys() {
        Application app = RuntimeEnvironment.getApplication();
        Prefs prefs = Preferences.create(Prefs.class, app);
        // An array, so the anonymous listener can count into it.
        final int[] changes = {0};
        prefs.observeSampleLong(new Preferences.PrefChangedListener() {
            @Override
            public void onPreferenceChanged(SharedPreferences p) {
                changes[0]++;
            }
        });

        assertFalse(prefs.isUnlocked(false, 42));
        prefs.setUnlocked(true, 42);
        prefs.setHasShownRentalSplash(true);
        prefs.setSampleLong(7);

        assertTrue(prefs.isUnlocked(false, 42));
        assertFalse(prefs.isUnlocked(false, 43));
        assertTrue(prefs.hasShownRentalSplash());
        assertEquals(7, prefs.getSampleLong(0));
        // The underlying SharedPreferences, used to check the key names directly.
        SharedPreferences raw = Preferences.prefs(Prefs.class, app, null);
        assertTrue(raw.getBoolean("unlocked42", false));
        assertTrue(raw.getBoolean("hasShownRentalSplash", false));
        assertEquals(7, raw.getLong("sampleLong", 0));
        // Only setSampleLong changed sampleLong, so the listener ran exactly once.
        assertEquals(1, changes[0]);
    }

    @Test
    public void serializedValuesAndBareKeysComeBackAsStored() {
        StoredPrefs prefs = Preferences.create(StoredPrefs.class, RuntimeEnvironment.getApplication());

        // A Date round-trips through its serialized form and comes back equal.
        prefs.setSaved(new Date(5000));
        assertEquals(new Date(5000), prefs.getSaved(null));

        // Keys that begin as a setter's or getter's name does, in lower case.
        prefs.set("dark", "settings");
        prefs.set("Crete", "island");
        assertEquals("dark", prefs.get("", "settings"));
        assertEquals("Crete", prefs.get("", "island"));
    }
}
