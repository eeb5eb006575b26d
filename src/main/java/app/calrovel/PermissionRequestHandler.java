/*
 * Turns the SDK's permission events into custom dialogs. Before a request, onEvent maps the
 * event's scene type to a feature label and gets readable permission names from
 * joinPermissionNames. It then shows a dialog whose buttons either let the SDK go on or intercept
 * the request. After a denial, onDenyEvent shows a similar dialog that offers to open this app's
 * system settings page through openAppSettings. The permission-name map is filled once in the
 * constructor and is only read afterwards.
 */
package app.calrovel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.flu_qiyu_service.R;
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

public final class PermissionRequestHandler implements UnicornEventBase<RequestPermissionEventEntry> {
    @NotNull
    public final Context appContext;
    @NotNull
    public final Map<String, String> permissionNames;

    public PermissionRequestHandler(@NotNull Context mApplicationContext) {
        this.appContext = mApplicationContext;
        this.permissionNames = new HashMap<>();
        this.permissionNames.put("android.permission.RECORD_AUDIO", "麦克风");
        this.permissionNames.put("android.permission.CAMERA", "相机");
        // Read and write storage both map to the storage label, so a request for both shows that
        // label once.
        this.permissionNames.put("android.permission.READ_EXTERNAL_STORAGE", "存储");
        this.permissionNames.put("android.permission.WRITE_EXTERNAL_STORAGE", "存储");
        this.permissionNames.put("android.permission.READ_MEDIA_AUDIO", "多媒体文件");
        this.permissionNames.put("android.permission.READ_MEDIA_IMAGES", "多媒体文件");
        this.permissionNames.put("android.permission.READ_MEDIA_VIDEO", "多媒体文件");
        this.permissionNames.put("android.permission.POST_NOTIFICATIONS", "通知栏权限");
    }

    /**
     * Positive-button action after a denial: opens settings with the handler's application context
     * rather than the dialog's context, then closes the dialog.
     */
    public static final void onSettingsClick(PermissionRequestHandler handler, AlertDialog dialog, View view) {
        handler.openAppSettings(handler.appContext);
        dialog.dismiss();
    }

