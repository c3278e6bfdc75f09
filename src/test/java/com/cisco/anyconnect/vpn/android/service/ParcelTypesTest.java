/*
 * Robolectric tests of the Parcel formats of VpnConnection, VpnCertificate and VPNStatsParcel.
 * Each test writes a Parcel by hand in the order the reader expects, rebuilds the object through
 * its CREATOR and checks the fields. It then requires that writing the object back gives the same
 * bytes. Bad lengths and counts must throw BadParcelableException.
 */
package com.cisco.anyconnect.vpn.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.CertAuthMode;
import com.cisco.anyconnect.vpn.jni.ConnectProtocolType;
import com.cisco.anyconnect.vpn.jni.IPsecAuthMode;
import com.cisco.anyconnect.vpn.jni.ProtocolInfo;
import com.cisco.anyconnect.vpn.jni.RouteInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.security.KeyStore;

import javax.security.auth.x500.X500Principal;

@RunWith(RobolectricTestRunner.class)
public class ParcelTypesTest {

    /**
     * Writing leaves the data position at the end, so a reader that is not rewound would start
     * past all the data.
     */
    private static Parcel rewound(Parcel p) {
        p.setDataPosition(0);
        return p;
    }

    /**
     * Returns the raw bytes of a fresh Parcel, so two encodings can be compared byte for byte.
     */
    private static byte[] marshall(Parcelable object) {
        Parcel p = Parcel.obtain();
        object.writeToParcel(p, 0);
        return p.marshall();
    }

    private static <T> T read(Parcel p, Parcelable.Creator<T> creator) {
        return creator.createFromParcel(rewound(p));
    }

