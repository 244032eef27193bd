/*
 * Wires up the message center screen. bindView attaches the back button, creates the list adapter
 * and shares its MsgCenterModel with it, and builds a model callback that shows and hides the
 * loading, no-data and network-error overlays. Page 0 replaces the adapter's contents and later
 * pages are appended, so one model serves the first load, load-more from the adapter and the retry
 * button.
 */
package com.baidu.panocam.app.activity.msgcenter.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.baidu.common.util.ToastUtil;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.msgcenter.model.MsgCenterModel;
import com.baidu.panocam.app.activity.msgcenter.model.MsgInfo;

import java.util.List;

public class MsgCenterController implements View.OnClickListener {

    // 模型
    private MsgCenterModel model = new MsgCenterModel();

    public void onLoadStart() {

    }

    public void onLoadEnd() {

    }

    public void onRefresh() {

    }

    /**
     * 主页面点击事件
     * @param view 被点击按钮
     */
    @Override
    public void onClick(View view) {
        // The clicked view's context is cast to Activity, so this listener fits only views inside
        // an activity; only the back button is handled.
        if(view != null) {
            Activity at = (Activity)view.getContext();
            switch (view.getId()) {
                case R.id.topbar_back:
                    at.finish();
                    break;
            }
        }
    }

    /**
     * Does nothing for a null activity, and expects the layout to contain every id it looks up.
     */
    public void bindView(Activity activity) {
        if(activity != null) {
            activity.findViewById(R.id.topbar_back).setOnClickListener(this);

            ListView lv = (ListView)activity.findViewById(R.id.msg_center_lv);
            final MsgCenterAdapter adapter = new MsgCenterAdapter();
            lv.setAdapter(adapter);
            // Giving the adapter this same model lets its load-more row request pages that come
            // back through the callback below.
            adapter.setHelper(model);

            // 绑定加载页面
            final View vLoading = activity.findViewById(R.id.loading_container);
            // Each overlay gets a show and a hide runnable. The callbacks run them directly
            // instead of posting them, so visibility changes on whatever thread calls the
            // callback.
            final Runnable showLoading = new Runnable() {
                @Override
                public void run() {
                    vLoading.setVisibility(View.VISIBLE);
                }
            };
            final Runnable hideLoading = new Runnable() {
                @Override
                public void run() {
                    vLoading.setVisibility(View.GONE);
                }
            };

            // 绑定网络加载失败页面
            final View vNetError = activity.findViewById(R.id.net_error_container);
            final Runnable showNetError = new Runnable() {
                @Override
                public void run() {
                    vNetError.setVisibility(View.VISIBLE);
                }
            };
            final Runnable hideNetError = new Runnable() {
                @Override
                public void run() {
                    vNetError.setVisibility(View.GONE);
                }
            };

            // 绑定无数据页面
            final View vNoData = activity.findViewById(R.id.no_data_container);
            activity.findViewById(R.id.no_data_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 无数据时关闭页面
                    activity.finish();
                }
            });
            final Runnable showNoData = new Runnable() {
                @Override
                public void run() {
                    vNoData.setVisibility(View.VISIBLE);
                }
            };
            final Runnable hideNoData = new Runnable() {
                @Override
                public void run() {
                    vNoData.setVisibility(View.GONE);
                }
            };

            // 绑定回调
            final MsgCenterModel.Callback callback = new MsgCenterModel.Callback() {
                @Override
                public void onLoadStart() {
                    showLoading.run();
                }

                @Override
                public void onLoadEnd() {
                    hideLoading.run();
                }

                // 处理加载完成回调, 更新界面
                @Override
                public void onPageLoaded(final int pageIndex, List<MsgInfo> lstData) {
                    // A successful page hides both error overlays before the data is handed to the
                    // adapter.
                    hideNetError.run();
                    hideNoData.run();

                    // 更新数据
                    if(pageIndex == 0) {
                        // Page 0 replaces everything, which also covers a retry of the first page.
                        adapter.setData(lstData);
                    }else{
                        adapter.appendData(lstData);
                    }
                }

                @Override
                public void onEmpty(int pageIndex) {
                    hideNetError.run();
                    showNoData.run();
                }

                // 加载失败处理
                @Override
                public void onError(final int pageIndex) {
                    // 如果没有数据则显示网络失败页面, 如果有数据则显示Toast
                    if(adapter.getCount() == 0) {
                        // With no rows shown, a full-screen error offers a retry button that
                        // reloads the failed page index. Its listener is replaced on each failure,
                        // so it retries the latest one. If rows are already present, only a toast
                        // appears and the list stays as it is.
                        hideNoData.run();
                        showNetError.run();
                        activity.findViewById(R.id.net_error_btn).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                model.loadPage(pageIndex);
                            }
                        });
                    }else{
                        ToastUtil.show(activity, "");
                    }
                }

                @Override
                public void onRefresh() {
                    hideNetError.run();
                    showNoData.run();
                }
            };

            // 开始加载
            model.setCallback(callback);
            // setCallback is called before this first load so its results reach the callback.
            model.loadPage(0);
        }
    }
}
