/*
 * Shows a list of tasks with pull-up paging, an empty-state panel and a long-press give-up dialog.
 * onCreate wires the views, registers taskListener with the MyTaskManager singleton and starts the
 * first load; the manager answers through taskListener, which fills taskAdapter page by page or
 * reports failure. UI work from those callbacks goes through handler messages into
 * dispatchMessage, and list mode changes are posted to the list view. A successful give-up is
 * broadcast on EventBus as a PathHolder carrying the job id, and the job's rows are then removed
 * from the local database.
 */
package com.baidu.panocam.app.activity.task.mytask;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.util.Logger;
import com.baidu.common.util.NetworkUtil;
import com.baidu.common.util.ToastUtil;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.BaseActivity;
import com.baidu.panocam.app.activity.task.list.TaskListAdapter;
import com.baidu.panocam.app.activity.task.model.TaskInfo;
import com.baidu.panocam.app.event.NameHolder;
import com.baidu.panocam.app.event.PathHolder;
import com.baidu.panocam.app.event.SelectionHolder;
import com.baidu.panocam.app.view.dialog.LoadingDialog;
import com.baidu.panocam.app.view.pulltorefreshlistview.PullToRefreshBase;
import com.baidu.panocam.app.view.pulltorefreshlistview.PullToRefreshListView;
import com.baidu.panocam.middleframe.database.DatabaseManager;

import de.greenrobot.event.EventBus;

import java.util.List;

public class MyTaskActivity extends BaseActivity {

	/** 日志标签 */
	private static final String TAG = MyTaskActivity.class.getSimpleName();

	private Context context;

	private View backButton; // 返回按钮
	private PullToRefreshListView taskListView; // 我的任务列表
	private TaskListAdapter taskAdapter; // 列表适配器

	private View emptyView; // 空数据页面
	private ImageView emptyIcon; // 空界面图标
	private TextView emptyInfo; // 空界面信息
	private View refreshButton; // 刷新按钮
	private View gotoSquareButton; // 去任务广场按钮
	private LoadingDialog statusView; // 状态视图

	/**
	 * Message codes handled by dispatchMessage; sending them through handler runs the UI work on
	 * the thread that owns handler.
	 */
	public final int MSG_TOAST = 0x0000; // toast提示
	public final int MSG_SHOW_LOADING = 0x0001; // 显示加载
	public final int MSG_LOAD_FAILED = 0x0002; // 加载失败
	public final int MSG_HIDE_LOADING = 0x0004; // 隐藏加载对话框
	public final int MSG_NO_NETWORK = 0x0005; // 无网络通知我的任务界面显示
	public final int MSG_NO_TASK = 0x0006; // 无任务

	/** 事件处理器 */
	MyTaskListener taskListener = new MyTaskListener() {

		@Override
		public void onTaskPageLoaded(List<TaskInfo> lstData, int totalPage,
				int nowPage) {
			// 停止刷新列表
			stopRefreshing();

			// 追加新数据到列表
			switch (totalPage) {
			// A total of 0 pages means there are no tasks, so the empty panel switches to its
			// no-task state.
			case 0:
				handler.sendEmptyMessage(MSG_NO_TASK);
				break;
			// With exactly one page the adapter's items are replaced; when there are more pages,
			// each page received is appended.
			case 1:
				taskAdapter.setItems(lstData);
				break;
			default:
				taskAdapter.appendItems(lstData);
				break;
			}

			// 判断是否可以获取更多数据
			if (totalPage == nowPage + 1) {
				// The check treats nowPage as a zero-based index: with totalPage 3, nowPage 2 is
				// the last page and pull-up loading is turned off.
				disableLoadMore();
			}

		}

		// The job id is broadcast first so list rows can change state, then the job's rows are
		// deleted from the local database.
		@Override
		public void onJobGivenUp(String jobid) {
			// 通知页面显示修改了任务状态
			postGiveUpEvent(jobid);
			// 移除已放弃任务
			DatabaseManager.getInstance().deleteTasksByJobId(jobid);
		}

		@Override
		public void onJobGiveUpFailed(String jobid, String msg) {
			// Looks up the adapter row by job id only to put the task's name in the failure toast.
			TaskInfo info = taskAdapter.findTaskByJobId(jobid);
			showToast("任务“" + info.getName() + "”放弃失败，因为" + msg);
		}

		@Override
		public void onLoadFailed(String errMsg) {
			// 加载失败
			Logger.log(TAG, " 请求我的任务出错: " + errMsg);
			// MSG_LOAD_FAILED turns pull-up off and shows an error toast; stopRefreshing then
			// hides the loading dialog and ends the refresh animation.
			handler.sendEmptyMessage(MSG_LOAD_FAILED);
			stopRefreshing();
		}
	};

