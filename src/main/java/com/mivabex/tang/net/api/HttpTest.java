/*
 * A static test method with an empty body; calling it does nothing.
 */
package com.mivabex.tang.net.api;

public class HttpTest {

    public static void test() {
    }

}
