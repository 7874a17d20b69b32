/*
 * Fills an object's fields by reflection from text made of name=value; pairs. It handles String,
 * int/Integer, float/Float and boolean/Boolean fields. A field of any other type, or one whose
 * name is absent or whose value is empty, is left untouched.
 */
package application.classlib;

import java.lang.reflect.Field;

public class Ksoap2ResultParser {

	public static void parseBusinessObject(String soapString, Object boInstance) throws NumberFormatException, IllegalArgumentException, IllegalAccessException, InstantiationException {
		// Only fields declared on the instance's own class are visited, not inherited ones.
		// setAccessible lets private fields be written too.
		Field[] fields = boInstance.getClass().getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Class<?> type = fields[i].getType();
			String propertyName = "";
			fields[i].setAccessible(true);            
			if (fields[i].getType().equals(String.class)) {
				propertyName = fields[i].getName() + "=";
				if (soapString.contains(propertyName)) {
					// The value runs from just after name= up to the next semicolon. For example,
					// field Name with text Name=Bob;Age=3; gives Bob. The first occurrence of
					// name= is used. Each value must be followed by a semicolon, or indexOf
					// returns -1 and substring throws.
					String value = soapString.substring(soapString.indexOf(propertyName) + propertyName.length(), soapString.indexOf(";", soapString.indexOf(propertyName)));
					// An empty value such as Name=; leaves the field at its current value rather
					// than setting an empty string.
					if (value.length() != 0)
						fields[i].set(boInstance, value);
				}
			}
			// set unboxes for primitive fields and stores the boxed value in wrapper fields.
			if (type.equals(int.class) || type.equals(Integer.class)) {
				propertyName = fields[i].getName() + "=";
				if (soapString.contains(propertyName)) {
					String value = soapString.substring(soapString.indexOf(propertyName) + propertyName.length(), soapString.indexOf(";", soapString.indexOf(propertyName)));
					// Integer.valueOf throws NumberFormatException on non-numeric text. That ends
					// the whole parse, and fields handled earlier in the loop stay set.
					if (value.length() != 0)
						fields[i].set(boInstance, Integer.valueOf(value));
				}
			}
			if (type.equals(float.class) || type.equals(Float.class)) {
				propertyName = fields[i].getName() + "=";
				if (soapString.contains(propertyName)) {
					String value = soapString.substring(soapString.indexOf(propertyName) + propertyName.length(), soapString.indexOf(";", soapString.indexOf(propertyName)));
					if (value.length() != 0)
						fields[i].set(boInstance, Float.valueOf(value));
				}
			}
			if (type.equals(boolean.class) || type.equals(Boolean.class)) {
				propertyName = fields[i].getName() + "=";
				if (soapString.contains(propertyName)) {
					String value = soapString.substring(soapString.indexOf(propertyName) + propertyName.length(), soapString.indexOf(";", soapString.indexOf(propertyName)));
					// Boolean.valueOf yields true only for the text true, ignoring case. Any other
					// non-empty text stores false.
					if (value.length() != 0)
						fields[i].set(boInstance, Boolean.valueOf(value));
				}
			}                      
		}
	}
}
