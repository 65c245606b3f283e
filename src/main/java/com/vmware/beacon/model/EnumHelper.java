/*
 * Static helpers that convert between enum constants, their names and their ordinals through the
 * enum class. Case-insensitive lookups go through valueOfIgnoreCase, while valueOf is the
 * exact-case variant that returns a caller-supplied default instead of throwing.
 */
package com.vmware.beacon.model;

import com.vmware.mobile.share.Logger;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class EnumHelper
{
    private static Logger _Logger = Logger.getLogger(EnumHelper.class);

    /**
     * Convert enum name list to their corresponding values.
     */
    public static <T extends Enum<T>> List<Integer> enumNamesToValues(Class<T> enumType, String[] names)
    {
        List<Integer> list = new ArrayList<Integer>();
        // Blank entries are skipped and unknown names are logged and dropped, so {" Red", "",
        // "blue"} for AlertBarLevel gives [0].
        for (String name : names)
        {
            name = name.trim(); // remove space
            if (name.length() < 1)
                continue;

            try
            {
                T en = valueOfIgnoreCase(enumType, name);
                list.add(en.ordinal());
            }
            catch (Exception ex)
            {
                _Logger.warn(ex.getMessage() + ":" + name + " not found");
            }
        }
        return list;
    }

    /**
     * Linear scan that returns the first constant whose name matches ignoring case, and throws
     * IllegalArgumentException when none does.
     */
    public static <T extends Enum<T>> T valueOfIgnoreCase(Class<T> enumeration, String name)
    {
        // Get the values of the given Enum.
        for (T enumValue : enumeration.getEnumConstants())
        {
            // If we have a case insensitive match then return the value.
            if (enumValue.name().equalsIgnoreCase(name))
            {
                return enumValue;
            }
        }

        throw new IllegalArgumentException("There is no value with name '" + name + " in Enum " + enumeration.getClass().getName());
    }

    public static <T extends Enum<T>> T[] fromNames(Class<T> enumType, String[] names)
    {
        // Array.newInstance builds an array of the actual enum type, which a generic new T[]
        // cannot do.
        @SuppressWarnings("unchecked")
        T[] objs = (T[]) Array.newInstance(enumType, names.length);
        int index = 0;
        for (String name : names)
        {
            // Unlike enumNamesToValues, there is no trimming or skipping: the first unknown name
            // throws, and no array is returned.
            objs[index++] = valueOfIgnoreCase(enumType, name);
        }
        return objs;
    }

    public static <T extends Enum<T>> List<Integer> getAllValues(T[] values)
    {
        List<Integer> list = new ArrayList<Integer>();
        for (T value : values)
        {
            list.add(value.ordinal());
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Enum<T>> T valueOf(Class<T> enumType, String name, T value)
    {
        try
        {
            // Any failure, including a null or unmatched name, returns the given default.
            return (T) Enum.valueOf(enumType, name);
        }
        catch (Exception ex)
        {
            return value;
        }
    }
}
