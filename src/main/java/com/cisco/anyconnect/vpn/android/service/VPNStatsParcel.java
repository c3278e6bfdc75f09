/*
 * Carries a VPNStats snapshot through an Android Parcel so its inherited fields can cross process
 * boundaries. writeToParcel writes thirty-three string fields in a fixed order, then the secure
 * routes, the non-secure routes and the protocol info, each as a count followed, when non-zero, by
 * an array of wrapper parcelables. readFromParcel reads that same sequence back through CREATOR
 * and the private constructor. The field order is the whole wire format, so any change must be
 * made identically on both sides.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.ProtocolInfo;
import com.cisco.anyconnect.vpn.jni.RouteInfo;
import com.cisco.anyconnect.vpn.jni.VPNStats;

/*
 * Compose a parcel of VPNStats.
 */
public class VPNStatsParcel
    extends VPNStats
    implements Parcelable
{
    /**
     * The only constructor is private, so instances come only from CREATOR unmarshalling a
     * parcel.
     */
    private VPNStatsParcel(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Android looks up this static field by name to rebuild instances, so it must stay public,
     * static and named CREATOR.
     */
    public static final Creator<VPNStatsParcel> CREATOR = new Creator<VPNStatsParcel>() {
        @Override
        public VPNStatsParcel createFromParcel(Parcel in) {
            return new VPNStatsParcel(in);
        }

        @Override
        public VPNStatsParcel[] newArray( int size ) {
            return new VPNStatsParcel[size];
        }
    };
    
    /**
     * Reads must follow writeToParcel exactly. One field read out of order shifts every later
     * value, and the array counts would then be read from string data.
     */
    private void readFromParcel(Parcel in) {
        state                        = in.readString();
        timeConnected                = in.readString();
        bytesSent                    = in.readString();
        bytesReceived                = in.readString();
        packetsSent                  = in.readString();
        packetsReceived              = in.readString();
        controlBytesSent             = in.readString();
        controlBytesReceived         = in.readString();
        controlPacketsSent           = in.readString();
        controlPacketsReceived       = in.readString();
        encryptedBytesSent           = in.readString();
        encryptedBytesReceived       = in.readString();
        encryptedPacketsSent         = in.readString();
        encryptedPacketsReceived     = in.readString();
        compressedBytesSent          = in.readString();
        compressedBytesReceived      = in.readString();
        compressedPacketsSent        = in.readString();
        compressedPacketsReceived    = in.readString();
        inboundDiscarded             = in.readString();
        outboundDiscarded            = in.readString();
        inboundBypassed              = in.readString();
        outboundBypassed             = in.readString();
        clientAddress                = in.readString();
        serverAddress                = in.readString();
        clientAddressV6              = in.readString();
        serverAddressV6              = in.readString();
        serverHostName               = in.readString();
        proxyAddress                 = in.readString();
        proxyHostName                = in.readString();
        proxyPort                    = in.readString();
        tunnelingMode                = in.readString();
        fipsMode                     = in.readString();
        trustedNetworkDetectionMode  = in.readString();
        // Routes that were null are written as a zero count, so they come back as empty arrays
        // rather than null.
        secureRoutes                 = unparcelRouteInfoArray(in);
        nonSecureRoutes              = unparcelRouteInfoArray(in);
        protocolInfo                 = unparcelProtocolInfoArray(in);
    }
    
    /**
     * Always returns an array of exactly the parcelled count. With a count of 2, the result has
     * two slots, filled from the array that follows the count.
     */
    private RouteInfo[] unparcelRouteInfoArray(Parcel parcel) {
        int    nRoutes = readCount(parcel);
        RouteInfo[] routes  = new RouteInfo[nRoutes];
        
        if (nRoutes > 0) {
            /*
             * The count written by parcelRouteInfoArray is followed by
             * an array of RouteInfoParcel objects; read it with that
             * class's loader and cast each element back to RouteInfo.
             */
            Object[] temps = parcel.readArray(RouteInfoParcel.class.getClassLoader());
            // The loop is bounded by both lengths. If the parcelled array holds fewer elements
            // than the count, for example one element after a count of 2, the second slot stays
            // null.
            for (int i = 0; temps != null && i < temps.length && i < nRoutes; ++i) {
                routes[i] = (RouteInfo) temps[i];
            }
        }
        
        return routes;
    }

    /**
     * Mirrors unparcelRouteInfoArray for protocol entries. A count of 0 skips readArray entirely,
     * matching the writer, which writes no array in that case.
     */
    private ProtocolInfo[] unparcelProtocolInfoArray(Parcel parcel) {
        int    nProts = readCount(parcel);
        ProtocolInfo[] prots  = new ProtocolInfo[nProts];
        
        if (nProts > 0) {
            /*
             * Same scheme as unparcelRouteInfoArray, with
             * ProtocolInfoParcel elements.
             */
            Object[] temps = parcel.readArray(ProtocolInfoParcel.class.getClassLoader());
            for (int i = 0; temps != null && i < temps.length && i < nProts; ++i) {
                prots[i] = (ProtocolInfo) temps[i];
            }
        }
        
        return prots;
    }

    /**
     * A count can never exceed the bytes left in the parcel, because each element needs at least
     * one byte. Rejecting a negative or larger value stops a corrupt parcel from forcing a huge
     * allocation.
     */
    private static int readCount(Parcel parcel) {
        int n = parcel.readInt();
        if (n < 0 || n > parcel.dataAvail()) {
            throw new BadParcelableException("invalid array count " + n);
        }
        return n;
    }
    
    /**
     * Null and empty arrays are both written as a single zero count with no array after it, and
     * the reader depends on that to stay aligned.
     */
    private void parcelRouteInfoArray(Parcel out, RouteInfo[] routes) {
        if (routes == null || routes.length == 0) {
            out.writeInt(0);
            return;
        }
        
        final int nRoutes = routes.length;
        out.writeInt(nRoutes);
        
        /*
         * Wrap each route in a RouteInfoParcel so the array can be written.
         */
        RouteInfoParcel[] temps = new RouteInfoParcel[nRoutes];
        for (int i = 0; i < nRoutes; ++i) {
            temps[i] = new RouteInfoParcel(routes[i]);
        }
        // Written right after the count, so the reader takes the count first and then this array.
        out.writeArray(temps);
    }

    private void parcelProtocolInfoArray(Parcel out, ProtocolInfo[] prots) {
        if (prots == null || prots.length == 0) {
            out.writeInt(0);
            return;
        }
        
        final int nProts = prots.length;
        out.writeInt(nProts);
        
        /*
         * Wrap each protocol in a ProtocolInfoParcel so the array can be written.
         */
        ProtocolInfoParcel[] temps = new ProtocolInfoParcel[nProts];
        for (int i = 0; i < nProts; ++i) {
            temps[i] = new ProtocolInfoParcel(prots[i]);
        }
        out.writeArray(temps);
    }

    /**
     * Returns 0 because the written contents contain no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Strings go first and the three arrays last, in the order readFromParcel expects.
     */
    @Override
    public void writeToParcel( Parcel out, int flags ) {
        out.writeString( state );
        out.writeString( timeConnected );
        out.writeString( bytesSent );
        out.writeString( bytesReceived );
        out.writeString( packetsSent );
        out.writeString( packetsReceived );
        out.writeString( controlBytesSent );
        out.writeString( controlBytesReceived );
        out.writeString( controlPacketsSent );
        out.writeString( controlPacketsReceived );
        out.writeString( encryptedBytesSent );
        out.writeString( encryptedBytesReceived );
        out.writeString( encryptedPacketsSent );
        out.writeString( encryptedPacketsReceived );
        out.writeString( compressedBytesSent );
        out.writeString( compressedBytesReceived );
        out.writeString( compressedPacketsSent );
        out.writeString( compressedPacketsReceived );
        out.writeString( inboundDiscarded );
        out.writeString( outboundDiscarded );
        out.writeString( inboundBypassed );
        out.writeString( outboundBypassed );
        out.writeString( clientAddress );
        out.writeString( serverAddress );
        out.writeString( clientAddressV6 );
        out.writeString( serverAddressV6 );
        out.writeString( serverHostName );
        out.writeString( proxyAddress );
        out.writeString( proxyHostName );
        out.writeString( proxyPort );
        out.writeString( tunnelingMode );
        out.writeString( fipsMode );
        out.writeString( trustedNetworkDetectionMode );

        // Secure routes must precede non-secure routes here and in readFromParcel, because both
        // are written in the same format and only their position tells them apart.
        parcelRouteInfoArray(out, secureRoutes);
        parcelRouteInfoArray(out, nonSecureRoutes);
        parcelProtocolInfoArray(out, protocolInfo);
    }

}
