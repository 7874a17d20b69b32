/*
 * Completion listener for a CastRemoteDisplayLocalService task. On success it passes a stopped
 * message to the service's zzeb. On failure it passes an error message and, when zzeuw holds a
 * value, reports a Status with code 2202 to onRemoteDisplaySessionError.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class zzaa implements OnCompleteListener<Void> {
    private CastRemoteDisplayLocalService zzevk;

    zzaa(CastRemoteDisplayLocalService service) {
        this.zzevk = service;
    }

    @Override
    public final void onComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            this.zzevk.zzeb("remote display stopped");
        } else {
            this.zzevk.zzeb("Unable to stop the remote display, result unsuccessful");
            if (this.zzevk.zzeuw.get() != null) {
                this.zzevk.zzeuw.get().onRemoteDisplaySessionError(new Status(2202));
            }
        }
        // Runs however the task ended, handing null to the service's static access$6600.
        CastRemoteDisplayLocalService.access$6600(this.zzevk, null);
    }
}
