/* Stand-in declaration of the framework parcelable, for aidl. */
package android.os;

parcelable Messenger;
