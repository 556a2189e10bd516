/*
 * Tests that the engine ranks each requested target node by the mean of five relationship parts,
 * strongest first. It checks the worked figures on the shared example network, a target with no
 * relationship scoring 0, parts that fall back to fixed values when their denominators are zero,
 * and ties ordered by id.
 */
package org.sytetra.socialfilter.relationshipstrengthengine;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.sytetra.socialfilter.socialnetwork.SocialNetworkManager;
import org.sytetra.socialfilter.socialnetwork.SocialNetworkManagerTest;

public class RelationshipStrengthEngineManagerTest {

	/**
	 * Takes ids and strengths alternating, so the list must be half as long as the arguments. Each
	 * strength must be a Double literal for the cast to work, and it is compared within 1e-6.
	 */
	private static void assertRanking(List<RelationshipStrength> ranking, Object... idsAndStrengths) {
		assertEquals(idsAndStrengths.length / 2, ranking.size());
		for (int i = 0; i < ranking.size(); i++) {
			assertEquals(idsAndStrengths[2 * i], ranking.get(i).getTargetNodeId());
			assertEquals((Double) idsAndStrengths[2 * i + 1], ranking.get(i).getStrength(), 1e-6);
		}
	}

	@Test
	public void ranksStrongestFirstWithTheMeanOfTheFiveParts() {
		// A null url gives an in-memory network.
		RelationshipStrengthEngineManager engine = new RelationshipStrengthEngineManager(SocialNetworkManagerTest.example(null));

		// b: trust 0.8, frequency 1, recency 1, longevity 1, mutuality 1; c: 0.4, 0.5, 0, 0, 0
		assertRanking(engine.rank_target_nodes_wrt_relationship_strength("a", new HashSet<String>(Arrays.asList("d", "c", "b"))),
				"b", 0.96, "c", 0.18, "d", 0.0);
	}

	@Test
	public void zeroDenominatorsAndTiesInIdOrder() {
		SocialNetworkManager m = new SocialNetworkManager(null);
		for (String node : new String[] {"s", "x", "y", "z"}) {
			m.add_node(node);
		}
		// equal counts of 0, equal times, no mutual nodes: frequency 0, recency 1, longevity 1, mutuality 0
		SocialNetworkManagerTest.relate(m, "s", "y", 7, 7, 0, 0.5f);
		// Both relationships are identical, so x and y tie at (0.5+0+1+1+0)/5 = 0.5. x is still
		// ranked before y, although y was related first and the set is built as z, y, x.
		SocialNetworkManagerTest.relate(m, "s", "x", 7, 7, 0, 0.5f);
		RelationshipStrengthEngineManager engine = new RelationshipStrengthEngineManager(m);

		assertRanking(engine.rank_target_nodes_wrt_relationship_strength("s", new HashSet<String>(Arrays.asList("z", "y", "x"))),
				"x", 0.5, "y", 0.5, "z", 0.0);
	}
}
