/*
 * Persists a SearchPortObjectSpec by handing its Search to SerializationHelper, and on load wraps
 * what comes back in a new spec.
 */
package me.privenix.knime.elasticsearch.port;

import java.io.IOException;

import me.privenix.knime.elasticsearch.util.SerializationHelper;

import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortObjectSpecZipInputStream;
import org.knime.core.node.port.PortObjectSpecZipOutputStream;

public class SearchPortObjectSpecSerializer extends PortObjectSpec.PortObjectSpecSerializer<SearchPortObjectSpec>{

	@Override
	public SearchPortObjectSpec loadPortObjectSpec(PortObjectSpecZipInputStream in) throws IOException {
		// The stored object must be a Search; a plain Connection fails this cast with
		// ClassCastException.
		return new SearchPortObjectSpec((Search) SerializationHelper.readObject(in));
	}

	@Override
	public void savePortObjectSpec(SearchPortObjectSpec portObjectSpec, PortObjectSpecZipOutputStream out)
			throws IOException {
		SerializationHelper.writeObject(out, portObjectSpec.getSearch());
	}

}
