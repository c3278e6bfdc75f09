/*
 * Offers a same-uid binder interface for managing VPN connection profiles and client certificates,
 * and passes each call on to a separate VPN service reached through a ServiceConnectionManager. A
 * caller first runs prepareService, which starts binding and later reports readiness through a
 * Messenger. Every other operation calls prepareService itself and does nothing unless the service
 * is already bound. The connect callback ends the bind, notifies the waiting Messenger and
 * registers a certificate listener, whose callback fills a shared list that getCertificates waits
 * on. Profiles are converted both ways between the enterprise type and the VPN service's type.
 */
package com.sec.enterprise.mdm.services.vpn;

import android.app.Service;
import android.app.enterprise.CertificateInfo;
import android.app.enterprise.EnterpriseVpnConnection;
import android.app.enterprise.IEnterpriseVpnInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.cisco.anyconnect.vpn.android.service.ICertificateListener;
import com.cisco.anyconnect.vpn.android.service.IVpnCertificateList;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VpnCertificate;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.service.VpnServiceResult;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;

import java.util.ArrayList;
import java.util.List;

public class EnterpriseVpnAnyconnect extends Service {

    private final static String TAG = "EnterpriseVpnAnyconnect";
    /**
     * Guards mCertList and is the monitor that getCertificates waits on and ClientCertificateCB
     * notifies.
     */
    private Object mCertListLock = new Object();
    /**
     * Holds the last certificate list delivered by ClientCertificateCB. getCertificates clears it
     * before each request, so it is null until that request's list arrives.
     */
    private List<VpnCertificate> mCertList;
    /**
     * True from a successful Activate until the service connects, the bind times out or the
     * service disconnects. prepareService reads it so it does not start a second bind.
     */
    private Boolean isBinding = false;
    /** Guards isBinding and mReadyMessenger; isBinding itself is reassigned, so it cannot be the lock. */
    private final Object mBindingLock = new Object();

    /**
     * Holds the Messenger of the prepareService call that started the bind. It gets what 0 on
     * connect or -1 on timeout and is then cleared, so it is told only once.
     */
    Messenger mReadyMessenger = null;

    /**
     * Callbacks from the connection manager drive the binding state. Connect and timeout both end
     * the bind and answer the waiting Messenger, while disconnect only clears the flag.
     */
    private final ServiceConnectionManager mServiceConnMgr = new ServiceConnectionManager(
            new ServiceConnectionCB(this)
            {

                @Override
                public void OnServiceConnected(IVpnService service) {
                    Log.d(TAG,"Service Anyconnect got connected!");

                    // Ends the bind and tells the waiting caller, if any, that the service is
                    // ready with what 0.
                    synchronized(mBindingLock) {
                        isBinding = false;
                        if (mReadyMessenger != null) {
                            Message rMsg = Message.obtain();
                            rMsg.what = 0;
                            try {
                                mReadyMessenger.send(rMsg);
                            } catch (RemoteException e) {
                                Log.e(TAG, e.getMessage());
                            }
                            mReadyMessenger = null;
                        }
                    }

                    // The version check only logs, so registration goes ahead even when the
                    // version does not match.
                    verifyApiVersion (service);

                    try {
                        // Registering here is what sends certificate lists to mCertHandler.
                        // Without it, getCertificates would see no new list.
                        if (!service.RegisterCertificateListener(mCertHandler))
                        {
                            Log.e(TAG, "RegisterCertificateListener failed");
                        }
                    }
                    catch (RemoteException e) {
                        Log.e(TAG, "RemoteException occurred while registering callback.", e);
                    }
                }

                @Override
                public void OnServiceWillDisconnect(IVpnService service,
                        boolean forced, String msg) {
                    Log.d(TAG, "OnServiceWillDisconnect. Forced: " + forced + ". Message: " + msg);
                    try {
                        // Removes the same listener before the service goes away. A failure is
                        // logged and ignored.
                        if (!service.UnregisterCertificateListener(mCertHandler))
                        {
                            Log.e(TAG, "UnregisterCertificateListener failed");
                        }
                    }
                    catch (RemoteException e) {
                        Log.e(TAG, "RemoteException occurred while unregistering callback.");
                    }

                }

                @Override
                public void OnServiceDisconnected() {
                    Log.d(TAG, "OnServiceDisconnected.");
                    synchronized(mBindingLock) {
                        isBinding = false;
                    }
                }

                @Override
                public void OnBindTimeout() {
                    Log.d(TAG, "OnBindTimeout.");
                    // Ends the bind and reports failure with what -1, so a waiting caller stops
                    // waiting.
                    synchronized(mBindingLock) {
                        isBinding = false;
                        if (mReadyMessenger != null) {
                            Message rMsg = Message.obtain();
                            rMsg.what = -1;
                            try {
                                mReadyMessenger.send(rMsg);
                            } catch (RemoteException e) {
                                Log.e(TAG, e.getMessage());
                            }
                            mReadyMessenger = null;
                        }
                    }
                }
            });

