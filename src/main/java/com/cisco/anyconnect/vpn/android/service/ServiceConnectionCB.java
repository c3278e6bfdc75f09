/*
 * The callbacks of a ServiceConnectionManager, built with the Context that the manager binds from.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.content.Context;

public abstract class ServiceConnectionCB {

    private final Context mContext;

    public ServiceConnectionCB(Context context) {
        mContext = context;
    }

    Context GetContext() {
        return mContext;
    }

    /** The VPN service is bound and GetService returns it. */
    public abstract void OnServiceConnected(IVpnService service);

    /** Deactivate is about to release the service, which can still be called. */
    public abstract void OnServiceWillDisconnect(IVpnService service, boolean forced, String msg);

    /** The VPN app went away and GetService returns null. */
    public abstract void OnServiceDisconnected();

    /** The bind did not connect in time and was released. */
    public abstract void OnBindTimeout();
}
