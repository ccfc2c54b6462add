// Stand-in for ics-openvpn's de.blinkt.openvpn.core.Connection: one `remote` of a profile.
package de.blinkt.openvpn.core;

public class Connection {
    public String mServerName;
    public String mServerPort;
}
