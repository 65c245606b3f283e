package com.vmware.mobile.share.base;

public class EmailUtil
{
	/**
	 * Split a displayable email address into name and pure address components.
	 * 
	 * @param address
	 *            the displayable address.
	 * @return name and address array.
	 */
	public static String[] splitEmailAddress(String address)
	{
		String[] results = new String[2];

		// If we were given an empty string default to an empty display name
		// and whatever address we were given
		results[0] = new String();

		// address must not be null.
		String s = address.trim();
		int start = s.indexOf('<');
		if (start >= 0)
		{
			if (start > 0)
			{
				results[0] = s.substring(0, start);
			}

			int end = s.indexOf('>', start);
			// A missing '>' takes the rest of the string as the address.
			if (end < start)
			{
				end = s.length();
			}
			results[1] = s.substring(start + 1, end);
		}
		else
		{
			results[1] = s;
		}

		return results;
	}

	/**
	 * Returns "Display Name &lt;email&gt;"
	 * 
	 * @param displayableName
	 * @param email
	 * @return "Display Name &lt;email&gt;"
	 */
	public static String toEmailAddress(String displayableName, String email)
	{
		return displayableName+" "+"<"+email+">";
	}

	public static String extractDomain(String email)
	{
		int separator = email.lastIndexOf('@');
		if ((separator != -1) && (++separator < email.length()))
		{
			return email.substring(separator);
		}

		return null;
	}

	/**
	 * Returns the displayable name if not empty, otherwise the email address
	 * 
	 * @param name
	 * @param email
	 * @return  the displayable name if not empty, otherwise the email address
	 */
	public static String toDisplayName(String name, String email)
	{
		return StringUtil.isNull(name)?email:name;
	}
}
