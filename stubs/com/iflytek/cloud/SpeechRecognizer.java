// Stand-in for the iFlytek MSC SDK's recognizer (neither the cloud engine nor a microphone is here):
// hear() takes the place of the microphone and answers results in the engine's JSON form.
package com.iflytek.cloud;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SpeechRecognizer {
    private static SpeechRecognizer recognizer;
    private final Map<String, String> params = new HashMap<>();
    private RecognizerListener listener; // null when no session is listening
    private int sn;

    public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
        recognizer = new SpeechRecognizer();
        initListener.onInit(0);
        return recognizer;
    }

    public static SpeechRecognizer getRecognizer() {
        return recognizer;
    }

    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    public int startListening(RecognizerListener listener) {
        this.listener = listener;
        sn = 0;
        // Only a 44-byte WAV header with no samples is written to the asr_audio_path parameter,
        // once, when listening starts; the SDK saves the recorded audio there instead.
        writeWavHeader(params.get("asr_audio_path"));
        listener.onBeginOfSpeech();
        return 0;
    }

    /** The microphone: one result, a "ws" entry a space-separated word. */
    public void hear(String words) {
        if (listener == null) return;
        StringBuilder ws = new StringBuilder();
        for (String word : words.split(" ")) {
            if (ws.length() > 0) ws.append(',');
            ws.append("{\"cw\":[{\"w\":").append(JSONObject.quote(word)).append("}]}");
        }
        answer(ws.toString(), false);
    }

    public void stopListening() {
        if (listener == null) return;
        listener.onEndOfSpeech();
        answer("", true);
    }

    public void cancel() {
        listener = null;
    }

    private void answer(String ws, boolean last) {
        String json = "{\"sn\":" + (++sn) + ",\"ls\":" + last + ",\"ws\":[" + ws + "]}";
        RecognizerListener current = listener;
        if (last) listener = null; // the session ends before the final result is handed on
        current.onResult(new RecognizerResult(json), last);
    }

    /** A 16 kHz, 16-bit mono WAV header with no samples. */
    private static void writeWavHeader(String path) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(36)
                .put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(0);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(header.array());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
