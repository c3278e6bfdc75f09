/*
 * Describes one VPN connection entry (id, type, name, host, certificate settings, profile, IPsec
 * auth mode, IKE identity and protocol) and can be passed through a Parcel or Java serialization.
 * Every accessor and both parcel methods synchronize on the instance, so a parcel write sees one
 * consistent set of fields. Writing and reading share a single field order, with enums sent as
 * ordinals and the certificate hash as a length-prefixed byte array. SetHost can also change the
 * protocol type as a side effect.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.CertAuthMode;
import com.cisco.anyconnect.vpn.jni.ConnectProtocolType;
import com.cisco.anyconnect.vpn.jni.IPsecAuthMode;

import java.io.Serializable;

public class VpnConnection
implements Parcelable, Serializable
{
    
    private static final long serialVersionUID = 1L;
    private ConnectionType mType;
    private String mName;
    private String mHost;
    private CertAuthMode mCertAuthMode;
    /**
     * The parcel code calls ordinal() on the enum fields, so they must not be null when the object
     * is written.
     */
    private ConnectProtocolType mConnectProtocolType = ConnectProtocolType.Ssl;
    private IPsecAuthMode mIPsecAuthMode = IPsecAuthMode.USER_AUTH_IKE_EAP_ANYCONNECT;
    private String mIKEIdentity = "";
    private String mCertCommonName;
    private byte[] mCertHash;
    private String mProfileName;
    
    public synchronized CertAuthMode GetCertAuthMode() {
        return mCertAuthMode;
    }
        
    public synchronized byte[] GetCertHash() {
        return mCertHash;
    }

    
    public synchronized String GetHost() {
        return mHost;
    }
    
    public synchronized String GetName() {
        return mName;
    }
    
    public synchronized void SetCertAuthMode(CertAuthMode mode) {
        mCertAuthMode = mode;
    }
        
    /**
     * The array is stored as given, not copied. An empty array is later parcelled as length 0 and
     * so reads back as null.
     */
    public synchronized void SetCertHash(byte bytes[]) {
        mCertHash = bytes;
    }
    
    /**
     * A host given with an "ipsec://" prefix is stored without it and
     * switches the connection to IPsec.
     */
    public synchronized void SetHost(String host) {
        // The prefix match is case-sensitive. Stripping the 8-character prefix from a 12-character
        // host leaves its last 4 characters.
        String prefix = "ipsec://";
        if ( host != null && host.startsWith(prefix) ) {
            host = host.substring(prefix.length());
            SetConnectProtocolType(ConnectProtocolType.Ipsec);
        }
        // A null host is stored as null. A host without the prefix leaves the protocol type
        // unchanged, so an earlier switch to IPsec stays in effect.
        mHost = host;
    }
    
    public synchronized void SetName(String name) {
        mName = name;
    }
    
    /**
     * mIPsecAuthMode and mIKEIdentity keep their field initializers. Name, host, hash, profile and
     * id start as null.
     */
    public VpnConnection() { 
        mCertAuthMode = CertAuthMode.Automatic;
        mType = ConnectionType.Manual;
        mConnectProtocolType = ConnectProtocolType.Ssl;
    }
        
    private VpnConnection(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, beginning with mId.
     */
    private synchronized void readFromParcel(Parcel in) {
        mId = in.readString();
        mType = valueAt(ConnectionType.values(), in.readInt());
        mName = in.readString();
        mHost = in.readString();
        mCertAuthMode = valueAt(CertAuthMode.values(), in.readInt());
        mCertCommonName = in.readString();
        mProfileName = in.readString();
        mIPsecAuthMode = valueAt(IPsecAuthMode.values(), in.readInt());
        mIKEIdentity = in.readString();
        mConnectProtocolType = valueAt(ConnectProtocolType.values(), in.readInt());
        // A length of 0 or less yields a null hash. A positive length larger than the remaining
        // bytes is rejected before allocating.
        int n = in.readInt();
        if ( n > 0 ) {
            if ( n > in.dataAvail() ) {
                throw new BadParcelableException("invalid certificate hash length " + n);
            }
            mCertHash = new byte[n];
            in.readByteArray(mCertHash);
        }
        else
            mCertHash = null;
    }

    /**
     * Maps a parcelled ordinal back to an enum constant and throws on any out-of-range value. Both
     * sides must use the same enum declaration order.
     */
    private static <T> T valueAt(T[] values, int ordinal) {
        if (ordinal < 0 || ordinal >= values.length) {
            throw new BadParcelableException("invalid ordinal " + ordinal);
        }
        return values[ordinal];
    }
    
    
    @Override
    public synchronized int describeContents() {
        return 0;
    }
    
    /**
     * Any reordering here needs the same change in readFromParcel.
     */
    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        out.writeString(mId);
        out.writeInt(mType.ordinal());
        out.writeString(mName);
        out.writeString(mHost);
        out.writeInt(mCertAuthMode.ordinal());
        out.writeString(mCertCommonName);
        out.writeString(mProfileName);
        out.writeInt(mIPsecAuthMode.ordinal());
        out.writeString(mIKEIdentity);
        out.writeInt(mConnectProtocolType.ordinal());
        // A null or empty hash is written as a single 0, with no byte array after it.
        if ( mCertHash == null || mCertHash.length == 0 ) out.writeInt(0);
        else {
            out.writeInt(mCertHash.length);
            out.writeByteArray(mCertHash);
        }
    }


    /**
     * Android finds this field by name when unmarshalling.
     */
    public static final Creator<VpnConnection> CREATOR =  new Creator<VpnConnection>() {
        @Override
        public VpnConnection createFromParcel(Parcel in) {
            return new VpnConnection(in);
        }
        
        @Override
        public VpnConnection[] newArray( int size ) {
            return new VpnConnection[size];
        }
    };
    
    
    /**
     * GetCertCommonName
     * 
     * @return String containing the certificate common name
     */
    public synchronized String GetCertCommonName()
    {
        return mCertCommonName;
    }

    
    /**
     * SetCertCommonName
     * 
     * @param commonName the certificate common name
     */
    public synchronized void SetCertCommonName(String commonName)
    {
        mCertCommonName = commonName;
    }

    /**
     * SetHost also calls this with Ipsec, so a later SetHost can switch the protocol type back to
     * IPsec.
     */
    public synchronized void SetConnectProtocolType(
            ConnectProtocolType mode)
    {
        mConnectProtocolType = mode;
        
    }    
    /**
     * Has no setter in this class. It is set only from a parcel and written back out first.
     */
    private String mId;
}
