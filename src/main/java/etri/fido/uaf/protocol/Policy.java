package etri.fido.uaf.protocol;

import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.util.Util;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Policy of the FIDO UAF protocol.
 */

public class Policy implements UAFObject, Serializable {
	private static final long serialVersionUID = 604512706712732612L;

	/**
	 * Each inner list is one accepted set whose criteria must all be met (see findAccepted); the
	 * outer list holds alternative sets.
	 */
	private ArrayList<ArrayList<MatchCriteria>> accepted;
	/**
	 * Stays null until a disallowed criterion is added or set; readers treat null as "nothing
	 * disallowed".
	 */
	private ArrayList<MatchCriteria> disallowed;

	public Policy() {
		accepted = new ArrayList<ArrayList<MatchCriteria>>();
	}

	public void addAcceptedPolicy(ArrayList<MatchCriteria> acceptedCriteria) {
		this.accepted.add(acceptedCriteria);
	}

	/**
	 * ArrayList.remove(Object) drops only the first accepted set equal to the given list; nothing
	 * changes if there is none.
	 */
	public void removeAcceptedPolicy(AuthCriteria authPolicy) {
		this.accepted.remove(authPolicy.getAuthCriteria());
	}

	public ArrayList<MatchCriteria> getAcceptedPolicy(int index) {
		return this.accepted.get(index);
	}

	public void addDisallowedCriteria(MatchCriteria criteria) {
		if (this.disallowed == null) {
			this.disallowed = new ArrayList<MatchCriteria>();
		}
		this.disallowed.add(criteria);
	}

	public ArrayList<MatchCriteria> getDisallowed() {
		return this.disallowed;
	}

	public void setAccepted(ArrayList<ArrayList<MatchCriteria>> accepted) {
		this.accepted = accepted;
	}

	public void setDisallowed(ArrayList<MatchCriteria> disallowed) {
		this.disallowed = disallowed;
	}

	/**
	 * Appends to the current accepted sets instead of replacing them, unlike the list overload;
	 * each row is copied into a new list.
	 */
	public void setAccepted(MatchCriteria[][] accepted) {
		for (int i = 0; i < accepted.length; i++) {
			ArrayList<MatchCriteria> ap = new ArrayList<MatchCriteria>();
			for (int j = 0; j < accepted[i].length; j++) {
				ap.add(accepted[i][j]);
			}
			this.accepted.add(ap);
		}
	}

	/**
	 * Appends to any existing disallowed criteria rather than replacing them.
	 */
	public void setDisallowed(MatchCriteria[] disallowed) {
		if (this.disallowed == null) {
			this.disallowed = new ArrayList<MatchCriteria>();
		}
		for (int i = 0; i < disallowed.length; i++) {
			this.disallowed.add(disallowed[i]);
		}
	}