	PullToRefreshBase.OnRefreshListener2 refreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Pull-up either loads the next page or re-requests the list; without network it only
			// toasts and ends the refresh so the spinner does not stay open.
			if (NetworkUtil.isNetworkAvailable(context)) {
				refreshTasks();
			} else {
				showToast("网络不可用，请稍候重试");
				stopRefreshing();
			}
		}
	};

	/** 点击事件监听器 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.topbar_back: // 返回
				finish();
				break;
			case R.id.bn_empty_refresh: // 刷新
				// The empty panel's refresh button reruns the full first load, including its
				// network check.
				loadTasks();
				break;
			case R.id.bn_empty_gosqura: // 去任务广场
				openTaskSquare();
				break;
			default:
				break;
			}
		}
	};

	AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The adapter index is position - 1 because the list's row positions count one row
			// ahead of the adapter's first item.
			final TaskInfo taskInfo = taskAdapter.getTaskAt(position - 1);
			// Only tasks whose isFinished() returns true get the give-up dialog; every other task
			// gets a toast and nothing is sent.
			if (taskInfo.isFinished()) {
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
				final AlertDialog mDialog = mBuilder.create();
				// The dialog is shown first, and its window content is then replaced with the
				// inflated give-up layout.
				mDialog.show();
				LayoutInflater inflater = LayoutInflater.from(context);
				final View mDialogView = inflater.inflate(
						R.layout.task_giveup_dialog, null);
				mDialogView.findViewById(R.id.task_giveup_tv)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The manager is asked to drop the task by task id; the result
								// comes back through onJobGivenUp or onJobGiveUpFailed, while the
								// dismiss is posted to the dialog view's queue.
								MyTaskManager.getInstance(context).dropTask(
										taskInfo.getTaskId());
								mDialogView.post(new Runnable() {
									@Override
									public void run() {
										mDialog.dismiss();
									}
								});
							}
						});
				mDialog.getWindow().setContentView(mDialogView);
			} else {
				ToastUtil.show(context, "该任务状态无法放弃~");
			}
			return true;
		}
	};

	/** 消息处理器 */
	public final Handler handler = new Handler() {
		// Created as a field initializer, so it is bound to the thread that constructs the
		// activity; each message is passed on to dispatchMessage.
		public void handleMessage(Message message) {
			super.handleMessage(message);
			MyTaskActivity.this.dispatchMessage(message);
		}
	};

	/**
	 * 状态视图返回键监听对象
	 * 
	 */
	LoadingDialog.OnBackPressedListener statusListener = new LoadingDialog.OnBackPressedListener() {

		@Override
		public void onBackPressed() {
			// Pressing back while the loading dialog is up closes the whole activity.
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		setContentView(R.layout.layout_activity_mytask);

		backButton = findViewById(R.id.topbar_back);

		taskListView = (PullToRefreshListView) findViewById(R.id.lv_mytask_list);
		taskListView.setShowIndicator(false);
		
		// The empty panel is inflated without a parent and handed to setEmptyView, so it appears
		// only while the adapter has no items; its two buttons share clickListener.
		emptyView = LayoutInflater.from(context).inflate(
				R.layout.mytask_empty_view, null);
		emptyIcon = (ImageView) emptyView
				.findViewById(R.id.iv_empty_view_icon);
		emptyInfo = (TextView) emptyView
				.findViewById(R.id.tv_empty_view_info);
		refreshButton = emptyView
				.findViewById(R.id.bn_empty_refresh);
		gotoSquareButton = emptyView
				.findViewById(R.id.bn_empty_gosqura);
		
		statusView = new LoadingDialog(this);
		statusView.setBackListener(statusListener);

		backButton.setOnClickListener(clickListener);
		refreshButton.setOnClickListener(clickListener);
		gotoSquareButton.setOnClickListener(clickListener);

		taskAdapter = new TaskListAdapter();
		taskAdapter.setReadOnly();

		taskListView.setAdapter(taskAdapter);
		taskListView.setOnRefreshListener(refreshListener);
		taskListView.setEmptyView(emptyView);

		// The long-press listener goes on the inner ListView returned by getRefreshableView.
		taskListView.getRefreshableView()
				.setOnItemLongClickListener(longClickListener);

		// 注册监听器
		MyTaskManager.getInstance(this).setListener(taskListener);
		
		// 加载任务
		loadTasks();
	}

	// 加载任务列表
	private void loadTasks() {

		// 检查网络连接状态，如果未连接给出提示
		if (NetworkUtil.isNetworkAvailable(this.context)) {
			// 显示加载动画
			handler.sendEmptyMessage(MSG_SHOW_LOADING);
			// 请求我的任务
			requestMyTasks();
		} else {
			// 无网络连接
			handler.sendEmptyMessage(MSG_NO_NETWORK);
			// 隐藏加载动画
			handler.sendEmptyMessage(MSG_HIDE_LOADING);

		}
	}

	/**
	 * 调度执行消息队列中的消息
	 * 
	 * @param message
	 *            消息对象
	 */
	public void dispatchMessage(Message message) {
		// MSG_SHOW_LOADING re-enables pull-up before showing the dialog, so a mode disabled by an
		// earlier load does not carry into a new one.
		switch (message.what) {
		case MSG_TOAST:
			ToastUtil.show(context, message.getData().getString("content"));
			break;
		case MSG_SHOW_LOADING:
			// 显示加载动画
			enableLoadMore();
			statusView.show();
			break;
		case MSG_LOAD_FAILED:
			// 禁止加载更多
			disableLoadMore();
			ToastUtil.show(context, "获取我的任务出错");
			break;
		case MSG_HIDE_LOADING:
			// 隐藏加载动画
			statusView.hide();
			break;
		case MSG_NO_NETWORK:
			showNoNetwork();
			break;
		case MSG_NO_TASK:
			showNoTask();
			break;
		default:
			break;
		}
	}

	// 请求我的任务
	private void requestMyTasks() {

		// Triggers a full list refresh; the pages arrive later through
		// taskListener.onTaskPageLoaded.
		MyTaskManager.getInstance(this).refreshTaskList();

	}

	/**
	 * The job id travels in PathHolder's path field.
	 */
	private void postGiveUpEvent(String jobId) {
		PathHolder giveupEvent = new PathHolder();
		giveupEvent.path = jobId;
		EventBus.getDefault().post(giveupEvent);
	}

	/**
	 * Pull-up continues paging while the manager reports a next page and falls back to a full
	 * refresh once paging is exhausted.
	 */
	private void refreshTasks() {
		// 请求我的任务
		if (MyTaskManager.getInstance(context).hasNextPage()) {
			MyTaskManager.getInstance(context).loadNextPage();
		} else {
			requestMyTasks();
		}
	}

	/**
	 * The loading dialog is hidden through handler and onRefreshComplete is posted to the list, so
	 * both run on the UI thread whichever thread calls this.
	 */
	private void stopRefreshing() {
		// 隐藏加载动画
		handler.sendEmptyMessage(MSG_HIDE_LOADING);
		// 停止刷新列表
		taskListView.post(new Runnable() {
			@Override
			public void run() {
				taskListView.onRefreshComplete();
			}
		});
	}

	/** 显示没有网络提示 */
	private void showNoNetwork() {
		// 显示"网络不可用，请稍候重试"+ 无网络图标
		if (refreshButton.getVisibility() == View.VISIBLE) {
			// A visible refresh button means the panel already shows the no-network state, so only
			// a toast is added.
			showToast("当前网络不可用，请稍候重试");
		} else {
			disableLoadMore();
			emptyIcon.setBackgroundResource(R.drawable.image_mytask_no_network);
			emptyInfo.setText("当前网络不可用，请稍候重试");
			refreshButton.setVisibility(View.VISIBLE);
			gotoSquareButton.setVisibility(View.GONE);
		}
	}

	private void disableLoadMore() {
		// Mode changes are posted to the list view so they run on its thread even when triggered
		// from manager callbacks; DISABLED stops pull-up and PULL_FROM_END allows it.
		taskListView.post(new Runnable() {
			@Override
			public void run() {
				taskListView.setMode(PullToRefreshBase.Mode.DISABLED);
			}
		});
	}

	private void enableLoadMore() {
		taskListView.post(new Runnable() {
			@Override
			public void run() {
				taskListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
			}
		});
	}

	/** 显示没有任务提示 */
	private void showNoTask() {
		// 显示"你还没有领取任务呢，去任务广场看看吧~"+ 无任务图标
		disableLoadMore();
		emptyIcon.setBackgroundResource(R.drawable.image_mytask_no_task);
		emptyInfo.setText("你还没有领取任务呢，去任务广场看看吧~");
		refreshButton.setVisibility(View.GONE);
		gotoSquareButton.setVisibility(View.VISIBLE);
	}

	/** 自动跳转到任务广场 */
	private void openTaskSquare() {
		// Posts a SelectionHolder with selectedIndex 2 for whatever listens for it, then closes
		// this screen.
		SelectionHolder event = new SelectionHolder();
		// 选中任务广场
		event.selectedIndex = 2;
		EventBus.getDefault().post(event);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (statusView != null) {
			statusView.hide();
		}
		// Detaches the listener so later manager callbacks no longer reach this destroyed
		// activity.
		MyTaskManager.getInstance(this).setListener(null);
		super.onDestroy();
	}


	/** 更新对应任务的状态，刷新界面 */
	public void onEventMainThread(NameHolder nameHolder) {
		// Finds the row by the job id carried in NameHolder.name, sets its state to 4 and redraws
		// the list.
		TaskInfo task = taskAdapter.findTaskByJobId(nameHolder.name);
		task.setState(4);
		taskAdapter.notifyDataSetChanged();
	}

	private void showToast(String content) {
		// The text is stored under "content" in the message bundle, the key the MSG_TOAST case
		// reads back; this lets any thread request a toast.
		Message message = handler.obtainMessage();
		message.what = MSG_TOAST;
		Bundle data = message.getData();
		data.putString("content", content);
		message.setData(data);
		handler.sendMessage(message);
	}

	/** 响应任务放弃事件，更新列表项状态 */
	public void onEventMainThread(PathHolder pathHolder) {
		// Null events and events without a path are ignored; otherwise updateItemState is called
		// with false for that job id.
		if (null != pathHolder && null != pathHolder.path) {
			taskAdapter.updateItemState(pathHolder.path, false);
		}
	}

}
