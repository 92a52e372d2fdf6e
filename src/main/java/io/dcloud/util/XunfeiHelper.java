/*
 * Wraps an iFlytek SpeechRecognizer in a lazily created singleton that runs one dictation session
 * at a time and hands the recognized text and the recorded wav path to a uni-app JS callback.
 * start stores the callback, checks microphone permission, creates and configures the recognizer
 * on first use, picks a new audio path and starts listening with one shared listener. Result
 * fragments arrive in onResult, are parsed and kept in arrival order by their sn, and are joined
 * and sent when the last one comes. notifyUni clears the callback, so each start reports at most
 * once; errors and a missing permission report empty strings.
 */
package io.dcloud.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 语音听写
 * 科大讯飞 - 语音识别引擎
 */
public class XunfeiHelper {
    /**
     * Holds the callback for the current session only; it is set to null after its first
     * invocation, so later results or errors reach no one until the next start.
     */
    private  UniJSCallback mCallback;
    private  SpeechRecognizer mIat; // 语音听写对象

    private RecognizerListener mRecognizerListener;   // 听写监听器
    private InitListener mInitListener; // 语音初始化

    /**
     * Keyed by each result's sn, so a repeated sn replaces its earlier text; the LinkedHashMap
     * keeps insertion order, which decides the order of the joined text.
     */
    private HashMap<String,String> mIatResults = new LinkedHashMap<>();

    private static XunfeiHelper instance;

    /**
     * Unsynchronized check-then-create, so it relies on being called from one thread.
     */
    public static XunfeiHelper getInstance()
    {
        if(instance==null)
            instance=new XunfeiHelper();
        return instance;
    }

    public void start(Context context, UniJSCallback callback)
    {
        mCallback=callback;
        int check=ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
        if(check== PackageManager.PERMISSION_GRANTED) {
            // Must run before setPath, which writes a parameter into mIat.
            getIat(context);
            setPath(context);
            // Drops fragments left by a session that ended without a last result, such as after
            // cancel or an error.
            mIatResults.clear();
            mIat.startListening(getRecognizerListener());
        }
        else
        {
            // Answers the JS side at once with empty values, before the user responds to the
            // permission request; a granted permission still needs a new start call.
            notifyUni("","");
            PermissionUtils.showSingleAlertDialogRecord(context);
            // 申请一个（或多个）权限，并提供用于回调返回的获取码（用户定义）
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    public void stop()
    {
        if(mIat != null)
            mIat.stopListening();
    }

    public void cancel()
    {
        if(mIat != null)
            mIat.cancel();
    }

    private SpeechRecognizer getIat(Context context) {
        if (mIat == null) {
            mIat = SpeechRecognizer.createRecognizer(context, getInitListener());
            // Parameters are set only when the recognizer is created; later sessions reuse them,
            // and only asr_audio_path changes per start.
            setParam();
        }
        return mIat;
    }

    private InitListener getInitListener()
    {
        if(mInitListener == null)
        {
            mInitListener=new InitListener() {
                @Override
                public void onInit(int code) {
                    Log.d("hsf", "SpeechRecognizer init() code = " + code);
                }
            };
        }
        return mInitListener;
    }

    public RecognizerListener getRecognizerListener()
    {
        if(mRecognizerListener==null)
        {
            mRecognizerListener=new RecognizerListener() {
                @Override
                public void onVolumeChanged(int i, byte[] bytes) {

                }
                @Override
                public void onBeginOfSpeech() {

                }
                @Override
                public void onEndOfSpeech() {

                }
                @Override
                public void onResult(RecognizerResult recognizerResult, boolean isLast) {
                    if(isLast) Log.d("hsf","onResult 结束");
                    printResult(recognizerResult,isLast);
                }
                @Override
                public void onError(SpeechError speechError) {
                    // Sends empty values and clears the callback, so no later result from this
                    // session is delivered.
                    notifyUni("","");
                }
                @Override
                public void onEvent(int i, int i1, int i2, Bundle bundle) {

                }
            };
        }
        return mRecognizerListener;
    }

    private void printResult(RecognizerResult result, boolean isLast)
    {
        String text=parseIatResult(result.getResultString());
        // If the result string fails to parse, sn stays null and the text is stored under the null
        // key, which the map accepts.
        String sn=null;
        try{
            JSONObject resultJson=new JSONObject(result.getResultString());
            sn=resultJson.optString("sn");
        }catch(JSONException e)
        {
            e.printStackTrace();
        }
        mIatResults.put(sn,text);

        // Rebuilt on every fragment but used only on the last; for example, sn 1 "今天" and sn 2
        // "天气" give "今天天气".
        StringBuffer resultBuffer=new StringBuffer();
        for(String key:mIatResults.keySet())
        {
            resultBuffer.append(mIatResults.get(key));
        }
        if(isLast)
        {
            mIatResults.clear();
            // Sends the path chosen by setPath for this session.
            notifyUni(resultBuffer.toString(),path);
        }
    }

    private void notifyUni(String message,String path)
    {
        if(mCallback!=null)
        {
            com.alibaba.fastjson.JSONObject object = new  com.alibaba.fastjson.JSONObject();
            object.put("message",message);
            object.put("path",path);
            mCallback.invoke(object);
            mCallback=null;
        }
    }

    private String parseIatResult(String jsonResult)
    {
        StringBuffer resultStr= new StringBuffer();
        try{
            JSONTokener tokener=new JSONTokener(jsonResult);
            JSONObject result=new JSONObject(tokener);
            // Expects ws entries that each hold a cw array, and takes the w of the first candidate
            // only. A parse error ends the loop and returns the text appended so far.
            JSONArray words=result.getJSONArray("ws");
            for(int i=0;i<words.length();i++)
            {
                JSONObject word=words.getJSONObject(i);
                JSONArray items=word.getJSONArray("cw");
                JSONObject obj=items.getJSONObject(0);
                resultStr.append(obj.getString("w"));
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return resultStr.toString();
    }

    private void setParam()
    {
        mIat.setParameter("params", null);
        mIat.setParameter("engine_type","cloud");
        mIat.setParameter("result_type","json");

        mIat.setParameter("language", "zh_cn");

        // Both endpoint timeouts are in milliseconds, so up to 10 s of silence is allowed before
        // speech begins and after it ends.
        mIat.setParameter("vad_bos", "10000");

        mIat.setParameter("vad_eos", "10000");
        mIat.setParameter("asr_ptt", "1");

        mIat.setParameter("audio_format","wav");
    }

    private String path;
    private void setPath(Context context)
    {
        // Each session writes to a new file named iat plus the current milliseconds, in the app's
        // msc folder, so earlier recordings are not overwritten.
        path=context.getExternalFilesDir("msc").getAbsolutePath() + "/iat"+ System.currentTimeMillis() +".wav";
        mIat.setParameter("asr_audio_path", path);
    }

}
