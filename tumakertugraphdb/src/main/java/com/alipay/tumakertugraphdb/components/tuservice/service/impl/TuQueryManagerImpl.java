/*
 * Runs Cypher statements against a graph database for two kinds of request and turns the returned
 * records into node lists, edge lists and per-row maps on an aggregated result. Template requests
 * pass checkParam, then preCheck makes sure each supplied parameter name appears as a ${{name}}
 * placeholder, parameterReplace substitutes the values, and convertFunctionCallQueryResult parses
 * each column as JSON. Plain requests run the statement as given, and convertQueryResult maps
 * driver node and relationship values through processNode and processRelationship. Both paths
 * share graphDataBaseUtil: getSession is called before executeGql, and closeSession is called in a
 * finally block whether or not execution throws.
 */
package com.alipay.tumakertugraphdb.components.tuservice.service.impl;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alipay.tumaker.common.facade.api.tuservice.TuQueryFacade;
import com.alipay.tumaker.common.facade.model.ExecuteEngineEnum;
import com.alipay.tumaker.common.facade.model.request.TuQueryExecuteRequest;
import com.alipay.tumaker.common.facade.model.request.TuQueryTemplateExecuteRequest;
import com.alipay.tumaker.common.facade.model.vo.PluginResult;
import com.alipay.tumaker.common.facade.model.vo.analysis.AggregatedResultVO;
import com.alipay.tumaker.common.facade.model.vo.analysis.view.Edge;
import com.alipay.tumaker.common.facade.model.vo.analysis.view.Node;
import com.alipay.tumaker.common.facade.model.vo.common.Enum.GraphLanguageTypeEnum;
import com.alipay.tumakertugraphdb.model.PluginPlatformErrorCodeEnum;
import com.alipay.tumakertugraphdb.utils.GraphDataBaseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.neo4j.driver.Record;
import org.neo4j.driver.Value;
import org.neo4j.driver.internal.value.NodeValue;
import org.neo4j.driver.internal.value.RelationshipValue;
import org.neo4j.driver.types.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each public method builds its own result object and record list, so the only state shared
 * between calls is the injected graphDataBaseUtil and its session.
 */
public class TuQueryManagerImpl implements TuQueryFacade {

    private static final Logger log = LoggerFactory.getLogger(TuQueryManagerImpl.class);

    @Autowired
    private GraphDataBaseUtil graphDataBaseUtil;

    /**
     * Edge ids are source|target|type|id in both paths; for example, source 1, target 2, type
     * knows and id 7 give 1|2|knows|7.
     */
    private static final String edgeIdformat = "%s|%s|%s|%s";

    /**
     * FunctionCall查询
     *
     * @param request 查询请求体
     * @return 查询结果转换为组装数据
     */
    @Override
    public PluginResult<AggregatedResultVO> executeQueryTemplateFunction(TuQueryTemplateExecuteRequest request) {
        log.info("tuquery executeTemplate, request={}", JSONObject.toJSONString(request));
        // checkParam returns a raw PluginResult, so a failure can be handed back unchanged as this
        // method's result.
        PluginResult checkResult = checkParam(request);
        if (!checkResult.isSuccess()) {
            return checkResult;
        }
        AggregatedResultVO resultVO = new AggregatedResultVO();
        resultVO.setEngineType(ExecuteEngineEnum.TU_GRAPH_DB.name());
        List<Record> records = new ArrayList<>();
        // checkParam has already rejected a null or UNKNOWN language, so the switch cannot see
        // null here; only CYPHER runs, and every other type gets the unsupported-language failure.
        switch (request.getLanguageType()) {
            case CYPHER:
                // 预校验
                checkResult = preCheck(request);
                if (!checkResult.isSuccess()) {
                    return checkResult;
                }
                try {

                    // 根据预校验结果替换参数值
                    String gql = request.getGql();
                    // Replacement runs inside the try, so an exception here, such as a null
                    // parameter value, is also turned into a failed result by the catch below.
                    PluginResult<String> executeGQLResult = parameterReplace(gql, request.getParameters());
                    if (!executeGQLResult.isSuccess()) {
                        return PluginResult.failed(executeGQLResult);
                    }
                    gql = executeGQLResult.getData();
                    resultVO.setExecuteStatement(gql);
                    // The session is chosen by graph name and has to be opened before executeGql;
                    // the finally block closes it on both the success and the failure path.
                    graphDataBaseUtil.getSession(request.getGraphName());
                    records = graphDataBaseUtil.executeGql(gql);
                } catch (Exception e) {
                    return PluginResult.failed(PluginPlatformErrorCodeEnum.error.getErrorCode(), e.getMessage());
                } finally {
                    graphDataBaseUtil.closeSession();
                }
                // Conversion runs after the session has been closed and outside the try, so any
                // exception it throws other than the JSON errors it catches itself goes to the
                // caller rather than becoming a failed result.
                convertFunctionCallQueryResult(records, resultVO);
                return PluginResult.success(resultVO);
            default:
                return PluginResult.failed(PluginPlatformErrorCodeEnum.tu_query_not_support_language.getErrorCode(), PluginPlatformErrorCodeEnum.tu_query_not_support_language.getEnglishDesc());
        }
    }

