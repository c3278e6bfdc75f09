/*
 * Binds the VPN app's IVpnService and reports through a ServiceConnectionCB. Activate resolves the
 * service from an intent named after IVpnService, binds it explicitly and starts a bind timeout;
 * Deactivate releases it. Callbacks run on the main looper.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

public class ServiceConnectionManager {

    private final static String TAG = "ServiceConnectionManager";
    private final static long BIND_TIMEOUT_MS = 10000;

    private final ServiceConnectionCB mCB;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile IVpnService mService;
    private boolean mBound;

    private final Runnable mBindTimeout = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "Bind timed out");
            unbind();
            mCB.OnBindTimeout();
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // No binder is no connection: the bind timeout answers it.
            if (binder == null) {
                return;
            }
            mHandler.removeCallbacks(mBindTimeout);
            mService = IVpnService.Stub.asInterface(binder);
            mCB.OnServiceConnected(mService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mCB.OnServiceDisconnected();
        }
    };

    public ServiceConnectionManager(ServiceConnectionCB cb) {
        mCB = cb;
    }

    /**
     * Returns false when no VPN app offers IVpnService or the bind cannot start.
     */
    public boolean Activate() {
        Context context = mCB.GetContext();
        Intent intent = new Intent(IVpnService.class.getName());
        ResolveInfo r = context.getPackageManager().resolveService(intent, 0);
        if (r == null) {
            return false;
        }
        intent.setClassName(r.serviceInfo.packageName, r.serviceInfo.name);
        if (!context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            return false;
        }
        mBound = true;
        mHandler.postDelayed(mBindTimeout, BIND_TIMEOUT_MS);
        return true;
    }

    public IVpnService GetService() {
        return mService;
    }

    public void Deactivate() {
        mHandler.removeCallbacks(mBindTimeout);
        if (mService != null) {
            mCB.OnServiceWillDisconnect(mService, false, "Deactivated");
        }
        unbind();
    }

    private void unbind() {
        if (mBound) {
            mCB.GetContext().unbindService(mConnection);
            mBound = false;
        }
        mService = null;
    }
}
