package org.sytetra.socialeditor;

/** A Vertex is a representation of a Node*/
public class GVertex {
	/** Node ID */
	public String id;
	public static String defString = "";
	/**
	 * defString is shared and static; changing it changes the ID of every vertex created
	 * afterwards.
	 */
	public GVertex(){
		this.id = defString;
	}
	
	public GVertex(String id){
		this.id=id;
	}
	
	public String toString(){
		return id;
	}
}
