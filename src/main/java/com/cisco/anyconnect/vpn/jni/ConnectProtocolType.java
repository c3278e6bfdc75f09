/*
 * Lists the connection protocol types and keeps an array of their names in declaration order.
 */
package com.cisco.anyconnect.vpn.jni;

public enum ConnectProtocolType {
    Unknown,
    Ssl, 
    Ipsec;
    

    private static String[] mTypes = new String[values().length];
    
    static {
        int index = 0;
        for (ConnectProtocolType type : values())
        {
            mTypes[index++] = type.name();            
        }
        
    }
}
