/*
 * Runs graph queries on a named graph through GraphDataBaseUtil and turns the returned driver
 * records into an AggregatedResultVO with node and edge arrays plus one result row per record.
 * Each CYPHER call opens a session for the graph, runs the statement and closes the session in a
 * finally block, so getSession must come before executeGql and closeSession after it. The template
 * path validates the request, checks that every parameter has a ${{name}} placeholder, substitutes
 * Cypher literals and parses each returned value as JSON. The plain path runs the statement as
 * given and maps driver node and relationship values directly.
 */
package com.alipay.tumakertugraphdb.components.tuservice.service.impl;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alipay.tumaker.common.facade.model.vo.analysis.AggregatedResultVO;
import com.alipay.tumaker.common.facade.model.vo.analysis.view.Edge;
import com.alipay.tumaker.common.facade.model.vo.analysis.view.Node;
import com.alipay.tumakertugraphdb.components.tuservice.request.TuQueryExecuteRequest;
import com.alipay.tumakertugraphdb.components.tuservice.request.TuQueryTypeEnum;
import com.alipay.tumakertugraphdb.components.tuservice.service.TuQueryService;
import com.alipay.tumakertugraphdb.model.PluginPlatformErrorCodeEnum;
import com.alipay.tumakertugraphdb.model.Result;
import com.alipay.tumakertugraphdb.utils.GraphDataBaseUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import org.neo4j.driver.Record;
import org.neo4j.driver.Value;
import org.neo4j.driver.internal.value.NodeValue;
import org.neo4j.driver.internal.value.RelationshipValue;
import org.neo4j.driver.types.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TuQueryServiceImpl implements TuQueryService {

    private static final Logger log = LoggerFactory.getLogger(TuQueryServiceImpl.class);

    @Autowired
    private GraphDataBaseUtil graphDataBaseUtil;

    /**
     * Edge id layout is source|target|type|id; source 1, target 2, type KNOWS and id 7 give
     * "1|2|KNOWS|7".
     */
    private static final String edgeIdformat = "%s|%s|%s|%s";


    @Override
    public Result<AggregatedResultVO> executeFunctionTemplate(TuQueryExecuteRequest request) {
        log.info("tuquery executeTemplate, request={}", JSONObject.toJSONString(request));
        // check() runs first, which also guarantees a non-null language for the switch and
        // non-empty parameters for preCheck and parameterReplace.
        Result<Object> checkResult = request.check();
        if (!checkResult.isSuccess()) {
            return Result.failed(checkResult);
        }
        AggregatedResultVO resultVO = new AggregatedResultVO();
        resultVO.setEngineType("TU_GRAPH_DB");

        List<Record> records = new ArrayList<>();
        switch (request.getLanguageType()) {
            case CYPHER:
                // Placeholder matching runs before substitution, so parameters with no ${{name}}
                // in the statement are reported instead of silently ignored.
                checkResult = preCheck(request);
                if (checkResult.whetherFailed()) {
                    return Result.failed(checkResult);
                }

                try {
                    String gql = request.getGql();
                    // Only TEMPLATE_QUERY statements are rewritten; GQL_QUERY text runs unchanged.
                    if (TuQueryTypeEnum.TEMPLATE_QUERY == request.getQueryType()) {
                        Result<String> executeGQLResult = parameterReplace(request.getGql(), request.getParameters());
                        if (executeGQLResult.whetherFailed()) {
                            return Result.failed(executeGQLResult);
                        }
                        gql = executeGQLResult.getData();
                    }
                    // The recorded statement is the substituted text that actually runs.
                    resultVO.setExecuteStatement(gql);
                    graphDataBaseUtil.getSession(request.getGraphName());
                    records = graphDataBaseUtil.executeGql(gql);
                } catch (Exception e) {
                    // Any failure from substitution, session or execution becomes an error result
                    // carrying the exception message, and the partly filled resultVO is dropped.
                    return Result.failed(PluginPlatformErrorCodeEnum.error, e.getMessage());
                } finally {
                    // The finally block runs on every exit from the try, including the early
                    // return after a failed substitution.
                    graphDataBaseUtil.closeSession();
                }
                break;
            // ISO_GQL runs nothing, so the response succeeds with empty nodes, edges and rows.
            case ISO_GQL:
                break;
            default:
                return Result.failed(PluginPlatformErrorCodeEnum.tu_query_not_support_language);
        }

        convertFunctionCallQueryResult(records, resultVO);
        return Result.success(resultVO);
    }

    /**
     * Skips check() and only guards against a null language, because switching on a null enum
     * throws NullPointerException. The statement is executed verbatim, with no parameter
     * substitution.
     */
    @Override
    public Result<AggregatedResultVO> executeTuQuery(TuQueryExecuteRequest request) {
        log.info("tuquery request={}", JSONObject.toJSONString(request));
        if (request.getLanguageType() == null) {
            return Result.failed(PluginPlatformErrorCodeEnum.request_parameter_error, "不支持的语言类型");
        }

        AggregatedResultVO resultVO = new AggregatedResultVO();
        resultVO.setEngineType("TU_GRAPH_DB");

        List<Record> records = new ArrayList<>();
        switch (request.getLanguageType()) {
            case CYPHER:
                try {
                    String gql = request.getGql();
                    resultVO.setExecuteStatement(gql);
                    graphDataBaseUtil.getSession(request.getGraphName());
                    records = graphDataBaseUtil.executeGql(gql);
                } catch (Exception e) {
                    return Result.failed(PluginPlatformErrorCodeEnum.error, e.getMessage());
                } finally {
                    graphDataBaseUtil.closeSession();
                }
                break;
            case ISO_GQL:
                break;
            default:
                return Result.failed(PluginPlatformErrorCodeEnum.tu_query_not_support_language);
        }

        // The plain path reads driver node and relationship types rather than JSON text.
        convertQueryResult(records, resultVO);
        return Result.success(resultVO);
    }


    // 假设每个 Node 和 Edge 都能转换为属性列表
    private void convertFunctionCallQueryResult(List<Record> listRecord, AggregatedResultVO response) {
        // Turns each record value into text, parses it as a JSON object and builds a Node or an
        // Edge from it. Each one is added both to the global list and to that record's row under
        // its column key. A key whose parse gives null, or that throws JSONException, is left out
        // of the row; the JSONException case is logged.
        List<Node> nodeList = new ArrayList<>();
        List<Edge> edgeList = new ArrayList<>();

        List<Map<String, Object>> resultSet = new ArrayList<>();
        log.info(JSONObject.toJSONString(listRecord));
        for (Record record : listRecord) {
            Map<String, Object> rowData = new HashMap<>();

            for (String key : record.keys()) {
                Value value = record.get(key);
                String valueString = String.valueOf(value.asObject());

                try {
                    JSONObject jsonObject = JSONObject.parseObject(valueString);
                    if (Objects.isNull(jsonObject)) {
                        continue;
                    }
                    // A value becomes an edge only when both src and dst are non-null; for example
                    // {"id":3,"type":"Person"} becomes a node.
                    if (Objects.isNull(jsonObject.get("src")) || Objects.isNull(jsonObject.get("dst"))) {
                        Node nodeData = new Node();
                        // toJSONString keeps JSON quoting, so numeric id 3 gives "3" while string
                        // id a gives "\"a\"".
                        nodeData.setId(JSONObject.toJSONString(jsonObject.get("id")));
                        nodeData.setNodeType(jsonObject.getString("type"));
                        JSONObject properties = jsonObject.getJSONObject("properties");
                        if (Objects.nonNull(properties)) {
                            nodeData.setProperties(properties.getInnerMap());
                        }

                        nodeList.add(nodeData);
                        rowData.put(key, nodeData);
                    } else {
                        Edge edgeData = new Edge();
                        edgeData.setSource(JSONObject.toJSONString(jsonObject.get("src")));
                        edgeData.setTarget(JSONObject.toJSONString(jsonObject.get("dst")));
                        edgeData.setEdgeType(jsonObject.getString("type"));
                        // With src 1, dst 2, type KNOWS and id 0, the edge id becomes
                        // "1|2|KNOWS|0".
                        edgeData.setId(String.format(edgeIdformat, edgeData.getSource(), edgeData.getTarget(), edgeData.getEdgeType(), JSONObject.toJSONString(jsonObject.get("id"))));

                        JSONObject properties = jsonObject.getJSONObject("properties");
                        if (Objects.nonNull(properties)) {
                            Map<String, Object> innerMap = properties.getInnerMap();
                            // When properties carry a list under ids, its size is written into the
                            // same map as count; for example ids [4, 9] adds count 2.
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
                    }

                } catch (JSONException e) {
                    log.error("点边数据解析失败 {}, {}", valueString, e.getMessage());
                }

            }
            // Every record adds one row even when all its keys were skipped, so the row count
            // equals the record count.
            resultSet.add(rowData);
        }

        // Pre-sized arrays let toArray fill them in list order.
        Node[] nodes = new Node[nodeList.size()];
        Edge[] edges = new Edge[edgeList.size()];

        response.setNodes(nodeList.toArray(nodes));
        response.setEdges(edgeList.toArray(edges));

        response.setResultSet(resultSet);

    }

    /**
     * Builds nodes, edges and rows from the driver's own value types. Node and relationship values
     * are converted; any other value is stored in the row as the driver Value object itself.
     */
    private void convertQueryResult(List<Record> listRecord, AggregatedResultVO response) {
        List<Node> nodeList = new ArrayList<>();
        List<Edge> edgeList = new ArrayList<>();
        List<Map<String, Object>> resultSet = new ArrayList<>();

        log.info(JSONObject.toJSONString(listRecord));
        // 遍历 listRecord
        for (Record record : listRecord) {
            Map<String, Object> rowData = new HashMap<>();

            for (String key : record.keys()) {
                Object value = record.get(key);

                // 如果是 Node，转换为 NodeData 并添加到 nodeList
                if (value instanceof NodeValue) {
                    NodeValue node = (NodeValue) value;
                    nodeList.add(processNode(node));
                    // The second processNode call gives the row its own Node instance, separate
                    // from the one in nodeList.
                    rowData.put(key, processNode(node));
                }
                // 如果是 Relationship，转换为 RelData 并添加到 edgeList
                else if (value instanceof RelationshipValue) {
                    RelationshipValue relationship = (RelationshipValue) value;
                    edgeList.add(processRelationship(relationship));
                    rowData.put(key, processRelationship(relationship));
                } else {
                    // 对于其他类型的数据，直接存储到 result_set
                    rowData.put(key, value);
                }
            }
            // One row per record, keyed by the record's column names.
            resultSet.add(rowData);
        }

        Node[] nodes = new Node[nodeList.size()];
        Edge[] edges = new Edge[edgeList.size()];

        response.setNodes(nodeList.toArray(nodes));
        response.setEdges(edgeList.toArray(edges));

        response.setResultSet(resultSet);

    }


    // 处理节点信息
    private static Node processNode(NodeValue nodeValue) {
        // Copies the driver node's numeric id, one label and all properties into a Node.
        Node nodeData = new Node();

        org.neo4j.driver.types.Node node = nodeValue.asNode();

        // 填充节点信息
        nodeData.setId(String.valueOf(node.id())); // 获取节点的ID
        // Only the first label that labels() iterates is kept as the node type; other labels are
        // not carried over.
        nodeData.setNodeType(node.labels().iterator().next()); // 获取节点的标签

        // 获取属性并转为 Map<String, Object> 类型
        nodeData.setProperties(node.asMap());

        return nodeData;
    }

    // 处理关系信息
    private static Edge processRelationship(RelationshipValue relationshipValue) {
        // Copies type, endpoint ids and properties from the driver relationship. The composite id
        // is built from the endpoints, the type and the relationship's own id.
        Edge relData = new Edge();

        Relationship relationship = relationshipValue.asRelationship();

        // 填充关系信息
        relData.setEdgeType(relationship.type()); // 获取关系类型
        relData.setSource(String.valueOf(relationship.startNodeId())); // 获取起始节点ID
        relData.setTarget(String.valueOf(relationship.endNodeId())); // 获取目标节点ID

        // 获取关系属性并转为 Map<String, Object> 类型
        relData.setProperties(relationship.asMap());
        // For start node 4, end node 5, type OWNS and relationship id 12 the id is "4|5|OWNS|12".
        String id = String.format(edgeIdformat, relData.getSource(), relData.getTarget(), relData.getEdgeType(), relationship.id());
        relData.setId(id);
        return relData;
    }

    /**
     * Returns success for non-template queries. Otherwise it lists every parameter name whose
     * ${{name}} placeholder is absent from the statement. Parameters a, b and c against a
     * statement containing only ${{a}} fail with the names "b,c", because the trailing comma is
     * removed.
     */
    private Result<Object> preCheck(TuQueryExecuteRequest request) {
        if (TuQueryTypeEnum.TEMPLATE_QUERY == request.getQueryType()) {
            String gql = request.getGql();
            Map<String, Object> parameters = request.getParameters();
            // 如果存在参数不匹配return
            StringBuilder sbr = new StringBuilder();
            // Relies on check() having rejected null or empty parameters for template queries.
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                String paramName = entry.getKey();

                // 创建变量名，格式为 ${{variableName}}
                String variable = "${{" + paramName + "}}";

                int index = gql.indexOf(variable);
                if (index < 0) {
                    sbr.append(paramName).append(",");
                }
            }
            if (sbr.length() > 0) {
                sbr.deleteCharAt(sbr.length() - 1);
                return Result.failed(PluginPlatformErrorCodeEnum.tu_query_gql_template_parameter_not_matcher, "模板参数[" + sbr + "]未匹配到");
            }
        }
        return Result.success(null);
    }

    /**
     * Replaces every occurrence of each ${{name}} with the Cypher literal of its value. For
     * example, "WHERE n.age > ${{age}}" with age 30 becomes "WHERE n.age > 30". Placeholders with
     * no matching parameter stay in the text, and the result is always success.
     */
    private Result<String> parameterReplace(String gql, Map<String, Object> parameters) {
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            String paramName = entry.getKey();
            Object paramValue = entry.getValue();

            // 创建变量名，格式为 ${{variableName}}
            String variable = "${{" + paramName + "}}";

            // 替换占位符：按值的类型转换为 Cypher 字面量
            gql = gql.replace(variable, toCypherLiteral(paramValue));
        }
        return Result.success(gql);
    }

    /**
     * Renders a Java value as Cypher literal text, recursing into maps and collections. Null gives
     * null, numbers and booleans give their toString, maps give {`key`: literal} and collections
     * give [literal, ...]. Anything else is quoted as a string. Backslashes are doubled before
     * quotes are escaped, so the backslash added for a quote is not doubled again; O'B becomes
     * 'O\'B' and a\b becomes 'a\\b'.
     */
    private static String toCypherLiteral(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof Map) {
            StringJoiner joiner = new StringJoiner(", ", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Backticks inside a key are doubled before it is wrapped in backticks; key a`b
                // renders as `a``b`.
                String key = String.valueOf(e.getKey()).replace("`", "``");
                joiner.add("`" + key + "`: " + toCypherLiteral(e.getValue()));
            }
            return joiner.toString();
        }
        // Element order follows the collection's iteration order.
        if (value instanceof Collection) {
            StringJoiner joiner = new StringJoiner(", ", "[", "]");
            for (Object item : (Collection<?>) value) {
                joiner.add(toCypherLiteral(item));
            }
            return joiner.toString();
        }
        // 字符串转义后加上单引号
        return "'" + value.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
    }


}
