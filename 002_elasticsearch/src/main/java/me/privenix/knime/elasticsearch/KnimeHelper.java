/*
 * Static helpers for KNIME node models that find the Elasticsearch connection or search
 * description among a node's inputs. Lookups work on port specs during configuration and on port
 * objects during execution. Two wrappers apply a settings model to stored settings and swallow
 * InvalidSettingsException after a debug log. One helper queues work on the SWT display thread.
 */
package me.privenix.knime.elasticsearch;

import java.util.Arrays;
import java.util.Optional;

import me.privenix.knime.elasticsearch.port.Connection;
import me.privenix.knime.elasticsearch.port.ConnectionPortObject;
import me.privenix.knime.elasticsearch.port.ConnectionPortObjectSpec;
import me.privenix.knime.elasticsearch.port.Search;
import me.privenix.knime.elasticsearch.port.SearchPortObject;
import me.privenix.knime.elasticsearch.port.SearchPortObjectSpec;

import org.eclipse.swt.widgets.Display;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.defaultnodesettings.SettingsModel;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;

public final class KnimeHelper {

	private static final NodeLogger LOGGER = NodeLogger.getLogger(KnimeHelper.class);

	private KnimeHelper() {
	}

	/**
	 * Picks the first spec that is a ConnectionPortObjectSpec; null entries fail the instanceof
	 * test and are skipped, and no match yields an empty Optional.
	 */
	public static Optional<Connection> getConnection(PortObjectSpec[] specs) {
		return Arrays.stream(specs).filter(spec -> (spec instanceof ConnectionPortObjectSpec)).findFirst()
				.map(spec -> ((ConnectionPortObjectSpec) spec).getConnection());
	}

	/**
	 * Same lookup over the port objects available at execution time.
	 */
	public static Optional<Connection> getConnection(PortObject[] inObjects) {
		return Arrays.stream(inObjects).filter(portObject -> (portObject instanceof ConnectionPortObject)).findFirst()
				.map(portObject -> ((ConnectionPortObject) portObject).getConnection());
	}

	public static Optional<Search> getSearch(PortObjectSpec[] specs) {
		return Arrays.stream(specs).filter(spec -> (spec instanceof SearchPortObjectSpec)).findFirst()
				.map(spec -> ((SearchPortObjectSpec) spec).getSearch());
	}

	public static Optional<Search> getSearch(PortObject[] inObjects) {
		return Arrays.stream(inObjects).filter(portObject -> (portObject instanceof SearchPortObject)).findFirst()
				.map(portObject -> ((SearchPortObject) portObject).getSearch());
	}

	/**
	 * A failed load is only logged, so settings saved without this model's entry still load
	 * instead of aborting.
	 */
	public static void loadSettingsFrom(NodeSettingsRO settings, SettingsModel model) {
		try {
			model.loadSettingsFrom(settings);
		} catch (InvalidSettingsException e) {
			LOGGER.debug("Ignoring setting for backwards compatibility.");
		}
	}

	/**
	 * Never throws, so one invalid entry cannot make validation of the whole node fail.
	 */
	public static void validateSettings(NodeSettingsRO settings, SettingsModel model) {
		try {
			model.validateSettings(settings);
		} catch (InvalidSettingsException e) {
			LOGGER.debug("Ignoring setting for backwards compatibility.");
		}
	}
	
	/**
	 * asyncExec returns at once, so the caller does not wait; the task runs later on the default
	 * display's UI thread.
	 */
	public static void runInDisplayThread(Runnable function) {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				function.run();
			}
		});
	}
}
