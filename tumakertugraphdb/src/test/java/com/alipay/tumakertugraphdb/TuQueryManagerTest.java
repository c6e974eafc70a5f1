package com.alipay.tumakertugraphdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alipay.tumaker.common.facade.api.tuservice.TuQueryFacade;
import com.alipay.tumaker.common.facade.model.request.TuQueryExecuteRequest;
import com.alipay.tumaker.common.facade.model.request.TuQueryTemplateExecuteRequest;
import com.alipay.tumaker.common.facade.model.vo.PluginResult;
import com.alipay.tumaker.common.facade.model.vo.analysis.AggregatedResultVO;
import com.alipay.tumaker.common.facade.model.vo.analysis.view.Edge;
import com.alipay.tumaker.common.facade.model.vo.analysis.view.Node;
import com.alipay.tumaker.common.facade.model.vo.common.Enum.GraphLanguageTypeEnum;
import com.alipay.tumakertugraphdb.components.tuservice.service.impl.TuQueryManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.neo4j.driver.Value;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

class TuQueryManagerTest extends PluginTestBase {

    /**
     * Spring fills this map with every TuQueryFacade bean keyed by bean name, so its size counts
     * the registered facades.
     */
    @Autowired
    private Map<String, TuQueryFacade> facades;

    @Autowired
    private TuQueryManagerImpl tuQueryManager;

    private static TuQueryTemplateExecuteRequest templateRequest(String gql, Map<String, Object> parameters) {
        TuQueryTemplateExecuteRequest request = new TuQueryTemplateExecuteRequest();
        request.setGql(gql);
        request.setParameters(parameters);
        request.setLanguageType(GraphLanguageTypeEnum.CYPHER);
        request.setGraphName("default");
        return request;
    }

    @Test
    void executeQueryGqlConvertsNodesEdgesAndRows() {
        TuQueryExecuteRequest request = new TuQueryExecuteRequest();
        request.setGql(MATCH_GQL);
        request.setLanguageType(GraphLanguageTypeEnum.CYPHER);
        request.setGraphName("default");
        PluginResult<AggregatedResultVO> result = tuQueryManager.executeQueryGQL(request);
        assertTrue(result.isSuccess(), result.getMessage());
        AggregatedResultVO vo = result.getData();
        assertEquals("TU_GRAPH_DB", vo.getEngineType());
        Node alice = vo.getNodes()[0];
        assertEquals("Person", alice.getNodeType());
        assertEquals(Collections.singletonMap("name", "Alice"), alice.getProperties());
        Map<String, Object> row = vo.getResultSet().get(0);
        Edge knows = vo.getEdges()[0];
        // The edge id keeps the same source|target|type|id form as in the plug-in's own service.
        assertEquals(alice.getId() + "|" + row.get("bId") + "|KNOWS|" + row.get("rId"), knows.getId());
        assertEquals(alice, row.get("a"));
        assertEquals("Bob", ((Value) row.get("friend")).asString());

        // UNKNOWN is refused with 02-02-0001 and a non-blank message, while a null language below
        // gets the request-check code 02-00-0001.
        request.setLanguageType(GraphLanguageTypeEnum.UNKNOWN);
        PluginResult<AggregatedResultVO> refused = tuQueryManager.executeQueryGQL(request);
        assertEquals("02-02-0001", refused.getErrorCode());
        assertFalse(refused.getMessage().trim().isEmpty());

        request.setLanguageType(null);
        assertEquals("02-00-0001", tuQueryManager.executeQueryGQL(request).getErrorCode());
    }

    @Test
    void executeQueryTemplateFunctionReplacesParametersAndReadsJsonColumns() {
        // Only the edge parameter is given, and it fills the one placeholder, so the
        // unmatched-parameter check passes.
        Map<String, Object> parameters = Collections.singletonMap("edge", EDGE_JSON);
        PluginResult<AggregatedResultVO> result = tuQueryManager.executeQueryTemplateFunction(
                templateRequest("MATCH (a:Person {name: 'Alice'}) RETURN ${{edge}} AS edge, a.name AS name, a", parameters));
        assertTrue(result.isSuccess(), result.getMessage());
        AggregatedResultVO vo = result.getData();
        // The placeholder is replaced by the JSON text in single quotes; the rest of the statement
        // stays as written.
        assertEquals("MATCH (a:Person {name: 'Alice'}) RETURN '" + EDGE_JSON + "' AS edge, a.name AS name, a", vo.getExecuteStatement());
        Edge edge = vo.getEdges()[0];
        assertEquals("1|2|KNOWS|7", edge.getId());
        assertEquals(2, edge.getProperties().get("count"));
        // The row must hold the edge column alone: both the string column name and the node column
        // a are left out.
        assertEquals(Collections.singletonMap("edge", edge), vo.getResultSet().get(0));
    }

    @Test
    void executeQueryTemplateFunctionRefusesBadRequests() {
        Map<String, Object> parameters = Collections.singletonMap("name", "Alice");
        // These requests repeat the plug-in service's checks, so the same five messages of
        // CHECK_MESSAGES apply in the same order.
        List<TuQueryTemplateExecuteRequest> bad = Arrays.asList(templateRequest(" ", parameters), templateRequest("RETURN ${{name}}", Collections.emptyMap()),
                templateRequest("RETURN ${{name}}", parameters), templateRequest("RETURN ${{name}}", parameters), templateRequest("RETURN ${{name}}", parameters));
        bad.get(2).setLanguageType(null);
        bad.get(3).setLanguageType(GraphLanguageTypeEnum.UNKNOWN);
        bad.get(4).setGraphName("");
        for (int i = 0; i < bad.size(); i++) {
            PluginResult<AggregatedResultVO> result = tuQueryManager.executeQueryTemplateFunction(bad.get(i));
            assertEquals("02-00-0001", result.getErrorCode());
            assertEquals(CHECK_MESSAGES.get(i), result.getMessage());
        }

        PluginResult<AggregatedResultVO> unmatched = tuQueryManager.executeQueryTemplateFunction(templateRequest("RETURN 1", parameters));
        assertEquals("02-02-0003", unmatched.getErrorCode());
        assertEquals("模板参数[name]未匹配到", unmatched.getMessage());
    }

    @Test
    void autoConfigurationRegistersTheFacadeOnlyForTheEngineAndKeepsAnOwnBean() {
        // With the base class's tumaker.store.engine=tugraph-db, exactly one facade bean exists,
        // and it is the manager itself.
        assertEquals(Collections.singletonList(tuQueryManager), new ArrayList<>(facades.values()));
        // A fresh context without that setting registers no TuQueryFacade bean at all.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Host.class).run()) {
            assertTrue(context.getBeansOfType(TuQueryFacade.class).isEmpty());
        }
        // With the setting and an application bean of type TuQueryManagerImpl, getBean finds a
        // single facade, and it must be that same instance.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Host.class, OwnManager.class)
                .run("--tumaker.store.engine=tugraph-db")) {
            assertSame(OwnManager.OWN, context.getBean(TuQueryFacade.class));
        }
    }

    /**
     * An application's own manager bean, registered as a source only where a test names it.
     */
    static class OwnManager {
        /**
         * Built with new rather than by Spring, so the test can compare the bean against this
         * exact instance with assertSame.
         */
        static final TuQueryManagerImpl OWN = new TuQueryManagerImpl();

        @Bean
        TuQueryManagerImpl ownTuQueryManager() {
            return OWN;
        }
    }
}
