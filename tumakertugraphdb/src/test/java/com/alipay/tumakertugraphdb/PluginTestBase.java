package com.alipay.tumakertugraphdb;

import graphdb.standin.GraphDbStandIn;

import java.util.Arrays;
import java.util.List;

import org.neo4j.harness.Neo4j;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The graph database stand-in on a free port with a small graph, and the plug-in loaded as its host
 * loads it; every test uses both.
 */
@SpringBootTest(classes = PluginTestBase.Host.class,
        properties = {"tumaker.store.engine=tugraph-db", "core.supportService=TU_CONSTRUCT,TU_DEVOPS"})
public abstract class PluginTestBase {

    // Port 0 picks a free port; being static, the database is up before any Spring context reads
    // its URI.
    static final Neo4j GRAPH_DB = GraphDbStandIn.start(0);

    static {
        // A single Alice-KNOWS->Bob pair; the names and since=2020 that the tests expect come from
        // here.
        GRAPH_DB.defaultDatabaseService().executeTransactionally(
                "CREATE (:Person {name: 'Alice'})-[:KNOWS {since: 2020}]->(:Person {name: 'Bob'})");
    }

    static final String MATCH_GQL = "MATCH (a:Person {name: 'Alice'})-[r:KNOWS]->(b) RETURN a, r, b.name AS friend, id(b) AS bId, id(r) AS rId";

    static final String NODE_JSON = "{\"id\":1,\"type\":\"Person\",\"properties\":{\"name\":\"Alice\"}}";

    static final String EDGE_JSON = "{\"id\":7,\"src\":1,\"dst\":2,\"type\":\"KNOWS\",\"properties\":{\"ids\":[7,8]}}";

    /**
     * The messages of the request checks, in the order that they run: blank statement, template
     * without parameters, no language, UNKNOWN language, blank graph name.
     */
    static final List<String> CHECK_MESSAGES = Arrays.asList("查询语句不能为空", "查询参数不能为空", "不支持的语言类型", "不支持的语言类型", "图名称不能为空");

    @DynamicPropertySource
    static void graphDb(DynamicPropertyRegistry registry) {
        // The Bolt URI is known only once the database has started, so it is registered here and
        // overrides db.url.
        registry.add("db.url", () -> GRAPH_DB.boltURI().toString());
    }

    @SpringBootApplication(scanBasePackages = "com.alipay.tumakertugraphdb")
    public static class Host {
    }
}
