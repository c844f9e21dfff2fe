// Stand-in for React Native's ReactApplicationContext: builds a native module on its first
// lookup by name, from the package whose module infos hold that name, then hands out the same one.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactPackage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
  private final List<ReactPackage> mPackages;
  private final Map<String, NativeModule> mModules = new HashMap<>();

  public ReactApplicationContext(Context base, List<ReactPackage> packages) {
    super(base);
    mPackages = packages;
  }

  public synchronized NativeModule getNativeModule(String name) {
    if (mModules.containsKey(name)) {
      return mModules.get(name);
    }
    for (ReactPackage reactPackage : mPackages) {
      if (reactPackage instanceof BaseReactPackage) {
        BaseReactPackage base = (BaseReactPackage) reactPackage;
        if (base.getReactModuleInfoProvider().getReactModuleInfos().containsKey(name)) {
          NativeModule module = base.getModule(name, this);
          mModules.put(name, module);
          return module;
        }
      }
    }
    return null;
  }
}
