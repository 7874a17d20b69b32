/*
 * Generic helpers: one substitutes an empty list for a null Iterable so it can be looped over
 * directly, and the other uses reflection to find the list element whose named field equals that
 * of a given object.
 */
package application.helpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

public class GenericHelper {

    static public <T>Iterable<T> ifNullEmpty(Iterable<T> iterable) {
        return iterable == null ? Collections.<T>emptyList() : iterable;
    }

    /**
     * Uses getDeclaredField on each object's own class, so an inherited field is not found, and
     * any reflection error ends the search with null. Returns the first match, or null when
     * nothing matches or find is null.
     */
    static public <T> T itemExistsInList(ArrayList<T> list, T find, String fieldId) {
        try {
            Class find_class = find.getClass();
            Field idField_find = find_class.getDeclaredField(fieldId);
            idField_find.setAccessible(true);
            Object objValue_find = idField_find.get(find);

            if (idField_find != null) {
                for (T check : list) {
                    Class check_class = check.getClass();
                    Field idField_check = check_class.getDeclaredField(fieldId);
                    idField_check.setAccessible(true);
                    Object objValue_check = idField_check.get(check);
                    //compare by value, boxed field values are separate objects
                    if (objValue_find == null ? objValue_check == null : objValue_find.equals(objValue_check)) {
                        return check;
                    }
                }
            }
        } catch (Exception e) { }
        return null;
    }
}
