package com.alipay.tumaker.common.facade.model.vo.analysis.view;

import java.util.Map;

import lombok.Data;

/**
 * Stand-in for the host platform's node view.
 */
@Data
public class Node {
    private String id;

    private String nodeType;

    private Map<String, Object> properties;
}