	/**
	 * check the input policy chich is consistent with the state of the object
	 * 
	 * @return If there is no policy condnition, return true
	 */
	public boolean isEmpty() {
		// Only accepted sets count, so a policy holding just disallowed criteria is empty.
		if (this.accepted.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * If an authenticator info conforms to the matching criteria, return the
	 * authenticator info
	 * 
	 * @param authnr
	 *            authenticator info
	 * @param criteria
	 *            matching criteria
	 * @return If an authenticator info does not confirm to the matching
	 *         criteria return null, otherwise return the authenticator info
	 */
	public AuthenticatorInfo matches(MatchCriteria criteria,
			AuthenticatorInfo authnr) {
		// count is the number of fields set in the criteria; every field that is set must match,
		// and a criteria with no fields matches nothing.
		int count = 0;
		boolean result = true;
		// selected is the same object as authnr, so narrowing the key IDs below changes the
		// caller's authenticator info.
		AuthenticatorInfo selected = authnr;

		if (criteria.getAAIDs() != null) {
			count++;
			result &= criteria.matchesAAID(authnr.getAAID());
		}
		if (criteria.getKeyIDs() != null) {
			count++;
			// A null result means no key ID matched; otherwise the authenticator's key IDs are
			// replaced by the returned ones.
			String[] keyids = criteria.matchesKeyIDs(authnr.getKeyID());
			if (keyids == null) {
				result &= false;
			} else {
				result &= true;
				selected.setKeyID(keyids);
			}
		}
		if (criteria.getUserVerification() != null) {
			count++;
			result &= criteria.matchesUserVerification(authnr
					.getUserVerification());
		}
		if (criteria.getKeyProtection() != null) {
			count++;
			result &= criteria.matchesKeyProtection(authnr
					.getKeyProtection());
		}
		if (criteria.getMatcherProtection() != null) {
			count++;
			result &= criteria.matchesMatcherProtection(authnr
					.getMatcherProtection());
		}
		if (criteria.getAttachmentHint() != null) {
			count++;
			result &= criteria.matchesAttachmentHint(authnr
					.getAttachmentHint());
		}
		if (criteria.getTcDisplay() != null) {
			count++;
			result &= criteria.matchesTCDisplay(authnr.getTcDisplay());
		}
		if (criteria.getAuthenticationAlgorithms() != null) {
			count++;
			result &= criteria.matchesAuththencationAlgorithms(authnr
					.getAuthenticationAlgorithm());
		}
		if (criteria.getAssertionSchemes() != null) {
			count++;
			result &= criteria.matchesAssertionSchemes(authnr
					.getAssertionScheme());
		}
		if (criteria.getAttestationTypes() != null) {
			count++;
			result &= criteria.matchesAttestationTypes(authnr
					.getAttestationTypes());
		}

		// count > 0 keeps an all-null criteria from matching every authenticator.
		if (count > 0 && result == true) {
			return selected;
		} else {
			return null;
		}
	}

	/**
	 * remove an authenticator info from authenticator info set after comparing
	 * the authenticator info with disallowed policy
	 *
	 * @param authInfos
	 *            authenticator information list
	 * @return If there is no policy condition or disallowed policy is empty,
	 *         return all
	 */
	ArrayList<AuthenticatorInfo> removeDisallowed(
			AuthenticatorInfo[] authInfos) {
		int len1 = authInfos.length;
		ArrayList<AuthenticatorInfo> allowed = new ArrayList<AuthenticatorInfo>();
		for (int i = 0; i < len1; i++) {
			// Only the AAID decides exclusion; see isDisallowed.
			if (isDisallowed(authInfos[i]) == false) {
				allowed.add(authInfos[i]);
			}
		}

		return allowed;
	}

	/**
	 * check an authenticator info exists in disallowed policy
	 *
	 * @param authnr
	 *            authenticator information
	 * @return If the authenticator is included in the disallowed policy, return
	 *         true
	 */
	public boolean isDisallowed(AuthenticatorInfo authnr) {
		if (this.disallowed == null) {
			return false;
		}
		int len = this.disallowed.size();
		for (int i = 0; i < len; i++) {
			// Only AAIDs of disallowed criteria are compared; other fields are ignored and
			// criteria without AAIDs are skipped.
			String[] aaids = this.disallowed.get(i).getAAIDs();
			if (aaids == null) {
				continue;
			}
			for (int j = 0; j < aaids.length; j++) {
				if (authnr.getAAID().equals(aaids[j])) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * extract matching criteria from the point where matching aaid is included
	 * in accepted policy
	 *
	 * @param aaid
	 *            input AAID
	 * @return return the first AAID in accepted policy which matches the input
	 *         value
	 */
	public MatchCriteria findAAID(String aaid) {
		// Returns the first hit, walking sets in order and criteria in order within each set.
		int len1 = this.accepted.size();
		if (len1 == 0) {
			return null;
		}
		
		for (int i = 0; i < len1; i++) {
			int len2 = this.accepted.get(i).size();
			for (int j = 0; j < len2; j++) {
				ArrayList<MatchCriteria> ap = this.accepted.get(i);
				MatchCriteria match = ap.get(j);
				String[] aaids = match.getAAIDs();
				if (aaids == null) {
					continue;
				}
				int len3 = aaids.length;
				for (int k = 0; k < len3; k++) {
					if (aaids[k].equals(aaid)) {
						return match;
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * get all AAIDs which exist in accepted policy condition
	 *
	 * @return AAIDs in accepted policy
	 */
	public String[] getAAIDs() {
		AAIDList aaidList = new AAIDList();
		int len1 = this.accepted.size();
		if (len1 == 0) {
			// Returns null, not an empty array, when there are no accepted sets.
			return null;
		}
		
		for (int i = 0; i < len1; i++) {
			int len2 = this.accepted.get(i).size();
			for (int j = 0; j < len2; j++) {
				ArrayList<MatchCriteria> ap = this.accepted.get(i);
				MatchCriteria match = ap.get(j);
				String[] aaids = match.getAAIDs();
				aaidList.addAAIDs(aaids);
			}
		}

		return aaidList.toArray();
	}

	/**
	 * If an authenticator info conforms to the matching criteria, return the
	 * matching authenticator info
	 *
	 * @param accepted
	 *            an apceted match criteria
	 * @param authInfos
	 *            target authenticator information
	 * @return matched authenticator information. If no authenticator info
	 *         conforms to one of the match criteria, return an empty list.
	 */
	private ArrayList<AuthenticatorInfo> findAccepted(
			ArrayList<MatchCriteria> accepted, ArrayList<AuthenticatorInfo> authInfos) {
		// Every criterion must match at least one authenticator, else the whole set yields an
		// empty list. Matches are concatenated, so one authenticator can appear more than once.
		// Example: set [c1, c2], c1 matches A and B, c2 matches A gives [A, B, A].
		ArrayList<AuthenticatorInfo> found = new ArrayList<AuthenticatorInfo>();
		for (int i = 0; i < accepted.size(); i++) {
			MatchCriteria criteria = accepted.get(i);
			int before = found.size();
			for (int j = 0; j < authInfos.size(); j++) {
				AuthenticatorInfo selected = matches(criteria, authInfos.get(j));
				if (selected != null) {
					found.add(selected);
				}
			}
			if (found.size() == before) {	// all criteria of the set must be met
				return new ArrayList<AuthenticatorInfo>();
			}
		}

		return found;
	}

	/**
	 * extract an array of authenticator information which are matched with
	 * matching criteria
	 * 
	 * @param authInfos
	 *            an array of authenticator information
	 * @return authenticator information set which are conformed to the policy
	 */
	public AuthenticatorInfo[][] findMatches(AuthenticatorInfo[] authInfos) {
		// Returns null, never an empty array, for an empty policy, when all authenticators are
		// disallowed, or when no set matches.
		if (this.isEmpty()) {
			return null;
		}

		/* the array which store the matchedset based AuthenticatorInfo[] */
		ArrayList<ArrayList<AuthenticatorInfo>> matched = new ArrayList<ArrayList<AuthenticatorInfo>>();

		ArrayList<AuthenticatorInfo> allowed = removeDisallowed(authInfos);
		if (allowed.size() == 0) {
			return null;
		}

		int len1 = this.accepted.size();

		// Sets with no match are skipped, so row i of the result need not be accepted set i.
		for (int i = 0; i < len1; i++) {
			ArrayList<MatchCriteria> ap = this.accepted.get(i);
			ArrayList<AuthenticatorInfo> found = findAccepted(ap, allowed);

			if (!found.isEmpty()) {
				matched.add(found);
			}
		}

		if (matched.size() == 0) {
			return null;
		}
		
		AuthenticatorInfo[][] retMatched = new AuthenticatorInfo[matched.size()][];
		for(int i=0;i<matched.size();i++) {	
			retMatched[i] = matched.get(i).toArray(new AuthenticatorInfo[matched.get(i).size()]);					
		}
		
		return retMatched;
	}

	@Override
	public String toJSON() {
		return Util.gson.toJson(this);
	}

	@Override
	public void fromJSON(String val) throws InvalidException {
		Policy p = Util.gson.fromJson(val, getClass());
		// Both fields are replaced, including with null when the JSON lacks them.
		this.accepted = p.getAccepted();
		this.disallowed = p.getDisallowed();
	}

	@Override
	public void validate() throws InvalidException {
		// Must run before isEmpty, which dereferences accepted.
		if (this.accepted == null) {
			throw new InvalidException(-9,
					getClass().getName());
		}
		if (this.isEmpty()) {
			throw new InvalidException(-8,
					getClass().getName());
		}
	}

	public ArrayList<ArrayList<MatchCriteria>> getAccepted() {
		return accepted;
	}
}
