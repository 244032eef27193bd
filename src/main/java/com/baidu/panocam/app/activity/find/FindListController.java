/*
 * Feeds a paged list view from the featured-list service. When the list asks for the next page,
 * loadNextPage claims the loading flag and requests page pageIndex + 1; replies are parsed on a
 * new thread, and each entry is appended both to jobs and to the view so a tapped data index maps
 * to the same FindJob. Errors or a missing network switch paging off and post loadMoreRunnable
 * after ten seconds, while updateEmptyView shows the network-error panel whenever jobs is empty.
 * init must run before the other methods.
 */
package com.baidu.panocam.app.activity.find;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.baidu.request.ResponseListener;
import com.baidu.util.Logger;
import com.baidu.common.util.NetworkUtil;
import com.baidu.cuteengine.app.ListView;
import com.baidu.cuteengine.util.callback.ListCallback;
import com.baidu.cuteengine.util.callback.TvCallback;
import com.baidu.cuteengine.util.pic.SdcardHelper;
import com.baidu.cuteengine.util.pic.UrlHelper;
import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.detail.AlbumDetailActivity;
import com.baidu.panocam.middleframe.api.PaiApi;
import com.baidu.panocam.middleframe.util.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindListController {
	private ListView listView = null;
	private List<FindJob> jobs = Collections.synchronizedList(new ArrayList<FindJob>());
	private int pageIndex = -1;
	private boolean[] loading = new boolean[] { false };
	private ResponseListener<JSONObject> pageCallback = null;
	private Runnable updateEmptyView = null;
	/**
	 * Created with the controller, so it posts to the looper of the thread that builds it; view
	 * toggling and retries run there.
	 */
	private Handler handler = new Handler();
	/**
	 * Counts consecutive failed pages: any reply resets it to 5, and errors bring it to 4, 3, 2
	 * and 1 with a retry each, so the fifth error in a row stops paging.
	 */
	private int retryCount = 5;

	private Runnable loadMoreRunnable = new Runnable() {

		@Override
		public void run() {
			// When online, re-enables paging on the list; when still offline, disables it again
			// and tries once more in ten seconds.
			if (NetworkUtil.isNetworkAvailable(listView.getContext())) {
				listView.onLoadNextPageData(true);
			} else {
				scheduleRetry();
			}
		}
	};

	public void init(final View root) {
		ListItemDrawer.loadBitmaps(root.getResources(),
				R.drawable.album_iv_item_tv_bg,
				R.drawable.album_iv_item_tv_icon);
		SdcardHelper.addFolderPath("find", StorageManager
				.getInstance().getCacheDir()
				+ File.separator + "find", 100);

		listView = (ListView) root.findViewById(R.id.find_lv);
		ListCallback callback = new ListCallback() {

			@Override
			public void onClick(int dataIndex, String dataId) {
				Logger.print("dataIndex=" + dataIndex + ";   dataId="
						+ dataId);
				String uid = null;
				try {
					// dataIndex matches the jobs order because rows are added to both in step; any
					// exception, such as an index past the end of jobs, is ignored and the tap
					// does nothing.
					uid = jobs.get(dataIndex).getUid();
					AlbumDetailActivity.startWithIcon(root.getContext(),
							dataId, uid, true);
				} catch (Exception e) {
				}
			}

			@Override
			public void onLoadNextPageData(int viewId, int layerId) {
				loadNextPage();
			}
		};
		listView.setDataCallback(callback);
		listView.addTvCallback("name", new TvCallback() {

			@Override
			public Bitmap buildBmp(String title, int w, int h) {
				// For h = 80 this gives text size 39, left padding 26 and top padding 20.
				Bitmap bmp = ListItemDrawer.createTagBitmap(
						w,
						h,
						title,
						(int) (h * 0.49),
						Color.rgb(255, 255, 255),
						h / 3, h / 4);

				return bmp;
			}
		});
		listView.setAddPageMode("加载中", 0.125f);
		listView.setDefaultPic(UrlHelper
				.buildAssetUrl("CuteEngine/listView/listview_default_pic.jpg"));
		final View vNetError = root.findViewById(R.id.net_error_container);
		vNetError.findViewById(R.id.net_error_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Removing first keeps a delayed retry from running a second time after
						// this immediate one.
						handler.removeCallbacks(loadMoreRunnable);
						handler.post(loadMoreRunnable);
					}
				});
		updateEmptyView = new Runnable() {

			@Override
			public void run() {
				if (jobs.size() == 0) {
					vNetError.setVisibility(View.VISIBLE);
				} else {
					vNetError.setVisibility(View.GONE);
				}
			}
		};
		pageCallback = new ResponseListener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject response) {
				retryCount = 5;
				Runnable rn = new Runnable() {

					@Override
					public void run() {
						try {
							JSONObject objData = response
									.getJSONObject("data");
							JSONArray aryJob = objData
									.getJSONArray("jobList");
							int totalNum = objData
									.getInt("total_num");
							for (int i = 0; i < aryJob
									.length(); i++) {
								JSONObject item = aryJob
										.getJSONObject(i);
								String name = item
										.getString("name");
								String jobId = item
										.getString("job_id");
								String uid=item.getString("pai_uid");
								String picUrl = item
										.getString("na_thumb_url");
								int num = item
										.getInt("totalnum");
								FindJob data = new FindJob();
								data.setJobId(jobId);
								data.setUid(uid);
								data.setName(name);
								data.setPicNum(num);
								data.setPicUrl(picUrl);
								jobs.add(data);
								// The title is packed as name_num so createTagBitmap can split the
								// count back out.
								listView.addListViewData(
										jobId,
										"find",
										picUrl,
										ListItemDrawer
												.formatJobTitle(
														name,
														num));

							}
							// With total_num 45 and 20 rows loaded so far, paging stays on; once
							// jobs holds 45 rows it is switched off.
							if (jobs.size() < totalNum) {
								listView.onLoadNextPageData(true);
							} else {
								listView.onLoadNextPageData(false);
							}
							pageIndex++;

							handler.post(updateEmptyView);

						} catch (Exception e) {
							// A missing key or a wrong type stops paging; rows added before the
							// failure remain.
							listView.onLoadNextPageData(false);
						} finally {
							// Cleared in finally so a failed parse does not block every later
							// request.
							synchronized (loading) {
								loading[0] = false;
							}
							Logger.print("onResponse");
						}
					}
				};
				Thread t = new Thread(rn);
				t.start();
			};

			@Override
			public void onError(String info) {
				Logger.print("onError");
				synchronized (loading) {
					loading[0] = false;
				}
				retryCount--;
				if (retryCount > 0) {
					scheduleRetry();
				} else {
					listView.onLoadNextPageData(false);
				}
				handler.post(updateEmptyView);
			};
		};
	}

	public void onResume() {

		listView.onResume();
		Logger.print("FindFragment.onResume");
	}

	public void onPause() {
		Logger.print("FindFragment.onPause");
		listView.onPause();
	}

	public void onDestroy() {
		handler.removeCallbacks(loadMoreRunnable);
		listView.onDestroy();
	}

	/**
	 * Paging stays off until loadMoreRunnable fires 10000 ms later and turns it back on if the
	 * network is up.
	 */
	private void scheduleRetry() {
		listView.onLoadNextPageData(false);
		handler.postDelayed(loadMoreRunnable, 10000);
	}

	private void loadNextPage() {
		boolean canLoad = false;
		// Claiming the flag under the lock keeps a single page request in flight, even if the list
		// asks again before the reply.
		synchronized (loading) {
			if (!loading[0]) {
				loading[0] = true;
				canLoad = true;
			}
		}

		if (canLoad) {
			boolean hasRun = PaiApi.getInstance().getFeaturedList(pageCallback,
					pageIndex + 1);
			if (!hasRun) {
				synchronized (loading) {
					loading[0] = false;
				}
				scheduleRetry();
				handler.post(updateEmptyView);
			}
		}
	}

}
