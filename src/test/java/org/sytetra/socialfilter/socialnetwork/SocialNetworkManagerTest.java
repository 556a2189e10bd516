/*
 * Builds the small network that both test classes share and checks SocialNetworkManager against
 * it. The tests save the network to a fresh in-memory H2 database and load it into a second
 * manager, then save again and reload to show that loading replaces what is in memory and saving
 * replaces what is stored. They also check that a bad JDBC url raises SQLException, that re-adding
 * a relationship keeps its values, that removing a node drops its relationships in both
 * directions, and how the per-node minimum and maximum figures and the mutual-node count are
 * derived.
 */
package org.sytetra.socialfilter.socialnetwork;

import static org.junit.Assert.assertEquals;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.Test;

public class SocialNetworkManagerTest {

	/** a->b (count 10, first 1000, last 5000, trust 0.8), a->c (5, 2000, 3000, 0.4), b->c, and d */
	public static SocialNetworkManager example(String url) {
		// The url is passed straight through, and the tests give null when no database is used.
		SocialNetworkManager m = new SocialNetworkManager(url);
		for (String node : new String[] {"a", "b", "c", "d"}) {
			m.add_node(node);
		}
		relate(m, "a", "b", 1000, 5000, 10, 0.8f);
		relate(m, "a", "c", 2000, 3000, 5, 0.4f);
		relate(m, "b", "c", 1000, 2000, 3, 0.55f);
		return m;
	}

	public static void relate(SocialNetworkManager m, String s, String t, long first, long last, long count, float trust) {
		// The relationship is created before its first time, last time, count and trust are set on
		// it.
		m.add_relationship(s, t);
		m.set_relationship_first_interaction(s, t, first);
		m.set_relationship_last_interaction(s, t, last);
		m.set_relationship_interaction_count(s, t, count);
		m.set_relationship_trust(s, t, trust);
	}

	public static String newDatabase() {
		// A random UUID gives each call its own database, and DB_CLOSE_DELAY=-1 keeps an H2
		// in-memory database alive after its last connection closes, so another manager can load
		// what was saved.
		return "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
	}

	@Test
	public void saveThenLoadGivesTheSameNetworkAndReplacesTheOld() throws Exception {
		String url = newDatabase();
		SocialNetworkManager saved = example(url);
		saved.save_social_network_to_database();
		SocialNetworkManager loaded = new SocialNetworkManager(url);
		// This node was never saved, so its absence after loading shows that the load replaces the
		// in-memory network rather than merging into it.
		loaded.add_node("unsaved");
		loaded.load_social_network_from_database();
		assertEquals(new TreeSet<String>(Arrays.asList("a", "b", "c", "d")), loaded.get_node_ids());
		assertEquals(new TreeSet<String>(Arrays.asList("b", "c")), loaded.get_node_ids_of_target_nodes_of_outgoing_relationships("a"));
		assertEquals(1000, loaded.get_relationship_first_interaction("a", "b"));
		assertEquals(5000, loaded.get_relationship_last_interaction("a", "b"));
		assertEquals(10, loaded.get_relationship_interaction_count("a", "b"));
		assertEquals(0.8f, loaded.get_relationship_trust("a", "b"), 0);

		// Saving after these removals and reloading shows that the stored network is overwritten.
		saved.remove_relationship("a", "b");
		saved.remove_node("d");
		saved.save_social_network_to_database();
		loaded.load_social_network_from_database();
		assertEquals(new TreeSet<String>(Arrays.asList("a", "b", "c")), loaded.get_node_ids());
		assertEquals(Collections.singleton("c"), loaded.get_node_ids_of_target_nodes_of_outgoing_relationships("a"));
	}

	@Test(expected = SQLException.class)
	public void aDatabaseFailureIsThrown() throws Exception {
		// No JDBC driver accepts this url, so the SQLException reaches the caller.
		new SocialNetworkManager("jdbc:nothing:here").load_social_network_from_database();
	}

	@Test
	public void addingAnExistingRelationshipKeepsItAndRemovingANodeDropsItsRelationships() {
		SocialNetworkManager m = example(null);
		// Re-adding a->b keeps its count of 10, while the new c->a starts at 0.
		m.add_relationship("a", "b");
		assertEquals(10, m.get_relationship_interaction_count("a", "b"));
		m.add_relationship("c", "a");
		assertEquals(0, m.get_relationship_interaction_count("c", "a"));
		assertEquals(new TreeSet<String>(Arrays.asList("a", "b")), m.get_node_ids_of_source_nodes_of_incoming_relationships("c"));

		// Removing a drops a->b, a->c and c->a, leaving b as c's only source.
		m.remove_node("a");
		assertEquals(new TreeSet<String>(Arrays.asList("b", "c", "d")), m.get_node_ids());
		assertEquals(Collections.emptySet(), m.get_node_ids_of_target_nodes_of_outgoing_relationships("c"));
		assertEquals(Collections.singleton("b"), m.get_node_ids_of_source_nodes_of_incoming_relationships("c"));
	}

	@Test
	public void nodeFiguresAndMutualCount() {
		SocialNetworkManager m = example(null);
		// From a->b (first 1000, last 5000, count 10) and a->c (2000, 3000, 5): the highest count
		// is 10 and the maximum last time is 5000. The minimum last time is 3000, the minimum
		// first time is 1000 and the maximum first time is 2000.
		assertEquals(10, m.get_node_highest_interaction_count("a"));
		assertEquals(5000, m.get_node_latest_interaction("a"));
		assertEquals(3000, m.get_node_earliest_last_interaction("a"));
		assertEquals(1000, m.get_node_earliest_interaction("a"));
		assertEquals(2000, m.get_node_latest_first_interaction("a"));
		// d has no outgoing relationships, so each figure falls back to 0.
		assertEquals(0, m.get_node_highest_interaction_count("d"));
		assertEquals(0, m.get_node_earliest_last_interaction("d"));
		assertEquals(0, m.get_node_earliest_interaction("d"));

		// c is a target of both a and b, which gives a count of 1. No node is a target of both a
		// and c, so that count is 0.
		assertEquals(1, m.get_relationship_mutual_nodes_count("a", "b"));
		assertEquals(0, m.get_relationship_mutual_nodes_count("a", "c"));
	}
}
