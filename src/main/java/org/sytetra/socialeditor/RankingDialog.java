/*
 * Builds and shows a dialog listing relationship strengths from a source node in a ranked,
 * color-coded table. The constructor converts the ranking list to string rows with getRankings,
 * wraps them in a RankTable that colors each row against the threshold, and puts the source node
 * name above it. Closing the window sets CalRelationDialog.bCalRelationDialogIsWorking back to
 * true, which lets single clicks in the graph pick nodes again.
 */
package org.sytetra.socialeditor;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;

import org.sytetra.socialfilter.relationshipstrengthengine.RelationshipStrength;

public class RankingDialog extends JDialog implements ActionListener 
{  
	private static final long serialVersionUID = 7766150017858729817L;
	public JLabel lSourceNode = new JLabel("Source Node ");
	public JLabel lSelectedNode = new JLabel("");
	public RankTable table;
	/**
	 * The screen size is read once, when the class loads.
	 */
	public static double width = Toolkit.getDefaultToolkit().getScreenSize().getWidth();
	public static double height = Toolkit.getDefaultToolkit().getScreenSize().getHeight();
	
	public RankingDialog(Dialog owner, boolean modal,String source,List<RelationshipStrength> ranking, int x,int y,double threshold)
	{
		super(owner, modal);
		setTitle("Rank Relationships according to Strength");
		setSize(400, 200);
		// The dialog is placed 25 pixels in from the right edge of the editor window and lifted
		// above its bottom edge by its own height, y and a 25-pixel margin.
		setLocation(SocialEditor.windowWidth - getWidth() - 25, SocialEditor.windowHeight - getHeight() - y - 25);
		setResizable(false);

		Object title[] = {"Rank", "Target Node" ,"Strength"};
		
		//GET RANKING AND SHOW THEM IN THE TABLE
		String rankings[][] = getRankings(ranking);
		DefaultTableModel model = new DefaultTableModel(rankings,title);
		table = new RankTable(model,threshold);
		lSourceNode.setText(lSourceNode.getText());
		lSelectedNode.setText(source);
		
		JPanel topPanel = new JPanel();
		topPanel.setBorder(new EmptyBorder(10,10,5,10));
		Border border = LineBorder.createGrayLineBorder();
		lSelectedNode.setBorder(border);
		topPanel.setLayout(new GridLayout(1,2));
		topPanel.add(lSourceNode);
		topPanel.add(lSelectedNode);
		JScrollPane scroll = new JScrollPane(table);
		scroll.setBorder(new EmptyBorder(5,10,10,10));
		
		// Disabling the table stops the user from selecting or editing the ranking.
		table.setEnabled(false);
		Container c = getContentPane();
		c.setLayout(new BorderLayout(10,10));
		c.add(topPanel, BorderLayout.NORTH);
		c.add(scroll);
		
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				// The flag is restored before dispose, so picking in the graph resumes as soon as
				// this dialog goes away.
				CalRelationDialog.bCalRelationDialogIsWorking = true;
				dispose();
			}
		});
		// A modal dialog blocks here until it closes, so the listener is added first.
		setVisible(true);
	}
	
	public String[][] getRankings(List<RelationshipStrength> ranking)
	{
		// An empty ranking gives a table with headers and no rows.
		String[][] rankings=new String[ranking.size()][];
		for(int i=0;i<ranking.size();i++)
		{
			RelationshipStrength relationshipStrength = ranking.get(i);
			rankings[i]=new String[3];
			// Ranks are 1-based and follow the list order, so the list must already be sorted by
			// strength.
			rankings[i][0]=String.valueOf(i+1);
			rankings[i][1]=relationshipStrength.getTargetNodeId();
		
			// A strength of 0.6667 is rounded half-up to scale 2 and becomes "0.67", which
			// RankTable later parses back as a double.
			BigDecimal bd = new BigDecimal(relationshipStrength.getStrength()); 
			// round to two decimal places
		   bd = bd.setScale(2,BigDecimal.ROUND_HALF_UP); 
		   rankings[i][2] = bd.toString();
		}
		return rankings;
	}

	public void actionPerformed(ActionEvent e) 
	{
		
	}
}
