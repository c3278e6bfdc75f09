/*
 * Stand-in for the device framework's enterprise VPN profile, which cannot be had here: only the
 * members that EnterpriseVpnAnyconnect uses.
 */
package android.app.enterprise;

import android.os.Parcel;
import android.os.Parcelable;

public class EnterpriseVpnConnection implements Parcelable {

    public String name;
    public String host;
    public String type;
    public String certCommonName;
    public byte[] certHash;
    private String certAuthMode;

    public EnterpriseVpnConnection() {
    }

    private EnterpriseVpnConnection(Parcel in) {
        name = in.readString();
        host = in.readString();
        type = in.readString();
        certCommonName = in.readString();
        certHash = in.createByteArray();
        certAuthMode = in.readString();
    }

    public String getCertAuthMode() {
        return certAuthMode;
    }

    public void setCertAuthMode(String mode) {
        certAuthMode = mode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(host);
        out.writeString(type);
        out.writeString(certCommonName);
        out.writeByteArray(certHash);
        out.writeString(certAuthMode);
    }

    public static final Creator<EnterpriseVpnConnection> CREATOR =
            new Creator<EnterpriseVpnConnection>() {
        @Override
        public EnterpriseVpnConnection createFromParcel(Parcel in) {
            return new EnterpriseVpnConnection(in);
        }

        @Override
        public EnterpriseVpnConnection[] newArray(int size) {
            return new EnterpriseVpnConnection[size];
        }
    };
}
