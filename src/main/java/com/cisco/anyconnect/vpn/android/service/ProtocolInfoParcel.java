/*
 * Carries a ProtocolInfo through a Parcel, as VPNStatsParcel writes its protocol array.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.ProtocolInfo;

/**
 * Copies a ProtocolInfo's three text fields into a Parcelable subclass so protocol arrays can
 * cross a Parcel and be rebuilt. writeToParcel and the Parcel constructor both use the order
 * protocol, cipher, compression, and changing one without the other would shift every field read
 * back.
 */
public class ProtocolInfoParcel
    extends ProtocolInfo
    implements Parcelable
{
    /**
     * Copies the string references, so this object shares its text with the source info.
     */
    public ProtocolInfoParcel(ProtocolInfo info) {
        protocol = info.protocol;
        cipher = info.cipher;
        compression = info.compression;
    }

    private ProtocolInfoParcel(Parcel in) {
        protocol = in.readString();
        cipher = in.readString();
        compression = in.readString();
    }

    public static final Creator<ProtocolInfoParcel> CREATOR = new Creator<ProtocolInfoParcel>() {
        @Override
        public ProtocolInfoParcel createFromParcel(Parcel in) {
            return new ProtocolInfoParcel(in);
        }

        @Override
        public ProtocolInfoParcel[] newArray( int size ) {
            return new ProtocolInfoParcel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(protocol);
        out.writeString(cipher);
        out.writeString(compression);
    }
}
