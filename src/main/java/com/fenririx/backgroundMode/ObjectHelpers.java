/*
 * Reflectively copies a class's declared field values into a map keyed by field name.
 */
package com.fenririx.backgroundMode;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class ObjectHelpers {
    public static Map<String,Object> getClassProperties(Class inClass) throws IllegalAccessException {
        Map<String,Object> configs = new HashMap<>();
        Field[] fields = inClass.getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            // For static fields, reflection ignores the Class receiver passed here.
            Object value = field.get(inClass);
            // Null values are skipped, so a missing key means null.
            if(value!=null){
                configs.put(field.getName(), value);
            }
        }

        return configs;
    }
}
