/*
 * Keeps the signed-in user's state in one shared instance and loads their portrait. checkLogin or
 * getUserName drives loadUserIcon, which requests user info for the session's bduss and, once it
 * arrives, re-enters itself to load the portrait on a worker thread from the disk cache or else
 * the network, scaling and caching network results. The bitmap and the callback share iconHolder
 * as their lock. init must run first, and because it clears the login flag, its own loadUserIcon
 * call starts no request.
 */
package com.baidu.panocam.app.activity.account;

import android.content.Context;
import android.graphics.Bitmap;

import com.baidu.request.ResponseListener;
import com.baidu.panocam.R;
import com.baidu.panocam.app.presenter.AccountPresenter;
import com.baidu.panocam.middleframe.api.PaiApi;
import com.baidu.panocam.middleframe.util.BitmapUtil;
import com.baidu.panocam.middleframe.util.StorageManager;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.callback.GetUserInfoCallback;
import com.baidu.sapi2.result.GetUserInfoResult;
import com.baidu.ufosdk.b_2;

import java.io.File;

public class ProfileManager {

	private static ProfileManager instance = null;

	public static final synchronized ProfileManager getInstance() {
		if (instance == null) {
			instance = new ProfileManager();
		}
		return instance;
	}

	public static String bigHeadIconPath = StorageManager.getInstance()
			.getCacheDir() + File.separator + "HeadIconBig";

	private AccountPresenter session;

	private GetUserInfoResult userInfo;

	/**
	 * Guard flags that stop repeated calls from starting a second user-info request or icon
	 * download while one is in flight.
	 */
	private boolean loadingUserInfo = false;
	private boolean loadingIcon = false;

	private boolean loggedIn = false;
	/**
	 * One-element slot for the current portrait; the array reference never changes, so it also
	 * serves as the monitor guarding both the bitmap and the callback.
	 */
	private Bitmap[] iconHolder = new Bitmap[] { null };
	private int iconWidth = 0;
	private int iconHeight = 0;

	public void init(Context context, IconCallback callback) {
		if (context == null)
			return;
		this.session = new AccountPresenter(context);
		userInfo = null;
		loadingUserInfo = false;
		loggedIn = false;
		iconWidth = (int) context.getResources().getDimension(
				R.dimen.setup_head_iv_size);
		iconHeight = iconWidth;
		synchronized (iconHolder) {
			this.callback = callback;
		}
		loadUserIcon();
	}

	public static interface IconCallback {
		void onIconLoaded(Bitmap b);

		void onIconFailed();
	}

	private IconCallback callback = null;

