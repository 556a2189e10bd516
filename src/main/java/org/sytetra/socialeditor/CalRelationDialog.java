/*
 * Collects a source node and a set of target nodes, ranks the targets by relationship strength
 * through the editor's relationship strength engine manager, and opens a RankingDialog with the
 * ranked list and a threshold. The target list model, its JList and the target set are static, so
 * the whole class shares them and each new dialog replaces them. A completed OK or any Cancel ends
 * by clearing the source label, threshold, target set and list. Static flags record whether a
 * ranking has been shown, and instance holds the newest dialog.
 */
package org.sytetra.socialeditor;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import org.sytetra.socialfilter.relationshipstrengthengine.RelationshipStrength;

/**
 * GUI to rank related nodes with respect to relationship strength between two nodes
 *
 */
public class CalRelationDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = -4256063381132550086L;
	public JLabel lSourceNode = new JLabel("");
	public JLabel labelThreshold = new JLabel("Threshold: ");
	/**
	 * Any text that parses as a non-negative double is accepted; the field goes back to 0.5 after
	 * Cancel and after a completed OK.
	 */
	public JTextField tfThreshold = new JTextField("0.5");
	public JButton btCancel = new JButton("Cancel");
	public JButton btRanking = new JButton("OK");
	public JRadioButton rbSource = new JRadioButton("Select Source Node",true);
	public JRadioButton rbTarget = new JRadioButton("Select Target Nodes", false);
	public SocialEditor frame;
    public static double width  = Toolkit.getDefaultToolkit().getScreenSize().getWidth();
    public static double height = Toolkit.getDefaultToolkit().getScreenSize().getHeight();

	/**
	 * Assigned at the end of the constructor; getInstance returns it, or null before any dialog
	 * was built.
	 */
	public static CalRelationDialog instance = null;
	/**
	 * Set true only after a ranking dialog has been opened; Cancel, window closing and
	 * construction set it false.
	 */
	public static boolean bCalRelationDialogIsWorking = false; 
	
	public static Set<String> targetNodeSet;
	public static JList targetNodeList;
	public static DefaultListModel litem;
	
	
	public CalRelationDialog(SocialEditor frame, boolean modal) {
		super(frame, modal);
		this.frame = frame;
		
		// Each construction replaces the shared static model and list, so a list built by an
		// earlier dialog no longer shows this model.
		litem = new DefaultListModel();
		targetNodeList  = new JList(litem);
		
				
		setTitle("Rank Relationships according to Strength");
		setSize(400,290);
		// Places the dialog bottom-right against SocialEditor.windowWidth and windowHeight with a
		// 25-pixel margin; a width of 1200 gives x = 1200 - 400 - 25 = 775.
		setLocation(SocialEditor.windowWidth-getWidth()-25,SocialEditor.windowHeight-getHeight()-25);		
		setResizable(false);
		
		Border border = LineBorder.createGrayLineBorder();
		lSourceNode.setBorder(border);
		
		rbSource.setSelected(true);
		
		Container content = getContentPane();
		
		 // Create a group for JRadioButtons.
	    ButtonGroup buttonGroup = new ButtonGroup();
	    // The group keeps exactly one of source selection and target selection on at a time.
	    buttonGroup.add(rbSource);
	    buttonGroup.add(rbTarget);
		
		// Top Panel
		JPanel topPanel = new JPanel();
		rbSource.setPreferredSize(new Dimension(180,30));	    
		lSourceNode.setPreferredSize(new Dimension(180,30));
		topPanel.setLayout(new FlowLayout());
		topPanel.add(rbSource);
		topPanel.add(lSourceNode);
		
		// Middle Panel
		JPanel centPanel = new JPanel();
		rbTarget.setPreferredSize(new Dimension(180,30));	    
		JScrollPane listScroller = new JScrollPane(targetNodeList);
		listScroller.setPreferredSize(new Dimension(180,100));
		FlowLayout centLayout = new FlowLayout();
		centPanel.setLayout(centLayout);
        centPanel.add(rbTarget);
		centPanel.add(listScroller);
		
		
		// Bottom Panel
		JPanel botPanel = new JPanel();
		GridLayout botLayout = new GridLayout(2,2,10,10);
		botPanel.setLayout(botLayout);
		
		btRanking.setPreferredSize(new Dimension(180,30));
		btCancel.setPreferredSize(new Dimension(180,30));		
		labelThreshold.setPreferredSize(new Dimension(180,30));
		tfThreshold.setPreferredSize(new Dimension(180,30));
		
		botPanel.add(labelThreshold);
		botPanel.add(tfThreshold);
		botPanel.add(btRanking);
		botPanel.add(btCancel);
		btRanking.addActionListener(this);
		btCancel.addActionListener(this);
		
		
		FlowLayout contentLayout = new FlowLayout();
		contentLayout.setVgap(10);
		content.setLayout(contentLayout);
		content.add(topPanel);
		content.add(centPanel);
		content.add(botPanel);
			
		setAlwaysOnTop(true);
		setVisible(true);
		
		// target node list	
		targetNodeSet = new HashSet<String>();
		// non-duplicate set
			
		// Listening to Frame Closing Event
		addWindowListener(new WindowAdapter(){
				public void windowClosing(WindowEvent e){
					// Closing through the window frame resets the flag and the source selection as
					// Cancel does, but leaves the entered fields as they are.
					bCalRelationDialogIsWorking = false;
					rbSource.setSelected(true);	
					dispose();
				}
			});
		bCalRelationDialogIsWorking = false;
		instance = this;
	}

	public static CalRelationDialog getInstance(){
		return instance;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {				
		
		// Cancel Button is pressed 
		if (e.getSource() == btCancel){	
			// After dispose, Cancel falls through to the field cleanup at the end of this method.
			bCalRelationDialogIsWorking = false;
			// close this dialog
			dispose();
		}
		
		// Ranking Button is pressed
		if (e.getSource() == btRanking){
			String sourceNode = lSourceNode.getText();
			Set<String> targetNodes = new HashSet<String>();
			
			// Check the source node
			if(sourceNode.length() < 1){
				JOptionPane.showMessageDialog(null,"Select a source node");
				// Returning early skips the cleanup below, so the user's entries stay in place to
				// be corrected.
				return;
			}
			
			// Check target nodes
			if (targetNodeSet.isEmpty()){
				JOptionPane.showMessageDialog(null,"Select target nodes");
				return;
			}
			
			// Add the target nodes to the set
			for (int i=0;i<litem.getSize();i++){
				// Null entries are skipped and the HashSet merges repeated IDs, so a list of a, b,
				// a ranks a and b.
				if (litem.get(i) != null){
					targetNodes.add((String)litem.get(i));
				}				
			}
			
			// Start to rank
			List<RelationshipStrength> rankingList = frame.getRelationshipStrengthEngineManager().rank_target_nodes_wrt_relationship_strength(sourceNode, targetNodes);
			
			// Read threshold field
			double threshold = -1.0;
			boolean validThreshold = true;
			try{
				// Text such as abc throws NumberFormatException and -0.1 fails the sign test; both
				// lead to the error message, while 0 is accepted.
				threshold = Double.parseDouble(tfThreshold.getText());
				if(threshold < 0.0){
					validThreshold = false;
				}
			}
			catch(Exception ee){
				validThreshold = false;
			}
				
			
			if(!validThreshold){
				// The ranking is already computed at this point; a rejected threshold discards it
				// and keeps the fields for correction.
				JOptionPane.showMessageDialog(null,"Incorrect threshold");
				return;
			}
			
			// The true argument requests a modal ranking dialog; it receives the source ID, the
			// ranked list, this dialog's size and the threshold.
			new RankingDialog(this,true,lSourceNode.getText(),rankingList, getWidth(),getHeight(),threshold);						
		
			
			rbSource.setSelected(true);
		
			// calculatedRelationshipDialog is working
			bCalRelationDialogIsWorking = true;
		}
		
		// Clean fields
		lSourceNode.setText("");
		tfThreshold.setText("0.5");
		targetNodeSet.clear();
		litem.clear();		
	}
}
