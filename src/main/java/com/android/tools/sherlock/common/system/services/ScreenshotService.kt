package com.android.tools.sherlock.common.system.services

import com.android.tools.sherlock.common.system.utils.FeatureFlags
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.android.tools.sherlock.common.system.utils.PpmReader
import com.android.tools.sherlock.common.system.utils.Scheduler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.ListeningExecutorService
import com.google.common.util.concurrent.MoreExecutors
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import java.awt.image.BufferedImage
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap

/**
 * A service to load and cache screenshots from a trace file.
 *
 * Loaded screenshots are cached per trace file to reduce the latency of screenshot retrieval.
 * Screenshots can be queried for a single frame or listed in bulk via [listScreenshots].
 */
@Service(Service.Level.PROJECT)
class ScreenshotService(
    private val executor: ListeningExecutorService = Scheduler.EXECUTOR,
) {

    private val LOG = Logger.getInstance(ScreenshotService::class.java)

    /**
     * One future per trace file, shared by all callers. It always holds a map, never null, and a
     * failed future stays here until removeFile.
     */
    private val screenshotPathsByTraceFile = ConcurrentHashMap<VirtualFile, ListenableFuture<Map<Long, VirtualFile>?>>()
    /**
     * Stored maps are only replaced, never mutated, so a snapshot read from here stays stable.
     * Only non-null images are stored, at the size they were first loaded with.
     */
    private val screenshotsByTraceFile = ConcurrentHashMap<VirtualFile, Map<Long, BufferedImage?>>()

    /** Removes cached screenshot data associated with the given file. */
    fun removeFile(file: VirtualFile) {
        screenshotPathsByTraceFile.remove(file)
        screenshotsByTraceFile.remove(file)
    }

    /** Checks if a companion directory for screenshots exists for the given trace file. */
    fun isScreenshotDirectoryPresent(file: VirtualFile): ListenableFuture<Boolean> {
        return executor.submit<Boolean> {
            val parent = file.parent ?: return@submit false
            // Synchronous, non-recursive refresh before the read action, so findChild sees a
            // directory created since the last scan.
            parent.refresh(false, false)

            application.runReadAction<Boolean> {
                val nameWithoutExtension = file.nameWithoutExtension
                val screenshotsFolderName = toScreenshotDir(nameWithoutExtension)
                val screenshotsDir = parent.findChild(screenshotsFolderName)
                return@runReadAction screenshotsDir != null && screenshotsDir.isDirectory
            }
        }
    }

    /**
     * Returns the original, unscaled screenshot image associated with a specific frame number.
     *
     * @param file The trace file.
     * @param frameNumber The frame number to retrieve the screenshot for.
     * @return A [ListenableFuture] containing the [BufferedImage], or `null` if not found.
     */
    fun getOriginalScreenshotByFrame(
        file: VirtualFile,
        frameNumber: Long,
    ): ListenableFuture<BufferedImage?> {
        val allFilesFuture = getScreenshotFilePaths(file)
        return MoreFutures.transformAsync(allFilesFuture) { allFiles ->
            val screenshotFile = allFiles?.get(frameNumber)
            if (screenshotFile == null) {
                Futures.immediateFuture(null)
            } else {
                // Null sizes skip scaling and the image cache, so the original is read from disk
                // each time.
                loadPpmAsImage(screenshotFile, null, null)
            }
        }
    }

    /**
     * Lists all screenshots found for the trace file as images, scaling them as requested.
     *
     * @param file The trace file.
     * @param width The target width for the scaled screenshots.
     * @param height The target height for the scaled screenshots.
     * @return A [ListenableFuture] containing a map of frame numbers to their corresponding [BufferedImage] objects.
     */
    fun listScreenshots(
        file: VirtualFile,
        width: Int,
        height: Int,
    ): ListenableFuture<Map<Long, BufferedImage?>> {
        val allFilesFuture = getScreenshotFilePaths(file)
        return MoreFutures.transformAsync(allFilesFuture) { allDiskFiles ->
            if (allDiskFiles == null) {
                return@transformAsync Futures.immediateFuture(emptyMap())
            }

            // 1. Determine what files we need to load (this assumes all files on disk correspond to relevant frames).
            val allDiskFrameNumbers = allDiskFiles.keys

            // 2. Retrieve what is already cached.
            val cachedImages: Map<Long, BufferedImage?> = screenshotsByTraceFile[file] ?: emptyMap()

            // 3. Determine which screenshots need to be loaded. The already loaded ones will be retrieved from
            // the cache instead.
            val newFrameNumbers = allDiskFrameNumbers.filter { !cachedImages.keys.contains(it) }

            // The snapshot is returned as is, whatever width and height were requested.
            if (newFrameNumbers.isEmpty()) {
                return@transformAsync Futures.immediateFuture(cachedImages)
            }

            // 4. Perform the bulk load for the remaining screenshots and complete the future.
            val newFramesLoadingFuture = loadFramesAsImages(file, newFrameNumbers, width, height)
            // New entries are added on top of the cache snapshot. Frames that failed or have no
            // file are left out; e.g. cached {1,2}, disk {1,2,3,4}, frame 4 unreadable gives
            // {1,2,3}.
            return@transformAsync MoreFutures.transform(newFramesLoadingFuture) { newImages ->
                // 5. Merge the newly loaded images into the current cache snapshot.
                cachedImages + newImages
            }
        }
    }

    private fun loadFramesAsImages(
        file: VirtualFile,
        frameNumbers: Collection<Long>,
        width: Int,
        height: Int,
    ): ListenableFuture<Map<Long, BufferedImage?>> {
        if (frameNumbers.isEmpty()) return Futures.immediateFuture(emptyMap())
        val individualFrameFutures = frameNumbers.map { getScreenshotByFrame(it, file, width, height) }
        // Failed or cancelled frames become null entries instead of failing the batch. Results
        // stay index-aligned with frameNumbers.
        val allFramesListFuture = Futures.successfulAsList(individualFrameFutures)
        return MoreFutures.transform(allFramesListFuture) { imageList ->
            frameNumbers
                .withIndex()
                .mapNotNull { (index, frameNumber) -> imageList[index]?.let { image -> frameNumber to image } }
                .toMap()
        }
    }

    private fun getScreenshotByFrame(
        frameNumber: Long,
        file: VirtualFile,
        width: Int,
        height: Int,
    ): ListenableFuture<BufferedImage?> {
        // 1. Check the cache first
        screenshotsByTraceFile[file]?.get(frameNumber)?.let {
            return Futures.immediateFuture(it)
        }

        // 2. If not in cache, load from disk
        val allFilesFuture = getScreenshotFilePaths(file)
        val imageLoadingFuture =
            MoreFutures.transformAsync(allFilesFuture) { allFiles ->
                val screenshotFile = allFiles!![frameNumber]
                if (screenshotFile == null) {
                    Futures.immediateFuture(null)
                } else {
                    loadPpmAsImage(screenshotFile, width, height)
                }
            }

        // 3. Add a listener to update the cache *after* loading is complete.
        Futures.addCallback(
            imageLoadingFuture,
            object : FutureCallback<BufferedImage?> {
                override fun onSuccess(image: BufferedImage?) {
                    // Safe from race conditions because it's an atomic compute operation.
                    if (image != null) {
                        // Copying before insert keeps earlier snapshots handed out by
                        // listScreenshots unchanged. compute serialises concurrent writers for the
                        // same file.
                        screenshotsByTraceFile.compute(file) { _, currentMap ->
                            val newMap = currentMap?.toMutableMap() ?: mutableMapOf()
                            newMap[frameNumber] = image
                            newMap
                        }
                    }
                }

                // Nothing is cached on failure, so the next request retries the load.
                override fun onFailure(t: Throwable) {
                    t.printStackTrace()
                }
            },
            MoreExecutors.directExecutor(),
        )

        return imageLoadingFuture
    }

    private fun getScreenshotFilePaths(file: VirtualFile): ListenableFuture<Map<Long, VirtualFile>?> {
        // Return immediately if a future for this file already exists.
        screenshotPathsByTraceFile[file]?.let { return it }

        // Atomically compute and store the future. If another thread beat us to it,
        // putIfAbsent will return their future, and we'll use theirs instead of ours.
        val newFuture =
            Scheduler.EXECUTOR.submit(
                Callable {
                    application.runReadAction<Map<Long, VirtualFile>> {
                        // A missing parent or directory yields an empty map, not null;
                        // getScreenshotByFrame relies on this for its non-null assertion.
                        val parentDir = file.parent ?: return@runReadAction emptyMap()
                        val nameWithoutExtension = file.nameWithoutExtension
                        val screenshotsFolderName = toScreenshotDir(nameWithoutExtension)
                        val screenshotsDir = parentDir.findChild(screenshotsFolderName)
                        val children = screenshotsDir?.children ?: return@runReadAction emptyMap()

                        // Entries are keyed by the numeric base name, so "42.ppm" becomes frame 42
                        // and "thumb.ppm" is dropped. "42.ppm" and "42.png" collide, and the later
                        // child wins.
                        return@runReadAction children
                            .mapNotNull { child ->
                                val frameStr = child.nameWithoutExtension
                                frameStr.toLongOrNull()?.let { frameNumber -> frameNumber to child }
                            }.toMap()
                    }
                },
            )

        // If another thread stored a future first, that one is returned. Ours still runs, but its
        // result is discarded.
        return screenshotPathsByTraceFile.putIfAbsent(file, newFuture)
            ?: newFuture // Return the winning future
    }

    private fun loadPpmAsImage(
        ppmFile: VirtualFile,
        targetWidth: Int?,
        targetHeight: Int?,
    ): ListenableFuture<BufferedImage?> {
        return Scheduler.EXECUTOR.submit(
            Callable<BufferedImage?> {
                return@Callable application.runReadAction<BufferedImage?> {
                    try {
                        val fullImage = ppmFile.inputStream.buffered().use { stream -> PpmReader.read(stream) }
                        // Scales only when both sizes are given and differ; e.g. 1080x2400 with
                        // target 270x600 is scaled, while 270x600 is returned as read.
                        if (targetWidth != null && targetHeight != null) {
                            // Scale the image to fit into the target rectangle
                            if (fullImage.width != targetWidth || fullImage.height != targetHeight) {
                                return@runReadAction RenderContext.scaleImage(fullImage, targetWidth, targetHeight)
                            }
                        }
                        fullImage
                    } catch (e: Exception) {
                        // If a file is corrupt or ppm reader not able to read it.
                        LOG.warn("Failed to load PPM image: ${ppmFile.path}", e)
                        // Unreadable files give null, which is never cached, so they are retried
                        // on the next request.
                        null
                    }
                }
            },
        )
    }

    /**
     * With the flag on, every trace in one folder shares "screenshots". Otherwise "run1.trace"
     * maps to "run1_screenshots".
     */
    private fun toScreenshotDir(name: String): String = if (FeatureFlags.newDirStructureEnabled) "screenshots" else "${name}_screenshots"
}
