/*
 * Carries a RouteInfo through a Parcel, as VPNStatsParcel writes its route arrays.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.RouteInfo;

/**
 * Wraps a RouteInfo's network and netmask as a Parcelable so route arrays can cross a Parcel. Both
 * fields go as strings, network first, and the Parcel constructor must keep that order to match
 * writeToParcel.
 */
public class RouteInfoParcel
    extends RouteInfo
    implements Parcelable
{
    public RouteInfoParcel(RouteInfo route) {
        network = route.network;
        netmask = route.netmask;
    }

    private RouteInfoParcel(Parcel in) {
        network = in.readString();
        netmask = in.readString();
    }

    /**
     * Parcel finds this public static field by name when it rebuilds a route written with
     * writeValue or writeArray.
     */
    public static final Creator<RouteInfoParcel> CREATOR = new Creator<RouteInfoParcel>() {
        @Override
        public RouteInfoParcel createFromParcel(Parcel in) {
            return new RouteInfoParcel(in);
        }

        @Override
        public RouteInfoParcel[] newArray( int size ) {
            return new RouteInfoParcel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(network);
        out.writeString(netmask);
    }
}
