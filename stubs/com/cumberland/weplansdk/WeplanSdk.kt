// Stand-in for the WeplanSdk, a third-party SDK that no registry serves: it only tells whether
// the current process is one of the SDK's own (any process but the app's main one).
package com.cumberland.weplansdk

import android.app.Application
import android.content.Context

object WeplanSdk {
    fun isSdkProcess(context: Context): Boolean = Application.getProcessName() != context.packageName
}
