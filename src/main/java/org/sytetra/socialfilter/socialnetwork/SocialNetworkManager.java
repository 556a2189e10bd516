/*
 * Holds a directed network in memory as a sorted map from node id to that node's outgoing
 * relationships, and copies it to and from a database over JDBC. A node must be added before
 * relationships from it, and the per-relationship getters and setters need the relationship to
 * exist. Node-wide values such as the highest interaction count or the earliest and latest times
 * are computed on request from the node's outgoing relationships. Loading replaces memory with the
 * tables; saving replaces the tables with memory in one transaction.
 */
package org.sytetra.socialfilter.socialnetwork;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.ToLongFunction;
import java.util.stream.LongStream;

/**
 * The directed social network, held in memory and kept in a database through JDBC: table nodes
 * holds the node ids, table relationships one row per relationship from source to target.
 */
public class SocialNetworkManager {

	/** the values of one relationship */
	private static class Relationship {
		/**
		 * Stored as BIGINT and REAL columns; a new relationship has all four at 0 until set.
		 */
		long first_interaction = 0;
		long last_interaction = 0;
		long interaction_count = 0;
		float trust = 0;
	}

	/**
	 * JDBC URL given to DriverManager on every connect, so each load or save opens its own
	 * connection.
	 */
	private final String url;
	/** node id to the relationships from it, keyed by target node id */
	private final Map<String, Map<String, Relationship>> network = new TreeMap<String, Map<String, Relationship>>();

	public SocialNetworkManager(String url) {
		this.url = url;
	}

	public Set<String> get_node_ids() {
		// A copy, so callers can change the set without touching the network.
		return new TreeSet<String>(network.keySet());
	}

	public void add_node(String node) {
		// putIfAbsent keeps an existing node's relationships intact.
		network.putIfAbsent(node, new TreeMap<String, Relationship>());
	}

	/** removes the node with every relationship from or to it */
	public void remove_node(String node) {
		network.remove(node);
		// Incoming relationships live in other nodes' maps, so every node must be scanned.
		for (Map<String, Relationship> outgoing : network.values()) {
			outgoing.remove(node);
		}
	}

	/** a new relationship starts at 0, 0, 0, 0; an existing one is kept */
	public void add_relationship(String source, String target) {
		// Looks up the source map without a default, so the source must already be a node.
		network.get(source).putIfAbsent(target, new Relationship());
	}

	public void remove_relationship(String source, String target) {
		// An unknown source goes to the empty map, where removing is a no-op.
		outgoing(source).remove(target);
	}

	private Map<String, Relationship> outgoing(String node) {
		// Unknown nodes read as having no relationships instead of failing.
		return network.getOrDefault(node, Collections.<String, Relationship>emptyMap());
	}

	private Relationship relationship(String source, String target) {
		// Null when there is no relationship, so the getters and setters below require it to
		// exist.
		return outgoing(source).get(target);
	}

	public long get_relationship_first_interaction(String source, String target) {
		return relationship(source, target).first_interaction;
	}

	public void set_relationship_first_interaction(String source, String target, long first_interaction) {
		relationship(source, target).first_interaction = first_interaction;
	}

	public long get_relationship_last_interaction(String source, String target) {
		return relationship(source, target).last_interaction;
	}

	public void set_relationship_last_interaction(String source, String target, long last_interaction) {
		relationship(source, target).last_interaction = last_interaction;
	}

	public long get_relationship_interaction_count(String source, String target) {
		return relationship(source, target).interaction_count;
	}

	public void set_relationship_interaction_count(String source, String target, long interaction_count) {
		relationship(source, target).interaction_count = interaction_count;
	}

	public float get_relationship_trust(String source, String target) {
		return relationship(source, target).trust;
	}

	public void set_relationship_trust(String source, String target, float trust) {
		relationship(source, target).trust = trust;
	}

	public Set<String> get_node_ids_of_target_nodes_of_outgoing_relationships(String node) {
		return new TreeSet<String>(outgoing(node).keySet());
	}

	public Set<String> get_node_ids_of_source_nodes_of_incoming_relationships(String node) {
		// No reverse index exists, so this scans every node's outgoing map.
		Set<String> sources = new TreeSet<String>();
		for (Map.Entry<String, Map<String, Relationship>> entry : network.entrySet()) {
			if (entry.getValue().containsKey(node)) {
				sources.add(entry.getKey());
			}
		}
		return sources;
	}

	/** how many nodes both source and target have outgoing relationships to */
	public int get_relationship_mutual_nodes_count(String source, String target) {
		// Copies first, because retainAll would otherwise change the source's own map; with a->b,
		// a->c and b->c, source a and target b give {b, c} ∩ {c}, so 1.
		Set<String> mutual = new HashSet<String>(outgoing(source).keySet());
		mutual.retainAll(outgoing(target).keySet());
		return mutual.size();
	}

