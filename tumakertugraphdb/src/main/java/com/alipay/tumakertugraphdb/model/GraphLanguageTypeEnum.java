/*
 * Lists the graph query languages, with UNKNOWN kept out of the shared list.
 */
package com.alipay.tumakertugraphdb.model;

import java.util.Arrays;
import java.util.List;

/**
 * 图查询语言枚举
 */
public enum GraphLanguageTypeEnum {

    CYPHER,

    ISO_GQL,

    UNKNOWN;

    /**
     * Arrays.asList gives a fixed-size list, so add and remove throw.
     */
    private static final List<GraphLanguageTypeEnum> ALL_LAGUAGE_TYPE_LIST = Arrays.asList(CYPHER, ISO_GQL);

    public static List<GraphLanguageTypeEnum> getAllLaguageTypeList() {
        return ALL_LAGUAGE_TYPE_LIST;
    }
}
