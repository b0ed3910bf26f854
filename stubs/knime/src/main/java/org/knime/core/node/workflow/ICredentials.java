/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node.workflow;

public interface ICredentials {

    String getName();

    String getLogin();

    String getPassword();
}
