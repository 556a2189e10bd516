package org.sytetra.socialeditor;

import edu.uci.ics.jung.algorithms.layout.GraphElementAccessor;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.AbstractGraphMousePlugin;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.functors.MapTransformer;
import org.sytetra.socialfilter.socialnetwork.SocialNetworkManager;

//handles mouse clicks to pick relation nodes or to edit vertices and edges
public class LabelEditingGraphMousePlugin<V, E> extends
		AbstractGraphMousePlugin implements MouseListener {

	protected V vertex;
	protected E edge;
	protected SocialEditor frame;
	public SocialNetworkManager socialNetworkManager = null;

	/**
	 * Create an instance with a default mouse button mask
	 * 
	 * @param frame
	 */
	public LabelEditingGraphMousePlugin(SocialEditor frame) {
		// Defaults to the left mouse button.
		this(frame, MouseEvent.BUTTON1_MASK);
	}

	/**
	 * Create an instance with overridden mask
	 * 
	 * @param frame
	 * @param selectionModifiers
	 */
	public LabelEditingGraphMousePlugin(SocialEditor frame,
			int selectionModifiers) {
		super(selectionModifiers);
		this.frame = frame;
		this.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		// The frame must be non-null, and its manager is read once, here.
		this.socialNetworkManager = frame.socialNetworkManager;

	}

	@SuppressWarnings({ "unchecked", "unused" })
	public void mouseClicked(MouseEvent e) {

		// a single click picks the source or a target node for the relation dialog
		if (e.getModifiers() == modifiers && e.getClickCount() == 1
				&& CalRelationDialog.bCalRelationDialogIsWorking) {
			{
				// The plugin must be installed on a VisualizationViewer, or this cast fails.
				VisualizationViewer<V, E> vv = (VisualizationViewer<V, E>) e
						.getSource();
				GraphElementAccessor<V, E> pickSupport = vv.getPickSupport();

				Transformer<V, String> vs = vv.getRenderContext()
						.getVertexLabelTransformer();

				if (pickSupport != null) {
					if (vs instanceof MapTransformer) {
						final Layout<V, E> layout = vv.getGraphLayout();
						Point2D p = e.getPoint();

						// The vertex is picked at the raw screen point.
						V vertex = pickSupport.getVertex(layout, p.getX(),
								p.getY());
						if (vertex != null) {

							String newLabel = vs.transform(vertex);

							// update the dialog and the data
							CalRelationDialog.getInstance().setEnabled(true);

							// With the source option selected, a click replaces the source label;
							// otherwise the clicked node is added as a target.
							if (CalRelationDialog.getInstance().rbSource
									.isSelected()) {

								CalRelationDialog.getInstance().lSourceNode
										.setText(newLabel);
							} else {
								// check whether target node is source node
								if (newLabel
										.equalsIgnoreCase(CalRelationDialog
												.getInstance().lSourceNode
												.getText())) {

									JOptionPane
											.showMessageDialog(null,
													"The source node cannot be a target node");

									// Returning here and at the duplicate check skips consume(),
									// so the event stays unconsumed.
									return;

								}

								// check whether the node already exists, then
								// insert the node into the target list and
								// into the target set, which tracks the nodes
								// already chosen as targets
								if (CalRelationDialog.getInstance().targetNodeSet
										.contains(newLabel)) {
									JOptionPane
											.showMessageDialog(null,
													"This node already exists in the list");
									return;
								} else {
									// The list and the set are updated together, so the set keeps
									// mirroring the displayed targets.
									CalRelationDialog.getInstance().litem
											.addElement(newLabel);
									CalRelationDialog.getInstance().targetNodeSet
											.add(newLabel);

								}
							}

							return;
						}
					}
				}

				// Only reached when no labelled vertex was hit.
				e.consume();
			}
		}

		// a double click edits the vertex or the edge
		if (e.getModifiers() == modifiers && e.getClickCount() == 2) {
			{
				VisualizationViewer<V, E> vv = (VisualizationViewer<V, E>) e
						.getSource();
				GraphElementAccessor<V, E> pickSupport = vv.getPickSupport();

				Transformer<V, String> vs = vv.getRenderContext()
						.getVertexLabelTransformer();

				if (pickSupport != null) {
					if (vs instanceof MapTransformer) {
						final Layout<V, E> layout = vv.getGraphLayout();
						Point2D p = e.getPoint();

						V vertex = pickSupport.getVertex(layout, p.getX(),
								p.getY());
						if (vertex != null) {

							// edit the node by double clicking on it
							VertexDialog vertexDialog = new VertexDialog(frame,
									true, vertex.toString());
							vertexDialog.setVisible(true);

							return;
						}
					}

					// edit the edge by double clicking on it
					Transformer<E, String> es = vv.getRenderContext()
							.getEdgeLabelTransformer();

					if (es instanceof MapTransformer) {
						Map<E, String> map = ((MapTransformer<E, String>) es)
								.getMap();

						final Layout<V, E> layout = vv.getGraphLayout();
						Point2D p = e.getPoint();
						// The pick support undoes the view transform (zoom) itself, so the edge is
						// picked at the raw screen point, like the vertex above.
						E edge = pickSupport.getEdge(layout, p.getX(),
								p.getY());
						if (edge != null) {

							// the label the edge shows now, put back after the dialog
							String newLabel = map.get(edge);
							V v1 = layout.getGraph().getSource(edge);
							V v2 = layout.getGraph().getDest(edge);
							// Every edge in the graph must be a GEdge, or this cast throws
							// ClassCastException.
							GEdge g = (GEdge) edge;

							EdgeDialog edgeDialog = new EdgeDialog(frame, true,
									v1.toString(), v2.toString(), g);

							edgeDialog.setVisible(true);
							if (newLabel != null) {
								map.put(edge, newLabel);
								vv.repaint();
							}
							return;
						}
					}

				}

				e.consume();
			}
		}
	}

	public void mouseReleased(MouseEvent e) {

	}

	public void mousePressed(MouseEvent e) {

	}

	public void mouseEntered(MouseEvent e) {

	}

	public void mouseExited(MouseEvent e) {

	}
}
