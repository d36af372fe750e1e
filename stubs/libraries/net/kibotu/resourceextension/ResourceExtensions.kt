// Stand-in for kibotu's ResourceExtensions, which the package registry does not serve.
package net.kibotu.resourceextension

import com.github.florent37.application.provider.application

object ResourceExtensions {
    fun getResString(id: Int): String = application.resources.getString(id)
}

fun getResBoolean(id: Int): Boolean = application.resources.getBoolean(id)

fun getResLong(id: Int): Long = application.resources.getInteger(id).toLong()

val Int.resString: String get() = ResourceExtensions.getResString(this)
