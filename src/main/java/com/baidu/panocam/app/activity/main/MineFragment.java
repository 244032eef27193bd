/*
 * Builds the "mine" page: a profile header (avatar, name, message count, score, rank), a
 * task-count badge and rows for tasks, uploads, mall, help/feedback and settings. createView
 * inflates the layout and wires several pieces: a UserInfoListener that MyTaskManager calls with
 * counts, a ProfileManager avatar callback, touch listeners that tint row labels while pressed,
 * and this fragment as the shared click listener. Each time the page becomes visible it refreshes
 * the login header, the feedback badge and the task info, and starts page statistics; onInvisible
 * ends them. Rows needing an account open LoginActivity when ProfileManager reports no login.
 * onDestroy detaches the ProfileManager and MyTaskManager callbacks.
 */
package com.baidu.panocam.app.activity.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.util.Logger;
import com.baidu.common.util.ToastUtil;
import com.baidu.mobstat.StatService;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.account.ProfileManager;
import com.baidu.panocam.app.activity.login.LoginActivity;
import com.baidu.panocam.app.activity.msgcenter.MsgCenterActivity;
import com.baidu.panocam.app.activity.setting.SettingActivity;
import com.baidu.panocam.app.activity.task.mytask.MyTaskActivity;
import com.baidu.panocam.app.activity.task.mytask.MyTaskManager;
import com.baidu.panocam.app.activity.task.upload.UserUploadActivity;
import com.baidu.panocam.app.activity.webview.PanoBrowserActivity;
import com.baidu.panocam.app.event.TagHolder;
import com.baidu.panocam.middleframe.api.UrlConfig;
import com.baidu.panocam.middleframe.share.ShareHelper;
import com.baidu.panocam.middleframe.util.BitmapUtil;
import com.baidu.panocam.middleframe.util.StorageManager;
import com.baidu.ufosdk.b_2;

/**
 * 我的fragment
 */
