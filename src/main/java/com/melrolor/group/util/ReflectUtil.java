/*
 * Creates an object by class name through its public no-argument constructor, turning any failure
 * into null.
 */
package com.melrolor.group.util;

public class ReflectUtil {

    /**
     * 按类名创建对象，类不存在或无法创建时返回null
     */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (Exception e) {
            return null;
        }
    }
}
