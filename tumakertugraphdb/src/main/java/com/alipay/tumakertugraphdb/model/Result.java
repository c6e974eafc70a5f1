/*
 * Wraps a call's outcome: success(data) sets success and data, while every failed variant leaves
 * success false and data null and sets only code and message. A failure from a
 * PluginPlatformErrorCodeEnum takes its code and, unless a message is given, its English
 * description. failed(other) copies another result's code and message under a new data type.
 */
package com.alipay.tumakertugraphdb.model;

import lombok.Data;

/**
 * 组件调用结果：成功时带数据，失败时带错误码和信息
 */
@Data
public class Result<T> {
    private boolean success;

    private String errorCode;

    private String message;

    private T data;

    public static <T> Result<T> success(T data) {
        Result<T> result = new Result<>();
        result.setSuccess(true);
        result.setData(data);
        return result;
    }

    public static <T> Result<T> failed(PluginPlatformErrorCodeEnum errorCode) {
        return failed(errorCode, errorCode.getEnglishDesc());
    }

    public static <T> Result<T> failed(PluginPlatformErrorCodeEnum errorCode, String message) {
        return failed(errorCode.getErrorCode(), message);
    }

    public static <T> Result<T> failed(Result<?> other) {
        return failed(other.getErrorCode(), other.getMessage());
    }

    private static <T> Result<T> failed(String errorCode, String message) {
        Result<T> result = new Result<>();
        result.setErrorCode(errorCode);
        result.setMessage(message);
        return result;
    }

    public boolean whetherFailed() {
        return !success;
    }
}
