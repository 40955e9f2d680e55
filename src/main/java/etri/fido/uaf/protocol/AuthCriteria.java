/*
 * Wraps a list of MatchCriteria that serializes to JSON as a bare array, and fromJSON reads that
 * same array form back.
 */
package etri.fido.uaf.protocol;

import etri.fido.uaf.util.Util;

import java.util.ArrayList;

public class AuthCriteria {
	
	private ArrayList<MatchCriteria> criteria;
	
	public AuthCriteria() {
		criteria = new ArrayList<MatchCriteria>();
	}
	
	/**
	 * The given list is stored as-is, not copied, so later changes made through it show up here.
	 */
	public AuthCriteria(ArrayList<MatchCriteria> criteria) {
		this.criteria = criteria;
	}
	
	public AuthCriteria(MatchCriteria[] criteria) {
		this.criteria = new ArrayList<MatchCriteria>();
		for (MatchCriteria one : criteria)
			this.criteria.add(one);
	}
	
	public void addMatchCriteria(MatchCriteria mCriteria) {
		criteria.add(mCriteria);
	}

	/**
	 * ArrayList.remove(Object) drops only the first element that equals mCriteria.
	 */
	public void removeAuthPolicy(MatchCriteria mCriteria) {
		criteria.remove(mCriteria);
	}
	
	public MatchCriteria getMatchCriteria(int index) {
		return criteria.get(index);
	}
	
	public int size() {
		return criteria.size();
	}
	
	
	public boolean isEmpty() {
		return criteria.isEmpty(); 
	}
	
	public MatchCriteria[] toArray() {
		return criteria.toArray(new MatchCriteria[criteria.size()]);
	}
	
	/**
	 * Returns the internal list itself, so callers who change it change this object.
	 */
	public ArrayList<MatchCriteria> getAuthCriteria() {
		return criteria;
	}
	
	public String toJSON() {
		MatchCriteria[] criteria = this.toArray();
		return Util.gson.toJson(criteria);
	}
	
	/**
	 * A null or empty string makes Gson return null, and the array constructor then throws
	 * NullPointerException in its for-each loop.
	 */
	public static AuthCriteria fromJSON(String val) {
		MatchCriteria[] criteria = Util.gson.fromJson(val, MatchCriteria[].class);
		return new AuthCriteria(criteria);
	}
}
