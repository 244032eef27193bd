/*
 * Uploads a task's photos on up to two worker threads and separately commits the task to the
 * server. Each worker claims a slot in the static threadSlots array, builds a model-layer uploader
 * with photoProvider and its slot index, and takes photos from the head of waitingPhotos through
 * getPhoto. getPhoto frees the slot when uploading is paused or the queue is empty, and the last
 * slot to be freed reports onAllUploaded. Failed photos are kept in failedPhotos until
 * retryFailedPhotos queues them again; commitTask is independent of the upload threads.
 */
package com.baidu.panocam.app.activity.task.mytask;

import android.content.Context;

import com.baidu.request.ResponseListener;
import com.baidu.util.Logger;
import com.baidu.panocam.app.activity.account.ProfileManager;
import com.baidu.panocam.app.activity.task.model.TaskDto;
import com.baidu.panocam.app.activity.task.model.UploadItem;
import com.baidu.panocam.middleframe.api.PaiApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 任务上传器，多线程上传任务图片并提交到服务器
 * 
 */
public class TaskUploader {

	/**
	 * Marker a slot holds while a worker thread owns it; null marks a free slot.
	 */
	private static String STATUS_UPLOADING = "ing";
	/**
	 * Static, so these slots are shared by every instance; a slot's index is the identifier passed
	 * to its worker and to getPhoto.
	 */
	private static final String[] threadSlots = {
			null,
			null};
	private static int threadCount = threadSlots.length;
	/**
	 * Read by worker threads in getPhoto; when false, each thread gives up its slot at its next
	 * request.
	 */
	private boolean running = true;
	private int uploadedCount = 0; // 实际上传图片数量
	private Context context;
	private UploadCallback listener;
	private TaskDto taskDto;
	private List<UploadItem> waitingPhotos;
	private List<UploadItem> failedPhotos;

	final com.baidu.panocam.app.activity.task.model.TaskUploader.TaskProvider photoProvider = new com.baidu.panocam.app.activity.task.model.TaskUploader.TaskProvider() {

		@Override
		public UploadItem getPhoto(int identifier) {
			// Returns the next queued photo, or null after releasing the caller's slot; locks are
			// taken in the order waitingPhotos, then threadSlots.
			UploadItem temp = null;
			Logger.debug("线程identifier=" + identifier + "获取下一张图片");
			// 返回调用后置为未运行
			if (!running) {
				Logger.debug("线程identifier=" + identifier + "停止运行");
				synchronized (threadSlots) {
					threadSlots[identifier] = null;
					Logger.debug("线程identifier=" + identifier +"清空数组运行标志");
				}
			} else {
				synchronized (waitingPhotos) {
					int size = waitingPhotos.size();
					if (size == 0) {
						synchronized (threadSlots) {
							threadSlots[identifier] = null;
						}
						Logger.debug("队列为空，任务都已经上传");
						// The slot has already been freed above, so the last thread to run out of
						// photos is the one that sees every slot free.
						notifyAllFinishIfNeed();
					} else {
						temp = waitingPhotos.remove(0);
						Logger.debug("线程identifier=" + identifier + "获取下一张图片成功");
					}
				}
			}
			return temp;
		}
	};

	public interface UploadCallback {

		/**
		 * 提交任务成功时执行
		 */
		void onCommitSuccess();

		/**
		 * 所有图片上传完成时执行
		 * 
		 * @param uploadedCount 上传成功的图片数量
		 */
		void onAllUploaded(int uploadedCount);

		/**
		 * 开始上传时执行
		 * 
		 * @param taskId 任务ID
		 */
		void onPhotoStart(long taskId);

		/**
		 * 上传成功时执行
		 * 
		 * @param taskId 任务ID
		 * @param uploadedCount 上传成功的图片数量
		 */
		void onPhotoSuccess(long taskId, int uploadedCount);

		/**
		 * 上传失败时执行
		 * 
		 * @param taskId 任务ID
		 * @param errMsg 错误信息
		 */
		void onPhotoFailed(long taskId, String errMsg);

		/**
		 * 提交失败时执行
		 * 
		 * @param errmsg 错误信息
		 */
		void onCommitFailed(String errmsg);
	}

	/**
	 * Called on worker threads: successes raise uploadedCount, and failed items are kept in
	 * failedPhotos for a later retry.
	 */
	com.baidu.panocam.app.activity.task.model.TaskUploader.UploadCallback uploadCallback = new com.baidu.panocam.app.activity.task.model.TaskUploader.UploadCallback() {

		@Override
		public void onUploadStarted(long taskid) {
			Logger.debug("图片上传开始" + taskid);
			if (listener != null)
				listener.onPhotoStart(taskid);
		}

		@Override
		public void onUploadSucceeded(long taskid) {
			Logger.debug("图片上传成功" + taskid);
			uploadedCount++;
			if (listener != null)
				listener.onPhotoSuccess(taskid, uploadedCount);
		}

		@Override
		public void onUploadFailed(UploadItem currPhotoFileInfo, String errMsg) {
			Logger.debug("图片上传失败" + currPhotoFileInfo.getTaskId());
			failedPhotos.add(currPhotoFileInfo);
			if (listener != null)
				listener.onPhotoFailed(currPhotoFileInfo.getTaskId(), errMsg);
		}

	};

	public TaskUploader(Context context) {
		this.context = context;
	}

	public void setListener(UploadCallback listener) {
		this.listener = listener;
	}

