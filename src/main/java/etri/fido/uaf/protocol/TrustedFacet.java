/*
 * Parses and holds one trusted facet list, made of a version and an array of facet IDs, and
 * answers whether a given facet ID is in that array.
 */
package etri.fido.uaf.protocol;

import etri.fido.uaf.exception.UAFException;
import etri.fido.uaf.util.Util;

/**
 * Trusted facet list: a version and the valid facet IDs.
 */

public class TrustedFacet {
	/** facet list version */
	private Version version;
	/** array of valid FacetIDs */
	private String ids[];

	/**
	 * Returns a new parsed object and leaves this one unchanged.
	 */
	public TrustedFacet fromJSON(String val) throws UAFException {
		TrustedFacet facets = null;
		facets = Util.gson.fromJson(val, TrustedFacet.class);
		return facets;
	}

	public String[] getIds() {
		return ids;
	}

	public Version getVersion() {
		return version;
	}

	public void setIds(String[] ids) {
		this.ids = ids;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	public String toJSON() {
		return Util.gson.toJson(this);
	}

	@Override
	public String toString() {
		return "TrustedFacets [version=" + version + ", ids=" + ids + "]";
	}

	public boolean verifyFacetID(String facetid) {
		// Uses an exact, case-sensitive match; ids must be set before this is called.
		for (int i = 0; i < ids.length; i++) {
			if (ids[i].equals(facetid)) {
				return true;
			}
		}
		return false;
	}

}
