/*
 * Tests the ES 8 Connector node through the Es8TestBase helpers. One test covers the spec made at
 * configure and its round trip through the spec serializer. Others cover the refusal of blank
 * protocol or host, the licence refusal at execute, and sign-in to a password-protected server.
 */
package me.privenix.knime.elasticsearch.es8.node.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import me.privenix.knime.elasticsearch.es8.Es8TestBase;
import me.privenix.knime.elasticsearch.es8.port.Connection;
import me.privenix.knime.elasticsearch.es8.port.ConnectionPortObjectSpec;
import me.privenix.knime.elasticsearch.es8.port.ConnectionPortObjectSpecSerializer;
import me.privenix.knime.elasticsearch.stub.ElasticsearchStub;

import org.junit.jupiter.api.Test;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.Node;
import org.knime.core.node.defaultnodesettings.SettingsModelAuthentication.AuthenticationType;
import org.knime.core.node.port.PortObjectSpecZipInputStream;
import org.knime.core.node.port.PortObjectSpecZipOutputStream;

/** Issue 5: the ES 8 Connector (spec at configure, licence check, the connection's client and its credentials). */
class ConnectorNodeTest extends Es8TestBase {

    /**
     * Only configure runs here, so port 9243 is never contacted. The spec is saved to bytes and
     * loaded again, then compared with the original.
     */
    @Test
    void connectorSpecCarriesSettingsThroughSerializerAndRejectsEmptyProtocolOrHost() throws Exception {
        ConnectorSettings s = at(9243);
        s.getProtocol().setStringValue("https");
        s.getAcceptAllCerts().setBooleanValue(true);
        s.getAuth().setValues(null, AuthenticationType.USER_PWD, "elastic", "secret");
        ConnectionPortObjectSpec spec = (ConnectionPortObjectSpec) connector(s).configure()[0];

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the zip stream before reading makes sure the bytes hold the complete entry.
        try (PortObjectSpecZipOutputStream out = new PortObjectSpecZipOutputStream(bytes)) {
            new ConnectionPortObjectSpecSerializer().savePortObjectSpec(spec, out);
        }
        Connection loaded = new ConnectionPortObjectSpecSerializer().loadPortObjectSpec(
            new PortObjectSpecZipInputStream(new ByteArrayInputStream(bytes.toByteArray()))).getConnection();
        // The password is not written into the saved spec.
        for (Connection c : List.of(spec.getConnection(), loaded)) {
            // Both connections are read with a null credentials provider. That is enough for
            // USER_PWD, whose user and password come from the settings; the loaded copy gives null
            // for the password.
            assertEquals(Arrays.asList("https", HOST, 9243, true, AuthenticationType.USER_PWD, "elastic",
                c == loaded ? null : "secret"),
                Arrays.asList(c.getProtocol(), c.getHost(), c.getPort(), c.getAcceptAllCerts(),
                    c.getAuthenticationType(), c.getUsername(null), c.getPassword(null)));
        }

        // Each row holds a protocol, a host and the expected message. A single space counts as not
        // given.
        for (String[] blank : new String[][] { { " ", HOST, "No protocol given" }, { "http", " ", "No host given" } }) {
            ConnectorSettings bad = at(ES.getPort());
            bad.getProtocol().setStringValue(blank[0]);
            bad.getHost().setStringValue(blank[1]);
            Node node = connector(bad);
            assertEquals(blank[2], assertThrows(InvalidSettingsException.class, () -> node.configure()).getMessage());
        }
    }

    /**
     * execute is called directly, not through licensed, so the real licence check runs and throws.
     */
    @Test
    void executeRefusesWithoutLicence() throws Exception {
        Node node = connector(at(ES.getPort()));
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> node.execute());
        assertEquals("No valid licence for the Elasticsearch nodes is installed.", e.getMessage());
    }

    /**
     * Three cases run against a server that demands Basic credentials: user and password in the
     * settings, a named credential from the node's provider, and no authentication. The last gives
     * a null version because the request is refused.
     */
    @Test
    void connectionClientSignsInWithUserPasswordOrNodeCredentials() throws Exception {
        ElasticsearchStub secured = start("elastic", "secret");
        try {
            ConnectorSettings userPwd = at(secured.getPort());
            userPwd.getAuth().setValues(null, AuthenticationType.USER_PWD, "elastic", "secret");
            assertEquals("8.19.11", client(connector(userPwd)).getVersion());

            ConnectorSettings credentials = at(secured.getPort());
            credentials.getAuth().setValues("es", AuthenticationType.CREDENTIALS, null, null);
            Node node = connector(credentials);
            // The credential is registered under "es", the name the settings refer to, before the
            // node is executed.
            node.getCredentialsProvider().add("es", "elastic", "secret");
            assertEquals("8.19.11", client(node).getVersion());

            assertNull(client(connector(at(secured.getPort()))).getVersion());
        } finally {
            secured.stop();
        }
    }
}
