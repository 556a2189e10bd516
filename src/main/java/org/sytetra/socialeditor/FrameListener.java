package org.sytetra.socialeditor;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

/** Handle close events for the main window */
class FrameListener extends WindowAdapter{
	private SocialEditor frame;
	public FrameListener(SocialEditor frame){
		this.frame = frame;
	}
	public void windowClosing(WindowEvent e){
		if (frame.getModified()){
			final int rc = JOptionPane.showConfirmDialog(null , "Do you want to save?", "Message",
					JOptionPane.YES_NO_OPTION);
			// Yes
			if(rc == 0){
				try{
					frame.getSocialNetworkManager().save_social_network_to_database();					
				}
				catch(Exception ee){
					// A failed save is printed and shown before the application ends.
					ee.printStackTrace();
					JOptionPane.showMessageDialog(null, "Save failed: " + ee.getMessage());
				}
				
			}
			// No
			else if(rc == 1){
				System.exit(0);			
			}			
		}
		else{
			System.exit(0);
		}
	}
} /* FrameListener */
