// Stand-in for the Jieli OTA SDK: replaces its error object (a code and a message).
package com.jieli.jl_bt_ota.model.base;

public class BaseError {

    private final int mCode;
    private final String mMessage;

    public BaseError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return "BaseError{code=" + mCode + ", message='" + mMessage + "'}";
    }
}
