/*
 * Wires an activity's welcome layout to a BoneView animation. bind starts the animation, forwards
 * the scroll view's percent to it and makes the exit and start buttons finish the activity;
 * release stops the animation.
 */
package com.baidu.panocam.app.activity.welcome;

import android.app.Activity;
import android.view.View;

import com.baidu.cuteengine.app.bone.BoneView;
import com.baidu.cuteengine.app.bone.WelcomeScrollView;
import com.baidu.cuteengine.util.callback.WelcomeOnScrollCallback;
import com.baidu.panocam.R;

public class WelcomeBoneController {

  private BoneView boneView = null;

  public void bind(final Activity activity) {
    // The activity's content view must already be set, since every view is looked up from it. A
    // null activity leaves boneView null, so release then does nothing.
    if (activity == null)
      return;
    boneView = (BoneView) activity.findViewById(R.id.welcome_stage_view);
    boneView.start("welcome", "welcome/config.xml", "welcome/pic");
    WelcomeScrollView scrollview = (WelcomeScrollView) activity.findViewById(R.id.welcome_scrollview);
    WelcomeOnScrollCallback scrollListener = new WelcomeOnScrollCallback() {
      @Override
      public void onChanged(float percent) {
        boneView.setPercent(percent);
      }
    };
    scrollview.setOnScrollListener(scrollListener);

    View.OnClickListener closeListener=new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.finish();
      }
    };
    activity.findViewById(R.id.welcome_exit_btn).setOnClickListener(closeListener);
    activity.findViewById(R.id.welcome_start_btn).setOnClickListener(closeListener);
  }

  public void release() {
    if (boneView != null)
      boneView.stop();
  }

}
