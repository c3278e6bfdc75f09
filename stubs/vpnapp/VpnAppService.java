/*
 * Stand-in for the separate VPN app's service, which cannot be had here. Its IVpnService does the
 * work for real: profiles kept in memory, PKCS#12 files read with java.security.KeyStore, and the
 * client certificates sent to each registered listener from a thread of its own, as the real app
 * answers from its own process. Profiles go in and out as copies through their Parcel form, as
 * they do between two processes, and keep the id that CreateNew gives them.
 */
package vpnapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.cisco.anyconnect.vpn.android.service.ICertificateListener;
import com.cisco.anyconnect.vpn.android.service.IVpnCertificateList;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.VpnCertificate;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.service.VpnServiceResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class VpnAppService extends Service {

    private final static String TAG = "VpnAppService";
    /** Save's answer when another profile holds the name. */
    private final static int ERROR_NAME_TAKEN = 1;

    public final RemoteCallbackList<ICertificateListener> listeners =
            new RemoteCallbackList<ICertificateListener>();
    /** Profiles by id. */
    private final Map<String, VpnConnection> mConnections = new LinkedHashMap<String, VpnConnection>();
    /** Imported client certificates, DER encoded. */
    private final List<byte[]> mCertificates = new ArrayList<byte[]>();

    private final IVpnConnectionList.Stub mConnectionList = new IVpnConnectionList.Stub() {
        @Override
        public synchronized VpnConnection GetConnection(String name) {
            for (VpnConnection c : mConnections.values()) {
                if (Objects.equals(c.GetName(), name)) {
                    return copy(c, null);
                }
            }
            return null;
        }

        @Override
        public VpnConnection CreateNew() {
            return copy(new VpnConnection(), UUID.randomUUID().toString());
        }

        @Override
        public synchronized int Save(VpnConnection connection) {
            String id = idOf(connection);
            for (Map.Entry<String, VpnConnection> e : mConnections.entrySet()) {
                if (!e.getKey().equals(id) && Objects.equals(e.getValue().GetName(), connection.GetName())) {
                    return ERROR_NAME_TAKEN;
                }
            }
            mConnections.put(id, copy(connection, null));
            return 0;
        }

        @Override
        public synchronized boolean Delete(VpnConnection connection) {
            return mConnections.remove(idOf(connection)) != null;
        }

        @Override
        public synchronized List<String> GetAllNames() {
            List<String> names = new ArrayList<String>();
            for (VpnConnection c : mConnections.values()) {
                names.add(c.GetName());
            }
            return names;
        }
    };

    private final IVpnService.Stub mBinder = new IVpnService.Stub() {
        @Override
        public int GetVpnServiceVersion() {
            return 2;
        }

        @Override
        public IVpnConnectionList GetConnectionList() {
            return mConnectionList;
        }

        @Override
        public boolean RegisterCertificateListener(ICertificateListener listener) {
            return listeners.register(listener);
        }

        @Override
        public boolean UnregisterCertificateListener(ICertificateListener listener) {
            return listeners.unregister(listener);
        }

        @Override
        public VpnServiceResult ImportPKCS12WithPassword(byte[] pkcs12, String password) {
            try {
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(new ByteArrayInputStream(pkcs12), password.toCharArray());
                for (String alias : Collections.list(store.aliases())) {
                    Certificate certificate = store.getCertificate(alias);
                    if (certificate != null) {
                        synchronized (mCertificates) {
                            mCertificates.add(certificate.getEncoded());
                        }
                    }
                }
                return VpnServiceResult.SUCCESS;
            } catch (GeneralSecurityException | IOException e) {
                Log.w(TAG, "PKCS#12 not imported", e);
                return VpnServiceResult.FAILURE;
            }
        }

        @Override
        public boolean GetClientCertificates() {
            final List<VpnCertificate> certificates = new ArrayList<VpnCertificate>();
            synchronized (mCertificates) {
                for (byte[] der : mCertificates) {
                    certificates.add(toVpnCertificate(der));
                }
            }
            final IVpnCertificateList list = new IVpnCertificateList.Stub() {
                @Override
                public List<VpnCertificate> GetClientCerts() {
                    return certificates;
                }
            };
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        int n = listeners.beginBroadcast();
                        try {
                            for (int i = 0; i < n; i++) {
                                try {
                                    listeners.getBroadcastItem(i).ClientCertificateCB(list);
                                } catch (RemoteException e) {
                                    Log.w(TAG, "listener gone", e);
                                }
                            }
                        } finally {
                            listeners.finishBroadcast();
                        }
                    }
                }
            }).start();
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** A copy through the Parcel form; a non-null id replaces the profile's own. */
    private static VpnConnection copy(VpnConnection connection, String id) {
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            connection.writeToParcel(in, 0);
            in.setDataPosition(0);
            String ownId = in.readString();
            out.writeString(id != null ? id : ownId);
            out.appendFrom(in, in.dataPosition(), in.dataAvail());
            out.setDataPosition(0);
            return VpnConnection.CREATOR.createFromParcel(out);
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    /** The id that the Parcel form writes first. */
    private static String idOf(VpnConnection connection) {
        Parcel p = Parcel.obtain();
        try {
            connection.writeToParcel(p, 0);
            p.setDataPosition(0);
            return p.readString();
        } finally {
            p.recycle();
        }
    }

    /** A VpnCertificate from the Parcel form that its writeToParcel writes. */
    private static VpnCertificate toVpnCertificate(byte[] der) {
        Parcel p = Parcel.obtain();
        try {
            p.writeInt(der.length);
            p.writeByteArray(der);
            p.setDataPosition(0);
            return VpnCertificate.CREATOR.createFromParcel(p);
        } finally {
            p.recycle();
        }
    }
}
