// Stand-in for Anko's doAsync / AnkoAsyncContext / uiThread (org.jetbrains.anko), which no registry
// serves: written for this project from its callers, not the library's code. doAsync runs the task
// on a real background thread (a shared pool of daemon threads); uiThread hands a block back to the
// main thread while the weakly held receiver is still alive.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

/** What a doAsync task runs in: a weak reference to the object doAsync was called on. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val threadCount = AtomicInteger()

private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "doAsync-" + threadCount.incrementAndGet()).apply { isDaemon = true }
}

/**
 * Runs [task] on a background thread. A Throwable thrown by the task does not reach the thread:
 * it is logged and passed to [exceptionHandler] when one is given.
 */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = null,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit(Callable {
        try {
            context.task()
        } catch (t: Throwable) {
            Log.e("doAsync", "task failed", t)
            exceptionHandler?.invoke(t)
        }
    })
}

/**
 * Runs [f] with the receiver on the main thread: at once when already there, else posted to the
 * main looper. Returns false, running nothing, once the receiver has been garbage-collected.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val receiver = weakRef.get() ?: return false
    val mainLooper = Looper.getMainLooper()
    if (Looper.myLooper() == mainLooper) {
        f(receiver)
    } else {
        Handler(mainLooper).post { f(receiver) }
    }
    return true
}
