/*
 * Robolectric tests that start the service with a real service lifecycle and call it through
 * IEnterpriseVpnInterface. installVpnApp registers the VPN app package, its service and an
 * IVpnService intent filter with the shadow package manager. When the app is running, it also
 * makes bindService hand back VpnAppService's binder. prepareService starts the bind and later
 * reports readiness as a Message code to a Messenger whose handler records it. Tests drive the
 * main looper with idle and idleFor to let binds, callbacks and the ten-second bind timeout
 * happen.
 */
package com.sec.enterprise.mdm.services.vpn;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.enterprise.CertificateInfo;
import android.app.enterprise.EnterpriseVpnConnection;
import android.app.enterprise.IEnterpriseVpnInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.util.Log;

import com.cisco.anyconnect.vpn.android.service.IVpnService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import vpnapp.VpnAppService;

/**
 * Starts the service as Android does, with the VPN app stand-in installed as the host installs an
 * app, and calls it through its binder as the enterprise framework does.
 */
@RunWith(RobolectricTestRunner.class)
public class EnterpriseVpnAnyconnectTest {

    /**
     * The component the IVpnService intent resolves to and binds.
     */
    private static final ComponentName VPN_APP =
            new ComponentName("vpnapp", VpnAppService.class.getName());

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Codes received by the Messenger, in order: 0 after a bind connects, -1 after the bind
     * timeout.
     */
    private final List<Integer> readyMessages = new ArrayList<Integer>();
    private Messenger messenger;
    private VpnAppService vpnApp;
    private ServiceController<EnterpriseVpnAnyconnect> controller;
    private IEnterpriseVpnInterface service;

