/*
 * Lists the kinds of connection entry; VpnConnection sends it as an ordinal.
 */
package com.cisco.anyconnect.vpn.android.service;

public enum ConnectionType {
    Manual
}
