/*
 * One route of a VPN connection, held as text like VPNStats.
 */
package com.cisco.anyconnect.vpn.jni;

public class RouteInfo {
    public String network;
    public String netmask;
}
