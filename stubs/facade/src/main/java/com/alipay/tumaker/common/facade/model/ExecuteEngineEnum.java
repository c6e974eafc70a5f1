package com.alipay.tumaker.common.facade.model;

/**
 * Stand-in for the host platform's execute engine names.
 */
public enum ExecuteEngineEnum {
    TU_GRAPH_DB
}
