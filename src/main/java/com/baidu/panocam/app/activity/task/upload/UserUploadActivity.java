/*
 * Lists one user's albums in a pull-to-load list, under a header with the user's name, counts and
 * head icon. The user id comes from the intent extra set by start, and onCreate hands it to the
 * adapter, which starts loading. Results arrive as TaskListEvent pages and as a TaskInfoEvent.
 * Pages append items and set whether pulling from the end is allowed; the info event fills the
 * header and starts the head icon load. Tapping an item opens the album detail, choosing the owner
 * or visitor variant by comparing names.
 */
package com.baidu.panocam.app.activity.task.upload;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.baidu.common.util.ToastUtil;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.BaseActivity;
import com.baidu.panocam.app.activity.account.ProfileManager;
import com.baidu.panocam.app.activity.detail.AlbumDetailActivity;
import com.baidu.panocam.app.activity.task.event.TaskInfoEvent;
import com.baidu.panocam.app.activity.task.event.TaskListEvent;
import com.baidu.panocam.app.activity.task.model.PhotoItem;
import com.baidu.panocam.app.view.HeaderIv;
import com.baidu.panocam.app.view.layout.Header2TitleRelativeLayout;
import com.baidu.panocam.app.view.pano2d.OrientationSensor;
import com.baidu.panocam.app.view.pulltorefreshlistview.PullToRefreshBase;
import com.baidu.panocam.app.view.pulltorefreshlistview.PullToRefreshListView;

/**
 * 某个用户的作品列表页
 */
public class UserUploadActivity extends BaseActivity{
    private PullToRefreshListView listView;
    private UserUploadAdapter adapter;

    private TextView userNameView, workNumView, lookNumView;
    private HeaderIv headerView;
    private Header2TitleRelativeLayout headerLayout;
    private HeadIconLoader headIconLoader;
    /**
     * The extra key is the class's simple name; start writes it and onCreate reads it, so both
     * must use this constant.
     */
    private static final String EXTRA_PAI_UID=UserUploadActivity.class.getSimpleName();
    private String paiUid="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myupload);
        // Replaces the empty default; with no extra this becomes null and is still passed to the
        // adapter.
        paiUid = getIntent().getStringExtra(EXTRA_PAI_UID);
        headIconLoader = new HeadIconLoader();
        initViews();
        OrientationSensor.getInstance().bindActivity(this);
    }

    private void initViews() {
        headerLayout = (Header2TitleRelativeLayout) findViewById(R.id.ht_layout);

        headerView = (HeaderIv) findViewById(R.id.user_upload_user_header);
        workNumView = (TextView) findViewById(R.id.user_info_work_num);
        lookNumView = (TextView) findViewById(R.id.user_info_look_num);
        userNameView = (TextView) findViewById(R.id.user_upload_user_name);
        View backIconLayout = findViewById(R.id.header_container_back);
        backIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView= (PullToRefreshListView) findViewById(R.id.user_upload_lv);
        listView.setShowIndicator(false);
        listView.setOnRefreshListener(refreshListener);
        adapter = new UserUploadAdapter(this, listView.getRefreshableView());
        // Loading starts before setAdapter; results reach the list only through the event handlers
        // below.
        adapter.loadAlbum(paiUid);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts one so that list position 1 maps to adapter item 0; the code treats
                // the first list row as not belonging to the adapter.
                PhotoItem item = (PhotoItem) adapter.getItem(position - 1);

                // The owner check compares the displayed name with the logged-in profile name, so
                // it relies on a TaskInfoEvent having filled userNameView first.
                if (userNameView.getText().toString().equals(ProfileManager.getInstance().getUserName())) {
                    AlbumDetailActivity.startMyself(UserUploadActivity.this,item.getJobId(),paiUid);

                } else {
                    AlbumDetailActivity.startWithIcon(UserUploadActivity.this,item.getJobId(),paiUid,false);
                }
            }
        });
    }

    PullToRefreshBase.OnRefreshListener refreshListener = new PullToRefreshBase.OnRefreshListener() {
        @Override
        public void onRefresh(PullToRefreshBase refreshView) {
            // A pull from the end asks the adapter for the next page, not for a fresh first page.
            adapter.reload();
        }
    };

    public void onEventMainThread(TaskListEvent event){
        // Ends any refresh animation first, for every status including unknown ones, so the list
        // does not stay in the refreshing state.
        stopRefreshing();

        switch (event.status) {
            // load failed
            case -1:
                ToastUtil.show(this, event.message + "，请稍候重试");
                enablePullFromEnd();
                break;

            // page loaded, more may follow
            case 0:
                // tasks is passed here without a null check; appendItems itself skips a null list.
                adapter.appendItems(event.tasks);
                enablePullFromEnd();
                break;
            // last page
            case 1:
                if (event.tasks != null && event.tasks.size() > 0) {
                    adapter.appendItems(event.tasks);
                }
                // After the last page or an empty result, pulling is switched off so no further
                // page is requested.
                disableRefresh();
                break;
            // no albums at all
            case 2:
                ToastUtil.show(this, "还没有相册哦，快去拍照上传吧");
                disableRefresh();
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(TaskInfoEvent event){
        // Only status 0 updates the header; any other status leaves it unchanged.
        if (event.status == 0) {
            workNumView.setText(event.picNum);
            userNameView.setText(event.name);
            lookNumView.setText(event.picClicks);
            // The Handler is created here, on the main thread where this handler runs, so the
            // loader's view updates are posted back to it. Type 0 picks the large-icon folder.
            headIconLoader.load(new Handler(), event.headImg, headerView, 0);
        }
    }

    private void disableRefresh() {
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    private void enablePullFromEnd() {
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
    }

    private void stopRefreshing() {
        if (listView.isRefreshing()) {
            listView.onRefreshComplete();
        }
    }


    // lifecyle
    @Override
    protected void onResume() {
        super.onResume();

        // Forwards lifecycle calls to the adapter and to the orientation sensor bound in onCreate.
        adapter.onResume();
        OrientationSensor.getInstance().resume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        adapter.onPause();
        OrientationSensor.getInstance().pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        adapter.onDestroy();
    }


    /**
     * Entry point for other screens: stores the user id under EXTRA_PAI_UID and starts this
     * activity from the given context.
     */
    public static final void start(Context context, String paiUid) {
        Intent intent = new Intent();
        intent.setClass(context,UserUploadActivity.class);
        intent.putExtra(EXTRA_PAI_UID, paiUid);
        context.startActivity(intent);
    }
}
