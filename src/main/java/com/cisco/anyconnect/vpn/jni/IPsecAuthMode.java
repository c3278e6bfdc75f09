/*
 * Lists the IPsec user authentication modes and gives five of them display labels. Those labels
 * are kept in two static arrays that are built when the class loads.
 */
package com.cisco.anyconnect.vpn.jni;

public enum IPsecAuthMode {
    USER_AUTH_UNKNOWN,
    USER_AUTH_SSL_MACHINE_STORE_CERT,   
    USER_AUTH_IKE_PSK,
    USER_AUTH_IKE_RSA,
    USER_AUTH_IKE_EAP_MD5,
    USER_AUTH_IKE_EAP_MSCHAPv2,
    USER_AUTH_IKE_EAP_GTC,
    USER_AUTH_IKE_EAP_ANYCONNECT;
    
    /**
     * Checks this against five constants in turn. USER_AUTH_UNKNOWN,
     * USER_AUTH_SSL_MACHINE_STORE_CERT and USER_AUTH_IKE_PSK fall through to an empty string.
     */
    public String toString() {
        if (USER_AUTH_IKE_EAP_ANYCONNECT == this) {
            return "EAP-AnyConnect";
        } else if (USER_AUTH_IKE_RSA == this) {
            return "IKE-RSA";
        } else if (USER_AUTH_IKE_EAP_GTC == this) {
            return "EAP-GTC";
        } else if (USER_AUTH_IKE_EAP_MD5 == this) {
            return "EAP-MD5";
        } else if (USER_AUTH_IKE_EAP_MSCHAPv2 == this) {
            return "EAP-MSCHAPv2";            
        }      
        return "";
    }
    
    /**
     * Holds the labels of the five modes that have one, in the order toString checks them.
     */
    private static String[] mAvailableModes = {
        USER_AUTH_IKE_EAP_ANYCONNECT.toString(), 
        USER_AUTH_IKE_RSA.toString(), 
        USER_AUTH_IKE_EAP_GTC.toString(),
        USER_AUTH_IKE_EAP_MD5.toString(),
        USER_AUTH_IKE_EAP_MSCHAPv2.toString(),        
    };
    
    /**
     * Filled from toString for every constant in declaration order, so three of its slots hold
     * empty strings.
     */
    private static String[] mModes = new String[values().length];
    
    static {
        int index = 0;
        for (IPsecAuthMode mode : values())
        {
            mModes[index++] = mode.toString();            
        }
        
    }
}
