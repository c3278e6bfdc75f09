/*
 * Holds a certificate as raw DER bytes that can cross a Parcel, and parses them into an
 * X509Certificate on request. The only constructor is private, so instances are built only by
 * CREATOR reading a parcel. GetX509 reparses the bytes on every call, and toString builds on it.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Parcelable holder of a certificate's DER encoding.
 */
public class VpnCertificate 
    implements Parcelable
{
    private static String ENTITY_NAME = "VpnCertificate";
    
    private VpnCertificate(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<VpnCertificate> CREATOR = new Creator<VpnCertificate>() {
        @Override
        public VpnCertificate createFromParcel(Parcel in) {
            return new VpnCertificate(in);
        }

        @Override
        public VpnCertificate[] newArray( int size ) {
            return new VpnCertificate[size];
        }
    };
    
    /**
     * Set only by readFromParcel; after a successful read it is never null.
     */
    private byte[] mCertDER;
    
    /**
     * The format is a length int followed by a byte array. The length is checked against the bytes
     * remaining before anything is allocated, so a negative or oversized value throws instead.
     */
    private void readFromParcel(Parcel in) {
        int n = in.readInt();
        if (n < 0 || n > in.dataAvail()) {
            throw new BadParcelableException("invalid certificate length " + n);
        }
        byte[] newDER = new byte[n];
        in.readByteArray(newDER);
        mCertDER = newDER;
    }

    /**
     * Returns null, after logging, when no bytes are held or when parsing fails, so callers must
     * handle a null result.
     */
    public X509Certificate GetX509() {
        X509Certificate c = null;
        if (mCertDER == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected null DER in GetX509");
        }
        else {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream        in = new ByteArrayInputStream(mCertDER);
                c = (X509Certificate) cf.generateCertificate(in);
                in.close();
            } 
            catch (IOException ioe) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "IOException in GetX509");
            }
            catch (CertificateException ce) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "CertificateException in GetX509");
            }
        }
        return c;
    }
    
    /**
     * Falls back to a fixed text whenever GetX509 yields null; otherwise it shows the subject's
     * distinguished name.
     */
    @Override
    public String toString() {
        String s = "";
        X509Certificate c = GetX509();
        if (c == null) 
            s = "Empty certificate";
        else {
            s += c.getSubjectDN().getName();
        }
        return s;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the length int that readFromParcel checks, then the bytes themselves.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mCertDER.length);
        out.writeByteArray(mCertDER);
    }
}
