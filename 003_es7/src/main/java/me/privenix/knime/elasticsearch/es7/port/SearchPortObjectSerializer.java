/*
 * Saves and loads search port objects the same way as connections: the object stream stays empty
 * and loading rebuilds the object from the Search held by the loaded spec.
 */
package me.privenix.knime.elasticsearch.es7.port;

import java.io.IOException;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortObjectZipInputStream;
import org.knime.core.node.port.PortObjectZipOutputStream;

/**
 * Serializer used to save and load search port objects.
 */
public class SearchPortObjectSerializer extends PortObject.PortObjectSerializer<SearchPortObject> {

	@Override
	public SearchPortObject loadPortObject(final PortObjectZipInputStream in, final PortObjectSpec spec, final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		// Needs a SearchPortObjectSpec; a plain ConnectionPortObjectSpec fails this cast.
		return new SearchPortObject(((SearchPortObjectSpec) spec).getSearch());
	}

	@Override
	public void savePortObject(final SearchPortObject portObject, final PortObjectZipOutputStream out, final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
	}
}
