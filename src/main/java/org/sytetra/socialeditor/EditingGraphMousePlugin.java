package org.sytetra.socialeditor;

import edu.uci.ics.jung.algorithms.layout.GraphElementAccessor;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.EdgeType;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.AbstractGraphMousePlugin;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import org.apache.commons.collections15.Factory;

/**
 * Editing mode: a left-click on an empty area creates a node; a press on a vertex, dragged and
 * released on another vertex, creates a directed relationship and opens its settings.
 *
 * @param <V> Vertex Type
 * @param <E> Edge Type
 */
public class EditingGraphMousePlugin<V,E> extends AbstractGraphMousePlugin implements MouseListener {

	/** set by EdgeDialog: true when the new relationship was cancelled */
	public static boolean edgeCanceled = false;

	protected SocialEditor frame;
	protected Factory<E> edgeFactory;
	/** creates nodes as the right-click Create Node does */
	protected EditingPopupGraphMousePlugin<V,E> popupPlugin;
	protected V startVertex;

	public EditingGraphMousePlugin(SocialEditor frame, Factory<E> edgeFactory, EditingPopupGraphMousePlugin<V,E> popupPlugin) {
		super(MouseEvent.BUTTON1_MASK);
		this.frame = frame;
		this.edgeFactory = edgeFactory;
		this.popupPlugin = popupPlugin;
		this.cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	}

	@SuppressWarnings("unchecked")
	public void mousePressed(MouseEvent e) {
		if (checkModifiers(e)) {
			VisualizationViewer<V,E> vv = (VisualizationViewer<V,E>) e.getSource();
			GraphElementAccessor<V,E> pickSupport = vv.getPickSupport();
			startVertex = pickSupport.getVertex(vv.getGraphLayout(), e.getX(), e.getY());
			if (startVertex == null) {
				popupPlugin.createNode(vv, e.getPoint());
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void mouseReleased(MouseEvent e) {
		if (checkModifiers(e) && startVertex != null) {
			VisualizationViewer<V,E> vv = (VisualizationViewer<V,E>) e.getSource();
			Graph<V,E> graph = vv.getGraphLayout().getGraph();
			V vertex = vv.getPickSupport().getVertex(vv.getGraphLayout(), e.getX(), e.getY());
			V source = startVertex;
			startVertex = null;
			if (vertex != null && vertex != source && graph.findEdge(source, vertex) == null) {
				E edge = edgeFactory.create();
				graph.addEdge(edge, source, vertex, EdgeType.DIRECTED);
				vv.repaint();
				// the modal dialog stores the relationship on OK
				new EdgeDialog(frame, true, source.toString(), vertex.toString(), (GEdge) edge).setVisible(true);
				if (edgeCanceled) {
					graph.removeEdge(edge);
					vv.repaint();
				}
			}
		}
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}
}
