// Stands in for play-services-cast's com.google.android.gms.cast.CastRemoteDisplayLocalService
// (served only from Google's repository, not here), with the members the tree's zzaa uses. No
// Cast device can be had: there is never a remote display.
package com.google.android.gms.cast;

import android.app.Service;
import android.util.Log;

import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;

public abstract class CastRemoteDisplayLocalService extends Service {

    public interface Callbacks {
        void onRemoteDisplaySessionError(Status errorReason);
    }

    WeakReference<Callbacks> zzeuw = new WeakReference<Callbacks>(null);

    void zzeb(String message) {
        Log.d("CastRemoteDisplayLocalService", message);
    }

    /** Clears the remote display the stop was for; there is none here. */
    static void access$6600(CastRemoteDisplayLocalService service, Object display) {
    }
}
