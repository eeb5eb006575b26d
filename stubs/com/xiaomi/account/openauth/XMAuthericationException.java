// Stand-in for the Xiaomi account sign-in SDK (not served): the error a sign-in request ends in.
package com.xiaomi.account.openauth;

public class XMAuthericationException extends Exception {
    public XMAuthericationException(String message) {
        super(message);
    }
}
