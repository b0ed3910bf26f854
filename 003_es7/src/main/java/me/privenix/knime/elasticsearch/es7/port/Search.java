/*
 * Extends a Connection with what a search needs: index, route, from, size and query, all nullable.
 * One builder sets both connection and search fields, and its build() returns a Search.
 */
package me.privenix.knime.elasticsearch.es7.port;

import java.io.Serializable;

public class Search extends Connection implements Serializable {
	private static final long serialVersionUID = -2645342879892565959L;

	private String index;
	private String route;
	private Integer from;
	private Integer size;
	private String query;

	public static class Builder extends Connection.Builder {
		private String index;
		private String route;
		private Integer from;
		private Integer size;
		private String query;

		public Builder() {
		}

		/**
		 * Copies only the connection fields; the search fields stay null. A Search passed through
		 * a variable of type Connection lands here and loses its index, route, from, size and
		 * query.
		 */
		public Builder(Connection connection) {
			super(connection);
		}

		public Builder(Search search) {
			super(search);
			this.index = search.index;
			this.route = search.route;
			this.from = search.from;
			this.size = search.size;
			this.query = search.query;
		}

		/**
		 * Setters inherited from Connection.Builder return Connection.Builder, so call these
		 * search setters first or keep the builder in a Search.Builder variable.
		 */
		public Builder index(String index) {
			this.index = index;
			return this;
		}

		public Builder route(String route) {
			this.route = route;
			return this;
		}

		/**
		 * Takes an int but stores it boxed, so from and size stay null until set.
		 */
		public Builder from(int from) {
			this.from = from;
			return this;
		}

		public Builder size(int size) {
			this.size = size;
			return this;
		}

		public Builder query(String query) {
			this.query = query;
			return this;
		}

		public Search build() {
			return new Search(this);
		}
	}

	protected Search(Builder builder) {
		super(builder);
		this.index = builder.index;
		this.route = builder.route;
		this.from = builder.from;
		this.size = builder.size;
		this.query = builder.query;
	}

	public String getIndex() {
		return index;
	}

	public String getRoute() {
		return route;
	}

	public Integer getFrom() {
		return from;
	}

	public Integer getSize() {
		return size;
	}

	public String getQuery() {
		return query;
	}
}
