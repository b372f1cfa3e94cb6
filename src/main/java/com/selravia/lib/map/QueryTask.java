/*
 * Background search that walks the given Target objects and passes each target's batch of encoder
 * entries to the owning DeviceMapFragment. The loading report to the fragment's listener is set to
 * true in onPreExecute and back to false in handleResult. Batches are published from the worker
 * thread and consumed in onProgressUpdate on the UI thread. The task clears the fragment's
 * searchTask field when it ends or is cancelled, and on cancel it also notifies threads waiting on
 * the fragment.
 */
package com.selravia.lib.map;

import android.os.AsyncTask;

import app.device.Domain;
import app.device.Target;
import app.device.SelfTarget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class QueryTask extends AsyncTask {
    /**
     * Provides the listener, the searchTask field and the add methods this task drives, and is
     * also the monitor notified on cancel.
     */
    final DeviceMapFragment owner;

    QueryTask(DeviceMapFragment ownerFragment) {
        this.owner = ownerFragment;
    }

    @Override
    protected void onPreExecute() {
        if (this.owner.listener != null) {
            this.owner.listener.onLoadingChanged(this.owner, true);
        }
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Object... infos) {
        super.onProgressUpdate(infos);
        for (int i = 0; i < infos.length; i++) {
            // Only SelfTarget items act here, so keys published in the same batch are ignored. GPS
            // targets become tracks; others are shown only with a position.
            if (infos[i] instanceof SelfTarget) {
                SelfTarget self = (SelfTarget) infos[i];
                if (self.isGps()) {
                    this.owner.addTrack(self.findGpsTarget());
                } else if (self.hasPosition()) {
                    this.owner.addDevice(self);
                }
            }
        }
    }

    /**
     * Returns 0 when all targets are done or the task is cancelled; otherwise it returns the first
     * nonzero code from merge or sendSelf. A lone SelfTarget is published only after sendSelf
     * returns 0, and any other kind of target publishes an empty batch.
     */
    protected Integer queryFeatures(Target... targets) {
        for (int i = 0; i < targets.length && !isCancelled(); i++) {
            int errCode = 0;
            Target target = targets[i];
            List list = new ArrayList();
            if (target instanceof Domain) {
                Domain domain = (Domain) target;
                Iterator iterator = domain.getChildrenByType("SELF").iterator();
                while (iterator.hasNext() && !isCancelled()) {
                    Target node = (Target) iterator.next();
                    if (node instanceof SelfTarget) {
                        SelfTarget self = (SelfTarget) node;
                        // Children that are not encoders are left out of the batch entirely.
                        if (self.isEncoder()) {
                            // Remote targets are only taken when they have a position
                            if (!self.isLocal()) {
                                if (!self.hasPosition()) {
                                    continue;
                                }
                                list.add(self);
                            }
                            // A local encoder contributes only its key. A remote one with
                            // a position contributes both itself and its key.
                            list.add(self.getPuid());
                        }
                    }
                }
                // If the task is cancelled during the child scan, merge is skipped and the check
                // below returns 0 without publishing.
                if (!isCancelled()) {
                    errCode = domain.merge(list);
                }
            } else if (target instanceof SelfTarget) {
                SelfTarget self = (SelfTarget) target;
                errCode = self.sendSelf();
                if (errCode == 0) {
                    list.add(self);
                }
            }
            // The first failing target ends the whole query, and later targets are not visited.
            if (errCode != 0) {
                return Integer.valueOf(errCode);
            }
            if (isCancelled()) {
                return Integer.valueOf(0);
            }
            publishProgress(list.toArray());
        }
        return Integer.valueOf(0);
    }

    /**
     * Clears the fragment's reference to this task and ends the loading report.
     */
    protected void handleResult(Integer status) {
        super.onPostExecute(status);
        this.owner.searchTask = null;
        if (this.owner.listener != null) {
            this.owner.listener.onLoadingChanged(this.owner, false);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        this.owner.searchTask = null;
        // notify needs the fragment's monitor to be held; this wakes a thread waiting on the
        // fragment once the task is cancelled.
        synchronized (this.owner) {
            this.owner.notify();
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        // The cast succeeds only when execute was handed a Target[] as its varargs array.
        return queryFeatures((Target[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((Integer) result);
    }
}
