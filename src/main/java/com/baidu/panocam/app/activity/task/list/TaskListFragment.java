/*
 * Shows the task list for the user's city. Each time the fragment becomes visible it prunes taken
 * rows, then loads once per needLoad cycle: first a load with no city, then location, then a
 * reload with the located city. One JobListCallback decides which of the loading, error and empty
 * containers is visible, and a prebuilt dialog leads to city search when location fails while the
 * network is up. City-search results arrive in onActivityResult, and the onEventMainThread
 * handlers remove or re-flag rows by task id through the adapter. needLoad is set back to true
 * only by retryLoad, so tasks are fetched once unless the error screen is retried.
 */
package com.baidu.panocam.app.activity.task.list;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.util.Logger;
import com.baidu.common.util.NetworkUtil;
import com.baidu.mobstat.StatService;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.account.LocationHelper;
import com.baidu.panocam.app.activity.account.ProfileManager;
import com.baidu.panocam.app.activity.main.BaseFragment;
import com.baidu.panocam.app.activity.login.LoginActivity;
import com.baidu.panocam.app.activity.poi.model.CityPoi;
import com.baidu.panocam.app.activity.poi.search.SearchTaskPoiActivity;
import com.baidu.panocam.app.activity.task.job.JobListCallback;
import com.baidu.panocam.app.activity.task.job.CityJobLoader;
import com.baidu.panocam.app.activity.task.model.TaskInfo;
import com.baidu.panocam.app.activity.task.mytask.MyTaskActivity;
import com.baidu.panocam.app.event.NameHolder;
import com.baidu.panocam.app.event.PathHolder;
import com.baidu.panocam.app.event.TitleHolder;
import com.baidu.panocam.app.event.UrlHolder;
import com.baidu.panocam.app.view.dialog.DefaultDialog;

import java.util.List;

/**
 * task list fragment.
 */
public class TaskListFragment extends BaseFragment implements View.OnClickListener {
    private final static String logTag = TaskListFragment.class.getSimpleName();

    private ListView listView;

    private CityJobLoader cityTaskLoader = new CityJobLoader();

    private TaskListAdapter adapter = null;

    private View loadingView, errorView, emptyView;

    private DefaultDialog locateFailedDialog = null;

    /**
     * onActivityResult sets this false for request code 0, and onVisible sets it back to true
     * after one skipped prune.
     */
    boolean refreshOnVisible = true;// 请求码为0的页面返回后,下次显示时不移除已领取的任务

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        Logger.debug(logTag, " onCreateView");
        rootView = inflater.inflate(R.layout.task_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.task_lv);
        adapter = new TaskListAdapter();
        listView.setAdapter(adapter);
        loadingView = rootView.findViewById(R.id.loading_container);
        errorView = rootView.findViewById(R.id.net_error_container);
        emptyView = rootView.findViewById(R.id.no_data_container);

        // Has to run after loadingView is looked up, because the adapter's job callback captures
        // this view.
        adapter.handleJobAction(loadingView);
        emptyView.findViewById(R.id.no_data_btn).setOnClickListener(this);
        errorView.findViewById(R.id.net_error_btn).setOnClickListener(this);

