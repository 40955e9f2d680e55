/*
 * Keeps an ordered list of AAID strings that may contain duplicates, and can be filled from arrays
 * or one entry at a time.
 */
package etri.fido.uaf.protocol;

import java.util.ArrayList;

public class AAIDList {
	private ArrayList<String> aaidList = new ArrayList<String>();

	public AAIDList() {
		
	}
	
	public AAIDList(String[] aaidList) {
		for (int i=0; i<aaidList.length; i++)
			this.aaidList.add(aaidList[i]);
	}
	
	public void addAAID(String aaid) {
		aaidList.add(aaid);
	}

	public void addAAIDs(String[] aaids) {
		
		for (int i=0; i<aaids.length; i++)
			addAAID(aaids[i]);
	}

	public void removeAAID(String aaid) {
		// Only the first equal entry is removed, and a missing entry leaves the list unchanged.
		aaidList.remove(aaid);
	}
	
	/**
	 * An index outside 0 to size()-1 throws IndexOutOfBoundsException.
	 */
	public String getAAID(int index) {
		return aaidList.get(index);
	}
	
	public int size() {
		return aaidList.size();
	}
	
	
	public boolean isEmpty() {
		return aaidList.isEmpty(); 
	}
	
	public String[] toArray() {
		return aaidList.toArray(new String[aaidList.size()]);
	}
	
}
