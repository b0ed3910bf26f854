/* Stand-in for the KNIME host (org.knime.core), written for this project's plug-ins; not KNIME's code. */
package org.knime.core.node;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.core.node.workflow.CredentialsProvider;

/**
 * Host driver: does KNIME's part for one node (model from the factory, settings, configure,
 * execute, dialog). Tests and the launcher use it.
 */
public final class Node {

    private static final String SETTINGS_KEY = "model";

    private final NodeFactory<?> m_factory;

    private final NodeModel m_model;

    private final CredentialsProvider m_credentials = new CredentialsProvider();

    public Node(final NodeFactory<?> factory) {
        m_factory = factory;
        m_model = factory.createNodeModel();
        m_model.setCredentialsProvider(m_credentials);
    }

    public NodeModel getModel() {
        return m_model;
    }

    public PortType[] getInPortTypes() {
        return m_model.getInPortTypes();
    }

    public PortType[] getOutPortTypes() {
        return m_model.getOutPortTypes();
    }

    /** The credentials the model and the dialog see; add to it with add(name, login, password). */
    public CredentialsProvider getCredentialsProvider() {
        return m_credentials;
    }

    /** Validates the settings, then loads them into the model. */
    public void loadSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        m_model.validateSettings(settings);
        m_model.loadValidatedSettingsFrom(settings);
    }

    /** The model's current settings. */
    public NodeSettings saveSettings() {
        NodeSettings settings = new NodeSettings(SETTINGS_KEY);
        m_model.saveSettingsTo(settings);
        return settings;
    }

    /**
     * Configures the model with one spec per input port (null for an unconnected optional port) and
     * returns its output specs. Clears the warning message first.
     */
    public PortObjectSpec[] configure(final PortObjectSpec... inSpecs) throws InvalidSettingsException {
        checkInputs(inSpecs);
        m_model.setWarningMessage(null);
        PortObjectSpec[] outSpecs = m_model.configure(inSpecs.clone());
        if (outSpecs == null || outSpecs.length != m_model.getOutPortTypes().length) {
            throw new IllegalStateException("configure returned " + (outSpecs == null ? "null" : outSpecs.length
                + " specs") + " for " + m_model.getOutPortTypes().length + " output ports");
        }
        return outSpecs;
    }

    /**
     * Executes the model with one object per input port (null for an unconnected optional port): clears
     * the warning and the flow variables, resets the model, configures it with the inputs' specs, then
     * executes it with a fresh ExecutionContext. Returns the output objects.
     */
    public PortObject[] execute(final PortObject... inObjects) throws Exception {
        checkInputs(inObjects);
        PortType[] inTypes = m_model.getInPortTypes();
        PortObjectSpec[] inSpecs = new PortObjectSpec[inObjects.length];
        for (int i = 0; i < inObjects.length; i++) {
            if (inObjects[i] != null) {
                if (!inTypes[i].acceptsPortObjectClass(inObjects[i].getClass())) {
                    throw new IllegalArgumentException("Input port " + i + " (" + inTypes[i] + ") does not take a "
                        + inObjects[i].getClass().getName());
                }
                inSpecs[i] = inObjects[i].getSpec();
            }
        }
        m_model.setWarningMessage(null);
        m_model.getFlowVariables().clear();
        m_model.reset();
        configure(inSpecs);
        PortObject[] out = m_model.execute(inObjects.clone(), new ExecutionContext());
        PortType[] outTypes = m_model.getOutPortTypes();
        if (out == null || out.length != outTypes.length) {
            throw new IllegalStateException("execute returned " + (out == null ? "null" : out.length + " objects")
                + " for " + outTypes.length + " output ports");
        }
        for (int i = 0; i < out.length; i++) {
            if (out[i] == null || !outTypes[i].acceptsPortObjectClass(out[i].getClass())) {
                throw new IllegalStateException("Output port " + i + " (" + outTypes[i] + ") got "
                    + (out[i] == null ? "null" : "a " + out[i].getClass().getName()));
            }
        }
        return out;
    }

    private void checkInputs(final Object[] in) {
        PortType[] inTypes = m_model.getInPortTypes();
        if (in.length != inTypes.length) {
            throw new IllegalArgumentException(in.length + " inputs given, the node has " + inTypes.length
                + " input ports");
        }
        for (int i = 0; i < in.length; i++) {
            if (in[i] == null && !inTypes[i].isOptional()) {
                throw new IllegalArgumentException("Input port " + i + " (" + inTypes[i] + ") is not connected");
            }
        }
    }

    /** The warning the model set in the last configure or execute, or null. */
    public String getWarningMessage() {
        return m_model.getWarningMessage();
    }

    /** The flow variables the model pushed in the last execute (Integer or String values). */
    public Map<String, Object> getFlowVariables() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(m_model.getFlowVariables()));
    }

    /**
     * Creates the node's dialog and loads it with the node's current settings: with the input data
     * when given and the pane is a DataAwareNodeDialogPane, else with the specs (taken from the data
     * when specs is null). Returns null if the node has no dialog.
     */
    public NodeDialogPane createDialog(final PortObjectSpec[] specs, final PortObject[] dataOrNull)
        throws NotConfigurableException {
        if (!m_factory.hasDialog()) {
            return null;
        }
        NodeDialogPane pane = m_factory.createNodeDialogPane();
        pane.setCredentialsProvider(m_credentials);
        NodeSettings settings = saveSettings();
        if (dataOrNull != null && pane instanceof DataAwareNodeDialogPane) {
            ((DataAwareNodeDialogPane) pane).loadSettingsFrom(settings, dataOrNull);
        } else {
            PortObjectSpec[] inSpecs = specs;
            if (inSpecs == null && dataOrNull != null) {
                inSpecs = new PortObjectSpec[dataOrNull.length];
                for (int i = 0; i < dataOrNull.length; i++) {
                    inSpecs[i] = dataOrNull[i] == null ? null : dataOrNull[i].getSpec();
                }
            }
            pane.loadSettingsFrom(settings, inSpecs);
        }
        return pane;
    }

    /** Saves the dialog's settings and loads them into the model (validating them first). */
    public void saveDialog(final NodeDialogPane pane) throws InvalidSettingsException {
        NodeSettings settings = new NodeSettings(SETTINGS_KEY);
        pane.saveSettingsTo(settings);
        loadSettings(settings);
    }

    /** An in-memory table with the given rows (for tests and the launcher). */
    public static BufferedDataTable createTable(final DataTableSpec spec, final List<DataRow> rows) {
        BufferedDataContainer container = new BufferedDataContainer(spec);
        for (DataRow row : rows) {
            container.addRowToTable(row);
        }
        container.close();
        return container.getTable();
    }
}
