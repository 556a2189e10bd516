/*
 * Shows and edits one relationship between two node IDs: first and last interaction times,
 * interaction count and trust, plus a read-only count of mutual nodes. The constructor lays out
 * the fields, fills them from the given GEdge through initFields and wires both buttons. On OK the
 * inputs are validated, then written into the GEdge and into the social network manager, and the
 * editor is marked modified. OK and Cancel each set EditingGraphMousePlugin.edgeCanceled, clear
 * bCreatedEdge and dispose the dialog, while closing through the window frame only marks the edge
 * as canceled.
 */
package org.sytetra.socialeditor;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Timestamp;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.sytetra.socialfilter.socialnetwork.SocialNetworkManager;

/**
 * GUI to set relationship properties
 *
 */
public class EdgeDialog extends JDialog implements ActionListener {
	
	private static final long serialVersionUID = 37630222875914124L;
	JLabel lSourceNode = new JLabel("Source Node");
	JLabel lTargetNode = new JLabel("Target Node");
	JLabel lSourceNodeText = new JLabel("");
	JLabel lTargetNodeText = new JLabel("");
	JLabel lMutualNodes = new JLabel("Mutual Nodes");
	JLabel lMutualNodesCount = new JLabel("");
	JLabel lFirstInteraction = new JLabel("First Interaction Time");
	JTextField tfFirstInteraction = new JTextField(50);
	JLabel lLastInteraction = new JLabel("Last Interaction Time");
	JTextField tfLastInteraction = new JTextField(50);	
	JLabel lInteractionCount = new JLabel("Interaction Count");
	JTextField tfInteractionCount = new JTextField(50);	
	JLabel lTrust = new JLabel("Trust");
	JTextField tfTrust = new JTextField(50);	
	JButton btOK = new JButton("OK");
	JButton btCancel = new JButton("Cancel");
	
	SocialEditor frame;
	GEdge edge = null;
	String source = null;
	String target = null;
	
	/** reset to false whenever this dialog is closed by one of its buttons */
	public static boolean bCreatedEdge = false;
	
	/**
	 * The edge must not be null and its two timestamps must be set, because initFields reads them
	 * without checks.
	 */
	EdgeDialog(SocialEditor frame, boolean modal, String source, String target, GEdge edge){
		super(frame,modal);
		this.frame = frame;
		setSize(340,300);	
		double width = Toolkit.getDefaultToolkit().getScreenSize().getWidth();
	    double height = Toolkit.getDefaultToolkit().getScreenSize().getHeight();
	    // Centers the dialog on screen; on a 1920x1080 screen the position is ((1920-340)/2,
	    // (1080-300)/2) = (790, 390).
	    setLocation((int)(width-getWidth())/2,(int) (height-getHeight())/2);
		setTitle("Relationship Settings");
		setResizable(false);
		// A Swing component has a single parent, so adding these buttons to the controls panel
		// later moves them there.
		add(btOK);
		add(btCancel);
		btOK.setSize(50, 20);
		btCancel.setSize(50, 20);
		
		int mutualCount = 0;
		// Check mutual nodes 
		Set<String> outgoingSet = frame.getSocialNetworkManager().get_node_ids_of_target_nodes_of_outgoing_relationships(source);
		//if it is outgoing, display the number of mutual nodes
		if(outgoingSet.contains(target)){
			// Mutual nodes are counted only when source already has an outgoing relationship to
			// target; otherwise the label shows 0.
			mutualCount = frame.getSocialNetworkManager().get_relationship_mutual_nodes_count(source, target);
		}				
		lMutualNodesCount.setText(String.valueOf(mutualCount));
		
		Container content = getContentPane();
		// Because the row count is nonzero, GridLayout uses 8 rows and fits the 16 components
		// added below into 2 columns.
		GridLayout gridLayout = new GridLayout(2,8,10,10);
		gridLayout.setColumns(2);
		gridLayout.setRows(8);
		
		JPanel controls = new JPanel();
		controls.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		controls.setBounds(0, 0, 100, 100);
		controls.setLayout(gridLayout);
		// GEdge
		controls.add(lSourceNode);
		controls.add(lSourceNodeText);
		controls.add(lTargetNode);
		controls.add(lTargetNodeText);
		controls.add(lMutualNodes);
		controls.add(lMutualNodesCount);
		controls.add(lFirstInteraction);
		controls.add(tfFirstInteraction);
		controls.add(lLastInteraction);
		controls.add(tfLastInteraction);
		controls.add(lInteractionCount);
		controls.add(tfInteractionCount);
		controls.add(lTrust);
		controls.add(tfTrust);
		controls.add(btOK);
		controls.add(btCancel);
		
		content.add(controls);
		
		//-- Add ActionListener
		btOK.addActionListener(this);
		btCancel.addActionListener(this);
		
		// The fields are stored before initFields runs, because it reads source, target and edge
		// from them.
		this.source = source;
		this.target = target;
		
		this.edge = edge;
		
		// Init fields
		initFields();
		
		// Listening to Frame Closing Event
		addWindowListener(new WindowAdapter(){
				// The dialog is not disposed here, and bCreatedEdge keeps its value.
				public void windowClosing(WindowEvent e){			
					EditingGraphMousePlugin.edgeCanceled = true;
				}
			});
		
		
	}
	
