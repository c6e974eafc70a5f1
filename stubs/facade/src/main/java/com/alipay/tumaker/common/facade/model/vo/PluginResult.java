package com.alipay.tumaker.common.facade.model.vo;

import lombok.Data;

/**
 * Stand-in for the host platform's plug-in result: data on success, else an error code and message.
 */
@Data
public class PluginResult<T> {
    private boolean success;

    private String errorCode;

    private String message;

    private T data;

    public static <T> PluginResult<T> success(T data) {
        PluginResult<T> result = new PluginResult<>();
        result.setSuccess(true);
        result.setData(data);
        return result;
    }

    public static <T> PluginResult<T> failed(String errorCode, String message) {
        PluginResult<T> result = new PluginResult<>();
        result.setErrorCode(errorCode);
        result.setMessage(message);
        return result;
    }

    public static <T> PluginResult<T> failed(PluginResult<?> other) {
        return failed(other.getErrorCode(), other.getMessage());
    }
}
