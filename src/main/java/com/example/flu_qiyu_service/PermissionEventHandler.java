/*
 * Handles the permission events of the SDK event interface it implements by showing a dialog built
 * from a custom layout. onEvent explains before a request which feature, named from the scenes
 * type, needs which permissions, then reports the user's choice to the SDK callback. onDenyEvent
 * shows a denial dialog whose positive button opens this app's system settings page through
 * openAppSettings. Both dialogs share one layout, its view ids and one style from R. Both turn
 * permission strings into labels through buildPermissionNames and the permissionLabels map, which
 * the constructor fills once.
 */
package com.example.flu_qiyu_service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.qiyukf.unicorn.api.event.EventCallback;
import com.qiyukf.unicorn.api.event.UnicornEventBase;
import com.qiyukf.unicorn.api.event.entry.RequestPermissionEventEntry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class PermissionEventHandler implements UnicornEventBase<RequestPermissionEventEntry> {

    /**
     * Context given to the constructor. The settings button uses this one rather than the dialog's
     * context.
     */
    public final Context context;
    /**
     * Maps permission strings to display labels. Several permissions share a label: both storage
     * permissions share one, and the three media permissions share another. buildPermissionNames
     * relies on this to list each label only once, and permissions missing from the map are never
     * named in a dialog.
     */
    public final Map<String, String> permissionLabels;

    public PermissionEventHandler(@NotNull Context mApplicationContext) {
        Intrinsics.checkNotNullParameter(mApplicationContext, "mApplicationContext");
        this.context = mApplicationContext;
        this.permissionLabels = new HashMap<>();

        permissionLabels.put(Manifest.permission.RECORD_AUDIO, "麦克风");
        permissionLabels.put(Manifest.permission.CAMERA, "相机");
        permissionLabels.put(Manifest.permission.READ_EXTERNAL_STORAGE, "存储");
        permissionLabels.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "存储");
        permissionLabels.put(Manifest.permission.READ_MEDIA_AUDIO, "多媒体文件");
        permissionLabels.put(Manifest.permission.READ_MEDIA_IMAGES, "多媒体文件");
        permissionLabels.put(Manifest.permission.READ_MEDIA_VIDEO, "多媒体文件");
        permissionLabels.put(Manifest.permission.POST_NOTIFICATIONS, "通知栏权限");
    }

    @SuppressLint("SetTextI18n")
    @Override
    public boolean onDenyEvent(@NotNull Context context, @NotNull RequestPermissionEventEntry requestPermissionEventEntry) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(requestPermissionEventEntry, "requestPermissionEventEntry");
        // Empty when no requested permission has a label; the message then puts a generic word in
        // its place.
        String weMissPermissionName = buildPermissionNames(requestPermissionEventEntry.getPermissionList());
        // 1. inflate 自定义布局
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.custom_dialog_layout, null);

        // 2. 找到控件
        TextView tvContent    = dialogView.findViewById(R.id.tv_content);
        Button   btnPositive  = dialogView.findViewById(R.id.positiveButton);
        Button   btnNegative  = dialogView.findViewById(R.id.negativeButton);

        // 3. 创建 Dialog
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.CustomAlertDialogStyle)
                .setView(dialogView)
                .create();

        String contentMessage = "\n                 您没有：" +
                (TextUtils.isEmpty(weMissPermissionName) ? "相关" : weMissPermissionName) +
                "权限，\n                 是否进入应用设置？\n                 ";

        // trimIndent drops the blank first and last lines and the shared leading spaces, leaving
        // two lines: the missing permissions, then the question about opening settings.
        tvContent.setText(StringsKt.trimIndent(contentMessage));

        // 4. 按钮点击事件
        btnPositive.setOnClickListener(v -> {
            // Uses the stored field, not the context parameter of onDenyEvent.
            openAppSettings(this.context);
            dialog.dismiss();
        });

        btnNegative.setOnClickListener(v -> dialog.dismiss());

        // 5. 展示
        dialog.show();
        // Returns as soon as show() is called; the user's choice is handled later by the button
        // listeners.
        return true;
    }

    /**
     * Only logs when context is null. Otherwise it opens the system details page for the calling
     * context's own package.
     */
    public final void openAppSettings(Context  context) {
        // 基本校验
        if (context == null) {
            Log.d("qiyu_jump_to_settings","Context cannot be null.");
            return;
        }

        try {
            // 构造跳转应用详情页的 Intent
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The package: URI selects whose details page opens, and it is built from
            // getPackageName() of the given context.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            // Android requires NEW_TASK when an activity is started from a non-activity context.
            // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings page out of the back stack and
            // the recents list.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            context.startActivity(intent);
        } catch (Exception e) {
            // Any failure to start the activity, for example when nothing handles the action, is
            // logged rather than thrown.
            Log.e("qiyu_jump_to_settings","Error while opening app settings.", e);
        }
    }

    /**
     * Returns "" for a null or empty list, or when none of the permissions has a label. Otherwise
     * it collects the labels into a HashSet so repeats appear once, then joins them with "、". For
     * example, RECORD_AUDIO, READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE give two distinct
     * labels and one separator. HashSet order is unspecified, so the order of the labels can vary.
     */
    public final String buildPermissionNames(List<String> list) {
        if (list == null || list.isEmpty()) {
            return "";
        }
    
        int size = list.size();
        HashSet<String> nameSet = new HashSet<>();
        for (int i = 0; i < size; i++) {
            if (!TextUtils.isEmpty(permissionLabels.get(list.get(i)))) {
                nameSet.add(permissionLabels.get(list.get(i)));
            }
        }
    
        if (nameSet.isEmpty()) {
            return "";
        }
    
        StringBuilder sb = new StringBuilder();
        Iterator<String> iterator =  nameSet.iterator();
        while (iterator.hasNext()){
            sb.append(iterator.next());
            sb.append("、");
        }
        if (sb.length() > 0) {
            // The separator is a single char, so deleting the last char removes only the trailing
            // "、" after the final label.
            sb.deleteCharAt(sb.length() - 1);
        }
        String s = sb.toString();
        Intrinsics.checkNotNullExpressionValue(s, "toString(...)");
        return s;
    }
    @SuppressLint("SetTextI18n")
    @Override
    public void onEvent(@NotNull RequestPermissionEventEntry requestPermissionEventEntry, @Nullable Context context, @NotNull  EventCallback<RequestPermissionEventEntry> callback) {
        String scene;
        Intrinsics.checkNotNullParameter(requestPermissionEventEntry, "requestPermissionEventEntry");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // Type 10 only shows a short toast and returns before any dialog, so neither callback
        // method is called on this path. The toast uses the stored context because the parameter
        // may be null.
        int scenesType = requestPermissionEventEntry.getScenesType();
        if (scenesType == 10) {
            Toast.makeText(this.context, "没有通知栏权限", Toast.LENGTH_SHORT).show();
            return;
        }
        // Types 0 to 9 each map to a feature phrase for the message; any other value gets the
        // generic customer-service phrase.
        switch (scenesType) {
            case 0:
                scene = "选择本地媒体文件";
                break;
            case 1:
                scene = "拍摄视频";
                break;
            case 2:
                scene = "保存图片到本地";
                break;
            case 3:
                scene = "保存视频到本地";
                break;
            case 4:
                scene = "选择本地视频";
                break;
            case 5:
                scene = "选择本地文件";
                break;
            case 6:
                scene = "选择本地图片";
                break;
            case 7:
                scene = "拍照";
                break;
            case 8:
                scene = "录音";
                break;
            case 9:
                scene = "视频客服";
                break;
            default:
                scene = "客服";
                break;
        }
        String weMissPermissionName = buildPermissionNames(requestPermissionEventEntry.getPermissionList());

        // 1. 用自定义布局构建 Dialog
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.custom_dialog_layout, null);

        TextView    tvContent   = dialogView.findViewById(R.id.tv_content);
        Button      btnConfirm  = dialogView.findViewById(R.id.positiveButton);
        Button      btnCancel   = dialogView.findViewById(R.id.negativeButton);

        AlertDialog dialog = new AlertDialog.Builder(context, R.style.CustomAlertDialogStyle)
                .setView(dialogView)
                .create();

        // 2. 设置文案
        String message = "\n                 为保证您" + scene + "功能的正常使用，" +
                "需要使用您的：" + (TextUtils.isEmpty(weMissPermissionName) ? "相关" : weMissPermissionName) +
                "权限。\n                 ";
        // After trimIndent the text is a single line naming the feature and the permissions it
        // needs.
        tvContent.setText(StringsKt.trimIndent(message));

        // 3. 点击事件

        btnConfirm.setOnClickListener(v -> {
            // Confirm reports success with the same entry and cancel reports interception; in both
            // cases the callback runs before the dialog closes.
            callback.onProcessEventSuccess(requestPermissionEventEntry);
            dialog.dismiss();
        });
        btnCancel.setOnClickListener(v -> {
            callback.onInterceptEvent();
            dialog.dismiss();
        });

        // 4. 展示
        dialog.show();
    }
}
