package graphdb.standin;

import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.configuration.helpers.SocketAddress;
import org.neo4j.harness.Neo4j;
import org.neo4j.harness.Neo4jBuilders;

/**
 * Stand-in for the graph database server, which can't be had here: Neo4j's test harness, speaking
 * the same Bolt protocol and Cypher, serving one graph named "default" on localhost and taking any
 * user name and password.
 */
public final class GraphDbStandIn {

    private GraphDbStandIn() {
    }

    /**
     * Starts the stand-in in this JVM; port 0 takes a free port, which boltURI() then tells.
     */
    public static Neo4j start(int port) {
        return Neo4jBuilders.newInProcessBuilder()
                .withDisabledServer()
                .withConfig(GraphDatabaseSettings.initial_default_database, "default")
                .withConfig(BoltConnector.listen_address, new SocketAddress("localhost", port))
                .build();
    }

    public static void main(String[] args) {
        Neo4j neo4j = start(args.length > 0 ? Integer.parseInt(args[0]) : 7687);
        Runtime.getRuntime().addShutdownHook(new Thread(neo4j::close));
        System.out.println("graph database stand-in listening on " + neo4j.boltURI() + ", graph default; Ctrl+C stops it");
    }
}
