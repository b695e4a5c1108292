// Stand-in for the framework's ServiceException, which can't be had: only the members this library calls.
package com.af.v4.system.common.core.exception;

/**
 * 业务异常，带有错误码
 */
public class ServiceException extends RuntimeException {
    private final Integer code;

    public ServiceException(String message, Integer code) {
        super(message);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
