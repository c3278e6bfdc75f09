package com.cisco.anyconnect.vpn.android.service;

parcelable VpnCertificate;