	/** 
	 * Initialize dialog fields based on GEdge
	 */
	public void initFields(){
		
		lSourceNodeText.setText(source);
		lTargetNodeText.setText(target);		
		tfFirstInteraction.setText(edge.first_interaction.toString());
		tfLastInteraction.setText(edge.last_interaction.toString());
		tfInteractionCount.setText(String.valueOf(edge.interaction_count));
		tfTrust.setText(String.valueOf(edge.trust));
				
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		
		
		if (e.getSource() == btOK){
			long lFirst = 0;
			long lLast = 0;
			long interaction_count = 0;
			float trust = 0;
			
			// Each flag starts false, and a parse exception leaves it false, so any unreadable
			// field blocks the save.
			boolean checkInteractionCount = false;
			boolean checkTrust = false;
			boolean checkFirstInteraction = false;
			boolean checkLastInteraction = false;
			
			// Check input validation
			// Interaction Count
			try{
				interaction_count = Long.parseLong(tfInteractionCount.getText());
				checkInteractionCount = true;
				// Zero is accepted; negative counts are rejected.
				if(interaction_count < 0){
					checkInteractionCount = false;
				}
			}
			catch(Exception ee){
				
			}
			
			// Trust
			try{
				trust = Float.parseFloat(tfTrust.getText());
				checkTrust = true;
				// Trust must lie in [0, 1]: 0.75 passes, while 1.5 and -0.2 are rejected.
				if(trust > 1.0f || trust < 0){
					checkTrust = false;
				}
			}
			catch(Exception ee){
				
			}
			
			// First Interaction Time
			try{
				// Timestamp.valueOf reads the layout Timestamp.toString() writes into the fields in
				// initFields, fraction of a second included.
				lFirst = Timestamp.valueOf(tfFirstInteraction.getText()).getTime();
				checkFirstInteraction = true;
			}
			catch(Exception ee){
				checkFirstInteraction = false;
			}
			
			// Last Interaction Time
			try{
				lLast = Timestamp.valueOf(tfLastInteraction.getText()).getTime();
				checkLastInteraction = true;
				// If the first time failed to parse, lFirst stays 0, and the first-time flag alone
				// stops the save.
				if(lLast < lFirst){
					checkLastInteraction = false;
				}
			}
			catch(Exception ee){
				
			}
			
			if(!checkInteractionCount || !checkTrust || !checkFirstInteraction || !checkLastInteraction){
				JOptionPane.showMessageDialog(null,"Incorrect input");
				// Returning keeps the dialog open with the user's input, and bCreatedEdge is left
				// unchanged.
				return;
			}
			
			// Update GEdge based on input fields
			Timestamp tFirst = new Timestamp(lFirst);
			Timestamp tLast = new Timestamp(lLast);
			
			// Save to GEdge
			edge.first_interaction = tFirst;
			edge.last_interaction = tLast;
			edge.interaction_count = interaction_count;
			edge.trust = trust;
			
			SocialNetworkManager socialNetworkManager = frame.getSocialNetworkManager();
			
			// Save to the social network manager
			socialNetworkManager.add_relationship(source, target);
			// The relationship is added before its four properties are set through the same source
			// and target IDs.
			socialNetworkManager.set_relationship_first_interaction(source, target, lFirst);
			socialNetworkManager.set_relationship_last_interaction(source, target, lLast);
			socialNetworkManager.set_relationship_interaction_count(source, target, interaction_count);
			socialNetworkManager.set_relationship_trust(source, target, trust);
			
			// The modified flag makes FrameListener ask whether to save when the main window
			// closes.
			frame.setModified(true);
			frame.displayTrust();
			
			EditingGraphMousePlugin.edgeCanceled = false;
		}
		
		if (e.getSource() == btCancel){
			EditingGraphMousePlugin.edgeCanceled = true;
		}
		
		// Reached after a successful OK or Cancel, because an invalid OK has already returned.
		bCreatedEdge = false;
		
		this.dispose();
		
	}
	
}
