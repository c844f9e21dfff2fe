// Stand-in for React Native's ReactActivityDelegate: loads no JavaScript; it makes the context
// that serves the application's packages' native modules and shows a plain root view.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;
  private ReactApplicationContext mContext;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    ReactNativeHost host = ((ReactApplication) mActivity.getApplication()).getReactNativeHost();
    mContext = new ReactApplicationContext(mActivity.getApplication(), host.getPackages());
    mActivity.setContentView(new FrameLayout(mActivity));
  }

  public ReactApplicationContext getCurrentReactContext() {
    return mContext;
  }
}
