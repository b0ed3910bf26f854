/*
 * Static lookups that pull the Elasticsearch connection or search out of a node's input ports. The
 * spec overloads work on port specs and the PortObject overloads on port objects. Each one scans
 * the array in order, takes the first entry of the matching type and returns an empty Optional
 * when none matches.
 */
package me.privenix.knime.elasticsearch.es7.util;

import java.util.Arrays;
import java.util.Optional;

import me.privenix.knime.elasticsearch.es7.port.Connection;
import me.privenix.knime.elasticsearch.es7.port.ConnectionPortObject;
import me.privenix.knime.elasticsearch.es7.port.ConnectionPortObjectSpec;
import me.privenix.knime.elasticsearch.es7.port.Search;
import me.privenix.knime.elasticsearch.es7.port.SearchPortObject;
import me.privenix.knime.elasticsearch.es7.port.SearchPortObjectSpec;

import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;

public final class PortHelper {

    private PortHelper() {
        // util class
    }

    /**
     * Null entries and entries of other types fail the instanceof test and are skipped, so specs
     * [table, connection A, connection B] yield A; a null connection inside the spec also gives an
     * empty Optional, because map treats a null result as absent.
     */
    public static Optional<Connection> getConnection(PortObjectSpec[] specs) {
        return Arrays.stream(specs)
                    .filter(spec -> spec instanceof ConnectionPortObjectSpec)
                    .findFirst()
                    .map(spec -> ((ConnectionPortObjectSpec) spec).getConnection());
    }

    /**
     * Applies the same first-match rule to port objects.
     */
    public static Optional<Connection> getConnection(PortObject[] inObjects) {
        return Arrays.stream(inObjects)
                    .filter(portObject -> portObject instanceof ConnectionPortObject)
                    .findFirst()
                    .map(portObject -> ((ConnectionPortObject) portObject).getConnection());
    }

    /**
     * Uses the same first-match rule with the search spec type.
     */
    public static Optional<Search> getSearch(PortObjectSpec[] specs) {
        return Arrays.stream(specs)
                    .filter(spec -> spec instanceof SearchPortObjectSpec)
                    .findFirst()
                    .map(spec -> ((SearchPortObjectSpec) spec).getSearch());
    }

    /**
     * Reads the search from the first SearchPortObject, with the same first-match rule.
     */
    public static Optional<Search> getSearch(PortObject[] inObjects) {
        return Arrays.stream(inObjects)
                    .filter(portObject -> portObject instanceof SearchPortObject)
                    .findFirst()
                    .map(portObject -> ((SearchPortObject) portObject).getSearch());
    }
}
