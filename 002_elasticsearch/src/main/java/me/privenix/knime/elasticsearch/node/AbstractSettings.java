package me.privenix.knime.elasticsearch.node;

import java.util.ArrayList;
import java.util.List;

import me.privenix.knime.elasticsearch.KnimeHelper;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModel;
import org.knime.core.node.port.PortObjectSpec;

/**
 * Settings of a node: the registered models are saved, loaded and validated together.
 * A model missing from older settings keeps its value (see {@link KnimeHelper}).
 */
public abstract class AbstractSettings {

	/**
	 * Saved, loaded and validated in the order the models were registered.
	 */
	private final List<SettingsModel> models = new ArrayList<>();

	/**
	 * Call from the subclass constructor; a model added later misses any load done before it.
	 */
	protected void addSettingsModel(final SettingsModel model) {
		models.add(model);
	}

	public void saveSettingsTo(final NodeSettingsWO settings) {
		for (final SettingsModel model : models) {
			model.saveSettingsTo(settings);
		}
	}

	public void loadSettingsFrom(final NodeSettingsRO settings) {
		for (final SettingsModel model : models) {
			KnimeHelper.loadSettingsFrom(settings, model);
		}
	}

	/**
	 * Declares no checked exception, so it never raises InvalidSettingsException itself.
	 */
	public void validateSettings(final NodeSettingsRO settings) {
		for (final SettingsModel model : models) {
			KnimeHelper.validateSettings(settings, model);
		}
	}

	/**
	 * Checks the values before the node is configured; accepts by default.
	 */
	public void validate() throws InvalidSettingsException {
	}

	/**
	 * Checks the values against the input specs; accepts by default.
	 */
	public void validate(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
	}

}
