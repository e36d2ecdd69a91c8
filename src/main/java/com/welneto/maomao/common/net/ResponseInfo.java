/*
 * Serializable holder for a request's outcome as reported by ApiResponseHandler: status code,
 * total count, server error code, any parse exception and an optional extra code. The 1000-range
 * constants are codes reported in place of an HTTP status.
 */
package com.welneto.maomao.common.net;

import java.io.Serializable;

public class ResponseInfo implements Serializable, Cloneable {
    public static final int STATUS_CODE_REBUILD_SESSION_FAILURE = 1000;
    public static final int STATUS_CODE_JSONOBJECT_NULL = 1001;
    public static final int STATUS_CODE_NETWORK_ERROR = 1002;
    private int statusCode = -1;
    private int totalCount = -1;
    private int errorCode = 0;
    private Exception exception;
    /**
     * Integer.MIN_VALUE marks that no extra code was set.
     */
    private int extraCode = Integer.MIN_VALUE;

    public int getExtraCode() {
        return extraCode;
    }

    public void setException(Exception e) {
        exception = e;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The result of super.clone() is discarded; the copy is built field by field and shares
        // the exception reference.
        super.clone();
        ResponseInfo temp = new ResponseInfo();
        temp.setStatusCode(statusCode);
        temp.setTotalCount(totalCount);
        temp.setException(exception);
        temp.setErrorCode(errorCode);
        temp.setExtraCode(extraCode);
        return temp;
    }

    public void setExtraCode(int code) {
        this.extraCode = code;
    }
}
