/*
 * Checks XunfeiHelper's dictation flow under Robolectric by feeding recognizer results and
 * recording everything passed to its callback. Words arrive in one of two ways: through
 * SpeechRecognizer.hear, which yields one result per call, or as raw JSON pushed straight into the
 * helper's listener. Each case that dictates calls startGranted first, because without
 * RECORD_AUDIO the helper is expected to answer at once and ask for the permission. Every case
 * expects exactly one answer per finished session, a JSON object with message and path keys.
 */
package io.dcloud.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class XunfeiHelperTest {
    private final XunfeiHelper helper = XunfeiHelper.getInstance();
    /**
     * Every object passed to the callback, in order. answer() reads only the first one, so the
     * size checks are what catch any extra answers.
     */
    private final List<Object> answers = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The permission must be granted before start; otherwise start takes the refusal path checked
     * in startWithoutPermissionAnswersEmptyAlertsAndRequests.
     */
    private void startGranted() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        helper.start(activity, answers::add);
    }

    private String answer(String key) {
        return ((JSONObject) answers.get(0)).getString(key);
    }

    @Test
    public void dictationAnswersOnceWithJoinedTextAndWavPath() {
        startGranted();
        // Two hear calls give two results, and the first holds two words. The expected message
        // joins all three words with no spaces.
        SpeechRecognizer.getRecognizer().hear("今天 天气");
        SpeechRecognizer.getRecognizer().hear("很好");
        // The answer is expected only after stop, once the session's last result has come.
        helper.stop();

        assertEquals(1, answers.size());
        assertEquals("今天天气很好", answer("message"));
        String path = answer("path");
        // The path must end in msc/iat, then digits, then .wav, and a file must exist there; the
        // recognizer writes its header to that path when listening starts.
        assertTrue(path, path.matches(".*/msc/iat\\d+\\.wav"));
        assertTrue(new File(path).isFile());
    }

    private void feed(String json, boolean last) {
        // Single quotes are swapped for double quotes so the JSON can be written inline. These
        // results skip hear() and go straight to the helper's listener.
        helper.getRecognizerListener().onResult(new RecognizerResult(json.replace('\'', '"')), last);
    }

    @Test
    public void resultsJoinBySnWithFirstCandidateAndAnswerOnlyOnLast() {
        startGranted();
        // Only the first candidate of each cw list counts, so 金天 is dropped.
        feed("{'sn':1,'ws':[{'cw':[{'w':'今天'},{'w':'金天'}]}]}", false);
        feed("{'sn':2,'ws':[{'cw':[{'w':'天汽'}]}]}", false);
        // A later result with the same sn 2 replaces the earlier one, so the expected text has 天气
        // and not 天汽.
        feed("{'sn':2,'ws':[{'cw':[{'w':'天气'}]}]}", false);
        assertEquals(0, answers.size());

        // Empty ws adds no words. The first last result triggers the answer, and the second, sent
        // after it, must not add another.
        feed("{'sn':3,'ws':[]}", true);
        feed("{'sn':4,'ws':[]}", true);
        assertEquals(1, answers.size());
        assertEquals("今天天气", answer("message"));
    }

    @Test
    public void startWithoutPermissionAnswersEmptyAlertsAndRequests() {
        // No permission is granted here, so start must answer at once with an empty message and
        // path, show the alert, and request RECORD_AUDIO with request code 1.
        helper.start(activity, answers::add);

        assertEquals(1, answers.size());
        assertEquals("", answer("message"));
        assertEquals("", answer("path"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
    }

    @Test
    public void cancelDropsTheSessionAndItsWords() {
        startGranted();
        SpeechRecognizer.getRecognizer().hear("甲");
        SpeechRecognizer.getRecognizer().hear("乙");
        SpeechRecognizer.getRecognizer().hear("丁");
        // Cancel must drop all three heard words without answering, and the next session must
        // start with no words.
        helper.cancel();
        assertEquals(0, answers.size());

        startGranted();
        SpeechRecognizer.getRecognizer().hear("丙");
        helper.stop();
        assertEquals(1, answers.size());
        assertEquals("丙", answer("message"));
    }

    @Test
    public void errorAnswersWithEmptyMessage() {
        startGranted();
        // An engine error must end the session with one answer whose message is empty.
        helper.getRecognizerListener().onError(new SpeechError());
        assertEquals(1, answers.size());
        assertEquals("", answer("message"));
    }
}
