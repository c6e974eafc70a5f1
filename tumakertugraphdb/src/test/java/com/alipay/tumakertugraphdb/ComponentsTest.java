package com.alipay.tumakertugraphdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alipay.tumaker.common.facade.model.vo.analysis.AggregatedResultVO;
import com.alipay.tumaker.common.facade.model.vo.analysis.view.Edge;
import com.alipay.tumaker.common.facade.model.vo.analysis.view.Node;
import com.alipay.tumakertugraphdb.components.ConfigService;
import com.alipay.tumakertugraphdb.components.tuservice.request.TuQueryExecuteRequest;
import com.alipay.tumakertugraphdb.components.tuservice.request.TuQueryTypeEnum;
import com.alipay.tumakertugraphdb.components.tuservice.service.TuQueryService;
import com.alipay.tumakertugraphdb.model.GraphLanguageTypeEnum;
import com.alipay.tumakertugraphdb.model.Result;
import com.alipay.tumakertugraphdb.model.SupportServiceEnum;
import com.alipay.tumakertugraphdb.utils.GraphDataBaseUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.neo4j.driver.Value;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

class ComponentsTest extends PluginTestBase {

    @Autowired
    private ConfigService configService;

    @Autowired
    private TuQueryService tuQueryService;

    @Autowired
    private GraphDataBaseUtil graphDataBaseUtil;

    /**
     * A null parameters map makes a plain GQL_QUERY request and any other map, even an empty one,
     * a TEMPLATE_QUERY. Every request targets graph default in Cypher.
     */
    private static TuQueryExecuteRequest request(String gql, Map<String, Object> parameters) {
        TuQueryExecuteRequest request = new TuQueryExecuteRequest();
        request.setGql(gql);
        request.setParameters(parameters);
        request.setQueryType(parameters == null ? TuQueryTypeEnum.GQL_QUERY : TuQueryTypeEnum.TEMPLATE_QUERY);
        request.setLanguageType(GraphLanguageTypeEnum.CYPHER);
        request.setGraphName("default");
        return request;
    }

