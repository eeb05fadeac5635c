// Stand-in for Play services' Status: the status code of a finished call (0 = success).
package com.google.android.gms.common.api;

public final class Status {
    public static final int SUCCESS = 0;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + (isSuccess() ? "SUCCESS" : String.valueOf(statusCode)) + "}";
    }
}
