/*
 * One protocol of a VPN connection, held as text like VPNStats.
 */
package com.cisco.anyconnect.vpn.jni;

public class ProtocolInfo {
    public String protocol;
    public String cipher;
    public String compression;
}
