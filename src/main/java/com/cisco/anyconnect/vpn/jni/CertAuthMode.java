/*
 * Lists the certificate authentication modes and keeps an array of their names in declaration
 * order.
 */
package com.cisco.anyconnect.vpn.jni;

public enum CertAuthMode {
	Automatic,
	Disabled,
	Manual;
	
    private static String[] mModes = new String[values().length];
    
    static {
        int index = 0;
        for (CertAuthMode mode : values())
        {
        	mModes[index++] = mode.name();            
        }
        
    }
   
    
}
