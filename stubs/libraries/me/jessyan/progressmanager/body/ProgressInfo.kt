// Stand-in for me.jessyan:progressmanager, which the package registry does not serve.
package me.jessyan.progressmanager.body

/**
 * How much of one request body, told by [id], has been written.
 */
class ProgressInfo(val id: Long, val contentLength: Long) {
    var currentBytes: Long = 0

    val percent: Int get() = if (contentLength <= 0) 0 else (currentBytes * 100 / contentLength).toInt()
}
