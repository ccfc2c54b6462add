package de.blinkt.openvpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import de.blinkt.openvpn.VpnProfile;

import java.io.StringReader;

import org.junit.Test;

/** The .ovpn rules that the OpenVPN start rests on. */
public class ConfigParserTest {
    private static VpnProfile parse(String config) throws Exception {
        ConfigParser parser = new ConfigParser();
        parser.parseConfig(new StringReader(config));
        return parser.convertProfile();
    }

    @Test
    public void readsRemotesPortsCaAndServerName() throws Exception {
        VpnProfile profile = parse("# comment\nclient\n; remote commented.example 1\n"
                + "remote a.example 1195 udp\nremote b.example # second\nport 443\n"
                + "verify-x509-name \"game server\" name\n<ca>\nCERT\n</ca>\n");
        assertEquals(2, profile.mConnections.length);
        assertEquals("a.example", profile.mConnections[0].mServerName);
        assertEquals("1195", profile.mConnections[0].mServerPort);
        assertEquals("b.example", profile.mConnections[1].mServerName);
        assertEquals("443", profile.mConnections[1].mServerPort);
        assertEquals("game server", profile.mRemoteCN);
        assertEquals(VpnProfile.INLINE_TAG + "CERT\n", profile.mCaFilename);

        profile = parse("remote c.example\nca ca.crt\n");
        assertEquals("1194", profile.mConnections[0].mServerPort);
        assertEquals("ca.crt", profile.mCaFilename);
    }

    @Test
    public void rejectsConfigsItCannotUse() {
        for (String config : new String[] {"client\nport 443\n", "remote a.example 0\n",
                "remote a.example 65536\n", "remote a.example http\n", "remote a.example\n<ca>\nCERT\n"}) {
            assertThrows(config, ConfigParser.ConfigParseError.class, () -> parse(config));
        }
    }
}
