/*
 * Shows a one-button Android alert saying that voice dictation needs the record-audio permission;
 * the button only closes the dialog.
 */
package io.dcloud.util;

import android.app.AlertDialog;
import android.content.Context;

/** 权限提示 */
public class PermissionUtils {
    // 只有一个按钮的提示框：语音听写需要录音权限
    public static void showSingleAlertDialogRecord(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage("语音听写需要录音权限，请允许录音。")
                .setPositiveButton("确定", null)
                .show();
    }
}
