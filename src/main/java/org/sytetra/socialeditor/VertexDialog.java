/*
 * Builds a fixed-size dialog, centered on the screen, that shows statistics for one node id as
 * eight label and value rows. The constructor lays out the rows and then calls initFields, which
 * asks the editor's SocialNetworkManager for the node's outgoing and incoming relationship counts,
 * its highest interaction count and four interaction times. The counts are shown as numbers and
 * the times as Timestamp text. initFields needs the frame field set first, so the constructor
 * assigns it before building anything.
 */
package org.sytetra.socialeditor;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.sql.Timestamp;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import org.sytetra.socialfilter.socialnetwork.SocialNetworkManager;

public class VertexDialog extends JDialog {
	
	private static final long serialVersionUID = -5507983865995649213L;
	
	private JLabel lNodeID = new JLabel("Node ID");
	private JLabel lNodeIDField = new JLabel("");
	private JLabel lOutgoingRelationships = new JLabel("Outgoing Relationships");
	private JLabel lOutgoingRelationshipsField = new JLabel("");
	private JLabel lIncomingRelationships = new JLabel("Incoming Relationships");
	private JLabel lIncomingRelationshipsField = new JLabel("");
	private JLabel lHighestInteractionCount = new JLabel("Highest Interaction Count");
	private JLabel lHighestInteractionCountField = new JLabel("");
	private JLabel lLatestInteraction = new JLabel("Last Interaction");
	private JLabel lLatestInteractionField = new JLabel("");
	private JLabel lEarliestLastInteraction = new JLabel("Earliest Last Interaction");
	private JLabel lEarliestLastInteractionField = new JLabel("");
	private JLabel lEarliestInteraction = new JLabel("First Interaction");
	private JLabel lEarliestInteractionField = new JLabel("");
	private JLabel lLatestFirstInteraction = new JLabel("Latest First Interaction");
	private JLabel lLatestFirstInteractionField = new JLabel("");
	
	private SocialEditor frame;
	
	VertexDialog(SocialEditor frame, boolean modal, String node) {
		
		// The editor is the owner window; modal decides whether the dialog blocks input to the
		// editor while it is open.
		super(frame, modal);
		
		this.frame = frame;
		
        this.setSize(360, 300);
        
        double width = Toolkit.getDefaultToolkit().getScreenSize().getWidth();
		double height = Toolkit.getDefaultToolkit().getScreenSize().getHeight();
	    
	    // Centers the dialog on the screen: on a 1920x1080 screen the 360x300 dialog goes to
	    // ((1920-360)/2, (1080-300)/2) = (780, 390).
	    this.setLocation((int)(width - this.getWidth())/2, (int)(height - this.getHeight())/2);
	    
        this.setTitle("Node Properties");
	    this.setResizable(false);
	    
        // Only the value labels get a gray line border, which sets them apart from the captions
        // beside them.
        Border border = LineBorder.createGrayLineBorder();
        lNodeIDField.setBorder(border);
        lOutgoingRelationshipsField.setBorder(border);
        lIncomingRelationshipsField.setBorder(border);
        lHighestInteractionCountField.setBorder(border);
        lLatestInteractionField.setBorder(border);
        lEarliestLastInteractionField.setBorder(border);
        lEarliestInteractionField.setBorder(border);
        lLatestFirstInteractionField.setBorder(border);
        
        final Container content = this.getContentPane();
        
        // The rows and columns passed here are replaced by the two setters below, giving 8 rows of
        // 2 columns with 10-pixel gaps, one caption and one value per row.
        GridLayout gridLayout = new GridLayout(2, 8, 10, 10);
	    gridLayout.setColumns(2);
	    gridLayout.setRows(8);
        
        JPanel controls = new JPanel();
        controls.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        controls.setBounds(0, 0, 100, 100);
        
        controls.setLayout(gridLayout);
        
        controls.add(lNodeID);
        controls.add(lNodeIDField);
        controls.add(lOutgoingRelationships);
        controls.add(lOutgoingRelationshipsField);
        controls.add(lIncomingRelationships);
        controls.add(lIncomingRelationshipsField);
        controls.add(lHighestInteractionCount);
        controls.add(lHighestInteractionCountField);
        controls.add(lLatestInteraction);
        controls.add(lLatestInteractionField);
        controls.add(lEarliestLastInteraction);
        controls.add(lEarliestLastInteractionField);
        // Rows are added in this order, so "Latest First Interaction" appears above "First
        // Interaction" even though the fields are declared the other way round.
        controls.add(lLatestFirstInteraction);
        controls.add(lLatestFirstInteractionField);
        controls.add(lEarliestInteraction);
        controls.add(lEarliestInteractionField);
        
        content.add(controls);
        
        // Called last so that every label already sits in the grid when its text is filled.
        initFields(node);
        
	}
	
	public void initFields(String node) {
		
		this.lNodeIDField.setText(node);
		
        SocialNetworkManager socialNetworkManager = frame.getSocialNetworkManager();
         
        // Only the size of each returned id set is used, so relationships are counted by distinct
        // neighbor id.
        int oSize = socialNetworkManager.get_node_ids_of_target_nodes_of_outgoing_relationships(node).size();
        this.lOutgoingRelationshipsField.setText(String.valueOf(oSize));
        
        int iSize = socialNetworkManager.get_node_ids_of_source_nodes_of_incoming_relationships(node).size();
        this.lIncomingRelationshipsField.setText(String.valueOf(iSize));
        
        long interactionCount = socialNetworkManager.get_node_highest_interaction_count(node);
        this.lHighestInteractionCountField.setText(String.valueOf(interactionCount));
 
        long latestInteraction = socialNetworkManager.get_node_latest_interaction(node);
        // The manager gives epoch milliseconds, which Timestamp.toString shows as date and time
        // with fractional seconds.
        this.lLatestInteractionField.setText(new Timestamp(latestInteraction).toString());
        
        long latestFirstInteraction = socialNetworkManager.get_node_latest_first_interaction(node);
        this.lLatestFirstInteractionField.setText(new Timestamp(latestFirstInteraction).toString());
        
        long earliestInteraction = socialNetworkManager.get_node_earliest_interaction(node);
        this.lEarliestInteractionField.setText(new Timestamp(earliestInteraction).toString());
        
        long earliestLastInteraction = socialNetworkManager.get_node_earliest_last_interaction(node);
        this.lEarliestLastInteractionField.setText(new Timestamp(earliestLastInteraction).toString());
        
	}

}