    @Test
    void listSupportServicesGivesTheSetNamesElseUnknown() {
        assertEquals(Arrays.asList(SupportServiceEnum.TU_CONSTRUCT, SupportServiceEnum.TU_DEVOPS), configService.listSupportServices());
        // A second context with core.supportService set to an empty value must report UNKNOWN
        // alone rather than an empty list; try-with-resources closes it at the end of the block.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Host.class).run("--core.supportService=")) {
            assertEquals(Collections.singletonList(SupportServiceEnum.UNKNOWN), context.getBean(ConfigService.class).listSupportServices());
        }
    }

    @Test
    void listSupportLanguages() {
        assertEquals(Arrays.asList(GraphLanguageTypeEnum.CYPHER, GraphLanguageTypeEnum.ISO_GQL), configService.listSupportLanguages());
    }

    @Test
    void executeTuQueryConvertsNodesEdgesAndRows() throws Exception {
        Result<AggregatedResultVO> result = tuQueryService.executeTuQuery(request(MATCH_GQL, null));
        assertTrue(result.isSuccess());
        AggregatedResultVO vo = result.getData();
        assertEquals("TU_GRAPH_DB", vo.getEngineType());
        assertEquals(MATCH_GQL, vo.getExecuteStatement());
        Node alice = vo.getNodes()[0];
        assertEquals("Person", alice.getNodeType());
        assertEquals(Collections.singletonMap("name", "Alice"), alice.getProperties());
        Map<String, Object> row = vo.getResultSet().get(0);
        Edge knows = vo.getEdges()[0];
        assertEquals(alice.getId() + "|" + row.get("bId") + "|KNOWS|" + row.get("rId"), knows.getId());
        // since was stored as 2020, and the driver reads Cypher integers as Long, hence 2020L.
        assertEquals(Collections.singletonMap("since", 2020L), knows.getProperties());
        // Cells holding a node or relationship are replaced by the converted Node and Edge, while
        // other cells, such as friend, stay driver Values.
        assertEquals(alice, row.get("a"));
        assertEquals(knows, row.get("r"));
        assertEquals("Bob", ((Value) row.get("friend")).asString());

        // A syntax error comes back as a failed result with code 02-00-0006 and the database's own
        // message, not as an exception.
        Result<AggregatedResultVO> rejected = tuQueryService.executeTuQuery(request("MATCH (a RETURN a", null));
        assertEquals("02-00-0006", rejected.getErrorCode());
        assertTrue(rejected.getMessage().contains("Invalid input"), rejected.getMessage());

        TuQueryExecuteRequest noLanguage = request(MATCH_GQL, null);
        noLanguage.setLanguageType(null);
        assertEquals("02-00-0001", tuQueryService.executeTuQuery(noLanguage).getErrorCode());

        // 200 identical queries over 8 threads must all succeed, so concurrent calls must not
        // disturb one another.
        Callable<Result<AggregatedResultVO>> query = () -> tuQueryService.executeTuQuery(request(MATCH_GQL, null));
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            for (Future<Result<AggregatedResultVO>> concurrent : pool.invokeAll(Collections.nCopies(200, query))) {
                // get() rethrows, wrapped in ExecutionException, anything a call threw; invokeAll
                // has already waited for every task.
                assertTrue(concurrent.get().isSuccess(), concurrent.get().getMessage());
            }
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void executeFunctionTemplateReplacesParametersAndReadsJsonColumns() {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("node", NODE_JSON);
        parameters.put("edge", EDGE_JSON);
        parameters.put("text", "O'Brien");
        parameters.put("count", 2);
        parameters.put("ids", Arrays.asList(1, 2));
        // Placeholders are written as ${{name}}, and the same parameter may appear more than once.
        Result<AggregatedResultVO> result = tuQueryService.executeFunctionTemplate(request(
                "RETURN ${{node}} AS node, ${{edge}} AS edge, ${{text}} + (${{count}} + size(${{ids}})) AS plain, ${{count}} AS number", parameters));
        assertTrue(result.isSuccess(), result.getMessage());
        AggregatedResultVO vo = result.getData();
        // Each placeholder becomes a literal. Strings are single-quoted with an inner quote
        // escaped by a backslash, numbers are written bare, and the list as [1, 2].
        assertEquals("RETURN '" + NODE_JSON + "' AS node, '" + EDGE_JSON + "' AS edge, 'O\\'Brien' + (2 + size([1, 2])) AS plain, 2 AS number",
                vo.getExecuteStatement());
        // JSON text in a column, with id, type and properties (plus src and dst for an edge), is
        // read as a Node or Edge. The number id 1 becomes the string "1", and the edge id is built
        // from src 1, dst 2, type KNOWS and id 7.
        Node node = vo.getNodes()[0];
        assertEquals("1", node.getId());
        assertEquals("Person", node.getNodeType());
        Edge edge = vo.getEdges()[0];
        assertEquals("1|2|KNOWS|7", edge.getId());
        // EDGE_JSON's properties hold a two-element list under ids, and the converted edge is
        // expected to carry count 2.
        assertEquals(2, edge.getProperties().get("count"));
        Map<String, Object> row = vo.getResultSet().get(0);
        assertEquals(node, row.get("node"));
        assertEquals(edge, row.get("edge"));
        // plain evaluates to 'O\'Brien' + (2 + 2), the string O'Brien4, which is not node or edge
        // JSON; unlike friend in a plain query, the column must be absent from the row.
        assertFalse(row.containsKey("plain"));
    }

    @Test
    void executeFunctionTemplateRefusesBadRequests() {
        Map<String, Object> parameters = Collections.singletonMap("name", "Alice");
        // Each request has one defect, in the order of CHECK_MESSAGES: blank statement, empty
        // parameters, then three requests altered below.
        List<TuQueryExecuteRequest> bad = Arrays.asList(request(" ", parameters), request("RETURN ${{name}}", Collections.emptyMap()),
                request("RETURN ${{name}}", parameters), request("RETURN ${{name}}", parameters), request("RETURN ${{name}}", parameters));
        bad.get(2).setLanguageType(null);
        bad.get(3).setLanguageType(GraphLanguageTypeEnum.UNKNOWN);
        bad.get(4).setGraphName("");
        // Every defect shares code 02-00-0001, and only the message tells them apart.
        for (int i = 0; i < bad.size(); i++) {
            Result<AggregatedResultVO> result = tuQueryService.executeFunctionTemplate(bad.get(i));
            assertEquals("02-00-0001", result.getErrorCode());
            assertEquals(CHECK_MESSAGES.get(i), result.getMessage());
        }

        // A parameter without a matching placeholder is refused with 02-02-0003, and the message
        // names that parameter.
        Result<AggregatedResultVO> unmatched = tuQueryService.executeFunctionTemplate(request("RETURN 1", parameters));
        assertEquals("02-02-0003", unmatched.getErrorCode());
        assertEquals("模板参数[name]未匹配到", unmatched.getMessage());
    }

    @Test
    void executeGqlWithDriverParameters() throws Exception {
        // executeGql runs on the session opened by getSession for the named graph, so that call
        // must come first and closeSession must follow even on failure. Here $name is sent as a
        // driver parameter instead of being written into the text.
        graphDataBaseUtil.getSession("default");
        try {
            org.neo4j.driver.Result result = graphDataBaseUtil.executeGql(
                    "MATCH (:Person {name: $name})-[:KNOWS]->(b) RETURN b.name AS friend", Collections.singletonMap("name", "Alice"));
            assertEquals("Bob", result.single().get("friend").asString());
        } finally {
            graphDataBaseUtil.closeSession();
        }
    }
}
