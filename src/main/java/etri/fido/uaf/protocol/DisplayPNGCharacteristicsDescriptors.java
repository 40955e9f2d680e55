/*
 * Wraps an array of DisplayPNGCharacteristicsDescriptor so it can be read from and written to a
 * bare JSON array with the shared Gson instance. fromJSON builds a new wrapper around the parsed
 * array.
 */
package etri.fido.uaf.protocol;

import etri.fido.uaf.exception.UAFException;
import etri.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import etri.fido.uaf.util.Util;

/**
 * Contains an array of <code>DisplayPNGCharacteristicsDescriptor</code>
 */
public class DisplayPNGCharacteristicsDescriptors
{
	private DisplayPNGCharacteristicsDescriptor[] displayPNGCharacteristicsDescriptors;

	/**
	 * parse a JSON array of descriptors into an object
	 */
	public static DisplayPNGCharacteristicsDescriptors fromJSON(String val) throws UAFException
	{
		DisplayPNGCharacteristicsDescriptor[] descriptors = Util.gson.fromJson(val, DisplayPNGCharacteristicsDescriptor[].class);
		DisplayPNGCharacteristicsDescriptors d = new DisplayPNGCharacteristicsDescriptors();
		d.setDisplayPNGCharacteristicsDescriptors(descriptors);
		return d;
	}

	/**
	 * Serializes only the array, not this wrapper, so the output is a JSON array in the same shape
	 * fromJSON reads.
	 */
	public String toJSON() {
		return Util.gson.toJson(displayPNGCharacteristicsDescriptors);
	}

	public DisplayPNGCharacteristicsDescriptor[] getDisplayPNGCharacteristicsDescriptors()
	{
		return displayPNGCharacteristicsDescriptors;
	}

	public void setDisplayPNGCharacteristicsDescriptors(DisplayPNGCharacteristicsDescriptor[] displayPNGCharacteristicsDescriptors)
	{
		this.displayPNGCharacteristicsDescriptors = displayPNGCharacteristicsDescriptors;
	}

}
