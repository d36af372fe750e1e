// Stand-in for androidx.work:work-rxjava2's RxWorker, which the package registry does not serve.
package androidx.work

import android.content.Context
import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Runs the Single of [createWork] on the worker's background executor and completes the work with
 * its result, or fails it with its error; the subscription is disposed when the work is stopped.
 */
abstract class RxWorker(context: Context, workerParams: WorkerParameters) : ListenableWorker(context, workerParams) {

    private var disposable: Disposable? = null

    abstract fun createWork(): Single<Result>

    override fun startWork(): ListenableFuture<Result> {
        val future = SettableFuture.create<Result>()
        disposable = createWork().subscribeOn(Schedulers.from(backgroundExecutor))
            .subscribe({ future.set(it) }, { future.setException(it) })
        return future
    }

    override fun onStopped() {
        disposable?.dispose()
    }
}
