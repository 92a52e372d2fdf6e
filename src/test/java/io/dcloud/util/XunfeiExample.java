/*
 * Runs one dictation end to end under Robolectric. It grants RECORD_AUDIO, starts XunfeiHelper
 * with a callback that prints whatever it is given, feeds words through the recognizer, then stops
 * the session.
 */
package io.dcloud.util;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.iflytek.cloud.SpeechRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The caller's part; the README tells how to run it. */
@RunWith(RobolectricTestRunner.class)
public class XunfeiExample {
    @Test
    public void dictate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        XunfeiHelper.getInstance().start(activity, System.out::println);
        // The words come from the system property say and default to three words; each
        // space-separated part goes in through its own hear call, so each part is a separate
        // result.
        for (String part : System.getProperty("say", "今天 天气 很好").split(" ")) {
            SpeechRecognizer.getRecognizer().hear(part);
        }
        XunfeiHelper.getInstance().stop();
    }
}