        // Built once with a single button that dismisses the dialog and opens city search for the
        // loader's current city; onFail later shows it.
        locateFailedDialog = new DefaultDialog(getActivity());
        DefaultDialog.ButtonInfo btnModel = new DefaultDialog.ButtonInfo();
        btnModel.text = getString(R.string.locate_failed_dialog_btn_text);
        btnModel.listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                locateFailedDialog.dismiss();
                SearchTaskPoiActivity.start(getActivity(),
                        cityTaskLoader.getCityPoi());
            }
        };
        String text = getString(R.string.locate_failed_dialog_tip_text);
        locateFailedDialog.showOneButton(text, btnModel);

        rootView.findViewById(R.id.topbar_back).setVisibility(View.GONE);
        rootView.findViewById(R.id.topbar_title).setOnClickListener(this);
        rootView.findViewById(R.id.iv_task_square_mytask).setOnClickListener(this);
        return rootView;
    }

    @Override
    protected void onInvisible() {
        Logger.debug(logTag, " onInvisible");
        StatService.onPageEnd(getActivity(), getClass().getSimpleName());
    }

    @Override
    protected void onVisible() {
        Logger.debug(logTag, " onVisible");
        // This is a one-shot skip: after a request-code-0 return the taken rows stay for this
        // display, and pruning resumes the next time.
        if (refreshOnVisible) {
            adapter.removeMarked();
        } else {
            refreshOnVisible = true;
        }

        // A reload is forced only when the error screen is up and the network is back; in any
        // other case loadCityAndTasks does nothing while needLoad is false.
        if (errorView.getVisibility() == View.VISIBLE
                && NetworkUtil.isNetworkAvailable(getActivity())) {
            retryLoad();
        } else {
            loadCityAndTasks();
        }
        StatService.onPageStart(getActivity(), getClass().getSimpleName());
    }

    /**
     * Setting needLoad back to true is what lets loadCityAndTasks run again.
     */
    private void retryLoad() {
        needLoad = true;
        errorView.setVisibility(View.GONE);
        loadCityAndTasks();
    }

    /**
     * Starts true so the first onVisible loads.
     */
    private boolean needLoad = true;

    private void loadCityAndTasks() {
        // Cleared before any work so that repeated onVisible calls start no second load.
        if (needLoad) {
            needLoad = false;
            final JobListCallback callback = new JobListCallback() {
                @Override
                public void onStart() {
                    Logger.debug(logTag, " startLoad");
                    loadingView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                @Override
                public void onLoaded(List<TaskInfo> lst) {
                    Logger.debug(logTag, " onGetData");
                    adapter.setItems(lst);
                    errorView.setVisibility(View.GONE);
                    // A null or empty result shows the empty container in place of the list.
                    if (lst == null || lst.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }

                    loadingView.setVisibility(View.GONE);
                    if (listView != null) {
                        listView.setSelection(0);
                    }
                }

                @Override
                public void onError() {
                    Logger.debug(logTag, " onGetError");
                    loadingView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                }
            };

            // Loads with no city before location starts; onLocated later calls load again with the
            // same callback.
            cityTaskLoader.load(null, callback);
            // The location callback is installed before startLocation, so the first location
            // events reach it.
            LocationHelper.getInstance(getActivity()).setCallback(
                    new LocationHelper.LocationCallback() {
                        @Override
                        public void onStart() {
                            Logger.debug(logTag, " onLoadStart");
                            loadingView.setVisibility(View.VISIBLE);
                            ((TextView) rootView.findViewById(R.id.topbar_title))
                                    .setText(R.string.locate_ing);
                        }

                        @Override
                        public void onStop() {
                            Logger.debug(logTag, " onLoadEnd");
                            loadingView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLocated(CityPoi cityPoi) {
                            Logger.debug(logTag, " onSuccess");
                            showCityTitle(cityPoi);
                            cityTaskLoader.load(cityPoi, callback);
                            cityTaskLoader.fetch(cityPoi);
                        }

                        @Override
                        public void onFail() {
                            Logger.debug(logTag, " onError");
                            showCityTitle(null);
                            // Without location but with network, the empty state and the
                            // city-search dialog appear; with no network, the error screen is
                            // shown, and onVisible retries it once the network returns.
                            if (NetworkUtil.isNetworkAvailable(getActivity())) {
                                loadingView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                                errorView.setVisibility(View.GONE);
                                locateFailedDialog.show();
                            } else {
                                loadingView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.GONE);
                                errorView.setVisibility(View.VISIBLE);
                            }
                        }
                    });

            LocationHelper.getInstance(getActivity()).startLocation();
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug(logTag, " onDestroy");
        super.onDestroy();
        LocationHelper.getInstance(getActivity()).stopLocation();

        locateFailedDialog.dismiss();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            switch (id) {
            // Both the title and the empty-state button open city search, seeded with the loader's
            // current city.
            case R.id.topbar_title:
            case R.id.no_data_btn:
                SearchTaskPoiActivity.start(getActivity(),
                        cityTaskLoader.getCityPoi());
                break;

            case R.id.net_error_btn:
                if (cityTaskLoader != null) {
                    retryLoad();
                }
                break;

            case R.id.iv_task_square_mytask:
                // My Tasks requires a login; without one, LoginActivity opens instead.
                if (!ProfileManager.getInstance().checkLogin()) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    getActivity().startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MyTaskActivity.class);
                    getActivity().startActivity(intent);
                }
                break;

            default:
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(logTag, " onActivityResult");
        if (data != null) {
            // A returned city with no name restarts location; a named city is fetched and shown as
            // the title.
            CityPoi cityPoi = data
                    .getParcelableExtra("KEY_CITY_POI");
            if (cityPoi != null) {
                if (cityPoi.getName() == null) {
                    LocationHelper.getInstance(getActivity()).startLocation();
                } else {
                    cityTaskLoader.fetch(cityPoi);
                    showCityTitle(cityPoi);
                }
            }
        }

        // Request code 0 is the one the adapter uses for row clicks, so coming back from a task's
        // detail screen skips the next prune.
        if (requestCode == 0) {
            refreshOnVisible = false;
        }
    }

    private void showCityTitle(CityPoi cityPoi) {
        TextView tvTitle = (TextView) rootView.findViewById(R.id.topbar_title);
        String name = null;
        if (cityPoi != null) {
            name = cityPoi.getName();
        }

        // A missing city or a city without a name clears the title; otherwise the title is the
        // name plus a trailing space.
        if (name == null) {
            tvTitle.setText("");
        } else {
            tvTitle.setText(name + " ");
        }
    }

    /**
     * The name field carries a task id, and the row with that id is removed.
     */
    public void onEventMainThread(NameHolder event) {
        if (event != null) {
            String jobid = event.name;
            if (jobid != null) {
                adapter.removeByJobId(jobid);
            }
        }
    }

    /**
     * The title field carries a task id, and the row with that id is removed, as for NameHolder.
     */
    public void onEventMainThread(TitleHolder event) {
        if (event != null) {
            String jobid = event.title;
            if (jobid != null) {
                adapter.removeByJobId(jobid);
            }
        }
    }

    /**
     * The path field carries a task id, and the task is marked abandoned; in read-only mode
     * updateItemState removes the row instead.
     */
    public void onEventMainThread(PathHolder event) {
        if (event != null) {
            String jobid = event.path;
            if (jobid != null) {
                adapter.updateItemState(jobid, false);
            }
        }
    }

    /**
     * The url field carries a task id, and the task is marked taken; in read-only mode
     * updateItemState leaves the row as it is.
     */
    public void onEventMainThread(UrlHolder event) {
        if (event != null) {
            String jobid = event.url;
            if (jobid != null) {
                adapter.updateItemState(jobid, true);
            }
        }
    }
}
