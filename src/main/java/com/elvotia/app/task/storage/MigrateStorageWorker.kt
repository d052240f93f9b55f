/*
 * Copies everything under the old app storage directory into the app's external files directory as
 * a WorkManager background job, and reports progress while it runs. doWork lists the top-level
 * entries, sorts and logs them, then passes each one to migrateFile, which recurses into
 * subdirectories. Each destination path is built by swapping the old root path for the new one
 * inside the source's absolute path. Progress goes out through setProgressAsync, and the final
 * message is stored in the result Data under the "out-message" key. Source files are copied and
 * left in place.
 */
package com.elvotia.app.task.storage

import android.content.Context
import android.util.Log
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.elvotia.app.PSApplication
import com.elvotia.app.R
import com.elvotia.app.util.FileUtil
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class MigrateStorageWorker(context: Context, workerParams: WorkerParameters) : Worker(
    context, workerParams) {

    /**
     * The pause between top-level entries only happens when useDelay is true.
     */
    private val delayMs = 100L
    private var useDelay = false
    private val outputMessage = "out-message"
    private val oldDirectory = File(FileUtil.defaultAppStoragePath())
    /**
     * Destination root. migrateFile asserts it is non-null each time it builds a path.
     */
    private val newDirectory = PSApplication.getAppContext().getExternalFilesDir(null)

    override fun doWork(): Result {
        progress(0, 0, "")

        if (!oldDirectory.exists()) {
            log("Skipped, old directory doesn't exists.")
            progress(100, 0, "")
            return success("Skipped, old directory doesn't exists.")
        }

        // Get candidate files to be migrate
        val files = oldDirectory.listFiles()
        // listFiles returns null when the path is not a directory or cannot be read. In that case
        // the job succeeds with no output message.
        if (files == null) {
            return Result.success()
        }

        if (files.isEmpty()) {
            log("Skipped, no files in old directory.")
            progress(100, 0, "")
            return success("Skipped, no files in old directory.")
        }

        // Sorting files before processing
        if (files.size > 1) {
            // Sorting by a Boolean puts false before true, so plain files are handled before
            // directories. The sort is stable, so each group keeps its listing order.
            files.sortBy {
                it.isDirectory
            }
        }

        // Preview all files
        for (f in files) {
            if (f.isFile) {
                log("[FILE] - " + f.absolutePath)
            } else if (f.isDirectory) {
                log("[DIR] - " + f.absolutePath)
            }
        }

        log("# There are " + files.size + " candidates to be processed.")
        log("# Migration is started.")

        // Process
        var current = 1
        val total = files.size
        for (f in files) {
            migrateFile(f)

            // Display progress
            progress(((current.toDouble() / total.toDouble()) * 100).toInt(), R.string.migrate_storage_title, f.name)

            current++

            // Optional delay between files
            if (useDelay) Thread.sleep(delayMs)
        }

        log("# Migration is finished.")

        return success("Completed")
    }

    private fun log(message: String) {
        Log.d("migrate-storage", message)
    }

    private fun migrateFile(file: File) {
        // Recursively process all files
        val isFile = file.isFile
        val isDirectory = file.isDirectory
        if (isFile) {
            log("# processing file: " + file.absolutePath)
            // Rebases the path onto the new root. For example, with old root /s/old and new root
            // /e/files, /s/old/img/a.png becomes /e/files/img/a.png. The match is case-sensitive.
            val newPath = file.absolutePath.replace(oldDirectory.absolutePath, newDirectory!!.absolutePath, false)
            val newFile = File(newPath)
            try {
                // FileOutputStream creates or truncates the target. Both channels are closed by
                // use, and the whole source is copied from position 0. Errors are caught here, so
                // one failed file does not stop the other files.
                FileOutputStream(newFile).channel
                        .use { output ->
                            FileInputStream(file).channel.use { input ->
                                input.transferTo(0, input.size(), output)
                                input.close()
                                log("  - move file: " + newFile.absolutePath)
                            }
                        }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else if (isDirectory) {
            log("# processing directory: " + file.absolutePath)
            val newPath = file.absolutePath.replace(oldDirectory.absolutePath, newDirectory!!.absolutePath, false)
            val newFile = File(newPath)
            // mkdirs returns false when the directory already exists. The result is only logged,
            // and the recursion continues either way.
            val res = newFile.mkdirs()
            log("  - make directory: " + newFile + " => " + res)

            // process all files inside the directory
            val files = file.listFiles()
            if (files != null) {
                if (files.isNotEmpty()) {
                    for (f in files) {
                        migrateFile(f)
                    }
                }
            }
        }
    }

    /**
     * Removes children first, so each directory is empty before its own delete is attempted.
     */
    private fun deleteFile(file: File) {
        if (file.isDirectory) {
            val files = file.listFiles()
            if (files != null) {
                for (f in files) {
                    deleteFile(f)
                }
            }
            log("  - delete directory: " + file.absolutePath + " => " + file.delete())
        } else if (file.isFile) {
            log("  - delete file: " + file.absolutePath + " => " + file.delete())
        }
    }

    private fun success(message: String): Result {
        val output = Data.Builder()
                .putString(outputMessage, message).build()
        return Result.success(output)
    }

    /**
     * The progress value is a percent from 0 to 100. The title is a string resource id, or 0 when
     * there is no phase. The note is the name of the entry just processed.
     */
    private fun progress(progress: Int, title: Int, note: String) {
        val output = Data.Builder()
                .putInt("PROGRESS", progress)
                .putInt("PHASE", title)
                .putString("TITLE", note)
                .build()
        setProgressAsync(output)
    }

}