    private static final void onDismissClick(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Reports success to the SDK with the same entry it received, so the permission request goes
     * ahead, then closes the dialog.
     */
    private static final void onProceedClick(EventCallback<RequestPermissionEventEntry> callback, RequestPermissionEventEntry entry, AlertDialog dialog, View view) {
        callback.onProcessEventSuccess(entry);
        dialog.dismiss();
    }

    /**
     * Reports the event as intercepted to the SDK instead of letting it proceed, then closes the
     * dialog.
     */
    private static final void onRejectClick(EventCallback<RequestPermissionEventEntry> callback, AlertDialog dialog, View view) {
        callback.onInterceptEvent();
        dialog.dismiss();
    }

    /**
     * Opens the system app-details screen for this package through a package: URI.
     * FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity. NO_HISTORY and
     * EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and the recents list.
     * Any failure to start it, such as no matching activity, is only logged.
     */
    private final void openAppSettings(Context context) {
        if(context == null) {
            Log.d("qiyu_jump_to_settings", "Context cannot be null.");
        } else {
            try {
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                context.startActivity(intent);
            } catch (Exception e) {
                Log.e("qiyu_jump_to_settings", "Error while opening app settings.", e);
            }

        }
    }

    /**
     * Builds the label text for a permission list: a null or empty list gives "". Unknown
     * permissions are skipped, the set merges duplicate labels, and the rest are joined with 、.
     * For example, [RECORD_AUDIO, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE] gives the
     * microphone and storage labels, in the order the HashSet yields them rather than the list
     * order.
     */
    private final String joinPermissionNames(List<String> permissionList) {
        boolean isEmpty;
        if (permissionList != null && !permissionList.isEmpty()) {
            isEmpty = false;
        } else {
            isEmpty = true;
        }

        if (isEmpty) {
            return "";
        } else {
            HashSet<String> names = new HashSet<>();
            int i = 0;

            for(int size = permissionList.size(); i < size; ++i) {
                if (!TextUtils.isEmpty(this.permissionNames.get(permissionList.get(i)))) {
                    names.add(this.permissionNames.get(permissionList.get(i)));
                }
            }

            if (names.isEmpty()) {
                return "";
            } else {
                StringBuilder builder = new StringBuilder();
                Iterator<String> it = names.iterator();

                while(it.hasNext()) {
                    builder.append(it.next()).append("、");
                }

                // Removes the single trailing 、 left by the loop.
                if (builder.length() > 0) {
                    builder.deleteCharAt(builder.length() - 1);
                }

                return builder.toString();
            }
        }
    }

    /**
     * Runs after a denial. It shows a dialog saying the named permissions are missing and asking
     * whether to open app settings; the negative button only closes it. Always returns true. When
     * no labels are found, the text says 相关 instead.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public boolean onDenyEvent(@NotNull Context context, @NotNull RequestPermissionEventEntry requestPermissionEventEntry) {
        String permissionshow = joinPermissionNames(requestPermissionEventEntry.getPermissionList());
        View editDialogView = LayoutInflater.from(context).inflate(R.layout.custom_dialog_layout, null);
        TextView tvContent = editDialogView.findViewById(R.id.tv_content);
        Button positiveButton = editDialogView.findViewById(R.id.positiveButton);
        Button negativeButton = editDialogView.findViewById(R.id.negativeButton);
        AlertDialog dialog = (new AlertDialog.Builder(context, R.style.CustomAlertDialogStyle)).setView(editDialogView).create();
        // trimIndent drops the blank first and last lines and the shared 17-space indent. That
        // leaves two lines, "您没有：X权限，" and "是否进入应用设置？", where X is the joined labels or 相关.
        tvContent.setText(StringsKt.trimIndent("\n                 您没有：" + (TextUtils.isEmpty(permissionshow) ? "相关" : permissionshow) + "权限，\n                 是否进入应用设置？\n        "));

        positiveButton.setOnClickListener((v) -> {
            onSettingsClick(this, dialog, v);
        });
        negativeButton.setOnClickListener((v) -> {
            onDismissClick(dialog, v);
        });
        dialog.show();
        return true;
    }

    /**
     * Runs before a permission request. Scene types 0 to 9 pick the feature named in the text, and
     * unlisted values keep the default 客服 label. Type 10 only shows a toast about the notification
     * permission and returns, so no dialog appears and the callback is not called.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void onEvent(@NotNull RequestPermissionEventEntry requestPermissionEventEntry, @Nullable Context context, @NotNull EventCallback<RequestPermissionEventEntry> callback) {
        int scenesType = requestPermissionEventEntry.getScenesType();
        String scenesResult = "客服";
        switch(scenesType){
            case 0:
                scenesResult = "选择本地媒体文件";
                break;
            case 1:
                scenesResult = "拍摄视频";
                break;
            case 2:
                scenesResult = "保存图片到本地";
                break;
            case 3:
                scenesResult = "保存视频到本地";
                break;
            case 4:
                scenesResult = "选择本地视频";
                break;
            case 5:
                scenesResult = "选择本地文件";
                break;
            case 6:
                scenesResult = "选择本地图片";
                break;
            case 7:
                scenesResult = "拍照";
                break;
            case 8:
                scenesResult = "录音";
                break;
            case 9:
                scenesResult = "视频客服";
                break;
            case 10:
                Toast.makeText(this.appContext, "没有通知栏权限", Toast.LENGTH_SHORT).show();
                return;
        }

        String permissionshow = joinPermissionNames(requestPermissionEventEntry.getPermissionList());
        View editDialogView = LayoutInflater.from(context).inflate(R.layout.custom_dialog_layout, null);
        TextView tvContent = editDialogView.findViewById(R.id.tv_content);
        Button positiveButton = editDialogView.findViewById(R.id.positiveButton);
        Button negativeButton = editDialogView.findViewById(R.id.negativeButton);
        AlertDialog dialog = (new AlertDialog.Builder(context, R.style.CustomAlertDialogStyle)).setView(editDialogView).create();
        // After trimIndent this is one line; for example, scene 8 with [RECORD_AUDIO] gives
        // "为保证您录音功能的正常使用，需要使用您的：麦克风权限。".
        tvContent.setText(StringsKt.trimIndent("\n                 为保证您" + scenesResult + "功能的正常使用，需要使用您的：" + (TextUtils.isEmpty(permissionshow) ? "相关" : permissionshow) + "权限。\n        "));

        // Only these buttons settle the callback: the positive one lets the request go on, and the
        // negative one intercepts it.
        positiveButton.setOnClickListener((v) -> {
            onProceedClick(callback, requestPermissionEventEntry, dialog, v);
        });
        negativeButton.setOnClickListener((v) -> {
            onRejectClick(callback, dialog, v);
        });
        dialog.show();
    }
}
