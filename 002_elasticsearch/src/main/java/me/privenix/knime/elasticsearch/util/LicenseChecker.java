package me.privenix.knime.elasticsearch.util;

/**
 * Licence check of the Elasticsearch nodes. No licence can be installed, so it always refuses.
 */
public final class LicenseChecker {

	private LicenseChecker() {
	}

	public static void getLicense() {
		// Always throws; no call of this method returns normally.
		throw new IllegalStateException("No valid licence for the Elasticsearch nodes is installed.");
	}

}
