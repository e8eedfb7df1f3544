/*
 * Checked exception that parse throws when a required field is empty.
 */
package com.mivabex.tang.net;

public class RequestParaParseException extends Exception {

    public RequestParaParseException(String string) {
        super(string);
    }
}