	/** the highest or lowest value over the node's outgoing relationships, 0 where it has none */
	private long extreme(String node, ToLongFunction<Relationship> value, boolean highest) {
		LongStream values = outgoing(node).values().stream().mapToLong(value);
		// An empty stream yields an empty OptionalLong, hence 0; e.g. first interactions of 1000
		// and 2000 give 1000 as lowest and 2000 as highest.
		return (highest ? values.max() : values.min()).orElse(0);
	}

	public long get_node_highest_interaction_count(String node) {
		return extreme(node, r -> r.interaction_count, true);
	}

	public long get_node_latest_interaction(String node) {
		return extreme(node, r -> r.last_interaction, true);
	}

	public long get_node_earliest_last_interaction(String node) {
		return extreme(node, r -> r.last_interaction, false);
	}

	public long get_node_earliest_interaction(String node) {
		return extreme(node, r -> r.first_interaction, false);
	}

	public long get_node_latest_first_interaction(String node) {
		return extreme(node, r -> r.first_interaction, true);
	}

	/** opens the database, creating the two tables when missing */
	private Connection connect() throws SQLException {
		Connection connection = DriverManager.getConnection(url);
		try (Statement statement = connection.createStatement()) {
			// IF NOT EXISTS makes connecting to a new or an existing database work alike; the
			// (source, target) key allows one row per directed pair.
			statement.execute("CREATE TABLE IF NOT EXISTS nodes (id VARCHAR(255) PRIMARY KEY)");
			statement.execute("CREATE TABLE IF NOT EXISTS relationships (source VARCHAR(255), target VARCHAR(255), "
					+ "first_interaction BIGINT, last_interaction BIGINT, interaction_count BIGINT, trust REAL, "
					+ "PRIMARY KEY (source, target))");
		}
		return connection;
	}

	/** replaces what this manager holds with what the database holds */
	public void load_social_network_from_database() throws SQLException {
		try (Connection connection = connect(); Statement statement = connection.createStatement()) {
			// Memory is cleared only after connecting succeeds, but an error while reading leaves
			// a partial network.
			network.clear();
			// Nodes come first so that add_relationship finds each source's map.
			try (ResultSet nodes = statement.executeQuery("SELECT id FROM nodes")) {
				while (nodes.next()) {
					add_node(nodes.getString(1));
				}
			}
			try (ResultSet rows = statement.executeQuery("SELECT source, target, first_interaction, "
					+ "last_interaction, interaction_count, trust FROM relationships")) {
				while (rows.next()) {
					String source = rows.getString(1);
					String target = rows.getString(2);
					// The relationship must be created before the setters, which need it to exist.
					add_relationship(source, target);
					set_relationship_first_interaction(source, target, rows.getLong(3));
					set_relationship_last_interaction(source, target, rows.getLong(4));
					set_relationship_interaction_count(source, target, rows.getLong(5));
					set_relationship_trust(source, target, rows.getFloat(6));
				}
			}
		}
	}

	/** replaces what the database holds with this manager's network, in one transaction */
	public void save_social_network_to_database() throws SQLException {
		try (Connection connection = connect()) {
			// With auto-commit off, the deletes and inserts below become visible together at
			// commit.
			connection.setAutoCommit(false);
			try (Statement statement = connection.createStatement();
					PreparedStatement nodes = connection.prepareStatement("INSERT INTO nodes (id) VALUES (?)");
					PreparedStatement relationships = connection.prepareStatement("INSERT INTO relationships (source, "
							+ "target, first_interaction, last_interaction, interaction_count, trust) VALUES (?, ?, ?, ?, ?, ?)")) {
				statement.execute("DELETE FROM relationships");
				statement.execute("DELETE FROM nodes");
				for (Map.Entry<String, Map<String, Relationship>> node : network.entrySet()) {
					// One row per node, including nodes without any relationships.
					nodes.setString(1, node.getKey());
					nodes.executeUpdate();
					for (Map.Entry<String, Relationship> target : node.getValue().entrySet()) {
						Relationship relationship = target.getValue();
						relationships.setString(1, node.getKey());
						relationships.setString(2, target.getKey());
						relationships.setLong(3, relationship.first_interaction);
						relationships.setLong(4, relationship.last_interaction);
						relationships.setLong(5, relationship.interaction_count);
						relationships.setFloat(6, relationship.trust);
						relationships.executeUpdate();
					}
				}
				connection.commit();
			} catch (SQLException e) {
				// Undoes the partial deletes and inserts before passing the error on.
				connection.rollback();
				throw e;
			}
		}
	}
}
