/*
 * Stand-in for the device framework's certificate holder, which cannot be had here: built from a
 * certificate that a caller reads back, and sent through a Parcel in its encoded form.
 */
package android.app.enterprise;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class CertificateInfo implements Parcelable {

    private final Certificate mCertificate;

    public CertificateInfo(Certificate certificate) {
        mCertificate = certificate;
    }

    public Certificate getCertificate() {
        return mCertificate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            out.writeByteArray(mCertificate.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Creator<CertificateInfo> CREATOR = new Creator<CertificateInfo>() {
        @Override
        public CertificateInfo createFromParcel(Parcel in) {
            try {
                return new CertificateInfo(CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(in.createByteArray())));
            } catch (CertificateException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public CertificateInfo[] newArray(int size) {
            return new CertificateInfo[size];
        }
    };
}
