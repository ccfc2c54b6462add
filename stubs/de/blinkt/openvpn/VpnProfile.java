// Stand-in for ics-openvpn's de.blinkt.openvpn.VpnProfile, which no reachable registry serves:
// the profile fields that MainActivity sets and reads, and checkProfile.
package de.blinkt.openvpn;

import android.content.Context;

import de.blinkt.openvpn.core.Connection;

import java.util.HashSet;

public class VpnProfile {
    public static final String DEFAULT_DNS1 = "9.9.9.9";
    public static final String DEFAULT_DNS2 = "149.112.112.112";
    public static final int TYPE_USERPASS = 3;
    /** Marks a file option whose content stands inline in the config instead of a path. */
    public static final String INLINE_TAG = "[[INLINE]]";

    public String mName;
    public String mProfileCreator;
    public int mAuthenticationType;
    public String mUsername;
    public String mPassword;
    public Connection[] mConnections = new Connection[0];
    /** The CA: a file path, or INLINE_TAG and the certificate itself. */
    public String mCaFilename;
    public String mRemoteCN;
    public boolean mCheckRemoteCN;
    public boolean mExpectTLSCert;
    public boolean mUseTLSAuth;
    public boolean mAllowLocalLAN;
    public boolean mPersistTun;
    public boolean mUseDefaultRoute;
    public boolean mUsePull;
    public boolean mUseFloat;
    public boolean mUseRandomHostname;
    public String mDNS1 = DEFAULT_DNS1;
    public String mDNS2 = DEFAULT_DNS2;
    public boolean mOverrideDNS;
    public String mCustomRoutes;
    public String mCustomRoutesv6;
    /** Apps routed through the tunnel, or kept out of it when mAllowedAppsVpnAreDisallowed. */
    public HashSet<String> mAllowedAppsVpn = new HashSet<>();
    public boolean mAllowedAppsVpnAreDisallowed = true;

    /** R.string.no_error_found when the profile can be started, else the string naming what is missing. */
    public int checkProfile(Context context) {
        if (mExpectTLSCert && (mCaFilename == null || mCaFilename.isEmpty())) {
            return R.string.no_ca_cert_selected;
        }
        return R.string.no_error_found;
    }
}
