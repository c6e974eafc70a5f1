package com.alipay.tumakertugraphdb.utils;

import com.alipay.tumaker.common.facade.model.vo.analysis.view.Edge;
import com.alipay.tumaker.common.facade.model.vo.analysis.view.Node;
import com.alipay.tumakertugraphdb.config.CoreConfig;
import com.alipay.tumakertugraphdb.config.DbConfig;

import java.util.List;
import java.util.Map;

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

@Component
public class GraphDataBaseUtil {
    private static final Logger log = LoggerFactory.getLogger(GraphDataBaseUtil.class);
    private CoreConfig coreConfig;
    private DbConfig dbConfig;
    private Driver driver;
    private Session session;

    /**
     * The driver is created in the constructor, so the bean can run queries once constructed. No
     * session exists until getSession is called.
     */
    public GraphDataBaseUtil(CoreConfig coreConfig, DbConfig dbConfig) {
        this.coreConfig = coreConfig;
        this.dbConfig = dbConfig;
        this.init();
    }

    public void init() {
        driver =
                GraphDatabase.driver(dbConfig.getDbUrl(),
                        AuthTokens.basic(dbConfig.getUserName(), dbConfig.getPassword()));
    }

    private static Node processNode(NodeValue nodeValue) {
        Node nodeData = new Node();

        org.neo4j.driver.types.Node node = nodeValue.asNode();

        nodeData.setId(String.valueOf(node.id()));
        // Uses only the first label. A node with no labels makes next() throw
        // NoSuchElementException.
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

        // The edge id is built from source, target and type, e.g. 12|34|KNOWS. Two parallel edges
        // of the same type between the same nodes get the same id.
        String id = relData.getSource() + "|" + relData.getTarget() + "|" + relData.getEdgeType();
        relData.setId(id);

        return relData;
    }

    /**
     * Reuses the cached session while it is open and then ignores dbName, so a later call for
     * another database gets the first session. A blank dbName falls back to the configured default
     * database.
     */
    public Session getSession(String dbName) {
        if (session != null && session.isOpen()) {
            return session;
        }
        if (StringUtils.isBlank(dbName)) {
            dbName = dbConfig.getDbName();
        }
        session = driver.session(SessionConfig.forDatabase(dbName));
        return session;
    }

    /**
     * 关闭会话
     */
    public void closeSession() {
        // The session field keeps the closed session. getSession sees it as not open and opens a
        // new one.
        if (session != null && session.isOpen()) {
            session.close();
        }
    }

    public List<Record> executeGql(String gql) throws Exception {
        // Both executeGql overloads need getSession to have been called first; only a null session
        // is checked here.
        if (session == null) {
            throw new Exception("execute error, session is null");
        }
        // 执行 GQL 查询
        Result result = session.run(gql);

        return result.list();
    }

    public Result executeGql(String gql, Map<String, Object> parameters) throws Exception {
        if (session == null) {
            throw new Exception("execute error, session is null");
        }
        // 执行 GQL 查询
        return session.run(gql, parameters);

    }

}
