/*
 * Stand-in for the device framework's enterprise VPN binder interface, which cannot be had here:
 * only the methods that EnterpriseVpnAnyconnect implements.
 */
package android.app.enterprise;

import android.app.enterprise.CertificateInfo;
import android.app.enterprise.EnterpriseVpnConnection;
import android.os.Messenger;

interface IEnterpriseVpnInterface {
    int prepareService(in Messenger messenger);
    boolean createConnection(in EnterpriseVpnConnection conn, String oldName);
    boolean removeConnection(String name);
    List<EnterpriseVpnConnection> getAllConnections();
    EnterpriseVpnConnection getConnection(String connName);
    boolean installCertificate(in byte[] bytes, String passwd);
    List<CertificateInfo> getCertificates();
}
