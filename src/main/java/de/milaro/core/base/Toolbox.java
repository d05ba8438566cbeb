package de.milaro.core.base;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Toolbox: Use it to create List objects of one object and for some
 * other small helpers.
 */
public class Toolbox {
	public static <T> List<T> toList(T s) {
		List<T> ret = new ArrayList<T>();
		ret.add(s);
		return ret;
	}

	/**
	 * Shortcut method for UTF-8 conversion with a Runtime Exception in case
	 * UTF-8 is not available.
	 * 
	 * @param string
	 *            the String to get the byte array of
	 * @throws RuntimeException
	 *             in case that UTF-8 is not available. This should "never"
	 *             happen, so callers need not handle a checked exception.
	 */
	public static byte[] toUTF8Bytes(String string) {
		try {
			return string.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(
					"Something went really wrong, because this VM does not know the UTF-8 encoding",
					e);
		}
	}

	/**
	 * Shortcut method for UTF-8 conversion to String with a Runtime Exception
	 * in case UTF-8 is not available.
	 * 
	 * @param data
	 *            the UTF-8 coded data
	 * @throws RuntimeException
	 *             in case that UTF-8 is not available. This should "never"
	 *             happen, so callers need not handle a checked exception.
	 */
	public static String toUTF8String(byte[] data) {
		try {
			return new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(
					"Something went really wrong, because this VM does not know the UTF-8 encoding",
					e);
		}
	}
	
	
	
	/**
	 * Returns a list of all interfaces this class implements. If a list is
	 * given, it will be filled with all interfaces, otherwise a new one is
	 * created.
	 */
	public static List<Class<?>> getAllInterfaces(Class<?> clazz,
			List<Class<?>> interfaceList) {
		// Callers may pass null to get a fresh list; the same list is then passed down through the
		// recursion.
		if (interfaceList == null)
			interfaceList = new ArrayList<Class<?>>();
		if (clazz == null)
			return interfaceList;

		// The contains check keeps interfaces reached by more than one path from being added
		// twice. A class itself is never added, only interfaces.
		if (clazz.isInterface() && !interfaceList.contains(clazz))
			interfaceList.add(clazz);

		for (Class<?> c : clazz.getInterfaces()) {
			Toolbox.getAllInterfaces(c, interfaceList);
		}

		// recursively get all interfaces from the super class
		Toolbox.getAllInterfaces(clazz.getSuperclass(), interfaceList);

		return interfaceList;
	}

}
