/*
 * Maps each platform outcome to a code string plus an English and a Chinese description, which the
 * getters return unchanged. Codes that begin with 02-00 are general, and codes that begin with
 * 02-02 cover graph queries.
 */
package com.alipay.tumakertugraphdb.model;

/**
 * @className: PluginPlatformErrorCodeEnum
 */
public enum PluginPlatformErrorCodeEnum {

    /**
     * Each code string appears only once, so code and constant map one to one.
     */
    request_parameter_error("02-00-0001", "request parameter error", "请求参数错误"), 
    send_request_failed("02-00-0003", "send request failed", "发送请求失败"),
    not_legal("02-00-0004", "not legal", "不合法"),
    parse_json_failed("02-00-0005", "parse json failed", "解析json失败"),
    error("02-00-0006", "error", "系统错误"),
    not_support("02-00-0007", "not support", "不支持"),
    exception("02-00-0008", "exception", "系统异常"), 
    operation_rejected("02-00-0009", "Operation rejected", "操作被拒绝"),
    /**
     * success is also an entry here, so holding one of these values does not by itself mean that
     * something failed.
     */
    success("02-00-0010", "success", "操作成功"),
    tu_query_not_support_language("02-02-0001", "tu query not support language", "不支持的查询语言"),
    tu_query_return_exception("02-02-0002", "tu_graph_db query return exception", "tu_graph_db 返回数据异常"),
    tu_query_gql_template_parameter_not_matcher("02-02-0003", "tu query gql template parameter not matcher", "图查询模版查询参数不匹配"),
    tu_query_gql_syntax_error("02-02-0004", "tu query syntax error", "语法有误");

    /**
     * The fields are final and set once in the constructor, so each constant's texts never change.
     */
    private final String errorCode;
    private final String englishDesc;
    private final String chineseDesc;

    PluginPlatformErrorCodeEnum(String errorCode, String englishDesc, String chineseDesc) {
        this.errorCode = errorCode;
        this.englishDesc = englishDesc;
        this.chineseDesc = chineseDesc;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getEnglishDesc() {
        return englishDesc;
    }

    public String getChineseDesc() {
        return chineseDesc;
    }
}
