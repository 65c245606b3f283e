/*
 * Field checks that return normally on acceptable input and throw ValidationException otherwise.
 * Most only reject values that StringUtil.isNull flags; the email check also requires a pattern
 * match. Each message is fetched from a string resource through GlobalHelper's context at the
 * moment of failure, so it is already localized for display.
 */
package com.vmware.mobile.helper;

import com.vmware.beacon.R;
import com.vmware.mobile.share.base.StringUtil;

public class ValidationHelper
{
	private static final String _EMAIL_PATTERN = "(?i)[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{1,10}";
	
	public static void validateSubject(String subject) throws Exception
	{ 
		if(StringUtil.isNull(subject))
			throw new ValidationException(getErrorMessage(R.string.noSubject));
	}
	
	public static void validateLocation(String location) throws Exception
	{
		if(StringUtil.isNull(location))
			throw new ValidationException(getErrorMessage(R.string.noLocation));
	}
	
	public static void validateFilename(String location) throws Exception
	{
		if(StringUtil.isNull(location))
			throw new ValidationException(getErrorMessage(R.string.noFilename));
	}
	
	public static void validateUsername(String userName) throws Exception
	{
		if(StringUtil.isNull(userName))
			throw new ValidationException(getErrorMessage(R.string.noUsername));
	}
	
	public static void validatePassword(String password) throws Exception
	{
		if(StringUtil.isNull(password))
			throw new ValidationException(getErrorMessage(R.string.noPassword));
	}
	
	public static void validateServerAddress(String server) throws Exception
	{
		if(StringUtil.isNull(server))
			throw new ValidationException(getErrorMessage(R.string.noServerAddress));
	}
	
	/**
	 * With nullOk true, this never throws; a non-empty string is accepted without checking its
	 * addresses.
	 */
	public static void validateAddresses(String addresses, boolean nullOk) throws Exception
	{
		if(StringUtil.isNull(addresses))
			if(!nullOk)
				throw new ValidationException(getErrorMessage(R.string.noRecipient));
	}
	
	public static void validateEmailAddress(String address) throws Exception
	{
		// The isNull test comes first, so matches is reached only after that test has passed.
		boolean isInvalid = StringUtil.isNull(address) || !address.matches(_EMAIL_PATTERN);
		if(isInvalid)
			throw new ValidationException(getErrorMessage(R.string.invalidEmailAddress));
	}

	/**
	 * Needs GlobalHelper's context to be available, or the lookup fails instead of producing the
	 * validation message.
	 */
	public static String getErrorMessage(int resId) 
	{
		return GlobalHelper.getContext().getString(resId);
	}

	/**
	 * A checked exception type distinct from the general Exception these methods declare, so
	 * callers can catch validation failures separately and show getMessage() to the user.
	 */
	public static class ValidationException extends Exception
	{
		public ValidationException(String msg) {
			super(msg);
		}
	}
}
