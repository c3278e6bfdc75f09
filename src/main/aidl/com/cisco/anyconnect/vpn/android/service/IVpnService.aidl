package com.cisco.anyconnect.vpn.android.service;

import com.cisco.anyconnect.vpn.android.service.ICertificateListener;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.VpnServiceResult;

/** The VPN app's service, bound by the enterprise service. */
interface IVpnService {
    int GetVpnServiceVersion();
    IVpnConnectionList GetConnectionList();
    boolean RegisterCertificateListener(ICertificateListener listener);
    boolean UnregisterCertificateListener(ICertificateListener listener);
    VpnServiceResult ImportPKCS12WithPassword(in byte[] pkcs12, String password);
    /** Asks for the client certificates, which arrive later through ClientCertificateCB. */
    boolean GetClientCertificates();
}
