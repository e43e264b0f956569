/*
 * Keeps a process-wide, observable list of download jobs, newest first, with each change applied
 * atomically through StateFlow.update. A separate set of cancelled ids lets workers poll
 * isCancelled.
 */
package com.nordavia.app.download

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

object Jobs {
    private val _all = MutableStateFlow<List<Job>>(emptyList())
    val all: StateFlow<List<Job>> = _all

    /**
     * A flag stays set until remove is called, even after the job stops being active.
     */
    private val cancelled = Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())

    fun add(job: Job) { _all.update { listOf(job) + it } }

    fun update(id: Long, block: (Job) -> Job) {
        _all.update { list -> list.map { if (it.id == id) block(it) else it } }
    }

    fun requestCancel(id: Long) {
        cancelled.add(id)
        // Only active jobs switch to Cancelled; inactive ones keep their phase.
        update(id) { if (it.active) it.copy(phase = Phase.Cancelled) else it }
    }
    fun isCancelled(id: Long): Boolean = cancelled.contains(id)

    /** Cancel every active job. */
    fun cancelAll() {
        _all.value.filter { it.active }.forEach { requestCancel(it.id) }
    }
    fun remove(id: Long) { cancelled.remove(id); _all.update { l -> l.filterNot { it.id == id } } }
    fun clearFinished() { _all.update { l -> l.filter { it.active } } }
}
