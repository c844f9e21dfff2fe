/*
 * Registers KotiMicModule with React Native under its NAME, creating it only when asked for by
 * that name.
 */
package kr.co.melnolin.koti

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class KotiMicPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == KotiMicModule.NAME) KotiMicModule(reactContext) else null

  /**
   * Describes the module by name and class without creating it; all four boolean flags are false.
   */
  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
    ReactModuleInfoProvider {
      mapOf(
        KotiMicModule.NAME to
          ReactModuleInfo(
            KotiMicModule.NAME,
            KotiMicModule::class.java.name,
            false,
            false,
            false,
            false,
          ),
      )
    }
}