	/**
	 * 登录后先获取用户信息,再从缓存或网络加载头像
	 */
	private void loadUserIcon() {
		// Stage one runs only when logged in with no user info and no request pending; the reply
		// comes back asynchronously, so in this same call userInfo is usually still null and stage
		// two waits for handleUserInfo.
		if (loggedIn && userInfo == null && !loadingUserInfo) {
			loadingUserInfo = true;
			String bduss = SapiAccountManager.getInstance().getSession("bduss");

			GetUserInfoCallback callback = new GetUserInfoCallback() {

				@Override
				public void onBdussExpired(GetUserInfoResult result) {
					handleBdussExpired(result);
				}

				@Override
				public void onFailure(GetUserInfoResult result) {
					handleFailure(result);
				}

				@Override
				public void onStart() {
					// do nothing;
				}

				@Override
				public void onSuccess(GetUserInfoResult result) {
					handleUserInfo(result);
				}

				@Override
				public void onFinish() {
					// Cleared on every outcome, so after a failure or an expired bduss the next
					// checkLogin or getUserName can request again.
					loadingUserInfo = false;
				}

				public void handleUserInfo(GetUserInfoResult result) {
					userInfo = result;
					if (userInfo != null) {
						// Re-entering here is what starts stage two; a null result leaves userInfo
						// null and ends the chain.
						loadUserIcon();
					}
				}

				public void handleBdussExpired(GetUserInfoResult result) {
				}

				public void handleFailure(GetUserInfoResult result) {
					// do nothing.
				}
			};

			SapiAccountManager.getInstance().getAccountService()
					.getUserInfo(callback, bduss);
		}

		if (userInfo != null && iconHolder[0] == null && !loadingIcon) {
			loadingIcon = true;
			final String picUrl = userInfo.portrait;
			Runnable rnDownloadPic = new Runnable() {

				@Override
				public void run() {
					// Bitmaps cached by this class are saved after scaling, so a cache hit is used
					// as is without rescaling.
					Bitmap bmp = BitmapUtil.loadCachedBitmap(bigHeadIconPath, picUrl);
					if (bmp != null) {
						synchronized (iconHolder) {
							if (iconHolder[0] != null) {
								iconHolder[0].recycle();
							}
							iconHolder[0] = bmp;
							if (callback != null) {
								callback.onIconLoaded(iconHolder[0]);
							}
						}
						loadingIcon = false;
					} else {
						boolean hasRun = PaiApi.getInstance().loadImage(
								picUrl, new ResponseListener<Bitmap>() {

									@Override
									public void onResponse(Bitmap response) {
										synchronized (iconHolder) {
											if (iconHolder[0] != null) {
												iconHolder[0].recycle();
											}
											iconHolder[0] = null;
											if (response != null) {
												iconHolder[0] = BitmapUtil.scaleBitmap(
														response, iconWidth,
														iconHeight);
												if (iconHolder[0] != null) {
													if (callback != null) {
														callback.onIconLoaded(iconHolder[0]);
													}
												} else {
													if (callback != null) {
														callback.onIconFailed();
													}
												}
											} else {
												if (callback != null) {
													callback.onIconFailed();
												}
											}
										}
										loadingIcon = false;
										Bitmap bmp=iconHolder[0];
										if (bmp != null) {
											// Saving runs on its own thread and re-checks under
											// the lock that reset or clearCallback has not cleared
											// or recycled the bitmap in the meantime.
											Runnable rnSavePic = new Runnable() {
												@Override
												public void run() {
													synchronized (iconHolder) {
														if (iconHolder[0] != null
																&& !iconHolder[0].isRecycled()) {
															BitmapUtil.saveCachedBitmap(iconHolder[0],
																	bigHeadIconPath,
																	picUrl);
															b_2.a(iconHolder[0]);
														}
													}
													b_2
															.b(getUserName());
												}
											};
											Thread thread = new Thread(
													rnSavePic);
											thread.start();
										}

									}

									@Override
									public void onError(String info) {
										synchronized (iconHolder) {
											if (iconHolder[0] != null) {
												iconHolder[0].recycle();
											}
											iconHolder[0] = null;
											if (callback != null) {
												callback.onIconFailed();
											}
										}
										loadingIcon = false;
									}
								});
						// If the request was not issued, the flag is dropped so a later call can
						// retry the download.
						if (!hasRun) {
							loadingIcon = false;
						}
					}
				}
			};
			Thread thread = new Thread(rnDownloadPic);
			thread.start();
		}

	}

	/**
	 * Refreshes loggedIn from the session, then lets loadUserIcon start whatever fetch the login
	 * now allows; without a session it returns the stored flag.
	 */
	public boolean checkLogin() {
		if (session != null) {
			loggedIn = session.isLoggedIn();
		}
		loadUserIcon();
		return loggedIn;
	}

	public String getUserName() {
		String name = null;
		if (session != null) {
			name = session.getDisplayName();
		}
		if (name != null) {
			loadUserIcon();
		}
		return name;
	}

	/**
	 * Logs out, removes the cached portrait file, clears all state and sends onIconFailed; unlike
	 * clearCallback it keeps the callback registered.
	 */
	public void reset() {
		if (session != null) {
			session.logout2();
		}
		if (userInfo != null) {
			String picUrl = userInfo.portrait;
			if (picUrl != null) {
				BitmapUtil.deleteCachedBitmap(bigHeadIconPath, picUrl);
				b_2.a((Bitmap) null);
				b_2.b((String) null);
			}
		}
		userInfo = null;
		loggedIn = false;
		loadingIcon = false;
		loadingUserInfo = false;
		synchronized (iconHolder) {
			if (callback != null) {
				callback.onIconFailed();
			}
			if (iconHolder[0] != null) {
				iconHolder[0].recycle();
				iconHolder[0] = null;
			}
		}
	}

	/**
	 * Sends a final onIconFailed, unregisters the listener and recycles the bitmap, so the next
	 * load fetches it again.
	 */
	public void clearCallback() {
		synchronized (iconHolder) {
			if (callback != null) {
				callback.onIconFailed();
			}
			callback = null;
			if (iconHolder[0] != null) {
				iconHolder[0].recycle();
				iconHolder[0] = null;
			}
		}
	}

	/**
	 * 获取登录用户的userId
	 */
	public String getUid() {
		String uid = null;
		if (session != null) {
			uid = session.getUid();
		}
		return uid;
	}

	/**
	 * 获取BDUSS
	 */
	public String getBduss() {
		String bduss = null;
		if (session != null) {
			bduss = session.getBduss();
		}
		return bduss;
	}

	/**
	 * Needs user info to have arrived; userInfo is null before the first successful fetch and
	 * after reset.
	 */
	public String getPortraitUrl() {
		return userInfo.portrait;
	}
}
