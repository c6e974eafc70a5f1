package com.alipay.tumaker.common.facade.model.vo.common.Enum;

/**
 * Stand-in for the host platform's graph query languages.
 */
public enum GraphLanguageTypeEnum {
    CYPHER,

    UNKNOWN
}