    @Before
    public void setUp() {
        // The handler runs on the main looper, so messages arrive only when a test idles it.
        messenger = new Messenger(new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                readyMessages.add(msg.what);
            }
        });
    }

    /** The host's part: the VPN app at a version, offering IVpnService; bindable when it runs. */
    private void installVpnApp(int versionCode, boolean running) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = VPN_APP.getPackageName();
        // The tests treat version 9 as compatible; the start test shows version 8 logged as
        // incompatible.
        info.versionCode = versionCode;
        pm.installPackage(info);
        pm.addServiceIfNotPresent(VPN_APP);
        // The filter action is IVpnService's class name, which ServiceConnectionManager.Activate
        // resolves.
        pm.addIntentFilterForService(VPN_APP, new IntentFilter(IVpnService.class.getName()));
        if (running) {
            // When not running, the service still resolves but no binder is registered, so the
            // bind never connects and only the timeout answers it.
            vpnApp = Robolectric.setupService(VpnAppService.class);
            // The intent must match the one Activate binds with, IVpnService's action plus the
            // explicit component, for Robolectric to return this binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(IVpnService.class.getName()).setComponent(VPN_APP), VPN_APP,
                    vpnApp.onBind(null));
        }
    }

    private void start() {
        // create() runs onCreate, and asInterface turns the binder from onBind into the interface
        // the tests call.
        controller = Robolectric.buildService(EnterpriseVpnAnyconnect.class).create();
        service = IEnterpriseVpnInterface.Stub.asInterface(controller.get().onBind(new Intent()));
    }

    private void startPrepared() throws Exception {
        installVpnApp(9, true);
        start();
        // 1 means the bind was started; the ready message comes only after the looper idles.
        assertEquals(1, service.prepareService(messenger));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The common name and certHash are fixed so conversion tests can check them; the auth mode is
     * passed as text through the setter.
     */
    private static EnterpriseVpnConnection profile(String name, String host, String certAuthMode) {
        EnterpriseVpnConnection conn = new EnterpriseVpnConnection();
        conn.name = name;
        conn.host = host;
        conn.certCommonName = "Test Client";
        conn.certHash = new byte[] {7, 7};
        conn.setCertAuthMode(certAuthMode);
        return conn;
    }

    private List<String> names() throws Exception {
        List<String> names = new ArrayList<String>();
        for (EnterpriseVpnConnection conn : service.getAllConnections()) {
            names.add(conn.name);
        }
        return names;
    }

    private static byte[] clientP12() throws Exception {
        try (InputStream in = EnterpriseVpnAnyconnectTest.class.getResourceAsStream("/client.p12")) {
            return in.readAllBytes();
        }
    }

    private static List<String> logs(int level) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EnterpriseVpnAnyconnect")) {
            if (item.type == level) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    @Test
    public void startChecksTheVpnAppAndRefusesOtherUids() throws Exception {
        start();
        assertTrue(logs(Log.WARN).get(0).endsWith("is not installed."));

        installVpnApp(8, false);
        start();
        // Version 8 logs one error ending in "incompatible"; the later start with version 9 adds
        // none, so the count stays at one.
        installVpnApp(9, false);
        start();
        assertEquals(1, logs(Log.ERROR).size());
        assertTrue(logs(Log.ERROR).get(0).endsWith("version: 8 incompatible"));

        // ShadowBinder now reports a uid other than this process's as the caller's, and the call
        // must be refused.
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        assertThrows(SecurityException.class, () -> service.prepareService(messenger));
    }

    @Test
    public void prepareServiceBindsAndRegistersTheCertificateListener() throws Exception {
        installVpnApp(9, true);
        start();
        assertEquals(1, service.prepareService(messenger));
        // A second call before the bind completes also answers 1, and no listener is registered
        // yet because the connection callback runs only when the main looper idles.
        assertEquals(1, service.prepareService(null));
        assertEquals(0, vpnApp.listeners.getRegisteredCallbackCount());

        shadowOf(getMainLooper()).idle();
        // After both calls, a single ready message, 0, reaches the recorded Messenger.
        assertEquals(asList(0), readyMessages);
        assertEquals(1, vpnApp.listeners.getRegisteredCallbackCount());
        // Once bound, prepareService answers 0 instead of starting another bind.
        assertEquals(0, service.prepareService(messenger));
    }

    @Test
    public void prepareServiceWithoutVpnAppOrWhenTheBindTimesOut() throws Exception {
        start();
        // -1 when no app offers IVpnService, the case where Activate returns false.
        assertEquals(-1, service.prepareService(messenger));

        installVpnApp(9, false);
        assertEquals(1, service.prepareService(messenger));
        shadowOf(getMainLooper()).idle();
        assertEquals(asList(), readyMessages);
        // After ten seconds the bind timeout fires, reports -1 and releases the bind, leaving no
        // bound connection.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(asList(-1), readyMessages);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void createConnectionAddsAndEditsProfiles() throws Exception {
        installVpnApp(9, true);
        start();
        // Not prepared yet: the call starts the bind and answers false.
        assertFalse(service.createConnection(profile("office", "vpn.example.com", "Manual"), null));
        shadowOf(getMainLooper()).idle();

        assertTrue(service.createConnection(profile("office", "vpn.example.com", "Manual"), null));
        assertTrue(service.createConnection(profile("lab", "lab.example.com", "Automatic"), null));
        // Naming "office" replaces that profile, and office2 takes office's place ahead of lab.
        assertTrue(service.createConnection(profile("office2", "vpn2.example.com", "Disabled"), "office"));
        assertEquals(asList("office2", "lab"), names());
        assertEquals("vpn2.example.com", service.getConnection("office2").host);

        // Refused, leaving the list unchanged: a null name, host or mode, a mode that differs only
        // in case, a name already in use, and renaming office2 to an existing name.
        assertFalse(service.createConnection(profile(null, "h.example.com", "Manual"), null));
        assertFalse(service.createConnection(profile("x", null, "Manual"), null));
        assertFalse(service.createConnection(profile("x", "h.example.com", null), null));
        assertFalse(service.createConnection(profile("x", "h.example.com", "manual"), null));
        assertFalse(service.createConnection(profile("lab", "h.example.com", "Manual"), null));
        assertFalse(service.createConnection(profile("lab", "h.example.com", "Manual"), "office2"));
        assertEquals(asList("office2", "lab"), names());
    }

    @Test
    public void removeConnectionRemovesAndAnswersTrueForAMissingName() throws Exception {
        startPrepared();
        service.createConnection(profile("office", "vpn.example.com", "Manual"), null);
        service.createConnection(profile("lab", "lab.example.com", "Manual"), null);

        assertTrue(service.removeConnection("office"));
        assertEquals(asList("lab"), names());
        assertTrue(service.removeConnection("office"));
    }

    @Test
    public void getAllConnectionsConvertsEveryProfile() throws Exception {
        startPrepared();
        service.createConnection(profile("office", "vpn.example.com", "Manual"), null);
        service.createConnection(profile("lab", "ipsec://lab.example.com", "Disabled"), null);

        List<EnterpriseVpnConnection> all = service.getAllConnections();
        assertEquals(2, all.size());
        EnterpriseVpnConnection office = all.get(0);
        assertEquals("office", office.name);
        assertEquals("vpn.example.com", office.host);
        assertEquals("Test Client", office.certCommonName);
        assertArrayEquals(new byte[] {7, 7}, office.certHash);
        assertEquals("Manual", office.getCertAuthMode());
        assertNotNull(office.type);
        assertEquals(office.type, all.get(1).type);
        assertEquals("lab.example.com", all.get(1).host);
        assertEquals("Disabled", all.get(1).getCertAuthMode());
    }

    @Test
    public void getConnectionFindsOneByName() throws Exception {
        startPrepared();
        service.createConnection(profile("office", "vpn.example.com", "Manual"), null);

        assertEquals("vpn.example.com", service.getConnection("office").host);
        assertNull(service.getConnection("unknown"));
    }

    @Test
    public void installCertificateImportsAPkcs12WithItsPassword() throws Exception {
        startPrepared();
        // An empty or wrong password fails the PKCS12 import and answers false.
        assertFalse(service.installCertificate(clientP12(), ""));
        assertFalse(service.installCertificate(clientP12(), "wrong"));
        assertTrue(service.installCertificate(clientP12(), "secret123"));
    }

    @Test
    public void getCertificatesListsTheInstalledCertificates() throws Exception {
        startPrepared();
        assertEquals(0, service.getCertificates().size());

        service.installCertificate(clientP12(), "secret123");
        List<CertificateInfo> certs = service.getCertificates();
        assertEquals(1, certs.size());
        // CertificateInfo holds a java.security Certificate, cast to X509Certificate here to read
        // its subject.
        assertEquals(new X500Principal("CN=Test Client, O=Example"),
                ((X509Certificate) certs.get(0).getCertificate()).getSubjectX500Principal());
    }

    @Test
    public void onDestroyUnregistersTheListenerAndReleasesTheBind() throws Exception {
        startPrepared();
        assertEquals(1, vpnApp.listeners.getRegisteredCallbackCount());

        // destroy runs onDestroy, which must unregister the listener from the VPN app and unbind,
        // moving the connection from bound to unbound.
        controller.destroy();
        assertEquals(0, vpnApp.listeners.getRegisteredCallbackCount());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
