/*
 * The result of a VPN service call. An AIDL call returns it, so it crosses a Parcel by name.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

public enum VpnServiceResult implements Parcelable {
    SUCCESS,
    FAILURE;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name());
    }

    public static final Creator<VpnServiceResult> CREATOR = new Creator<VpnServiceResult>() {
        @Override
        public VpnServiceResult createFromParcel(Parcel in) {
            return valueOf(in.readString());
        }

        @Override
        public VpnServiceResult[] newArray(int size) {
            return new VpnServiceResult[size];
        }
    };
}
