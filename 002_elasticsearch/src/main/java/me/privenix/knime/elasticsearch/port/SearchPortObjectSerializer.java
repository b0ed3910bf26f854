/*
 * Rebuilds a SearchPortObject on load from the Search held in its spec. Nothing is written for the
 * port object itself, since the spec serializer persists the Search.
 */
package me.privenix.knime.elasticsearch.port;

import java.io.IOException;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortObjectZipInputStream;
import org.knime.core.node.port.PortObjectZipOutputStream;

public class SearchPortObjectSerializer extends PortObject.PortObjectSerializer<SearchPortObject> {

	@Override
	public SearchPortObject loadPortObject(PortObjectZipInputStream in, PortObjectSpec spec, ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		// Needs a SearchPortObjectSpec; any other spec type makes the cast throw
		// ClassCastException.
		return new SearchPortObject(((SearchPortObjectSpec)spec).getSearch());
	}

	@Override
	public void savePortObject(SearchPortObject portObject, PortObjectZipOutputStream out, ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
	}
}
