/*
 * Selects whether a statement runs as written or with template placeholders replaced.
 */
package com.alipay.tumakertugraphdb.components.tuservice.request;

public enum TuQueryTypeEnum {
    /**
     * 正常的gql 查询
     */
    GQL_QUERY,

    /**
     * 模版类型的graphquery
     */
    TEMPLATE_QUERY
}
