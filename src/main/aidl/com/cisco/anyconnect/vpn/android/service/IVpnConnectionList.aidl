package com.cisco.anyconnect.vpn.android.service;

import com.cisco.anyconnect.vpn.android.service.VpnConnection;

/** The VPN app's stored connection profiles. */
interface IVpnConnectionList {
    VpnConnection GetConnection(String name);
    VpnConnection CreateNew();
    /** 0 on success, any other code on failure. */
    int Save(in VpnConnection connection);
    boolean Delete(in VpnConnection connection);
    List<String> GetAllNames();
}