    /**
     * Only ClientCertificateCB does anything: it replaces the shared list and wakes any thread
     * waiting in getCertificates.
     */
    private ICertificateListener mCertHandler = new ICertificateListener.Stub()
    {
        @Override
        public void ClientCertificateCB(IVpnCertificateList newList)
                throws RemoteException {
            Log.d(TAG, "ClientCertificateCB got " + newList.GetClientCerts().size() + " certificates.");
            synchronized(mCertListLock) {
                mCertList = newList.GetClientCerts();
                mCertListLock.notifyAll();
            }
        }

        @Override
        public void ImportPKCS12CompleteCB(byte[] certHash, String error) throws RemoteException {
            // not used.
        }

        @Override
        public void SCEPEnrollExitCB() throws RemoteException {
            // not used.
        }

        @Override
        public void SCEPEnrollStartCB() throws RemoteException {
            // not used.
        }
    };

    /**
     * Each binder method rejects callers whose uid differs from this process's uid, then hands the
     * call to the outer method of the same name.
     */
    private final IEnterpriseVpnInterface.Stub mBinder = new IEnterpriseVpnInterface.Stub() {
        public int prepareService(Messenger messenger) {
            enforceSystemUser();
            return EnterpriseVpnAnyconnect.this.prepareService(messenger);
        }

        public boolean createConnection (EnterpriseVpnConnection conn, String oldName) {
            enforceSystemUser();
            return EnterpriseVpnAnyconnect.this.createConnection(conn, oldName);
        }

        public boolean removeConnection(String name) {
            enforceSystemUser();
            return EnterpriseVpnAnyconnect.this.removeConnection(name);
        }

        public List<EnterpriseVpnConnection> getAllConnections() {
            enforceSystemUser();
            return EnterpriseVpnAnyconnect.this.getAllConnections();
        }

        public EnterpriseVpnConnection getConnection(String connName) {
            enforceSystemUser();
            return EnterpriseVpnAnyconnect.this.getConnection(connName);
        }

        public boolean installCertificate(byte[] bytes, String passwd) {
            enforceSystemUser();
            return EnterpriseVpnAnyconnect.this.installCertificate(bytes, passwd);
        }

        public List<CertificateInfo> getCertificates() {
            enforceSystemUser();
            return EnterpriseVpnAnyconnect.this.getCertificates();
        }

        // Binder.getCallingUid returns this process's own uid for calls made inside the process.
        // So only in-process calls and processes sharing this uid get past the check.
        private void enforceSystemUser() {
            final int callerUid = Binder.getCallingUid();
            if (callerUid != android.os.Process.myUid()) {
                throw new SecurityException("Can only be called by system user");
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The version checks only log, so the service still starts when the VPN app is missing or
        // too old.
        verifyApplicationVersion();
    }

    @Override
    public void onDestroy() {
        // Deactivating the manager releases the bind together with this service.
        if (mServiceConnMgr != null) {
            mServiceConnMgr.Deactivate();
        }
        super.onDestroy();
    }

    /**
     * Expects exactly version 2. A higher version logs that Android needs updating and a lower one
     * logs that the VPN app does; for example, 3 asks to update Android.
     */
    private void verifyApiVersion (IVpnService anyConnectService) {

        try {
            final int EXPECTED_API_VERSION = 2;
            int version = anyConnectService.GetVpnServiceVersion();

            if (version != EXPECTED_API_VERSION) {
                Log.e(TAG, "Anyconnect API version: " + version + " not supported. Please update "
                        + ( (version > EXPECTED_API_VERSION) ? "Android" : "Anyconnect" ) );
            }

        } catch (RemoteException e) {
            Log.e(TAG, "Error retrieving version information of Anyconnect.");
        }

    }

    private void verifyApplicationVersion() {

        final int MIN_APP_VERSION = 9;
        // Finds the package that offers IVpnService by resolving an intent named after that
        // interface, then compares its versionCode with 9. For example, 8 is logged as
        // incompatible, while 9 and above pass.
        ResolveInfo r = getPackageManager().resolveService(new Intent(IVpnService.class.getName()), 0);
        if (r == null) {
            Log.w(TAG, "AnyConnect is not installed.");
            return;
        }

        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(r.serviceInfo.packageName, 0);

            if (pInfo.versionCode < MIN_APP_VERSION) {
                Log.e(TAG, "AnyConnect Application version: " + pInfo.versionCode + " incompatible");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to detect AnyConnect installation.");
        }
    }

    // Returns 0 when already bound, 1 while binding is in progress, -1 when binding could not start.
    private synchronized int prepareService(Messenger messenger)
    {
        // The method is synchronized on this service, so concurrent calls run one at a time. The
        // inner mBindingLock block also coordinates with the connection callbacks.
        int retVal = 1;
        Log.d(TAG, "prepareService");

        if(mServiceConnMgr.GetService() != null) {
            Log.d(TAG, "Anyconnect service already bound");
            retVal = 0;
        } else {
            synchronized (mBindingLock) {
                if(isBinding) {
                    Log.d(TAG, "Already trying to bind to Anyconnect service");
                } else {
                    Log.d(TAG, "Anyconnect service not bound yet. Bound phase will start...");
                    // Activate's result becomes the flag, so a failed start leaves isBinding false
                    // and a later call can try again.
                    isBinding  = mServiceConnMgr.Activate();
                    if (isBinding) {
                        // Only the caller that starts the bind has its Messenger kept. A later
                        // caller during the same bind gets 1 but is never sent a message.
                        mReadyMessenger = messenger;
                    } else {
                        Log.e(TAG, "ServiceConnMgr.Activate() failed. Is AnyConnect installed?");
                        retVal = -1;
                    }
                }
            }
        }

        return retVal;
    }

    public boolean createConnection (EnterpriseVpnConnection conn, String oldName) {

        boolean createResult = false;

        // Passes no Messenger, so if the service is not bound yet this starts a bind and returns
        // false at once. Callers must prepare first and retry after the ready message.
        if(prepareService(null) == 0)
        {
            // Name, host and cert auth mode are required. If any one is missing, false is returned
            // without contacting the service.
            if (conn.name == null || conn.host == null || conn.getCertAuthMode() == null) {
                return false;
            }

            try {

                IVpnConnectionList connectionList = mServiceConnMgr.GetService().GetConnectionList();
                VpnConnection vpnConn = null;
                // With oldName set, the existing profile is loaded and edited in place, which also
                // allows renaming it. Otherwise, or when oldName is not found,
                // convertToCiscoVpnConnection makes a new profile.
                if (oldName != null) {
                    vpnConn = connectionList.GetConnection(oldName);
                }
                vpnConn = convertToCiscoVpnConnection (conn, vpnConn);
                // Save returns 0 on success; any other code leaves the result false.
                int saveResult = connectionList.Save(vpnConn) ;
                if (saveResult == 0) {
                    createResult = true;
                }

            } catch (RemoteException | IllegalArgumentException e) {
                Log.e (TAG, "", e);
            }
        }

        return createResult;
    }

    public boolean removeConnection (String name) {

        boolean deleteResult = false;

        if(prepareService(null) == 0)
        {
            try {

                IVpnConnectionList connectionList = mServiceConnMgr.GetService().GetConnectionList();
                VpnConnection vpnconn = connectionList.GetConnection(name);

                // A name that is not found counts as removed, so deleting the same name twice
                // still returns true.
                if (vpnconn != null) {
                    if (connectionList.Delete(vpnconn)) {
                        deleteResult = true;
                    }
                } else {
                    deleteResult = true;
                }


            } catch (RemoteException e) {
                Log.e (TAG, "", e);
            }
        }

        return deleteResult;
    }

    public List<EnterpriseVpnConnection> getAllConnections() {

        // Never returns null. The list is empty when the service is not bound, and a remote
        // failure part way keeps the connections gathered so far.
        List<EnterpriseVpnConnection> result = new ArrayList<EnterpriseVpnConnection>();

        if(prepareService(null) == 0)
        {
            try {

                IVpnConnectionList connectionList = mServiceConnMgr.GetService().GetConnectionList();
                List<String> connectionNames = connectionList.GetAllNames();

                for (String name : connectionNames) {
                    VpnConnection vpnConn = connectionList.GetConnection(name);
                    // Names whose lookup returns null are skipped.
                    if (vpnConn != null) {
                        result.add(convertToEdmVpnConnection(vpnConn));
                    }
                }

            } catch (RemoteException e) {
                Log.e (TAG, "", e);
            }

        }

        return result;
    }

    public EnterpriseVpnConnection getConnection (String connName) {

        EnterpriseVpnConnection cn = null;

        if(prepareService(null) == 0)
        {
            try {
                IVpnConnectionList connectionList = mServiceConnMgr.GetService().GetConnectionList();
                // An unknown name gives null through the null check in convertToEdmVpnConnection.
                cn = convertToEdmVpnConnection(connectionList.GetConnection(connName));
            } catch (RemoteException e) {
                Log.e(TAG, "", e);
            }
        }

        return cn;
    }

    public synchronized boolean installCertificate (byte[] bytes, String passwd) {

        boolean result = false;

        if(prepareService(null) == 0)
        {
            IVpnService ac = mServiceConnMgr.GetService();
            // Import runs only with a non-empty password. A null or empty password returns false
            // without calling the service.
            if (!TextUtils.isEmpty(passwd)) {
                VpnServiceResult res = null;
                try {
                    res = ac.ImportPKCS12WithPassword(bytes, passwd);
                } catch (RemoteException e) {
                    Log.e(TAG,"AnyConnect died?");
                }

                if (res != null) {
                    // Only VpnServiceResult.SUCCESS counts. A RemoteException leaves res null and
                    // the result false.
                    if (res == VpnServiceResult.SUCCESS) {
                        result = true;
                    }
                }
            }
        }

        return result;

    }

    /**
     * Asks the service to send its certificates, then waits up to 10000 ms on mCertListLock for
     * ClientCertificateCB to deliver them.
     */
    public synchronized List<CertificateInfo> getCertificates () {

        List<CertificateInfo> result = new ArrayList<CertificateInfo>();

        if(prepareService(null) == 0)
        {
            boolean getCertResult = false;
            try {
                IVpnService ac = mServiceConnMgr.GetService();
                synchronized(mCertListLock) {
                    mCertList = null;
                }
                getCertResult = ac.GetClientCertificates();
            } catch (RemoteException e) {
                    Log.e(TAG, "", e);
            }

            if (getCertResult) {
                synchronized(mCertListLock) {
                    // Wait for ClientCertificateCB to deliver the list, unless it already has.
                    try {
                        // wait releases the lock so the callback can store the list and notify. On
                        // timeout, the list is still null and the result stays empty.
                        if (mCertList == null) mCertListLock.wait(10000);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "", e);
                    }
                    if (mCertList != null) {
                        for (VpnCertificate vpnCert: mCertList) {
                            // Certificates without an X509 value are skipped.
                            if (vpnCert.GetX509() != null) {
                                result.add( new CertificateInfo (vpnCert.GetX509()));
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Copies the name, host, certificate hash and common name, sets a fixed type string and stores
     * the cert auth mode by its enum name. A null connection gives a null result.
     */
    private EnterpriseVpnConnection convertToEdmVpnConnection (VpnConnection connection) {

        EnterpriseVpnConnection result;

        if (connection == null) {
            result = null;
        } else {
            result = new EnterpriseVpnConnection();
            result.name = connection.GetName();
            result.host = connection.GetHost();
            result.certHash = connection.GetCertHash();
            result.certCommonName = connection.GetCertCommonName();
            result.type = "anyconnect";
            if (connection.GetCertAuthMode() != null) {
                result.setCertAuthMode(connection.GetCertAuthMode().name());
            }
        }

        return result;
    }

    /**
     * Starts from CreateNew when old is null, or else edits old itself in place. Returns null when
     * the service is not bound, conn is null or a remote call fails.
     */
    private VpnConnection convertToCiscoVpnConnection (EnterpriseVpnConnection conn, VpnConnection old) {

        VpnConnection result = null;
        if(prepareService(null) == 0) {

            if (conn != null) {
                try {

                    IVpnConnectionList connCli = mServiceConnMgr.GetService().GetConnectionList();

                    if (old == null) {
                        result = connCli.CreateNew();
                    } else {
                        result = old;
                    }

                    if (result != null) {
                        // connection to be modified
                        result.SetName(conn.name);
                        result.SetHost(conn.host);
                        result.SetCertHash(conn.certHash);
                        result.SetCertCommonName(conn.certCommonName);
                        if(conn.getCertAuthMode() != null) {
                            // The mode string must exactly match a CertAuthMode constant name,
                            // such as "Manual". Any other string makes valueOf throw
                            // IllegalArgumentException, and createConnection returns false.
                            result.SetCertAuthMode(CertAuthMode.valueOf(conn.getCertAuthMode()));
                        }
                    }


                } catch (RemoteException e) {
                    Log.e (TAG, "", e);
                    result = null;
                }
            }
        }

        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder, and each of its methods does the uid check.
        return mBinder;
    }
}
