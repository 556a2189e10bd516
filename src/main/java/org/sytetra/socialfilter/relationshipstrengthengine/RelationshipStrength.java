package org.sytetra.socialfilter.relationshipstrengthengine;

/** the strength of the relationship from a ranked source to one target node */
public class RelationshipStrength {

	private final String targetNodeId;
	private final double strength;

	public RelationshipStrength(String targetNodeId, double strength) {
		this.targetNodeId = targetNodeId;
		this.strength = strength;
	}

	public String getTargetNodeId() {
		return targetNodeId;
	}

	public double getStrength() {
		return strength;
	}
}
