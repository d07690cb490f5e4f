/*
 * Error codes whose text is read, by constant name, from CommonErrorCode.properties beside this
 * class.
 */
package bof.util;

public enum CommonErrorCode
{
	UNKOWN_ERROR;

	private static final MessageHelper helper = MessageHelper.getInstance(CommonErrorCode.class);

	public String toString()
	{
		return helper.getMessage(name());
	}

}
