/*
 * Runs queued suspend callbacks one at a time on IO and keeps the unfinished ones as pending.
 * enqueue records a request as pending and emits it; the single collector started in init removes
 * it and runs its success callback, adding it back if that throws. Cancelling the supervisor job
 * ends collection, and runPending then launches each remaining request's suspended callback.
 */
package com.zoho.im.chat

import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class RequestQueue(supervisorJob: CompletableJob) {

    /**
     * With an unbounded extra buffer, emit never has to wait for the collector.
     */
    private val requests = MutableSharedFlow<Request>(extraBufferCapacity = Int.MAX_VALUE)
    private val pending: MutableList<Request> = Collections.synchronizedList(mutableListOf<Request>())
    private val scope = CoroutineScope(Dispatchers.IO + supervisorJob)

    init {
        scope.launch {
            // collecting the requests indefinitely(until job cancellation occurs)
            try {
                requests.collect {
                    pending.remove(it)
                    runRequest(it)
                }
            } catch (e: CancellationException){
                runPending()
                // job cancellation has occured
            }
        }
    }

    private suspend fun runRequest(request: Request){
        try{
            request.onRequestSuccess()
        } catch (e: Exception){
            // a failed request is kept as pending
            pending.add(request)
        }
    }

    // runs the suspended callback of every pending request
    fun runPending(){
        // Copying the list under its lock avoids iterating while other coroutines add or remove
        // requests.
        synchronized(pending) { pending.toList() }.forEach {
            CoroutineScope(Dispatchers.IO).launch {
                it.onRequestSuspended()
            }
        }
    }

    fun enqueue(uniqueId: String, onRequestSuccess: suspend () -> Unit, onRequestSuspended: suspend () -> Unit){
        scope.launch {
            val request = Request(uniqueId, onRequestSuccess, onRequestSuspended).also { pending.add(it) }
            requests.emit(request)
        }
    }
}
