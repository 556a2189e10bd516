package org.sytetra.socialeditor;

import java.awt.Color;

import javax.swing.table.DefaultTableCellRenderer;

/** shows a ranking cell's text on the given background colour */
class RankTableRender extends DefaultTableCellRenderer
{
	private static final long serialVersionUID = 1L;

	public RankTableRender(Color background)
	{
		setBackground(background);
	}
}
