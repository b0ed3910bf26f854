/*
 * Stores a search port spec as its single Search object through SerializationHelper and restores
 * it on load.
 */
package me.privenix.knime.elasticsearch.es7.port;

import java.io.IOException;

import me.privenix.knime.elasticsearch.util.SerializationHelper;

import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortObjectSpecZipInputStream;
import org.knime.core.node.port.PortObjectSpecZipOutputStream;

/**
 * Serializer used to save and load search port object specs.
 */
public class SearchPortObjectSpecSerializer extends PortObjectSpec.PortObjectSpecSerializer<SearchPortObjectSpec> {
	@Override
	public SearchPortObjectSpec loadPortObjectSpec(final PortObjectSpecZipInputStream in) throws IOException {
		// A stream holding a plain Connection rather than a Search fails this cast with a
		// ClassCastException.
		return new SearchPortObjectSpec((Search) SerializationHelper.readObject(in));
	}

	@Override
	public void savePortObjectSpec(final SearchPortObjectSpec portObjectSpec, final PortObjectSpecZipOutputStream out)
			throws IOException {
		SerializationHelper.writeObject(out, portObjectSpec.getSearch());
	}
}