    /**
     * Loads the PKCS12 test resource and returns the DER encoding of the certificate under the
     * alias client; the service tests import the same file.
     */
    static byte[] testCertificateDer() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = ParcelTypesTest.class.getResourceAsStream("/client.p12")) {
            store.load(in, "secret123".toCharArray());
        }
        return store.getCertificate("client").getEncoded();
    }

    /**
     * Writes fields in the order VpnConnection.CREATOR reads them: id, type ordinal, name, host,
     * cert auth mode ordinal, common name, profile, IPsec mode ordinal, IKE identity, protocol
     * ordinal, then a hash length. The hash bytes follow only when that length is above zero, so
     * the length can be set apart from the array to try bad values.
     */
    private static Parcel vpnConnectionParcel(String host, int hashLength, byte... hash) {
        Parcel p = Parcel.obtain();
        p.writeString("id-7");
        p.writeInt(ConnectionType.Manual.ordinal());
        p.writeString("office");
        p.writeString(host);
        p.writeInt(CertAuthMode.Manual.ordinal());
        p.writeString("Test Client");
        p.writeString("profile.xml");
        p.writeInt(IPsecAuthMode.USER_AUTH_IKE_RSA.ordinal());
        p.writeString("ike-id");
        p.writeInt(ConnectProtocolType.Ipsec.ordinal());
        p.writeInt(hashLength);
        if (hashLength > 0) {
            p.writeByteArray(hash);
        }
        return p;
    }

    @Test
    public void vpnConnectionKeepsEveryFieldThroughAParcel() {
        Parcel p = vpnConnectionParcel("vpn.example.com", 3, (byte) 1, (byte) 2, (byte) 3);
        VpnConnection c = read(p, VpnConnection.CREATOR);

        assertEquals("office", c.GetName());
        assertEquals("vpn.example.com", c.GetHost());
        assertEquals(CertAuthMode.Manual, c.GetCertAuthMode());
        assertEquals("Test Client", c.GetCertCommonName());
        assertArrayEquals(new byte[] {1, 2, 3}, c.GetCertHash());
        // Written back, every field (id, profile, IPsec mode, IKE identity, protocol) is the same.
        assertArrayEquals(p.marshall(), marshall(c));
    }

    @Test
    public void vpnConnectionNullOrEmptyHashIpsecHostAndBadHashLength() {
        VpnConnection c = new VpnConnection();
        c.SetName("office");
        c.SetHost("ipsec://gw.example.com");
        assertEquals("gw.example.com", c.GetHost());

        VpnConnection ipsec = new VpnConnection();
        ipsec.SetName("office");
        ipsec.SetHost("gw.example.com");
        ipsec.SetConnectProtocolType(ConnectProtocolType.Ipsec);
        assertArrayEquals(marshall(ipsec), marshall(c));

        Parcel p = Parcel.obtain();
        c.writeToParcel(p, 0);
        assertNull(read(p, VpnConnection.CREATOR).GetCertHash());

        // An empty hash reads back as null and leaves what follows it in place.
        c.SetCertHash(new byte[0]);
        p = Parcel.obtain();
        c.writeToParcel(p, 0);
        // A string written after the object checks that the reader consumed exactly the object's
        // bytes, since p keeps its position after the read and readString continues from there.
        p.writeString("next");
        assertNull(read(p, VpnConnection.CREATOR).GetCertHash());
        assertEquals("next", p.readString());

        // A hash length of 4096 with no bytes behind it must be refused rather than read.
        assertThrows(BadParcelableException.class,
                () -> read(vpnConnectionParcel("h", 4096), VpnConnection.CREATOR));
    }

    @Test
    public void vpnCertificateThroughAParcelParsesItsSubject() throws Exception {
        byte[] der = testCertificateDer();
        Parcel p = Parcel.obtain();
        // The layout is the length as an int, then the bytes as writeByteArray writes them, which
        // carries its own length again.
        p.writeInt(der.length);
        p.writeByteArray(der);
        VpnCertificate cert = read(p, VpnCertificate.CREATOR);

        assertEquals(new X500Principal("CN=Test Client, O=Example"),
                cert.GetX509().getSubjectX500Principal());
        assertEquals(cert.GetX509().getSubjectDN().getName(), cert.toString());
        assertArrayEquals(p.marshall(), marshall(cert));
    }

    @Test
    public void vpnCertificateThatDoesNotParseOrHasABadLength() {
        Parcel p = Parcel.obtain();
        // A valid length over bytes that do not parse still yields an object; only the length
        // itself is grounds for BadParcelableException.
        p.writeInt(3);
        p.writeByteArray(new byte[] {1, 2, 3});
        VpnCertificate cert = read(p, VpnCertificate.CREATOR);
        assertNull(cert.GetX509());
        assertEquals("Empty certificate", cert.toString());

        // Neither length has bytes after it, and both a negative and an oversized length must be
        // refused.
        for (int length : new int[] {-1, 4096}) {
            Parcel bad = Parcel.obtain();
            bad.writeInt(length);
            assertThrows(BadParcelableException.class, () -> read(bad, VpnCertificate.CREATOR));
        }
    }

    private static RouteInfoParcel route(String network, String netmask) {
        RouteInfo r = new RouteInfo();
        r.network = network;
        r.netmask = netmask;
        return new RouteInfoParcel(r);
    }

    /**
     * Writes 33 strings, then, for the secure routes, the non-secure routes and the protocol info,
     * a count followed, when above zero, by the array. writeArray tags each element with its class
     * so that the element's CREATOR can rebuild it.
     */
    private static Parcel statsParcel(Parcelable[] secure, Parcelable[] nonSecure, Parcelable[] protocols) {
        Parcel p = Parcel.obtain();
        // Field i holds "v" + i, so state reads v0, clientAddress v22 and
        // trustedNetworkDetectionMode v32.
        for (int i = 0; i < 33; i++) {
            p.writeString("v" + i);
        }
        for (Parcelable[] array : new Parcelable[][] {secure, nonSecure, protocols}) {
            p.writeInt(array.length);
            if (array.length > 0) {
                p.writeArray(array);
            }
        }
        return p;
    }

    @Test
    public void vpnStatsWithRoutesAndProtocolInfoThroughAParcel() {
        ProtocolInfo info = new ProtocolInfo();
        info.protocol = "DTLS";
        info.cipher = "AES-256-GCM";
        info.compression = "None";
        Parcel p = statsParcel(
                new Parcelable[] {route("10.0.0.0", "255.0.0.0"), route("10.1.0.0", "255.255.0.0")},
                new Parcelable[] {route("192.168.0.0", "255.255.0.0"), route("0.0.0.0", "0.0.0.0")},
                new Parcelable[] {new ProtocolInfoParcel(info)});
        VPNStatsParcel stats = read(p, VPNStatsParcel.CREATOR);

        assertEquals("v0", stats.state);
        assertEquals("v22", stats.clientAddress);
        assertEquals("v32", stats.trustedNetworkDetectionMode);
        assertEquals(2, stats.secureRoutes.length);
        assertEquals("255.255.0.0", stats.secureRoutes[1].netmask);
        assertEquals("192.168.0.0", stats.nonSecureRoutes[0].network);
        assertEquals("AES-256-GCM", stats.protocolInfo[0].cipher);
        assertArrayEquals(p.marshall(), marshall(stats));
    }

    @Test
    public void vpnStatsWithNoArraysAndABadCount() {
        Parcel p = statsParcel(new Parcelable[0], new Parcelable[0], new Parcelable[0]);
        VPNStatsParcel stats = read(p, VPNStatsParcel.CREATOR);
        assertEquals(0, stats.secureRoutes.length);
        assertEquals(0, stats.nonSecureRoutes.length);
        assertEquals(0, stats.protocolInfo.length);
        assertArrayEquals(p.marshall(), marshall(stats));

        Parcel bad = statsParcel(new Parcelable[0], new Parcelable[0], new Parcelable[0]);
        // With empty arrays the parcel ends in three 4-byte zero counts, so dataSize minus 12 is
        // the secure-routes count, which -1 overwrites.
        bad.setDataPosition(bad.dataSize() - 12);
        bad.writeInt(-1);
        assertThrows(BadParcelableException.class, () -> read(bad, VPNStatsParcel.CREATOR));
    }
}
