/* Stand-in for the device framework's parcelable, which cannot be had here. */
package android.app.enterprise;

parcelable EnterpriseVpnConnection;
