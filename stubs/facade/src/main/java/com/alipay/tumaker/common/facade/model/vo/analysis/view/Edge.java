package com.alipay.tumaker.common.facade.model.vo.analysis.view;

import java.util.Map;

import lombok.Data;

/**
 * Stand-in for the host platform's edge view.
 */
@Data
public class Edge {
    private String id;

    private String source;

    private String target;

    private String edgeType;

    private Map<String, Object> properties;
}
