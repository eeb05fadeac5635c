package com.pridelia.choblet.util;

import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * NullSafeUtils provides a set of utility methods that prevent NULL pointer
 * exceptions.
 */
public abstract class NullSafeUtils {

	public static boolean isEqual(Object obj1, Object obj2){
		// Two nulls count as equal, and null never equals a non-null value.
		return (obj1 != null)?( (obj2 != null)? obj1.equals(obj2) : false ): (obj2 == null)?true:false;
	}

	public static int compare(Comparable obj1, Comparable obj2){
		// Null sorts before any non-null value, and two nulls compare as 0.
		return (obj1 != null)?( (obj2 != null)? obj1.compareTo(obj2) : 1 ): (obj2 != null)?-1:0;
	}

	/**
	 * Returns the {@link Enum} constant of the specified _enumType with the
	 * specified name, or the specified default value. The name must match exactly an identifier used
	 * to declare an enum constant in this type. 
	 * @param _enumType
	 * @param _sValue
	 * @param _default
	 * @return The enum with the specified name, or the default value.
	 * @param <T> The class type of the Enum.
	 */
	public static <T extends Enum<T>> T toEnum(final Class<T> _enumType, final String _sValue, T _default){
		// Any failure, including a null name or a name that matches no constant, leaves the
		// default in place.
		try{
			_default = Enum.valueOf(_enumType, _sValue);
		}catch(Throwable _th){
			// ignore throwable and return default value
		}
		return _default;
	}

	/**
	 * Returns the {@link Enum} constant of the specified _enumType with the
	 * specified name, or NULL. The name must match exactly an identifier used
	 * to declare an enum constant in this type. 
	 * @param _enumType
	 * @param _sValue
	 * @return The enum with the specified name, or NULL.
	 * @param <T> The class type of the Enum.
	 */
	public static <T extends Enum<T>> T toEnum(final Class<T> _enumType, final String _sValue){
		return toEnum(_enumType, _sValue, null);
	}

	/**
	 * Returns the Integer parsed from the string ( _sInt) or a zero if the conversion is invalid. 
	 * @param _sInt
	 * @return An Integer value or the value zero.
	 */
	public static int toInteger(String _sInt){
		return toInteger(_sInt, 0);
	}

	/**
	 * Returns the Integer parsed from the string ( _sInt) or the default if the conversion is invalid. 
	 * @param _sInt
	 * @param _iDefault
	 * @return An Integer value or the default.
	 */
	public static int toInteger(String _sInt, int _iDefault){
		try{
			// Null, blank or non-numeric text falls back to the default. So does text outside the
			// int range, such as "2147483648".
			_iDefault = Integer.valueOf(_sInt);
		}catch(Exception e){
			// default will be returned
		}
		return _iDefault;
	}

	/**
	 * Returns the Double parsed from the string ( _sDouble) or a zero if the conversion is invalid. 
	 * @param _sDouble
	 * @return An Double value or the value zero.
	 */
	public static double toDouble(String _sDouble){
		double dReturn = 0;
		try{
			// Double.valueOf also accepts forms like "1e3", "NaN" and surrounding spaces. Any
			// other unparsable text gives 0.
			dReturn = (_sDouble != null)?Double.valueOf(_sDouble):dReturn;
		}catch(Exception e){
			// zero will be returned
		}
		return dReturn;
	}

	/**
	 * Tests if the specified string is empty or NULL.
	 * @param _sVal The string to test
	 * @return true if the string is NULL or its length is zero.
	 */
	public static boolean isEmpty(String _sVal){
		return !((_sVal != null) && (_sVal.length() != 0));
	}
	
	/**
	 * Tests if any of the specified strings are empty or NULL.
	 * @param _sVal The strings to test
	 * @return True if any of the strings are empty or null.
	 */
	public static boolean isAnyEmpty(String... _sVal){
		// With no arguments the loop never runs, so the result is false.
		boolean empty = false;
		for (String sVal: _sVal){
			empty = isEmpty(sVal);
			if (empty) break;
		}
		return empty;
	}
	
	/**
	 * Tests if the specified string is not empty or NULL.
	 * @param _sVal The string to test
	 * @return true if the length is not zero and the string is not NULL.
	 */
	public static boolean isNotEmpty(String _sVal){
		return !isEmpty(_sVal);
	}

