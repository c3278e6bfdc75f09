/*
 * Carries a snapshot of connection statistics. Every count and address is held as a String, next
 * to arrays of secure routes, non-secure routes and protocol details. The fields are public and
 * set directly, and nothing here parses or checks them.
 */
package com.cisco.anyconnect.vpn.jni;

public class VPNStats {
    /**
     * The summary state of the secure mobility client.
     */
    public String state;
    /**
     * The IPv4 address or addresses for the secure mobility client end of the connection.
     */
    public String clientAddress;

    /**
     * The IPv6 address or addresses for the secure mobility client end of the connection.
     */
    public String clientAddressV6;

    /**
     * The IPv4 address or addresses for the secure gateway end of the connection.
     */
    public String serverAddress;

    /**
     * The IPv6 address or addresses for the secure gateway end of the connection.
     */
    public String serverAddressV6;

    /**
     * The hostname of the secure gateway the secure mobility client is connected to.
     */
    public String serverHostName;
    /**
     * The hostname of the proxy, if a proxy is being used.
     */
    public String proxyHostName;

    /**
     * The address of the proxy, if a proxy is being used.
     */
    public String proxyAddress;

    /**
     * The port of the proxy, if a proxy is being used.
     */
    public String proxyPort;

    /**
     * Time connected, held as text like every other value here. This class fixes no unit for it.
     */
    public String timeConnected;

    /**
     * The data throughput transmitted.
     */
    public String bytesSent;

    /**
     * The data throughput received.
     */
    public String bytesReceived;
    /**
     * Sent and received pairs follow for plain, encrypted, compressed and control traffic. Each is
     * a byte count and a packet count stored as text.
     */
    public String packetsSent;
    public String packetsReceived;
    public String encryptedBytesSent;
    public String encryptedBytesReceived;
    public String encryptedPacketsSent;
    public String encryptedPacketsReceived;
    public String compressedBytesSent;
    public String compressedBytesReceived;
    public String compressedPacketsSent;
    public String compressedPacketsReceived;
    public String controlBytesSent;
    public String controlBytesReceived;
    public String controlPacketsSent;
    public String controlPacketsReceived;

    /**
     * The tunneling mode used for the transport connection.
     */
    public String tunnelingMode;
    /**
     * Detection mode, FIPS mode and the bypass and discard counters, stored as text exactly as
     * set.
     */
    public String trustedNetworkDetectionMode;
    public String fipsMode;
    public String inboundBypassed;
    public String outboundBypassed;
    public String inboundDiscarded;
    public String outboundDiscarded;

    /**
     * Routes inside the tunnel, routes outside it and per-protocol details. Nothing in this class
     * fills these arrays, so each stays null until a caller sets it.
     */
    public RouteInfo[] secureRoutes;
    public RouteInfo[] nonSecureRoutes;
    public ProtocolInfo[] protocolInfo;
}
