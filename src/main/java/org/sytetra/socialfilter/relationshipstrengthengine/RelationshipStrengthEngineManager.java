package org.sytetra.socialfilter.relationshipstrengthengine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.sytetra.socialfilter.socialnetwork.SocialNetworkManager;

/**
 * Ranks target nodes by the strength of the source's relationship to each, read from the social
 * network manager.
 */
public class RelationshipStrengthEngineManager {

	private final SocialNetworkManager socialNetworkManager;

	public RelationshipStrengthEngineManager(SocialNetworkManager socialNetworkManager) {
		this.socialNetworkManager = socialNetworkManager;
	}

	/** every target once, strongest first, ties in target id order */
	public List<RelationshipStrength> rank_target_nodes_wrt_relationship_strength(String source, Set<String> targets) {
		List<RelationshipStrength> ranking = new ArrayList<RelationshipStrength>();
		for (String target : new TreeSet<String>(targets)) {
			ranking.add(new RelationshipStrength(target, strength(source, target)));
		}
		// the sort is stable, so equal strengths keep the id order
		ranking.sort(Comparator.comparingDouble(RelationshipStrength::getStrength).reversed());
		return ranking;
	}

	/**
	 * 0 without a relationship from source to target, else the mean of trust, frequency, recency,
	 * longevity and mutuality, each in [0, 1]
	 */
	private double strength(String source, String target) {
		SocialNetworkManager m = socialNetworkManager;
		Set<String> outgoing = m.get_node_ids_of_target_nodes_of_outgoing_relationships(source);
		if (!outgoing.contains(target)) {
			return 0;
		}
		long earliestLast = m.get_node_earliest_last_interaction(source);
		long latestFirst = m.get_node_latest_first_interaction(source);
		int highestMutual = 0;
		for (String other : outgoing) {
			highestMutual = Math.max(highestMutual, m.get_relationship_mutual_nodes_count(source, other));
		}

		double trust = m.get_relationship_trust(source, target);
		double frequency = ratio(m.get_relationship_interaction_count(source, target),
				m.get_node_highest_interaction_count(source), 0);
		double recency = ratio(m.get_relationship_last_interaction(source, target) - earliestLast,
				m.get_node_latest_interaction(source) - earliestLast, 1);
		double longevity = ratio(latestFirst - m.get_relationship_first_interaction(source, target),
				latestFirst - m.get_node_earliest_interaction(source), 1);
		double mutuality = ratio(m.get_relationship_mutual_nodes_count(source, target), highestMutual, 0);
		return (trust + frequency + recency + longevity + mutuality) / 5;
	}

	/** part / whole, or whenZero where whole is 0 */
	private static double ratio(double part, double whole, double whenZero) {
		return whole == 0 ? whenZero : part / whole;
	}
}