    /**
     * 非FunctionCall查询
     *
     * @param request 查询请求体
     * @return 查询结果转换为组装数据
     */
    public PluginResult<AggregatedResultVO> executeQueryGQL(TuQueryExecuteRequest request) {
        log.info("tuquery request={}", JSONObject.toJSONString(request));
        // Only null is rejected up front; UNKNOWN and other types reach the default branch, and
        // the statement itself is not checked for blankness.
        if (request.getLanguageType() == null) {
            return PluginResult.failed(PluginPlatformErrorCodeEnum.request_parameter_error.getErrorCode(), "不支持的语言类型");
        }
        AggregatedResultVO resultVO = new AggregatedResultVO();
        resultVO.setEngineType(ExecuteEngineEnum.TU_GRAPH_DB.name());
        List<Record> records = new ArrayList<>();
        switch (request.getLanguageType()) {
            case CYPHER:
                try {
                    String gql = request.getGql();
                    resultVO.setExecuteStatement(gql);
                    graphDataBaseUtil.getSession(request.getGraphName());
                    records = graphDataBaseUtil.executeGql(gql);
                } catch (Exception e) {
                    return PluginResult.failed(PluginPlatformErrorCodeEnum.error.getErrorCode(), e.getMessage());
                } finally {
                    graphDataBaseUtil.closeSession();
                }
                convertQueryResult(records, resultVO);
                return PluginResult.success(resultVO);
            default:
                return PluginResult.failed(PluginPlatformErrorCodeEnum.tu_query_not_support_language.getErrorCode(), PluginPlatformErrorCodeEnum.tu_query_not_support_language.getEnglishDesc());
        }
    }

    /**
     * The checks run in a fixed order and the first one that fails decides the message. Parameters
     * must be non-null, and an empty map is rejected, so a template request always carries at
     * least one value.
     */
    private PluginResult<?> checkParam(TuQueryTemplateExecuteRequest request) {
        if (StringUtils.isBlank(request.getGql())) {
            return PluginResult.failed(PluginPlatformErrorCodeEnum.request_parameter_error.getErrorCode(), "查询语句不能为空");
        }
        if (request.getParameters().isEmpty()) {
            return PluginResult.failed(PluginPlatformErrorCodeEnum.request_parameter_error.getErrorCode(), "查询参数不能为空");
        }
        if (request.getLanguageType() == null || GraphLanguageTypeEnum.UNKNOWN == request.getLanguageType()) {
            return PluginResult.failed(PluginPlatformErrorCodeEnum.request_parameter_error.getErrorCode(), "不支持的语言类型");
        }
        if (StringUtils.isBlank(request.getGraphName())) {
            return PluginResult.failed(PluginPlatformErrorCodeEnum.request_parameter_error.getErrorCode(), "图名称不能为空");
        }
        return PluginResult.success(null);
    }

