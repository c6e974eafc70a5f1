/*
 * Names the service kinds that core.supportService in CoreConfig can select.
 */
package com.alipay.tumakertugraphdb.model;

public enum SupportServiceEnum {
    /**
     * 施工
     */
    TU_CONSTRUCT,
    /**
     * 服务
     */
    TU_SERVICE,
    /**
     * 运维
     */
    TU_DEVOPS,
    /**
     * 未知
     */
    UNKNOWN
}
