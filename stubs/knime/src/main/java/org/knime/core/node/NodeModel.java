/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.core.node.workflow.CredentialsProvider;

/**
 * A node's logic. Nodes with table ports only may override the DataTableSpec[]/BufferedDataTable[]
 * forms of configure and execute; the PortObjectSpec[]/PortObject[] forms, which the host calls, hand
 * over to them by default.
 */
public abstract class NodeModel {

    private final PortType[] m_inPortTypes;

    private final PortType[] m_outPortTypes;

    private String m_warningMessage;

    private final Map<String, Object> m_flowVariables = new LinkedHashMap<>();

    private CredentialsProvider m_credentialsProvider;

    /** A model with the given numbers of table input and output ports. */
    protected NodeModel(final int nrInDataPorts, final int nrOutDataPorts) {
        this(tablePorts(nrInDataPorts), tablePorts(nrOutDataPorts));
    }

    protected NodeModel(final PortType[] inPortTypes, final PortType[] outPortTypes) {
        m_inPortTypes = inPortTypes.clone();
        m_outPortTypes = outPortTypes.clone();
    }

    private static PortType[] tablePorts(final int n) {
        PortType[] types = new PortType[n];
        Arrays.fill(types, BufferedDataTable.TYPE);
        return types;
    }

    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        DataTableSpec[] tableSpecs = new DataTableSpec[inSpecs.length];
        for (int i = 0; i < inSpecs.length; i++) {
            tableSpecs[i] = (DataTableSpec) inSpecs[i];
        }
        return configure(tableSpecs);
    }

    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        throw new IllegalStateException(getClass().getName() + " overrides neither form of configure");
    }

    protected PortObject[] execute(final PortObject[] inObjects, final ExecutionContext exec) throws Exception {
        BufferedDataTable[] tables = new BufferedDataTable[inObjects.length];
        for (int i = 0; i < inObjects.length; i++) {
            tables[i] = (BufferedDataTable) inObjects[i];
        }
        return execute(tables, exec);
    }

    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
        throws Exception {
        throw new IllegalStateException(getClass().getName() + " overrides neither form of execute");
    }

    protected abstract void reset();

    protected abstract void saveSettingsTo(NodeSettingsWO settings);

    protected abstract void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException;

    protected abstract void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException;

    protected abstract void loadInternals(File nodeInternDir, ExecutionMonitor exec)
        throws IOException, CanceledExecutionException;

    protected abstract void saveInternals(File nodeInternDir, ExecutionMonitor exec)
        throws IOException, CanceledExecutionException;

    protected final void setWarningMessage(final String warningMessage) {
        // The warning is only stored here for the host driver to read; KNIME's NodeModel also
        // passes it to the node's listeners so the workflow shows it.
        m_warningMessage = warningMessage;
    }

    protected final void pushFlowVariableInt(final String name, final int value) {
        // Flow variables only go into a map that the host driver reads, where pushing a name again
        // replaces its value; KNIME's NodeModel puts them on the node's flow variable stack, which
        // downstream nodes receive.
        m_flowVariables.put(name, value);
    }

    protected final void pushFlowVariableDouble(final String name, final double value) {
        m_flowVariables.put(name, value);
    }

    protected final void pushFlowVariableString(final String name, final String value) {
        m_flowVariables.put(name, value);
    }

    protected final CredentialsProvider getCredentialsProvider() {
        return m_credentialsProvider;
    }

    // host side (Node)

    PortType[] getInPortTypes() {
        return m_inPortTypes.clone();
    }

    PortType[] getOutPortTypes() {
        return m_outPortTypes.clone();
    }

    String getWarningMessage() {
        return m_warningMessage;
    }

    Map<String, Object> getFlowVariables() {
        return m_flowVariables;
    }

    void setCredentialsProvider(final CredentialsProvider provider) {
        m_credentialsProvider = provider;
    }
}