    /**
     * Function Call查询结果
     *
     * @param listRecord 返回记录
     * @param response   查询结果转换为组装数据
     */
    private void convertFunctionCallQueryResult(List<Record> listRecord, AggregatedResultVO response) {
        List<Node> nodeList = new ArrayList<>();
        List<Edge> edgeList = new ArrayList<>();
        List<Map<String, Object>> resultSet = new ArrayList<>();
        log.info(JSONObject.toJSONString(listRecord));
        for (Record record : listRecord) {
            Map rowData = new HashMap<>();
            for (String key : record.keys()) {
                Value value = record.get(key);
                // Each column value is turned into text and parsed as a JSON object; text that
                // does not parse throws JSONException, which is logged below, and that column is
                // left out of the row.
                String valueString = String.valueOf(value.asObject());
                try {
                    JSONObject jsonObject = JSONObject.parseObject(valueString);
                    // 解析结果为空时跳过该列
                    if (Objects.isNull(jsonObject)) {
                        continue;
                    }
                    // An object counts as a node unless both src and dst are present;
                    // {"id":3,"type":"Person"} becomes a node, and
                    // {"src":1,"dst":2,"type":"knows","id":9} becomes an edge.
                    if (Objects.isNull(jsonObject.get("src")) || Objects.isNull(jsonObject.get("dst"))) {
                        Node nodeData = new Node();
                        // The id is serialised back to JSON, so the number 3 becomes "3" while a
                        // string id keeps its surrounding quotes.
                        nodeData.setId(JSONObject.toJSONString(jsonObject.get("id")));
                        nodeData.setNodeType(jsonObject.getString("type"));
                        JSONObject properties = jsonObject.getJSONObject("properties");
                        if (Objects.nonNull(properties)) {
                            nodeData.setProperties(properties.getInnerMap());
                        }
                        nodeList.add(nodeData);
                        rowData.put(key, nodeData);
                        continue;
                    }
                    Edge edgeData = new Edge();
                    edgeData.setSource(JSONObject.toJSONString(jsonObject.get("src")));
                    edgeData.setTarget(JSONObject.toJSONString(jsonObject.get("dst")));
                    edgeData.setEdgeType(jsonObject.getString("type"));
                    edgeData.setId(String.format(edgeIdformat, edgeData.getSource(), edgeData.getTarget(), edgeData.getEdgeType(), JSONObject.toJSONString(jsonObject.get("id"))));
                    JSONObject properties = jsonObject.getJSONObject("properties");
                    if (Objects.nonNull(properties)) {
                        Map<String, Object> innerMap = properties.getInnerMap();
                        // When the edge properties hold an ids list, its size is written into the
                        // same map as count; for example, ids [4,5,6] adds count 3.
                        if (innerMap.containsKey("ids")) {
                            Object ids = innerMap.get("ids");
                            if (Objects.nonNull(ids) && ids instanceof List) {
                                innerMap.put("count", ((List) ids).size());
                            }
                        }
                        edgeData.setProperties(innerMap);
                    }
                    edgeList.add(edgeData);
                    rowData.put(key, edgeData);
                } catch (JSONException e) {
                    log.error("点边数据解析失败 {}, {}", valueString, e.getMessage());
                }
            }
            // A row is added even when every column was skipped, so the result set keeps one map
            // per record.
            resultSet.add(rowData);
        }
        // The arrays are sized exactly, so toArray fills them in place and returns them.
        Node[] nodes = new Node[nodeList.size()];
        Edge[] edges = new Edge[edgeList.size()];
        response.setNodes(nodeList.toArray(nodes));
        response.setEdges(edgeList.toArray(edges));
        response.setResultSet(resultSet);
    }

    /**
     * 非Function Call查询结果
     *
     * @param listRecord 返回记录
     * @param response   查询结果转换为组装数据
     */
    private void convertQueryResult(List<Record> listRecord, AggregatedResultVO response) {
        List<Node> nodeList = new ArrayList<>();
        List<Edge> edgeList = new ArrayList<>();
        List<Map<String, Object>> resultSet = new ArrayList<>();
        log.info(JSONObject.toJSONString(listRecord));
        for (Record record : listRecord) {
            Map rowData = new HashMap<>();
            for (String key : record.keys()) {
                // The instanceof checks test the driver's internal value classes; scalars and any
                // other value kinds are stored in the row as the raw Value.
                Object value = record.get(key);
                if (value instanceof NodeValue) {
                    NodeValue node = (NodeValue) value;
                    // processNode is called twice, so the node list and the row hold separate but
                    // equal Node objects; relationships below work the same way.
                    nodeList.add(processNode(node));
                    rowData.put(key, processNode(node));
                } else if (value instanceof RelationshipValue) {
                    RelationshipValue relationship = (RelationshipValue) value;
                    edgeList.add(processRelationship(relationship));
                    rowData.put(key, processRelationship(relationship));
                } else {
                    rowData.put(key, value);
                }
            }
            resultSet.add(rowData);
        }
        Node[] nodes = new Node[nodeList.size()];
        Edge[] edges = new Edge[edgeList.size()];
        response.setNodes(nodeList.toArray(nodes));
        response.setEdges(edgeList.toArray(edges));
        response.setResultSet(resultSet);
    }

