package com.alipay.tumaker.common.facade.model.vo.analysis;

import com.alipay.tumaker.common.facade.model.vo.analysis.view.Edge;
import com.alipay.tumaker.common.facade.model.vo.analysis.view.Node;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Stand-in for the host platform's aggregated query result.
 */
@Data
public class AggregatedResultVO {
    private String engineType;

    private String executeStatement;

    private Node[] nodes;

    private Edge[] edges;

    private List<Map<String, Object>> resultSet;
}
