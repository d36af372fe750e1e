// Stand-in for florent37's application provider, which the package registry does not serve.
package com.github.florent37.application.provider

import android.app.ActivityThread
import android.app.Application

/**
 * The running application, as the framework knows it.
 */
val application: Application get() = ActivityThread.currentApplication()
