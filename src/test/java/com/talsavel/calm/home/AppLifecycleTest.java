/*
 * Checks how the application object reacts to activity lifecycle and configuration changes under
 * Robolectric. A changed default language finishes every activity it tracks and stores the new
 * language code. A destroyed activity drops out of its static tracking list. Pausing an activity
 * mutes the shared video player, and resume restores the stored volume. The default locale is
 * captured when each test instance is built and put back afterwards, since the first test changes
 * it for the whole process.
 */
package com.talsavel.calm.home;

import android.app.Activity;
import android.content.res.Configuration;

import com.talsavel.calm.RelaxApplication;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {

    /**
     * Captured when JUnit builds the test instance, before any test body has touched the default.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void aNewSystemLanguageClosesTheTrackedScreensAndTheSameOneDoesNot() {
        RelaxApplication app = RelaxApplication.getInstance();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        app.addActivity(screen);

        // The default locale is still the original one here, so the call must leave the tracked
        // screen running.
        app.onConfigurationChanged(new Configuration());
        assertFalse(screen.isFinishing());

        // Picks a language that surely differs from the starting one: German, or French if the
        // default already was German.
        Locale.setDefault(Locale.GERMAN.equals(locale) ? Locale.FRENCH : Locale.GERMAN);
        app.onConfigurationChanged(new Configuration());
        assertTrue(screen.isFinishing());
        // Only the language part of the new default is compared, e.g. "de" for Locale.GERMAN,
        // against what was stored under LANGUAGE_KEY.
        assertEquals(Locale.getDefault().getLanguage(), PrefsHelper.getRelaxString(app, "LANGUAGE_KEY", ""));
    }

    @Test
    public void aDestroyedScreenIsNoLongerTracked() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        RelaxApplication.getInstance().addActivity(screen.get());
        screen.pause().stop().destroy();
        // Reads the application's private static list by reflection, since nothing public shows
        // which screens are tracked.
        List<Activity> tracked = ReflectionHelpers.getStaticField(RelaxApplication.class, "activities");
        assertFalse(tracked.contains(screen.get()));
    }

    @Test
    public void theBackgroundVideoIsMutedWhileAScreenIsPausedAndComesBackAtTheStoredVolume() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        VideoPlayerContrller video = VideoPlayerContrller.getInstance(screen.get());
        // 25 is the volume the player is expected to have before anything is stored under the
        // volume preference.
        assertEquals(25, video.getVolume());

        screen.pause();
        assertEquals(0, video.getVolume());

        // Stored while paused, so getting 40 after resume shows the volume is read from the
        // preference, not kept from before the pause.
        PrefsHelper.saveFansInt(screen.get(), "bacgroud_volume", 40);
        screen.resume();
        assertEquals(40, video.getVolume());
    }
}
