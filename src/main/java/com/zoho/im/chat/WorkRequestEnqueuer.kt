package com.zoho.im.chat

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

class WorkRequestEnqueuer(context: Context): WorkEnqueuer {

    private val workManager: WorkManager = WorkManager.getInstance(context)

    /**
     * uniqueId is the WorkManager unique work name, so only the newest request per id stays
     * scheduled.
     */
    override fun enqueueWork(workRequest: OneTimeWorkRequest, uniqueId: String) {

        /*
            * The previous work request with the same
            * unique id is cancelled and the new
            * work is enqueued.
        */
        workManager.beginUniqueWork(uniqueId, ExistingWorkPolicy.REPLACE, workRequest)
            .enqueue()

    }
}
