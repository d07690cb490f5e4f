/*
 * Error codes for extension handling, whose toString returns the message MessageHelper finds under
 * the constant's name.
 */
package bof.extension.util;

import bof.util.MessageHelper;

public enum ExtensionErrorCode
{
	URLPATTERN_ERROR, SERVLETNAME_ERROR, SERVLET_ERROR, FILE_ERROR, JSP_ERROR, CLASS_LOADER_ERROR, SERVER_TYPE_ERROR;
	
	private static final MessageHelper helper = MessageHelper.getInstance(ExtensionErrorCode.class);
	
	public String toString()
    {
		return helper.getMessage(name());
    }

}
