/*
 * Pairs a pager position with the AsyncTask loading its image.
 */
package com.calletor.photopoi.ProcessBigImages;

import android.os.AsyncTask;

class PendingTask
{
    int position = -1;
    AsyncTask task = null;
    PendingTask(int pos, AsyncTask task)
    {
        position = pos;
        this.task = task;
    }
}
