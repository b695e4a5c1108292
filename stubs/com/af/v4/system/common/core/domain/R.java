// Stand-in for the framework's reply type R, which can't be had: only the members this library calls.
package com.af.v4.system.common.core.domain;

import org.json.JSONObject;

/**
 * 服务应答：code、msg、data
 */
public class R<T> {
    private final Integer code;
    private final String msg;
    private final T data;

    private R(Integer code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * 由应答JSON的code、msg、data构建
     */
    @SuppressWarnings("unchecked")
    public static <T> R<T> build(JSONObject reply) {
        return new R<>(reply.optInt("code"), reply.optString("msg", null),
                reply.isNull("data") ? null : (T) reply.get("data"));
    }

    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "R{code=" + code + ", msg=" + msg + ", data=" + data + "}";
    }
}
