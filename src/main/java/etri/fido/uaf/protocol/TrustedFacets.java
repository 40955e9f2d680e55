/*
 * Groups several trusted facet lists parsed from one JSON document. A facet ID is reported as
 * trusted when any of the lists contains it.
 */
package etri.fido.uaf.protocol;

import etri.fido.uaf.exception.UAFException;
import etri.fido.uaf.util.Util;

import java.util.Arrays;

/**
 * Set of trusted facet lists, used to check whether a facet ID is trusted.
 */

public class TrustedFacets {
	private TrustedFacet[] trustedFacets;

	/**
	 * Static, so it is called on the class and returns a new instance.
	 */
	public static TrustedFacets fromJSON(String val) throws UAFException {
		TrustedFacets facets = null;
		facets = Util.gson.fromJson(val, TrustedFacets.class);
		return facets;
	}

	public TrustedFacet[] getTrustedFacets() {
		return trustedFacets;
	}

	public void setTrustedFacets(TrustedFacet[] trustedFacets) {
		this.trustedFacets = trustedFacets;
	}

	public boolean verifyFacetID(String facetid) {
		// Lists are tried in order, and the scan stops at the first list that contains the ID;
		// trustedFacets must not be null.
		int len = trustedFacets.length;
		for (int i = 0; i < len; i++) {
			if (trustedFacets[i].verifyFacetID(facetid)) {
				return true;
			}
		}
		return false;
	}

	public String toJSON() {
		return Util.gson.toJson(this);
	}

	@Override
	public String toString() {
		return "TrustedFacets [trustedFacets=" + Arrays.toString(trustedFacets)
				+ "]";
	}
}
