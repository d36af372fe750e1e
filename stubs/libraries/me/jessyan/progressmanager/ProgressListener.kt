// Stand-in for me.jessyan:progressmanager, which the package registry does not serve.
package me.jessyan.progressmanager

import me.jessyan.progressmanager.body.ProgressInfo

interface ProgressListener {
    fun onProgress(progressInfo: ProgressInfo?)

    fun onError(id: Long, e: Exception?)
}
