package com.alipay.tumakertugraphdb.utils;

import com.alipay.tumaker.common.facade.model.vo.analysis.view.Edge;
import com.alipay.tumaker.common.facade.model.vo.analysis.view.Node;
import com.alipay.tumakertugraphdb.config.CoreConfig;
import com.alipay.tumakertugraphdb.config.DbConfig;

import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Record;
import org.neo4j.driver.Result;
import org.neo4j.driver.Session;
import org.neo4j.driver.SessionConfig;
import org.neo4j.driver.internal.value.NodeValue;
import org.neo4j.driver.internal.value.RelationshipValue;
import org.neo4j.driver.types.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Holds one driver for the whole bean and one cached session for each calling thread, so concurrent
 * callers of this singleton never share a session.
 */
@Component
public class GraphDataBaseUtil {

    private static final Logger log = LoggerFactory.getLogger(GraphDataBaseUtil.class);

    private CoreConfig coreConfig;

    private DbConfig dbConfig;

    private Driver driver;

    private final ThreadLocal<Session> session = new ThreadLocal<>();

    public GraphDataBaseUtil(CoreConfig coreConfig, DbConfig dbConfig) {
        this.coreConfig = coreConfig;
        this.dbConfig = dbConfig;
        // Called from the constructor, so the driver is built as soon as the bean is created using
        // DbConfig's URL and credentials.
        init();
    }

    public void init() {
        driver = GraphDatabase.driver(dbConfig.getDbUrl(), AuthTokens.basic(dbConfig.getUserName(), dbConfig.getPassword()));
    }

    @PreDestroy
    public void close() {
        driver.close();
    }

    private static Node processNode(NodeValue nodeValue) {
        Node nodeData = new Node();
        org.neo4j.driver.types.Node node = nodeValue.asNode();
        nodeData.setId(String.valueOf(node.id()));
        // Takes only the first label; a node with no labels throws here, and with several labels
        // the one chosen follows the driver's iteration order.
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

        // The id is built from source, target and type, so two edges of one type between the same
        // nodes get the same id, e.g. "12|34|KNOWS".
        String id = relData.getSource() + "|" + relData.getTarget() + "|" + relData.getEdgeType();
        relData.setId(id);
        return relData;
    }

    /**
     * A still-open session cached for this thread is returned regardless of dbName, so a different
     * database is only used after closeSession.
     */
    public Session getSession(String dbName) {
        if (session.get() != null && session.get().isOpen()) {
            return session.get();
        }
        // A blank name falls back to the configured default database.
        if (StringUtils.isBlank(dbName)) {
            dbName = dbConfig.getDbName();
        }
        session.set(driver.session(SessionConfig.forDatabase(dbName)));
        return session.get();
    }

    /**
     * The thread keeps its closed session, so getSession opens a new one next time because isOpen
     * is false.
     */
    public void closeSession() {
        if (session.get() != null && session.get().isOpen()) {
            session.get().close();
        }
    }

    /**
     * getSession must have been called first on this thread; a closed session still passes this check.
     */
    public List<Record> executeGql(String gql) throws Exception {
        if (session.get() == null) {
            throw new Exception("execute error, session is null");
        }
        Result result = session.get().run(gql);
        // Reads every record into memory before returning.
        return result.list();
    }

    public Result executeGql(String gql, Map<String, Object> parameters) throws Exception {
        if (session.get() == null) {
            throw new Exception("execute error, session is null");
        }
        // The Result is returned unconsumed, so it must be read before the session is closed.
        return session.get().run(gql, parameters);
    }

}