    private static Node processNode(NodeValue nodeValue) {
        Node nodeData = new Node();
        org.neo4j.driver.types.Node node = nodeValue.asNode();
        nodeData.setId(String.valueOf(node.id()));
        // Only the first label from the iterator is used, so a node needs at least one label,
        // since next() throws NoSuchElementException on an empty set.
        nodeData.setNodeType(node.labels().iterator().next());
        nodeData.setProperties(node.asMap());
        return nodeData;
    }

    private static Edge processRelationship(RelationshipValue relationshipValue) {
        Edge relData = new Edge();
        Relationship relationship = relationshipValue.asRelationship();
        relData.setEdgeType(relationship.type());
        relData.setSource(String.valueOf(relationship.startNodeId()));
        relData.setTarget(String.valueOf(relationship.endNodeId()));
        relData.setProperties(relationship.asMap());
        // The ids here are numeric, so a relationship 7 of type knows from node 1 to node 2 gets
        // the id 1|2|knows|7, with no quotes.
        String id = String.format(edgeIdformat, relData.getSource(), relData.getTarget(), relData.getEdgeType(), String.valueOf(relationship.id()));
        relData.setId(id);
        return relData;
    }

    /**
     * 判断必填模板参数是否存在
     *
     * @param request tuquery请求体
     * @return 预校验结果
     */
    private PluginResult preCheck(TuQueryTemplateExecuteRequest request) {
        // Checks only one direction: each parameter must have a placeholder, while placeholders
        // that have no parameter are not reported here and stay in the statement text.
        String gql = request.getGql();
        Map<String, Object> parameters = request.getParameters();
        StringBuilder sbr = new StringBuilder();
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            String paramName = entry.getKey();
            String variable = "${{" + paramName + "}}";
            int index = gql.indexOf(variable);
            if (index >= 0) {
                continue;
            } else {
                // Missing names are collected with a trailing comma; for parameters name and age
                // where only ${{name}} appears, the buffer holds age, before the comma is removed
                // below.
                sbr.append(paramName).append(",");
            }
        }
        if (sbr.length() > 0) {
            // Removes the last trailing comma so that the message lists the names separated only
            // by commas.
            sbr.deleteCharAt(sbr.length() - 1);
            return PluginResult.failed(PluginPlatformErrorCodeEnum.tu_query_gql_template_parameter_not_matcher.getErrorCode(), "模板参数[" + sbr + "]未匹配到");
        }
        return PluginResult.success(null);
    }

    /**
     * 循环遍历参数列表，根据参数名称查找gql中对应的变量名称，替换为实际的参数值
     *
     * @param gql        gql模板语句
     * @param parameters 参数列表和值
     * @return 替换结果
     */
    private PluginResult<String> parameterReplace(String gql, Map<String, Object> parameters) {
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            String paramName = entry.getKey();
            Object paramValue = entry.getValue();
            // The dollar sign and braces are escaped so that the pattern matches the literal
            // ${{name}}, and replaceAll replaces every occurrence of it.
            String variable = "\\$\\{\\{" + paramName + "\\}\\}";
            if (paramValue instanceof String) {
                // 转义字符串中的反斜杠和单引号，避免破坏语句
                String escaped = ((String) paramValue).replace("\\", "\\\\").replace("'", "\\'");
                // quoteReplacement stops a dollar sign or backslash in the value from being read
                // as a group reference by replaceAll.
                gql = gql.replaceAll(variable, Matcher.quoteReplacement("'" + escaped + "'"));
                continue;
            }
            // Values that are not strings are inserted unquoted through toString, so 30 stays 30
            // and true stays true; a null value throws NullPointerException here.
            gql = gql.replaceAll(variable, Matcher.quoteReplacement(paramValue.toString()));
        }
        // Always succeeds; any failure shows up as an exception, which the caller's catch turns
        // into a failed result.
        return PluginResult.success(gql);
    }
}
