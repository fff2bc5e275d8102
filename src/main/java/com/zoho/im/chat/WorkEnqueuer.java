/*
 * Schedules a one-time WorkManager request under a caller-chosen identifier.
 */
package com.zoho.im.chat;

import androidx.work.OneTimeWorkRequest;

public interface WorkEnqueuer {
    void enqueueWork(OneTimeWorkRequest request, String workId);
}
