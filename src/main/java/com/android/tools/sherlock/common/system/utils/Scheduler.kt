package com.android.tools.sherlock.common.system.utils

import com.google.common.util.concurrent.ListeningExecutorService
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.ThreadFactoryBuilder
import java.util.concurrent.Executors

object Scheduler {
  /** The shared background executor: daemon threads, as many as the waiting tasks need. */
  val EXECUTOR: ListeningExecutorService = MoreExecutors.listeningDecorator(
    Executors.newCachedThreadPool(ThreadFactoryBuilder().setNameFormat("sherlock-%d").setDaemon(true).build()))
}
