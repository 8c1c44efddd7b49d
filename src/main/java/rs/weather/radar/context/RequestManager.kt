/*
 * Runs tile tasks on a shared five-thread coroutine pool and reports finished parameter tasks to
 * one listener. Each submission bumps an atomic counter and launches the task's execute in the
 * pool scope. Parameter tasks also get a change listener that routes into onRequestFinished with
 * the task's isDone flag. Once stopped is set, finished tasks are no longer forwarded.
 */
package rs.weather.radar.context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.newFixedThreadPoolContext
import rs.lib.Log
import rs.lib.core.event.EventListener
import rs.weather.radar.tile.task.TileLoadTask
import rs.weather.radar.tile.task.TileParamTask

class RequestManager {

    var logEnabled = false
    var listener: RequestListener? = null

    companion object

    /**
     * Counts every submission of either task kind and is read by getRequestCount.
     */
    private val requestCounter = kotlinx.atomicfu.atomic(0)

    // Runs on the fixed thread pool; each of its threads has its own per-thread state
    private val requestManagerScope: CoroutineScope by lazy {
        CoroutineScope(fixedThreadPoolContext)
    }
    private val fixedThreadPoolContext: ExecutorCoroutineDispatcher by lazy {
        // Created lazily on first use of the scope, so no threads exist until the first
        // submission.
        newFixedThreadPoolContext(5, "Request manager")
    }

    private var stopped = false

    fun getRequestCount() = requestCounter.value

    interface RequestListener {
        fun onRequestCompleted(request: TileParamTask)
    }

    fun submitRequest(request: TileParamTask) {
        requestCounter.incrementAndGet()
        // Registered before launch, so a change raised while execute runs reaches this listener.
        request.changed.add(object : EventListener<Boolean> {
            override fun onEvent(value: Boolean?) {
                onRequestFinished(request.isDone, request)
            }
        })

        requestManagerScope.launch {
            request.execute()
        }
    }

    fun submitRequest(request: TileLoadTask<Any>) {
        requestCounter.incrementAndGet()
        requestManagerScope.launch {
            request.execute()
        }
    }

    fun onRequestFinished(success: Boolean, request: TileParamTask) {
        log("onRequestFinished: success=$success, request=$request")
        // While stopped, finished tasks are only logged and are neither marked nor passed to the
        // listener.
        if (stopped) return
        request.setLoading(true)
        listener?.onRequestCompleted(request)
    }

    private fun log(s: String) {
        if (logEnabled) {
            Log.d("YoRadar::RequestManager", s)
        }
    }
}