	public void startUpload(TaskDto taskinfo, List<UploadItem> uploadList) {

		// A null task or a null or empty list returns at once and leaves the previous queue and
		// counters unchanged.
		if (null == taskinfo || null == uploadList || uploadList.size() == 0) {
			return;
		}
		waitingPhotos = new ArrayList<UploadItem>();
		failedPhotos = new ArrayList<UploadItem>();
		waitingPhotos.addAll(uploadList);
		this.taskDto = taskinfo;
		this.uploadedCount = 0;

		// Thread count is the smaller of pending photos and slots: 1 photo starts 1 thread, 5
		// photos start 2.
		if (pendingCount() < threadCount) {
			this.threadCount = pendingCount();
		} else {
			this.threadCount = threadSlots.length;
		}
		Logger.debug("线程数量：" + threadCount);

		// Clears the slots about to be used so launchUploadThread can claim them.
		for (int i = 0; i < threadCount; i++) {
			threadSlots[i] = null;
		}
		startUploadThreads();
	}

	public void startUploadThreads() {
		// 根据任务数目，启动线程
		for (int i = 0; i < threadCount; i++) {
			launchUploadThread();
		}
	}

	private void launchUploadThread() {
		// 找到空闲线程槽
		int slotIndex = -1;
		if (pendingCount() >= 0) {
			synchronized (threadSlots) {
				// Claims the first free slot under the lock; when both are taken, no thread is
				// started.
				for (int i = 0; i < threadSlots.length; i++) {
					String str = threadSlots[i];
					if (str == null) {
						slotIndex = i;
						threadSlots[i] = STATUS_UPLOADING;
						break;
					}
				}
			}

			if (slotIndex > -1) {
				final int slotIndex2 = slotIndex;
				// 启动新线程执行上传任务
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {

						Logger.debug("新建线程identifier=" + slotIndex2);
						// Each worker builds its own model uploader with the shared provider and
						// its slot index, and starts it with a photo fetched through the provider.
						final com.baidu.panocam.app.activity.task.model.TaskUploader uploader = new com.baidu.panocam.app.activity.task.model.TaskUploader(
								context, photoProvider, slotIndex2);
						// 设置回调监听对象
						uploader.setCallback(uploadCallback);
						uploader.startUpload(taskDto, photoProvider
								.getPhoto(slotIndex2));
					}
				});
				thread.start();
			}
		}
	}

	public void pauseUpload() {
		Logger.debug("暂停");
		// Queued photos stay in waitingPhotos; threads stop at their next getPhoto call and free
		// their slots.
		running = false;
	}

	public void resumeUpload() {
		Logger.debug("恢复");
		running = true;
		startUploadThreads();
	}

	public void retryFailedPhotos() {
		// Failed photos are queued again: with threadCount 2 and one failure, a single thread is
		// launched; with no failures, only the completion check runs.
		waitingPhotos.addAll(failedPhotos);
		failedPhotos.clear();
		if (pendingCount() > 0) {
			if (pendingCount() < threadCount) {
				launchUploadThread();
			} else {
				startUploadThreads();
			}
		} else {
			notifyAllFinishIfNeed();
		}
	}

	public void resetUpload() {
		// Stops the workers at their next request and empties the queue under its lock.
		running = false;
		uploadedCount = 0;
		synchronized (waitingPhotos) {
			waitingPhotos.clear();
		}
	}

	public void commitTask() {
		ResponseListener<JSONObject> listener = new ResponseListener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Logger.log("dev", "commitTask info response is " + response);
				handleCommitResponse(response);
			}

			@Override
			public void onError(String msg) {
				Logger.log("dev", "commitTask error" + msg);
				notifyCommitFailure(msg);
			}
		};

		String bduss = ProfileManager.getInstance().getBduss();
		// The task is committed with the signed-in session token from ProfileManager; the reply
		// goes to handleCommitResponse or to onError.
		PaiApi.getInstance().commitTask(bduss, taskDto.getTaskId(), listener);
	}

	private void handleCommitResponse(JSONObject response) {
		try {
			// optInt returns 0 when errno is absent, so a reply without errno counts as success; a
			// null response throws and lands in the catch as a parse failure.
			int errno = response.optInt("errno");
			if (errno == 0) {
				notifyCommitSuccess();
			} else {
				String errmsg = response.optString("errmsg");
				notifyCommitFailure(errmsg);
			}
		} catch (Exception e) {
			notifyCommitFailure("数据解析错误");
			e.printStackTrace();
		}
	}

	private void notifyCommitSuccess() {
		if (listener != null) {
			listener.onCommitSuccess();
		}
	}

	private void notifyCommitFailure(String errmsg) {
		if (listener != null) {
			listener.onCommitFailed(errmsg);
		}
	}

	private int pendingCount() {
		return waitingPhotos.size();
	}

	private void notifyAllFinishIfNeed() {
		Logger.debug("notifyAllPhotoUploadFinishIfNeed通知完成上传");
		synchronized (threadSlots) {
			// Any busy slot ends the check; onAllUploaded fires only when all slots are free and
			// the queue is empty.
			for (int i = 0, size = threadSlots.length; i < size; i++) {
				if (threadSlots[i] != null) {
					return;
				}
			}
		}
		Logger.debug("所有图片上传完成");
		if (listener != null && waitingPhotos.size() == 0) {
			listener.onAllUploaded(uploadedCount);
		}
	}

}
