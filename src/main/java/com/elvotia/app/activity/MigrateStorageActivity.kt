/*
 * Decides whether storage must be migrated before MainActivity opens. If storage permission is
 * held and the settings flag says migration already ran, it forwards at once; otherwise it
 * enqueues MigrateStorageWorker through WorkManager and shows the worker's progress. The work id
 * is kept in saved instance state, so a recreated screen observes the running worker instead of
 * starting a second one. On success the flag is saved and the start-up patches are started before
 * forwarding; on failure it forwards without setting the flag. Permission requests go through
 * EasyPermissions callbacks, with request code 6 for the app settings screen.
 */
package com.elvotia.app.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.elvotia.app.PSApplication
import com.elvotia.app.PSGlobal
import com.elvotia.app.PSSettings
import com.elvotia.app.R
import com.elvotia.app.databinding.ActivityMigrateStorageBinding
import com.elvotia.app.task.storage.MigrateStorageWorker
import com.elvotia.app.util.VersionUtil
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions
import java.util.UUID

class MigrateStorageActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks,
    EasyPermissions.RationaleCallbacks {
    private val tag = "migrate-storage"
    private lateinit var binding: ActivityMigrateStorageBinding
    /**
     * Request code for the storage permission request; the callbacks below do not branch on it.
     */
    private val rcStorage = 123
    /**
     * Id of the worker being observed; null until doWork runs, and saved in onSaveInstanceState so
     * a recreated screen can reattach.
     */
    private var workId: UUID? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMigrateStorageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Stays hidden until the worker reports RUNNING or SUCCEEDED, so the skip path never shows
        // the progress layout.
        binding.migrateLayout.visibility = View.GONE
        if (hasStoragePermission()) {
            val migrated = PSSettings.sharedInstance().scopedStorageMigrateRun
            if (migrated) {
                log("# Skipped, already migrated")
                next()
            } else {
                log("# Starting to migrate")
                // On a first launch savedInstanceState is null and a new worker is enqueued; after
                // recreation the stored id is reused.
                doWork(savedInstanceState?.getSerializable("workId") as UUID?)
            }
        } else {
            requestStoragePermission()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is stored if doWork has not run yet, so a recreation at that point enqueues
        // fresh work.
        workId?.let { outState.putSerializable("workId", it) }
    }

    private fun hasStoragePermission(): Boolean {
        // Where VersionUtil reports the storage permission as not applicable, the permission
        // counts as held.
        return if (!VersionUtil.isSupportedStoragePermission()) {
            true
        } else EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun requestStoragePermission() {
        EasyPermissions.requestPermissions(
            this,
            PSGlobal.PSLocalizedString(R.string.permission_storage_rationale),
            rcStorage, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied on
        // this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /** [running] is the worker of the screen this one was recreated from, observed instead of a second one. */
    private fun doWork(running: UUID? = null) {
        val request = OneTimeWorkRequest.Builder(MigrateStorageWorker::class.java).build()
        // After recreation, running holds the saved id: the new request is built but never
        // enqueued, and the existing worker is observed.
        val id = running ?: request.id
        workId = id
        if (running == null) WorkManager.getInstance(this)
            .enqueue(request)

        // The LiveData is tied to this activity's lifecycle and delivers on the main thread, so
        // each runOnUiThread block below runs at once.
        WorkManager.getInstance(this)
            .getWorkInfoByIdLiveData(id)
            .observe(this) { workInfo ->
                val data = workInfo.progress
                // Defaults to 0 until the worker publishes progress; the value is shown as a
                // percentage as is.
                val progress = data.getInt("PROGRESS", 0)
                val file = data.getString("TITLE")
                // PHASE holds a string resource id; fall back to the default title
                val label = data.getInt("PHASE", R.string.migrate_storage_title).let { p ->
                    if (p <= 0) getString(R.string.migrate_storage_title) else getString(p)
                }
                log("Progress $label -> $progress")
                // ENQUEUED, BLOCKED and CANCELLED change nothing on screen.
                when (workInfo.state) {
                    WorkInfo.State.RUNNING -> {
                        onMigrationWorkStarted()
                        runOnUiThread {
                            binding.migrateLayout.visibility = View.VISIBLE
                            binding.titleTextView.text = label
                            binding.progressBar.progress = progress
                            binding.progressTextView.text = "$progress%"
                            binding.infoTextView.text = file
                        }
                    }
                    WorkInfo.State.SUCCEEDED -> {
                        onMigrationWorkCompleted()
                        // By this point next() has already started MainActivity and finished this
                        // screen.
                        runOnUiThread {
                            binding.migrateLayout.visibility = View.VISIBLE
                            binding.progressBar.progress = 100
                            binding.progressTextView.text = "100%"
                        }
                    }
                    WorkInfo.State.FAILED -> {
                        // The migrated flag stays false, so the migration runs again the next time
                        // this screen starts.
                        onMigrationWorkFailed()
                    }
                    else -> {}
                }
            }
    }

    private fun onMigrationWorkStarted() {
        log("# Started")
        runOnUiThread {
            binding.migrateLayout.visibility = View.VISIBLE
        }
    }

    private fun onMigrationWorkCompleted() {
        log("# Completed")
        // Writes and saves only on the first completion, so a repeated SUCCEEDED delivery does not
        // save again.
        if (!PSSettings.sharedInstance().scopedStorageMigrateRun) {
            log("# Update Pref - mask as migrated")
            PSSettings.sharedInstance().scopedStorageMigrateRun = true
            PSSettings.sharedInstance().save()
        }
        // The start-up patches waited for the migration (PSApplication.startPatches).
        PSApplication.get().startPatches()
        next()
    }

    private fun onMigrationWorkFailed() {
        log("# Failed")
        next()
    }

    private fun next() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing keeps this screen out of the back stack, so back from MainActivity does not
        // return here.
        finish()
    }

    private fun log(message: String) {
        Log.d("migrate-storage", message)
    }

    // ---------------------------------------------
    // Permission handler
    // ---------------------------------------------

    /**
     * User granted a permission
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        Log.d(tag, "onPermissionsGranted:" + requestCode + ":" + perms.size)
        // Starts a new worker without checking the migrated flag.
        doWork()
    }

    /**
     * User denied a permission
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        Log.d(tag, "onPermissionsDenied:" + requestCode + ":" + perms.size + ", " + perms)
        // Once permanently denied, the system prompt no longer appears, so only the settings
        // screen can grant it.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // Permission permanently denied: send the user to the app settings screen
            Log.d(tag, "showAppSettingsDialog")
            // Request code 6 is the one onActivityResult checks when the user comes back.
            AppSettingsDialog.Builder(this)
                .setRequestCode(6)
                .setTitle(R.string.permission_storage_rationale_title)
                .setRationale(R.string.permission_rationale_ask_again)
                .build()
                .show()
        } else {
            // Asks again while the permission is still denied, until it is granted, permanently
            // denied or the rationale is declined.
            if (EasyPermissions.somePermissionDenied(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                Log.d(tag, "try requestStoragePermission")
                requestStoragePermission()
            }
        }
    }

    override fun onRationaleAccepted(requestCode: Int) {
        Log.d(tag, "onRationaleAccepted:" + requestCode)
    }

    override fun onRationaleDenied(requestCode: Int) {
        Log.d(tag, "onRationaleDenied:" + requestCode)
        // Declining the rationale closes the screen without reaching MainActivity.
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 6) {
            // User returned from the app settings screen and may or may not have granted the permission
            if (!hasStoragePermission()) {
                // user denied
                finish()
            } else {
                // Permission now held, so migration starts with a new worker.
                doWork()
            }
        }
    }
}
