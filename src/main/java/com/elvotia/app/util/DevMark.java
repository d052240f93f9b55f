/*
 * Non-instantiable holder of a static log hook whose body is empty.
 */
package com.elvotia.app.util;

public class DevMark {

    private DevMark() {
    }

    public static void log(String msg) {
    }
}
