/* Stand-in for OkGo 3's exception for a saved partial download that can no longer be resumed. */
package com.lzy.okgo.exception;

public class OkGoException extends Exception {
    public OkGoException(String message) {
        super(message);
    }
}
