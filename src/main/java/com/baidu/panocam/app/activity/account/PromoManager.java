/*
 * Finds a promotion for this app's distribution channel and runs a deferred action once one is
 * known. fetchActivity requests home info, takes the first entry in its activity array whose
 * channels list holds the app's channel, stores that entry's image and web URLs, and then marks
 * the data ready. runPendingAction fires only when the data is ready and an activity matched, then
 * drops the action so it runs at most once.
 */
package com.baidu.panocam.app.activity.account;

import android.content.Context;

import com.baidu.request.ResponseListener;
import com.baidu.panocam.middleframe.api.PaiApi;
import com.baidu.panocam.middleframe.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 包含如下功能:<br/>
 * 1. 根据渠道号,检查是否有活动 2. 提供活动的图片和网页地址 3. 根据setPendingAction方法,可以执行被推迟的动作
 * <p/>
 * 注意:必须要调用一次fetchActivity方法,否则dataReady永远为false,setPendingAction不工作
 */
public class PromoManager {
  private static PromoManager instance = null;

  public static synchronized PromoManager getInstance() {
    if (instance == null) {
      instance = new PromoManager();
    }
    return instance;
  }

  private String imageUrl = null;
  private String webUrl = null;
  private boolean hasActivity = false;
  /**
   * One-element array that is both the ready flag and the lock pairing it with the pending-action
   * check.
   */
  private boolean[] dataReady = new boolean[]{false};
  private Runnable pendingAction = null;

  public String getImageUrl() {
    return imageUrl;
  }

  public String getWebUrl() {
    return webUrl;
  }

  /**
   * 如果数据已加载且hasActivity=true,就运行此回调
   */
  public void setPendingAction(Runnable rnShowMarket) {
    // If data is not ready yet, the action is kept and runs later from setDataLoaded; a newer call
    // replaces an action that has not run.
    this.pendingAction = rnShowMarket;
    runPendingAction();
  }

  private void runPendingAction() {
    synchronized (dataReady) {
      if (dataReady[0] && hasActivity && pendingAction != null) {
        pendingAction.run();
        pendingAction = null;
      }
    }
  }

  private void setDataLoaded(boolean hasGetData) {
    synchronized (dataReady) {
      dataReady[0] = hasGetData;
    }
    runPendingAction();
  }

  public void fetchActivity(final Context context) {
    if (context == null) {
      return;
    }
    boolean hasRun = PaiApi.getInstance().getHomeInfo(
        new ResponseListener<JSONObject>() {

          @Override
          public void onResponse(JSONObject response) {
            try {
              JSONArray activities = response.getJSONArray("activity");
              for (int i = 0; activities != null && i < activities.length(); i++) {
                JSONObject event = activities.getJSONObject(i);
                JSONArray channels = event.getJSONArray("channels");
                for (int j = 0; j < channels.length(); j++) {
                  String channel = channels.getString(j);
                  if (AppUtils.getChannel(context)
                      .equals(channel)) {
                    hasActivity = true;
                    imageUrl = event.getString("image");
                    webUrl = event.getString("web_url");
                    // The break leaves the channel loop and the check below leaves the outer loop,
                    // so the first matching entry wins.
                    break;
                  }
                }
                if (hasActivity) {
                  break;
                }
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
            // Reached after a JSON error as well, so the data is marked ready whatever the payload
            // holds.
            setDataLoaded(true);
          }

          @Override
          public void onError(String info) {
            hasActivity = false;
            setDataLoaded(true);
          }
        });
    // If no request was issued, no activity is assumed and any pending action stays unrun.
    if (!hasRun) {
      hasActivity = false;
      setDataLoaded(true);
    }
  }
}
