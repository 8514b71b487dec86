/*
 * Static string helpers that work on the legacy Vector and Hashtable collections: URL form
 * encoding, splitting text on a one-character delimiter, parsing delimited ints and hex, reading
 * URL query parameters and plain substring replacement. splitString is the shared splitter, used
 * by splitStringToArray, getDelimitedInts and getParameters. getParameters also records the keys
 * of its latest parse in a public static Vector, so callers that want key order read that field
 * right after the call.
 */
package com.zalsano.common.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class StringUtils
{

	public StringUtils()
	{
	}

	/**
	 * Characters copied unchanged by URLEncode; anything else is either a space or gets
	 * percent-encoded.
	 */
	private static final String URLValid = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-*_";

	/**
	 * Percent-encodes one character (one char, or a surrogate pair) as its UTF-8 bytes, for example
	 * "é" becomes "%C3%A9". Returns null if the encoding step throws.
	 */
	private static String UTF8Encode(String s)
	{
		String result = null;
		byte[] bytes;
		try
		{
			bytes = s.getBytes("UTF-8");
		}
		catch(Exception ex)
		{
			return result;
		}

		result = new String();

		for(int i = 0 ; i < bytes.length ; i++)
		{
			// each byte as two unsigned hex digits
			int value = bytes[i] & 0xFF;

			result += "%" + (value < 0x10 ? "0" : "") + Integer.toString(value, 16).toUpperCase();
		}

		return result;
	}

	/**
	 * Builds a form-style encoding: listed characters pass through, space becomes '+', everything
	 * else becomes its UTF-8 bytes as %XX. For example "a b/é" gives "a+b%2F%C3%A9". A null source
	 * gives "".
	 */
	public static String URLEncode(String source)
	{
		String out = new String("");

		if(source == null) return out;

		for(int i = 0 ; i < source.length() ; i++)
		{

			if(URLValid.indexOf(source.charAt(i)) != -1)
			{
				out += source.charAt(i);
			}
			else
			{
				switch(source.charAt(i))
				{
				case ' '://convert space to plus
					out += '+';
					break;

				default:
					// a character outside the BMP is a surrogate pair, encoded as one
					int end = i + Character.charCount(source.codePointAt(i));
					out += UTF8Encode(source.substring(i, end));
					// Set to end - 1 because the loop's i++ then lands on the first char after the
					// encoded pair.
					i = end - 1;
					break;
				}
			}
		}

		return out;
	}

	/**
	 * Splits on '\n' and trims each piece, which also strips a trailing '\r'. The result always
	 * has at least one element: "a\n" gives ["a", ""] and "" gives [""].
	 */
	public static Vector stringToLinesVec(String section)
	{
		Vector lines = new Vector();
		int currPos = 0;
		int newlinePos = section.indexOf('\n');

		while(newlinePos >= 0)
		{
			lines.addElement(section.substring(currPos, newlinePos).trim());
			currPos = newlinePos + 1;
			newlinePos = section.indexOf('\n', currPos);
		}
		lines.addElement(section.substring(currPos).trim());

		return lines;
	}

	/**
	 * 功能描述：根据指定的分隔符将字符串拆分成Vector
	 * 
	 * @param src
	 * @param dest
	 * @return Vector
	 */
	public static Vector splitString(String src, int dest)
	{
		// Pieces come out in order with leading empty ones kept, but no empty piece follows a
		// trailing delimiter. With ',' the input ",a,b," gives ["", "a", "b"] and "" gives an
		// empty Vector. A null src returns null.
		if(null != src)
		{
			Vector strings = new Vector();
			String srcTmp = src;
			for(int i = 0, index = 0; index >= 0 && srcTmp.length() != 0;)
			{
				index = srcTmp.indexOf(dest);
				if(index > -1)
				{
					strings.addElement(srcTmp.substring(0, index));
					i = index + 1;
					srcTmp = srcTmp.substring(i);
				}
				else
				{
					index = srcTmp.lastIndexOf(dest);
					if(index == -1)
					{
						strings.addElement(srcTmp);
						break;
					}
					else
					{
						strings.addElement(srcTmp.substring(index + 1));
						break;
					}
				}
			}
			return strings;
		}
		return null;
	}

	/**
	 * 功能描述：根据指定的分隔符将字符串拆分成String[]
	 * 
	 * @param src
	 * @param dest
	 * @return String[]
	 */
	public static String[] splitStringToArray(String src, int dest)
	{
		Vector v = splitString(src, dest);
		String[] strings;
		// Returns null for both a null source and an empty split, so callers cannot tell these two
		// apart.
		if(v == null || v.size() == 0)
		{
			strings = null;
		}
		else
		{
			strings = new String[v.size()];
			for(int i = 0; i < v.size(); i++)
			{
				strings[i] = (String) v.elementAt(i);
			}
		}
		return strings;
	}

	/**
	 * Each piece is trimmed and parsed; a piece that is not an int becomes 0. For example "1, x,3"
	 * with ',' gives {1, 0, 3}.
	 */
	public static int[] getDelimitedInts(String delimitedString, int delimiter)
	{
		Vector parts = StringUtils.splitString(delimitedString, delimiter);
		int[] partValues = new int[parts.size()];
		for(int i = 0; i < parts.size(); i++)
		{
			partValues[i] = 0;
			String p = (String) parts.elementAt(i);
			if(p != null)
			{
				try
				{
					partValues[i] = Integer.parseInt(p.trim());
				}
				catch(NumberFormatException e)
				{
					// do nothing
				}
			}
		}
		return partValues;
	}

	/**
	 * Keys from the most recent getParameters call, in the order parsed. Duplicate keys appear
	 * once per occurrence. Replaced on each call that finds pairs.
	 */
	public static Vector ms_vLastParameterKeys = null;

	/**
	 * Synchronized because every call rewrites the shared ms_vLastParameterKeys. A '.' initDelim
	 * means the whole string is the parameter list. A duplicate key keeps its last value. Returns
	 * null when no pair is found, for example for an empty parameter string.
	 */
	public static synchronized Hashtable getParameters(String url, char initDelim, char eleDelim, char keyValDelim)
	{
		Hashtable params = null;
		String paramString = url;

		if(initDelim != '.')
		{
			int paramStart = url.indexOf(initDelim);
			// If initDelim is absent, indexOf gives -1 and substring(0) keeps the whole url.
			paramString = url.substring(paramStart + 1);
		}

		Vector nvpairs = StringUtils.splitString(paramString, eleDelim);
		if(nvpairs.size() > 0)
		{
			ms_vLastParameterKeys = new Vector();
			for(int i = 0; i < nvpairs.size(); i++)
			{
				String nvpair = (String) nvpairs.elementAt(i);
				int eqPos = nvpair.indexOf(keyValDelim);
				if(eqPos >= 0)
				{
					String name = nvpair.substring(0, eqPos).trim();
					String value = nvpair.substring(eqPos + 1).trim();

					if(params == null)
					{
						params = new Hashtable();
					}
					params.put(name, value);
					ms_vLastParameterKeys.addElement(name);
				}
				else
				{
					if(params == null)
					{
						params = new Hashtable();
					}
					// A piece with no key/value delimiter becomes a key with an empty value, so
					// "flag&a=1" yields {flag="", a="1"}.
					params.put(nvpair, "");
					ms_vLastParameterKeys.addElement(nvpair);
				}
			}
		}
		return params;
	}

	/**
	 * Extracts the request parameters from an URL.
	 * 
	 * @param url
	 *            the URL that preceeds the parameters
	 * @return the parameters and their values
	 */
	public static Hashtable getRequestParameters(String url)
	{
		return getParameters(url,'?','&','=');
	}

	/**
	 * "1F" gives 31; a null or malformed string gives def instead of throwing.
	 */
	public static int parseHex(String hexStr, int def)
	{
		int retval = def;
		try
		{
			retval = Integer.parseInt(hexStr, 16);
		}
		catch(Exception e)
		{
			// do nothing
		}
		return retval;
	}

	/**
	 * 功能描述：从枚举类中获取字符串数组
	 * 
	 * @param strEnum
	 * @return String[]
	 */
	public static String[] StringEnumToArray(Enumeration strEnum)
	{
		String[] strArray;
		// A null or already exhausted enumeration gives null rather than an empty array.
		if(strEnum == null || (!strEnum.hasMoreElements()))
		{
			strArray = null;
		}
		else
		{
			Vector strings = new Vector();
			while(strEnum.hasMoreElements())
			{
				strings.addElement((String) strEnum.nextElement());
			}
			strArray = new String[strings.size()];
			strings.copyInto(strArray);
		}
		return strArray;
	}

	/**
	 * 功能描述：替换第一个字串，如果没有此字串法按原样返回
	 * 
	 * @param source
	 * @param orgStr
	 * @param newStr
	 * @return String
	 */
	public static String replaceFirst(String source, String orgStr, String newStr)
	{
		return replaceAll(source,orgStr,newStr,true);
	}

	/**
	 * 功能描述：替换所有字串，如果没有此字串法按原样返回
	 * 
	 * @param source
	 * @param orgStr
	 * @param newStr
	 * @return String
	 */
	public static String replaceAll(String source, String orgStr, String newStr)
	{
		return replaceAll(source,orgStr,newStr,false);
	}

	/**
	 * Scanning resumes after each match, so replacement text is never searched again and matches
	 * do not overlap: replacing "aa" with "b" in "aaa" gives "ba". The once flag stops after the
	 * first match. A null argument or an empty orgStr returns source unchanged.
	 */
	private static String replaceAll(String source, String orgStr, String newStr, boolean once)
	{
		if(source == null || orgStr == null || newStr == null || orgStr.length() == 0)
		{
			return source;
		}
		int lastIndex = 0;
		int index = source.indexOf(orgStr);
		if(index < 0)
		{
			return source;
		}
		StringBuffer sb = new StringBuffer();
		while(index >= 0)
		{
			sb.append(source.substring(lastIndex,index));
			sb.append(newStr);
			lastIndex = index + orgStr.length();
			index = source.indexOf(orgStr,lastIndex);
			if(once) break;
		}
		sb.append(source.substring(lastIndex));
		source = sb.toString();
		return source;
	}

}
