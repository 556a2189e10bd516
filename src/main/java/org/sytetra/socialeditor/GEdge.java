package org.sytetra.socialeditor;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class GEdge {
	/** the time at which these individuals first interacted */
	public Timestamp first_interaction = new Timestamp(System.currentTimeMillis());
	/** the time at which these individuals last interacted */
	public Timestamp last_interaction = new Timestamp(System.currentTimeMillis());
	/** the number times these individuals have interacted */
	public long interaction_count = 0;
	/** the trust in this relationship */
	public float trust = (float)0.0;
	
	public String toString(){
		// BigDecimal holds the float's exact binary value, then rounds half up to two places, e.g.
		// 0.125f gives "0.13".
		BigDecimal bd = new BigDecimal(trust);
		String strTrust = bd.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
		
		// The edge label is empty unless trust display is switched on.
		if (SocialEditor.bShowTrust){
			return strTrust;
		}
		
		return "";
	}
}
