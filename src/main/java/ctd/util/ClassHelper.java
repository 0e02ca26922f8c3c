/*
 * Loads a class by name through Spring's ClassUtils and the default class loader.
 */
package ctd.util;

import org.springframework.util.ClassUtils;

public class ClassHelper {

    public static Class<?> forName(String className) throws ClassNotFoundException {
        return ClassUtils.forName(className, ClassUtils.getDefaultClassLoader());
    }
}