	/**
	 * Returns the originating String if not null otherwise returns an empty String or ("").
	 * @param _sVal The string to test.
	 * @return The originating string or an empty string if originating string was null.
	 */
	public static String makeNotNull(String _sVal){
		return ((_sVal == null)?"":_sVal);
	}


	public static String getVMArg(String _sKey, String _sDefault){
		// An unset property and an empty one both give the default.
		String sValue = System.getProperty(_sKey);
		return isEmpty(sValue)?_sDefault:sValue;
	}

	public static byte[] toByteArray(String _sVal){
		byte[] arrBytes = null;
		try{
			// Null input gives null output, and UTF-8 is always available in Java.
			arrBytes = (_sVal != null)?_sVal.getBytes("UTF-8"):null;
		}catch(UnsupportedEncodingException uee){
		}
		return arrBytes;
	}

	public static String toString(byte[] _arrBytes){
		String sReturn = null;
		try{
			sReturn = (_arrBytes != null)?new String(_arrBytes,"UTF-8"):null;
		}catch(UnsupportedEncodingException uee){
		}
		return sReturn;
	}

	// Not implemented; always returns an empty string.
	public static String toHex(String _sValue){
		return "";
	}

	/**
	 * @param _arri The array of numbers to test.
	 * @return The lowest number of the array of numbers.
	 */
	public static int min(int... _arri){
		// With no arguments the result is Integer.MAX_VALUE.
		int iReturn = Integer.MAX_VALUE;
		for (int i: _arri) iReturn = (i < iReturn)?i:iReturn;
		return iReturn;
	}

	/**
	 * String tokeniser implementation splits at the last _sDelimiter. 
	 * @param _sValue The string to split.
	 * @param _sDelimiter The delimiter to split the string at.
	 * @return The parts before and after the delimiter.
	 */
	public static String[] splitLast(String _sValue, String _sDelimiter){
		String[] arrReturn;
		if (_sValue == null){
			arrReturn = new String[]{"",""};
		}else{
			// "a.b.c" split on "." gives "a.b" and "c", and "abc." gives "abc" and "". With no
			// delimiter the whole value comes first and the second part is "".
			int iPos = _sValue.lastIndexOf(_sDelimiter);
			arrReturn = (iPos < 0)? 
					new String[]{_sValue,""}:
						new String[]{
							_sValue.substring(0,iPos),
							(iPos < (_sValue.length() - _sDelimiter.length())) ? _sValue.substring(iPos + _sDelimiter.length()) : ""
					};
		}
		return arrReturn;
	}

	/**
	 * String tokeniser implementation splits at the first _sDelimiter. If the delimiter
	 * is not found, the whole string is returned as the second part.
	 * @param _sValue The string to split.
	 * @param _sDelimiter The delimiter to split the string at.
	 * @return The parts before and after the delimiter.
	 */
	public static String[] splitFirst(String _sValue, String _sDelimiter){
		String[] arrReturn;
		if (_sValue == null){
			arrReturn = new String[]{"",""};
		}else{
			// "a.b.c" split on "." gives "a" and "b.c". With no delimiter the whole value goes
			// second, the reverse of splitLast.
			int iPos = _sValue.indexOf(_sDelimiter);
			arrReturn = (iPos < 0)? 
					new String[]{"",_sValue}:
						new String[]{
							_sValue.substring(0,iPos),
							(iPos < (_sValue.length() - _sDelimiter.length())) ? _sValue.substring(iPos + _sDelimiter.length()) : ""
					};
		}
		return arrReturn;
	}

	/**
	 * Replaces all occurrences of accents in a string with non accented characters.
	 * @param str the string to de-accent
	 * @return a lower-case string with no accented characters
	 */
	public static String deAccent(String str) {
		if (str == null){
			return "";
		}else{
		  // Lower-casing with a fixed locale gives the same result on every device. NFD splits "é"
		  // into "e" plus a combining accent, which the pattern then deletes, so "Éa" becomes
		  // "ea".
		  String nfdNormalizedString = Normalizer.normalize(str.toLowerCase(Locale.US), Normalizer.Form.NFD); 
		  Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
		  return pattern.matcher(nfdNormalizedString).replaceAll("");
		}
	}
}
