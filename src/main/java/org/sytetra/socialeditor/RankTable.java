/*
 * Shows ranked rows in a table whose cells are colored by comparing each row's third column,
 * parsed as a number, with a fixed threshold.
 */
package org.sytetra.socialeditor;

import java.awt.Color;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

class RankTable extends JTable 
{
	private static final long serialVersionUID = -5780374478587076975L;
	private DefaultTableModel data;
	private double threshold;
	
	public RankTable(DefaultTableModel data,double thres) 
	{
		super(data);
		this.data = data;
		this.threshold = thres;
	}
	
	//override cell renderer: rows below the threshold are gray, the others green
    public TableCellRenderer getCellRenderer(int row, int column)
    {
        RankTableRender cell = null;
        double value = -1;
        // The cell in column 2 must hold a String that parses as a double, or this call throws;
        // the row's value decides the renderer for every column.
        value = Double.parseDouble((String) data.getValueAt(row, 2));
        // A value equal to the threshold is not below it, so a row at 0.50 with threshold 0.50 is
        // green.
        if (value < threshold)
        {
        	cell = new RankTableRender(Color.LIGHT_GRAY);
        }
        else
        {
            cell = new RankTableRender(Color.GREEN);
        }
        
        return cell;
    }
}
