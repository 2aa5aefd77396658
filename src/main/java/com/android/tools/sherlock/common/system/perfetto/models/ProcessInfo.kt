package com.android.tools.sherlock.common.system.perfetto.models

/** A process ([pid] is the OS id), kept by upid; upid 0 holds the threads without a process. */
data class ProcessInfo(val pid: Long, val name: String)
