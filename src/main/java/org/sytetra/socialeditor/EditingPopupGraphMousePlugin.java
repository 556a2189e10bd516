package org.sytetra.socialeditor;

import edu.uci.ics.jung.algorithms.layout.GraphElementAccessor;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.AbstractPopupGraphMousePlugin;
import edu.uci.ics.jung.visualization.picking.PickedState;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.apache.commons.collections15.Factory;
import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.functors.MapTransformer;
import org.sytetra.socialfilter.socialnetwork.SocialNetworkManager;

/**
 * Right-click popup editing plugin; has additional support
 * for creating vertices when the user right-clicks in empty space.
 *
 * @param <V> Vertex Type
 * @param <E> Edge Type
 */
public class EditingPopupGraphMousePlugin<V,E> extends AbstractPopupGraphMousePlugin {


	/**
	 * Vertices are cast to GVertex throughout, so the vertex factory must produce GVertex objects.
	 */
	protected Factory<V> vertexFactory;
	protected Factory<E> edgeFactory;
	protected SocialEditor frame;
	public SocialNetworkManager socialNetworkManager = null;

    /**
     * Creates an instance with the specified factories for vertex
     * and edge creation.
     * @param frame the editor whose social network is edited
     * @param vertexFactory the factory used to create vertices
     * @param edgeFactory the factory used to create edges
     */
    public EditingPopupGraphMousePlugin(SocialEditor frame,
            Factory<V> vertexFactory,
            Factory<E> edgeFactory) {
        this.frame = frame;
        this.vertexFactory = vertexFactory;
        this.edgeFactory = edgeFactory;
        // The manager is read once here; a later replacement on the frame is not seen by this
        // plugin.
        socialNetworkManager = frame.socialNetworkManager;
    }
    
    /**
     * If this event is over a vertex, pop up a menu to
     * allow deletion; if this event is over an edge, pop
     * up a menu to allow deletion, else pop up a menu
     * to create a new vertex at the event location.
     * @param e MouseEvent
     */
    @Override
    protected void handlePopup(MouseEvent e) {
        final VisualizationViewer<V,E> vv =
                (VisualizationViewer<V,E>)e.getSource();
        final Layout<V,E> layout = vv.getGraphLayout();
        final Graph<V,E> graph = layout.getGraph();
        final Point2D p = e.getPoint();
        // Picking uses the raw view point; the new vertex location goes through the inverse
        // transform in createNode.
        
        GraphElementAccessor<V,E> pickSupport = vv.getPickSupport();
        if(pickSupport != null) {
            
            final V vertex = pickSupport.getVertex(layout, p.getX(), p.getY());      
            final E edge = pickSupport.getEdge(layout, p.getX(), p.getY());
            final PickedState<V> pickedVertexState = vv.getPickedVertexState();
            final PickedState<E> pickedEdgeState = vv.getPickedEdgeState();
            
            JPopupMenu popup = new JPopupMenu();
            // A vertex under the pointer takes precedence over an edge there.
            if(vertex != null) {
                popup.add(new AbstractAction("Delete Node") {
                    public void actionPerformed(ActionEvent e) {
                        // Unpicked before removal so the picked state does not keep a removed
                        // vertex.
                        pickedVertexState.pick(vertex, false);
                        graph.removeVertex(vertex);
                        vv.repaint();
                        // remove from the social network
                        socialNetworkManager.remove_node(vertex.toString());
                        frame.setModified(true);
                    }
                });
            } else if(edge != null) {

                popup.add(new AbstractAction("Delete Relationship") {
                    public void actionPerformed(ActionEvent e) {
                        pickedEdgeState.pick(edge, false);
                        // Endpoints are read before removeEdge, after which the graph no longer
                        // reports them for this edge.
                        GVertex source = (GVertex) graph.getSource(edge);
                        GVertex target = (GVertex) graph.getDest(edge);
                        graph.removeEdge(edge);
                        vv.repaint();
                        // remove from the social network
                        socialNetworkManager.remove_relationship(source.id, target.id);
                        frame.setModified(true);
                    }
                });

            } else {

                popup.add(new AbstractAction("Create Node") {
                    public void actionPerformed(ActionEvent e) {
                        createNode(vv, p);
                    }
                });
            }
            if(popup.getComponentCount() > 0) {
                popup.show(vv, e.getX(), e.getY());
            }
        }
    }

    /**
     * Adds a vertex at the view point p and asks for its Node ID, as the Create Node popup and
     * a left-click in Editing mode do.
     * @param vv the viewer whose graph gets the vertex
     * @param p the view point
     */
    public void createNode(final VisualizationViewer<V,E> vv, final Point2D p) {
        final Layout<V,E> layout = vv.getGraphLayout();
        final Graph<V,E> graph = layout.getGraph();
        String newLabel = null;
        // The vertex is added and shown before an ID is asked for, and removed
        // again if no ID is given.
        V newVertex = vertexFactory.create();
        graph.addVertex(newVertex);                       
        layout.setLocation(newVertex,
                vv.getRenderContext().getMultiLayerTransformer().inverseTransform(p));
        vv.repaint();
        
        boolean duplicated = false;
        
        newLabel = JOptionPane.showInputDialog("Node ID");
        // ask again until the ID is not used by any vertex
        do{
     	   duplicated =false;
     	   GVertex itVertex = null;                   
            Iterator<V> it = graph.getVertices().iterator();         
            
            if (newLabel == null){                        	  
         	   newLabel = JOptionPane.showInputDialog("Enter Node ID.");
            }
            
            while(it.hasNext()){
              itVertex = (GVertex)it.next();                    	  
         	 if(itVertex.id.equalsIgnoreCase(newLabel)){
         		 duplicated = true;
         		 break;
         	 }                    
            }
            
            if (duplicated){
         	   newLabel = JOptionPane.showInputDialog("This Node ID already exists. Enter another Node ID.");                        	   
            }   
        }while(duplicated);
         
        if(newLabel == null){
     	   graph.removeVertex(newVertex);
     	   vv.repaint();
        }else{
     	   
     	   GVertex node = (GVertex)newVertex;
            
            node.id = newLabel;
            
            
            Transformer<V,String> vs =
                vv.getRenderContext().getVertexLabelTransformer();
            // Requires the vertex label transformer to be a MapTransformer; any
            // other type fails this cast.
            Map<V,String> map = ((MapTransformer<V,String>)vs).getMap();
            map.put(newVertex, newLabel);
            vv.repaint();
            // add the node to the social network
            socialNetworkManager.add_node(node.id);
            frame.setModified(true);
        }
    }
}
