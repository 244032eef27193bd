/*
 * Drives the settings screen. init binds the screen's buttons to this one click listener and
 * creates the update checker and the progress dialog that later calls depend on. Clicks either
 * open other screens, toggle login state, or start an update check. An update check shows the
 * progress dialog, and the result comes back as a TextInfo event through onUpdateEvent, which
 * shows a toast or an upgrade dialog.
 */
package com.baidu.panocam.app.activity.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.common.util.ParamSigner;
import com.baidu.common.util.ToastUtil;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.account.ProfileManager;
import com.baidu.panocam.app.activity.login.LoginActivity;
import com.baidu.panocam.app.activity.webview.PanoBrowserActivity;
import com.baidu.panocam.app.activity.welcome.WelcomeActivity;
import com.baidu.panocam.app.event.TextInfo;
import com.baidu.panocam.app.presenter.UpdateChecker;
import com.baidu.panocam.app.push.PushManager;

public class SettingController implements View.OnClickListener {
    private UpdateChecker updater;
    /**
     * Created in init. dismissProgress sets it to null only if it was showing at that moment.
     */
    private ProgressDialog progressDialog;

    /**
     * Must run before onClick or cancelProgress, since both use the updater and dialog created
     * here. A null activity leaves them unset.
     */
    public void init(Activity activity) {
        if (null == activity) {
            return;
        }
        updater = new UpdateChecker(activity);
        View view = activity.findViewById(R.id.setting_web);
        view.setOnClickListener(this);

        View btn_checkUpdate = activity.findViewById(R.id.setting_checkupdate);
        btn_checkUpdate.setOnClickListener(this);

        View btn_welcome = activity.findViewById(R.id.setting_welcome);
        btn_welcome.setOnClickListener(this);

        TextView mVersionText = (TextView) activity.findViewById(R.id.setting_app_info_tv);
        mVersionText.setText("版本 " + ParamSigner.getAppVersion());

        View btn_logout = activity.findViewById(R.id.setting_logout);
        btn_logout.setOnClickListener(this);

        View btn_back = activity.findViewById(R.id.topbar_back);
        btn_back.setOnClickListener(this);

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("正在检查新版本");
        // Cancelable, so the user can back out of a slow update check.
        progressDialog.setCancelable(true);
    }

    public void refresh(Activity activity) {
        updateLogoutButton(activity);
    }

    public void onPause() {

    }

    public void dismissProgress() {
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * When logged in, the logout row is visible and shows the logout label. When logged out, the
     * row is hidden and its text switches to the login label.
     */
    private void updateLogoutButton(Activity activity) {
        if (null != activity) {
            if (ProfileManager.getInstance().checkLogin()) {
                activity.findViewById(R.id.setting_logout).setVisibility(View.VISIBLE);
                TextView tv = (TextView) activity.findViewById(R.id.setting_logout_text);
                tv.setText(activity.getString(R.string.setting_page_user_tv_logout));
            } else {
                activity.findViewById(R.id.setting_logout).setVisibility(View.GONE);
                TextView tv = (TextView) activity.findViewById(R.id.setting_logout_text);
                tv.setText(activity.getString(R.string.setting_page_user_tv_login));
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (null == view) {
            return;
        }
        Context context = view.getContext();
        // Assumes every clicked view belongs to an Activity, since the back, welcome and logout
        // cases call Activity methods on it.
        Activity activity = (Activity) context;
        Intent intent = new Intent();
        if (null != context) {
            switch (view.getId()) {
                case R.id.topbar_back:
                    activity.finish();
                    break;

                case R.id.setting_web:
                    intent.setClass(context, PanoBrowserActivity.class);
                    intent.putExtra("url", "http://panorama.example?isapp=1");
                    if (null != context) {
                        context.startActivity(intent);
                    }
                    break;

                case R.id.setting_checkupdate:
                    // The dialog is shown only when checkUpdate returns true. It is closed when
                    // the result event arrives through cancelProgress.
                    if (updater.checkUpdate()) {
                        progressDialog.show();
                    }
                    break;

                case R.id.setting_welcome:
                    activity.startActivity(new Intent(activity, WelcomeActivity.class));
                    break;

                case R.id.setting_logout:
                    // The same row either logs out (unregisters push, then resets the profile) or
                    // opens the login screen. The row is refreshed afterward in both cases.
                    if (ProfileManager.getInstance().checkLogin()) {
                        PushManager.getInstance().logoutPush();
                        ProfileManager.getInstance().reset();
                    } else {
                        openLogin(context);
                    }
                    updateLogoutButton(activity);
                    break;
            }
        }
    }

    private void openLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    public void cancelProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    public boolean isUpdateEvent(TextInfo event) {
        // An event counts as an update result when its text matches the checker's tag.
        return event.text.contentEquals(UpdateChecker.TAG);
    }

    public void onUpdateEvent(final Activity activity, TextInfo event) {
        // Only size 1 is handled. Any other size is ignored.
        switch (event.size) {
            case 1:
                handleUpdateResult(activity, event);
                break;
        }
    }

    private void handleUpdateResult(final Activity activity, TextInfo event) {
        cancelProgress();
        if (null != activity) {
            // count -1 means a network failure, 0 means already up to date, and 1 means a new
            // version was found. Other values show nothing.
            switch (event.count) {
                case -1:
                    ToastUtil.show(activity, "网络连接异常，请稍后重试");
                    break;

                case 0:
                    ToastUtil.show(activity, "您已经是最新版本!");
                    break;

                case 1:
                    // The title is the checker's tip, or a default prefix when the tip is empty,
                    // followed by the new version.
                    String s = TextUtils.isEmpty(updater.getTip()) ? ("检测到新版本 ")
                            : updater.getTip();
                    new AlertDialog.Builder(activity).setTitle(s + updater.getVersion())
                            .setMessage(updater.getDesc())
                            .setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    final Intent intent = new Intent();
                                    // A VIEW intent on the update URL hands the download to
                                    // whichever app handles that URL.
                                    intent.setAction("android.intent.action.VIEW");
                                    intent.setData(Uri.parse(updater.getUrl()));
                                    activity.startActivity(intent);
                                }
                            }).setNegativeButton("取消升级", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                    break;
            }
        }
    }
}
