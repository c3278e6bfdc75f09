package com.cisco.anyconnect.vpn.android.service;

import com.cisco.anyconnect.vpn.android.service.IVpnCertificateList;

/** Called by the VPN app when certificates are delivered, imported or enrolled. */
interface ICertificateListener {
    void ClientCertificateCB(IVpnCertificateList certificates);
    void ImportPKCS12CompleteCB(in byte[] certHash, String error);
    void SCEPEnrollExitCB();
    void SCEPEnrollStartCB();
}
