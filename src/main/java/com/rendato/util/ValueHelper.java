package com.rendato.util;

import java.lang.reflect.Array;
import java.text.ParseException;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * Converts typed setting values to and from text.
 *
 * A type is named by the full class name of its wrapper: java.lang.String, java.lang.Integer,
 * java.lang.Long, java.lang.Short, java.lang.Double, java.lang.Float or java.lang.Boolean. The
 * same name followed by "[]", such as "java.lang.Integer[]", names an array of that type, whose
 * text holds the elements separated by a delimiter.
 */
public class ValueHelper
{
	/**
	 * The delimiter between array elements when none is given.
	 */
	public static final char DEFAULT_DELIM_CHAR = ',';

	/**
	 * Ends the name of an array type.
	 */
	private static final String ARRAY_SUFFIX = "[]";

	/**
	 * Parses text into a value of the given type, splitting an array type at the delimiter.
	 * @see #parseValueText(String, String, String)
	 */
	public static Object parseValueText(String text, String type, char delim)
	{
		return parseValueText(text, type, String.valueOf(delim));
	}

	/**
	 * Parses text into a value of the given type. A null or empty type gives the text itself as a
	 * String. For an array type every character of delims separates elements, and empty elements
	 * are skipped, so empty text gives an empty array.
	 * @param text the text to parse.
	 * @param type the type name, see the class comment.
	 * @param delims the element delimiters of an array; null or empty means DEFAULT_DELIM_CHAR.
	 * @return the parsed value: a String, a number or Boolean wrapper, or an array of one of them.
	 * @throws NumberFormatException if the text (or an element) is not a value of the type.
	 * @throws IllegalArgumentException if the type is not known.
	 */
	public static Object parseValueText(String text, String type, String delims)
	{
		if (type == null || type.length() == 0)
			return text;
		if (type.endsWith(ARRAY_SUFFIX))
		{
			Class elementClass = typeClass(type.substring(0, type.length() - ARRAY_SUFFIX.length()));
			if (delims == null || delims.length() == 0)
				delims = String.valueOf(DEFAULT_DELIM_CHAR);
			StringTokenizer tokens = new StringTokenizer(text, delims);
			Object[] values = (Object[])Array.newInstance(elementClass, tokens.countTokens());
			for (int i = 0; i < values.length; i++)
				values[i] = parseSingle(tokens.nextToken(), elementClass);
			return values;
		}
		return parseSingle(text, typeClass(type));
	}

	/**
	 * Returns the type name of a value, in the form parseValueText accepts, such as
	 * "java.lang.Long" or "java.lang.String[]".
	 * @param value a non-null value.
	 */
	public static String valueClassToString(Object value)
	{
		Class valueClass = value.getClass();
		if (valueClass.isArray())
			return valueClass.getComponentType().getName() + ARRAY_SUFFIX;
		return valueClass.getName();
	}

	/**
	 * Returns the text of a value, which parseValueText reads back. The elements of an array are
	 * joined with the delimiter.
	 * @param value the value, or null.
	 * @param delim the delimiter between array elements.
	 * @return the text, or null for a null value.
	 */
	public static String valueToString(Object value, char delim)
	{
		if (value == null)
			return null;
		if (value instanceof Object[])
		{
			Object[] values = (Object[])value;
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < values.length; i++)
			{
				if (i > 0)
					buf.append(delim);
				buf.append(values[i]);
			}
			return buf.toString();
		}
		return value.toString();
	}

	/**
	 * Compares two values; arrays are equal when their elements are.
	 * @return true when both are null or the values are equal.
	 */
	public static boolean valuesEqual(Object value1, Object value2)
	{
		if (value1 == value2)
			return true;
		if (value1 == null || value2 == null)
			return false;
		if (value1 instanceof Object[] && value2 instanceof Object[])
			return Arrays.equals((Object[])value1, (Object[])value2);
		return value1.equals(value2);
	}

	/**
	 * Parses "true" or "false", in any case.
	 * @throws ParseException if the text is null or neither word.
	 */
	public static boolean parseBoolean(String text) throws ParseException
	{
		if ("true".equalsIgnoreCase(text))
			return true;
		if ("false".equalsIgnoreCase(text))
			return false;
		throw new ParseException("Not a boolean: " + text, 0);
	}

	/**
	 * Parses a decimal unsigned 32-bit ID, 0 to 4294967295. Values above Integer.MAX_VALUE come
	 * back negative, with the same 32 bits.
	 * @throws ParseException if the text is null, not a number or out of range.
	 */
	public static int parseULongID(String text) throws ParseException
	{
		if (text != null)
		{
			try
			{
				long id = Long.parseLong(text);
				if (id >= 0 && id <= 0xFFFFFFFFL)
					return (int)id;
			}
			catch (NumberFormatException e)
			{
			}
		}
		throw new ParseException("Not an unsigned long ID: " + text, 0);
	}

	/**
	 * Returns the wrapper class a scalar type name stands for.
	 * @throws IllegalArgumentException if the name is not one of the known types.
	 */
	private static Class typeClass(String type)
	{
		if (type.equals(String.class.getName()))
			return String.class;
		if (type.equals(Integer.class.getName()))
			return Integer.class;
		if (type.equals(Long.class.getName()))
			return Long.class;
		if (type.equals(Short.class.getName()))
			return Short.class;
		if (type.equals(Double.class.getName()))
			return Double.class;
		if (type.equals(Float.class.getName()))
			return Float.class;
		if (type.equals(Boolean.class.getName()))
			return Boolean.class;
		throw new IllegalArgumentException("Unknown value type: " + type);
	}

	/**
	 * Parses one value of the given class. Surrounding blanks are ignored except for a String.
	 * @throws NumberFormatException if the text is not a value of the class.
	 */
	private static Object parseSingle(String text, Class valueClass)
	{
		if (valueClass == String.class)
			return text;
		String trimmed = text.trim();
		if (valueClass == Integer.class)
			return Integer.valueOf(trimmed);
		if (valueClass == Long.class)
			return Long.valueOf(trimmed);
		if (valueClass == Short.class)
			return Short.valueOf(trimmed);
		if (valueClass == Double.class)
			return Double.valueOf(trimmed);
		if (valueClass == Float.class)
			return Float.valueOf(trimmed);
		if (trimmed.equalsIgnoreCase("true"))
			return Boolean.TRUE;
		if (trimmed.equalsIgnoreCase("false"))
			return Boolean.FALSE;
		throw new NumberFormatException("Not a boolean: " + text);
	}
}
