/*
 * Base node model that passes all settings persistence to the one AbstractSettings object its
 * subclass supplies, and that keeps no internals and no state to reset. Incoming settings are
 * first checked through that object's validateSettings and only then copied in by
 * loadValidatedSettingsFrom.
 */
package me.privenix.knime.elasticsearch.node;

import java.io.File;
import java.io.IOException;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortType;

/**
 * Node model whose settings are held in an {@link AbstractSettings}; it keeps no internals.
 */
public abstract class AbstractNodeModel<T extends AbstractSettings> extends NodeModel {

	/**
	 * One settings object serves for the model's whole lifetime, and its values are replaced in
	 * place whenever settings are loaded.
	 */
	private final T settings;

	protected AbstractNodeModel(final PortType[] inPortTypes, final PortType[] outPortTypes, final T settings) {
		super(inPortTypes, outPortTypes);
		this.settings = settings;
	}

	protected T getSettings() {
		return settings;
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		this.settings.saveSettingsTo(settings);
	}

	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		this.settings.validateSettings(settings);
	}

	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		// Keys that are absent from older settings leave the current values unchanged, as
		// AbstractSettings describes.
		this.settings.loadSettingsFrom(settings);
	}

	/**
	 * Execute keeps no results in the model, so reset has nothing to clear.
	 */
	@Override
	protected void reset() {
		// nothing to do here
	}

	@Override
	protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
		// nothing to do here
	}

	@Override
	protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
		// nothing to do here
	}

}