public class MineFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = MineFragment.class.getSimpleName();
    /**
     * Set from the paiuid given to onUserInfo; stays null until the first callback, and the upload
     * row needs it.
     */
    private String userId;
    /**
     * Built in createView with a version-check message; the dismiss in onDestroy is the only other
     * place it is used.
     */
    private ProgressDialog loadingDialog;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        Logger.log(TAG, " onCreateView");
        rootView = inflater.inflate(R.layout.activity_mine, container, false);
        // Created on the thread running createView, so runnables posted from the avatar callback
        // run there and may update the ImageView whatever thread ProfileManager calls back on.
        final Handler handler = new Handler();
        final TextView tvMyTaskNum = (TextView) rootView.findViewById(R.id.my_task_num);
        userInfoListener = new UserInfoListener() {
            @Override
            public void onMessage(String message) {
            }

            // A task count of 0 or less hides the badge, and anything higher shows it. The header
            // counters and rank text are overwritten on each call; for example, rank 3 displays as
            // "3级".
            @Override
            public void onUserInfo(int msgCount, int score, int myTaskNum, int rank, String rankname, String paiuid) {
                userId = paiuid;
                tvMyTaskNum.setText(Integer.toString(myTaskNum));
                if (myTaskNum > 0) {
                    tvMyTaskNum.setVisibility(View.VISIBLE);
                } else {
                    tvMyTaskNum.setVisibility(View.GONE);
                }
                ((TextView) rootView.findViewById(R.id.drawer_user_info_msg_tv)).setText(Integer.toString(msgCount));
                ((TextView) rootView.findViewById(R.id.drawer_user_info_score_tv)).setText(Integer.toString(score));
                ((TextView) rootView.findViewById(R.id.user_info_rank)).setText(rank + "级");
                ((TextView) rootView.findViewById(R.id.user_info_rankname)).setText(rankname);

            }
        };
        final ImageView iv = (ImageView) rootView.findViewById(R.id.album_setup_head);
        ProfileManager.IconCallback callback = new ProfileManager.IconCallback() {
            @Override
            public void onIconLoaded(final Bitmap bitmap) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Fades the avatar in from 20% to full opacity over 500 ms; the failure
                        // path below does the same with the default login icon.
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0.2f, 1f);
                        alphaAnimation.setDuration(500);
                        iv.setAnimation(alphaAnimation);
                        iv.setImageBitmap(bitmap);

                    }
                });
            }

            @Override
            public void onIconFailed() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0.2f, 1f);
                        alphaAnimation.setDuration(500);
                        iv.setAnimation(alphaAnimation);
                        iv.setImageResource(R.drawable.icon_login);

                    }
                });
            }
        };
        // Shows the default login icon at once, before ProfileManager has had a chance to deliver
        // a loaded portrait.
        callback.onIconFailed();
        // Registers the avatar callback with ProfileManager; onDestroy calls clearCallback to undo
        // this.
        ProfileManager.getInstance().init(getActivity(), callback);

        View btn_login = rootView.findViewById(R.id.setup_login);
        final View btnMyTask = rootView.findViewById(R.id.setup_my_task);
        final TextView tvMyTask = (TextView) btnMyTask.findViewById(R.id.setup_my_task_text);
        // Each touch listener only recolors its label and returns false, so the touch is not
        // consumed and the click listener set below still fires.
        btnMyTask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                tintTabText(tvMyTask, motionEvent.getAction());
                return false;
            }
        });

        View btnMyUpload = rootView.findViewById(R.id.setup_my_upload);
        final TextView tvMyUpload = (TextView) btnMyUpload.findViewById(R.id.setup_my_upload_text);
        btnMyUpload.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                tintTabText(tvMyUpload, motionEvent.getAction());
                return false;
            }
        });


        View btnMall = rootView.findViewById(R.id.setup_mall);
        final TextView tvMall = (TextView) btnMall.findViewById(R.id.setup_mall_text);
        btnMall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                tintTabText(tvMall, motionEvent.getAction());
                return false;
            }
        });

        View btnHelpAndFeedBack = rootView.findViewById(R.id.setup_help_feedback);
        final TextView tvHelpAndFeedback = (TextView) btnHelpAndFeedBack.findViewById(R.id.setup_help_feedback_text);
        btnHelpAndFeedBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                tintTabText(tvHelpAndFeedback, motionEvent.getAction());
                return false;
            }
        });

        final View btn_setting = rootView.findViewById(R.id.setup_setting);
        final TextView tv_setting = (TextView) btn_setting.findViewById(R.id.setup_tv_setting);
        btn_setting.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                tintTabText(tv_setting, motionEvent.getAction());
                return false;
            }
        });

        // All clickable rows share onClick, which dispatches on the view id.
        rootView.findViewById(R.id.drawer_user_info_msg_container).setOnClickListener(this);
        rootView.findViewById(R.id.drawer_user_info_score_container).setOnClickListener(this);
        btn_login.setOnClickListener(this);
        btn_setting.setOnClickListener(this);
        btnMyTask.setOnClickListener(this);
        btnMall.setOnClickListener(this);
        btnMyUpload.setOnClickListener(this);
        btnHelpAndFeedBack.setOnClickListener(this);

        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setMessage("正在检查新版本");
        loadingDialog.setCancelable(true);
        ShareHelper.share("pv", 1, false);
        return rootView;
    }

    /**
     * Every action other than UP or CANCEL, such as DOWN or MOVE, applies the focus color. The
     * label therefore stays highlighted while the finger is down and returns to black on release
     * or when the gesture is cancelled. A null view is ignored.
     */
    private void tintTabText(TextView tv, int action) {
        if (tv != null) {
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                // 未松开
                tv.setTextColor(tv.getResources().getColor(R.color.setup_tv_focus));
            } else {
                // 松开或取消
                tv.setTextColor(tv.getResources().getColor(android.R.color.black));
            }
        }
    }

    @Override
    protected void onVisible() {
        Logger.log(TAG, " onVisible");

        // The login header is set synchronously, the feedback badge is filled in from a worker
        // thread, and task counts arrive later through userInfoListener.
        updateUserInfo(getActivity());
        loadFeedbackBadge(getActivity());

        loadTaskInfo(getActivity());

        // Paired with onPageEnd in onInvisible, both keyed by this class's simple name.
        StatService.onPageStart(getActivity(), this.getClass().getSimpleName());
    }


    /**
     * Calls b_2.c() on a new thread, then switches back with runOnUiThread before touching the
     * badge view, since views may only be changed on the UI thread.
     */
    private void loadFeedbackBadge(final FragmentActivity activity) {
        final TextView ufo_msg = (TextView) getActivity().findViewById(R.id.feedback_and_help_msg);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String msgFlag = b_2.c();
                Logger.log(TAG, " msg = " + msgFlag);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // An empty result or a number of 0 or less hides the badge, and INVISIBLE
                        // keeps its layout space. For example, "2" shows it.
                        if (TextUtils.isEmpty(msgFlag)
                                || Integer.valueOf(msgFlag) <= 0) {
                            ufo_msg.setVisibility(View.INVISIBLE);
                        } else {
                            ufo_msg.setVisibility(View.VISIBLE);
                        }

                    }
                });
            }
        }).start();
    }


    /**
     * Reloads only the task info; the login header and feedback badge wait for the next onVisible.
     */
    public void refreshPage(Activity activity) {
        loadTaskInfo(activity);
    }

    private void loadTaskInfo(Activity activity) {
        // The listener is set before the refresh so the refreshed counts reach this page's views.
        MyTaskManager.getInstance(activity).setStatusListener(userInfoListener);
        MyTaskManager.getInstance(activity).refreshTaskList();
    }


    @Override
    protected void onInvisible() {
        Logger.log(TAG, " onInvisible");
        StatService.onPageEnd(getActivity(), this.getClass().getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.log(TAG, " onDestroy");
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // Drops the avatar callback so ProfileManager no longer holds views of this destroyed
        // page.
        ProfileManager.getInstance().clearCallback();
        // Releases the listener registered with MyTaskManager in loadTaskInfo.
        if (getActivity() != null) {
            MyTaskManager.getInstance(getActivity()).setStatusListener(null);
        }

    }

    /**
     * Assigned in createView, handed to MyTaskManager by loadTaskInfo, and cleared there again in
     * onDestroy.
     */
    private UserInfoListener userInfoListener = null;

    // 反馈SDK只在第一次打开时配置
    boolean feedbackAllowed = true;

    /**
     * Looks views up through the activity rather than rootView, and does nothing if the activity
     * is null. When logged in it shows the rank row, the user name and the info container, then
     * sets the task badge from its current text. When logged out it shows "未登录" and hides the rank
     * row, the container and the badge.
     */
    private void updateUserInfo(Activity activity) {
        if (activity != null) {
            final TextView tvUsername = (TextView) activity.findViewById(R.id.setup_login_username);
            final View rlUserInfo = activity.findViewById(R.id.setup_user_info_container);
            final TextView tvMyTaskNum = (TextView) activity.findViewById(R.id.my_task_num);
            final View rankInfo = activity.findViewById(R.id.ll_userinfo_rank);
            if (ProfileManager.getInstance().checkLogin()) {
                rankInfo.setVisibility(View.VISIBLE);
                tvUsername.setText(ProfileManager.getInstance().getUserName());
                rlUserInfo.setVisibility(View.VISIBLE);

                // The badge text is whatever the latest onUserInfo wrote; "0" hides it and "5"
                // shows it. Text that does not parse is caught and leaves the visibility
                // unchanged.
                String str = tvMyTaskNum.getText().toString();
                try {
                    int i = Integer.valueOf(str);
                    if (i == 0) {
                        tvMyTaskNum.setVisibility(View.GONE);
                    } else {
                        tvMyTaskNum.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }
            } else {
                rankInfo.setVisibility(View.GONE);
                tvUsername.setText("未登录");
                rlUserInfo.setVisibility(View.GONE);
                tvMyTaskNum.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The login, message, upload and task rows require a login; the score, mall, setting and
        // help rows open without one.
        if (v != null) {
            final Context context = v.getContext();
            Intent intent = new Intent();
            if (context != null) {
                switch (v.getId()) {
                    case R.id.setup_login:
                        // Tapping the login row while already logged in does nothing.
                        if (!ProfileManager.getInstance().checkLogin()) {
                            openLogin(context);
                        }
                        break;
                    case R.id.drawer_user_info_msg_container:
                        if (!ProfileManager.getInstance().checkLogin()) {
                            openLogin(context);
                        } else if (context != null) {
                            intent.setClass(context, MsgCenterActivity.class);
                            context.startActivity(intent);
                        }
                        break;
                    // The score counter opens the same mall index page as the mall row.
                    case R.id.drawer_user_info_score_container:
                        if (context != null) {
                            PanoBrowserActivity.startBrowser(context, UrlConfig.getInstance().getMallIndexUrl());
                        }
                        break;
                    case R.id.setup_my_upload:
                        if (!ProfileManager.getInstance().checkLogin()) {
                            openLogin(context);
                        } else if (context != null && !TextUtils.isEmpty(userId)) {
                            UserUploadActivity.start(context, userId);
                        } else {
                            ToastUtil.show(context, "获取用户信息失败");
                        }
                        break;
                    case R.id.setup_my_task:
                        if (!ProfileManager.getInstance().checkLogin()) {
                            openLogin(context);
                        } else if (context != null) {
                            intent.setClass(context, MyTaskActivity.class);
                            context.startActivity(intent);
                        }
                        break;
                    case R.id.setup_mall:
                        if (context != null) {
                            PanoBrowserActivity.startBrowser(context, UrlConfig.getInstance().getMallIndexUrl());
                        }
                        break;
                    case R.id.setup_setting:
                        if (context != null) {
                            intent.setClass(context, SettingActivity.class);
                            context.startActivity(intent);
                        }
                        break;
                    case R.id.setup_help_feedback:
                        if (context != null) {
                            showFeedback(context);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The feedback SDK setup through b_2 runs only on this fragment instance's first call, because
     * feedbackAllowed is cleared at once. The user name and cached portrait are passed only if
     * logged in at that moment. Every call then builds and starts the intent.
     */
    private void showFeedback(Context context) {
        if (feedbackAllowed) {
            feedbackAllowed = false;

            b_2.c("返回");
            b_2.b();
            b_2.a("您的反馈已收到，我们会尽快跟进。");
            b_2.a(10);
            if (ProfileManager.getInstance().checkLogin()) {
                b_2.b(ProfileManager.getInstance().getUserName());
                Bitmap bmp = BitmapUtil.getCachedBitmap(ProfileManager.bigHeadIconPath, ProfileManager.getInstance().getPortraitUrl());
                b_2.a(bmp);
            }
        }

        // Any exception from building or starting the intent is printed and swallowed, so the tap
        // then has no visible effect.
        try {
            Intent intent = b_2.b(context);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void openLogin(Context context) {
        Intent loginIntent = new Intent(context, LoginActivity.class);
        context.startActivity(loginIntent);
    }


    /**
     * Any TagHolder delivered here reloads the task info for the current activity.
     */
    public void onEventMainThread(TagHolder tagHolder) {
        refreshPage((Activity) getActivity());
    }


    /**
     * Set on MyTaskManager through loadTaskInfo; in this fragment only onUserInfo changes the
     * page, and onMessage is left empty.
     */
    public interface UserInfoListener {

        void onMessage(String message);

        void onUserInfo(int msg, int score, int myTaskNum, int rank, String rank_name, String paiuid);

    }


}
