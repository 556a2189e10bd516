/*
 * Shows a directed social network in a Swing window with a JUNG viewer, lets the user edit it with
 * the mouse, and copies nodes and relationships from a SocialNetworkManager into the drawn graph.
 * The constructor wires together the graph, a static layout, the viewer, the editing mouse and a
 * toolbar. Every toolbar button reports to actionPerformed, which calls one action method per
 * button. init must follow construction: initGUI shows the frame and asks the manager to load from
 * its database, then initNodes builds a vertex per node id and an edge per relationship and
 * animates a Kamada-Kawai layout. Load and Save go back to the manager and clear the modified flag
 * only when they succeed. The viewer, mouse, mode box and trust flag are static, so they are
 * shared across instances and reachable from other classes.
 */
package org.sytetra.socialeditor;

import edu.uci.ics.jung.algorithms.layout.AbstractLayout;
import edu.uci.ics.jung.algorithms.layout.KKLayout;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.algorithms.layout.StaticLayout;
import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.EdgeType;
import edu.uci.ics.jung.visualization.GraphZoomScrollPane;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.CrossoverScalingControl;
import edu.uci.ics.jung.visualization.control.ModalGraphMouse;
import edu.uci.ics.jung.visualization.control.ScalingControl;
import edu.uci.ics.jung.visualization.decorators.ToStringLabeller;
import edu.uci.ics.jung.visualization.layout.LayoutTransition;
import edu.uci.ics.jung.visualization.util.Animator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import org.apache.commons.collections15.Factory;
import org.apache.commons.collections15.functors.MapTransformer;
import org.apache.commons.collections15.map.LazyMap;
import org.sytetra.socialfilter.relationshipstrengthengine.RelationshipStrengthEngineManager;
import org.sytetra.socialfilter.socialnetwork.SocialNetworkManager;

/**
 * Social network editor.
 */
public class SocialEditor extends JFrame implements ActionListener
{
	private static final long serialVersionUID = -2023243689258876709L;

	/**
	 * Seeded with 0, so every run places the initial vertices at the same sequence of points.
	 */
	public static Random rand = new Random(0);
	/**
	 * With xStart this gives x in 40..1039; yRange and yStart give y in 40..839 (see
	 * generatePoint).
	 */
	public static int xRange = 1000;
	public static int yRange = 800;
	public static int xStart = 40;
	public static int yStart = 40;
	
	/**
	 * Cleared after a successful load or save; other classes may set it through setModified.
	 */
	private boolean bModified = false;
	
	private JButton btnSave = new JButton("Save");
	private JButton btnLoad = new JButton("Load");
	private JButton help = new JButton("Help");
	private JButton btnAbout = new JButton("About");
	private JToggleButton show = new JToggleButton("Show Trust");
	private JButton btnLayout = new JButton("Layout");
	private JButton btnRank = new JButton("Rank");
	private JButton plus = new JButton("+");
	private JButton minus = new JButton("-");

	private final ScalingControl scaler = new CrossoverScalingControl();
	
    /**
     * Flipped by showTrust; it is static, so code without a reference to the editor can read it.
     */
    public static boolean bShowTrust = false;

    /**
     * Recorded by initGUI only after the frame has been packed and shown, so both stay 0 until
     * then.
     */
    public static int windowWidth;
	public static int windowHeight;

	public Graph<GVertex,GEdge> graph;
	
	public SocialNetworkManager socialNetworkManager;
	public RelationshipStrengthEngineManager relationshipStrengthEngineManager;
	
	public AbstractLayout<GVertex,GEdge> layout;
	
	public static EditingModalGraphMouse<GVertex,GEdge> graphMouse;
	
	public static JComboBox modeBox;

	public static VisualizationViewer<GVertex,GEdge> vv;

	public static SocialEditor instance = null;
	
	private static final String aboutInformation = "<html><h3>SyteTra Social Editor</h3>"+
	"<br>Authors:<br>"+
	"Alex Example, Sam Sample<br>"+
	"Example University<br>"+
	"Example Laboratory<br>"+
	"00000, Example Country<br>"+
	"{alex.example,sam.sample}@university.example<br><br>"+
	"This work was supported in part by the<br>" +
	"French Agence Nationale de la Recherche (ANR)<br>" +
	"under Grant ANR-10-SEGI-013 (SyteTra)" +
	"</html>";
	
	private static final String instructions =
	"<html><h3>All Modes:</h3><ul>"+
	"<li>Right-click an empty area for <b>Create Vertex</b> popup"+
	"<li>Right-click on a Vertex for <b>Delete Vertex</b> popup"+
	"<li>Right-click on an Edge for <b>Delete Edge</b> popup"+
	"<li>Mousewheel scales with a crossover value of 1.0.<p>"+
	"     - scales the graph layout when the combined scale is greater than 1<p>"+
	"     - scales the graph view when the combined scale is less than 1"+
	
	"</ul>"+
	"<h3>Editing Mode:</h3><ul>"+
	"<li>Left-click an empty area to create a new Vertex"+
	"<li>Left-click on a Vertex and drag to another Vertex to create a Directed Edge"+
	"</ul>"+
	"<h3>Picking Mode:</h3><ul>"+
	"<li>Mouse1 on a Vertex selects the vertex"+
	"<li>Mouse1 elsewhere unselects all Vertices"+
	"<li>Mouse1+Shift on a Vertex adds/removes Vertex selection"+
	"<li>Mouse1+drag on a Vertex moves all selected Vertices"+
	"<li>Mouse1+drag elsewhere selects Vertices in a region"+
	"<li>Mouse1+Shift+drag adds selection of Vertices in a new region"+
	"<li>Mouse1 double-click on a vertex or edge allows you to edit the label"+
	"</ul>"+
	"<h3>Transforming Mode:</h3><ul>"+
	"<li>Mouse1+drag pans the graph"+
	"<li>Mouse1+Shift+drag rotates the graph"+
	"<li>Mouse1+CTRL(or Command)+drag shears the graph"+
	"<li>Mouse1 double-click on a vertex or edge allows you to edit the label"+
	"</ul></html>";
	
    public SocialEditor(SocialNetworkManager socialNetworkManager, RelationshipStrengthEngineManager relationshipStrengthEngineManager)
    {
    	
    	this.socialNetworkManager = socialNetworkManager;
    	this.relationshipStrengthEngineManager = relationshipStrengthEngineManager;
    	
		graph = new DirectedSparseGraph<GVertex,GEdge>();

		// Starts with a fixed 600x600 static layout; initNodes sets each vertex position by hand,
		// and a KKLayout is animated in afterwards.
		layout = new StaticLayout<GVertex,GEdge>(graph, new Dimension(600,600));

		vv =  new VisualizationViewer<GVertex,GEdge>(layout);
        vv.setBackground(Color.white);
        // LazyMap computes a label from toString the first time a vertex is painted and caches it
        // in the HashMap; later paints reuse the cached text.
        vv.getRenderContext().setVertexLabelTransformer(MapTransformer.<GVertex,String>getInstance(
                        LazyMap.<GVertex,String>decorate(new HashMap<GVertex,String>(), new ToStringLabeller<GVertex>())));
        vv.getRenderContext().setEdgeLabelTransformer(MapTransformer.<GEdge,String>getInstance(
                LazyMap.<GEdge,String>decorate(new HashMap<GEdge,String>(), new ToStringLabeller<GEdge>())));
		
        // Tooltips share the label transformer, so a vertex's tooltip is the same text as its
        // label.
        vv.setVertexToolTipTransformer(vv.getRenderContext().getVertexLabelTransformer());

        final Container content = getContentPane();
        
        final GraphZoomScrollPane panel = new GraphZoomScrollPane(vv);
        content.add(panel);
        
        final Factory<GVertex> vertexFactory = new VertexFactory();
        final Factory<GEdge> edgeFactory = new EdgeFactory();

        // The mouse gets the editor itself plus the two factories, so vertices and edges drawn by
        // the user are created through VertexFactory and EdgeFactory.
        graphMouse = new EditingModalGraphMouse<GVertex,GEdge>(this,
                vv.getRenderContext(), vertexFactory, edgeFactory);
        
        vv.setGraphMouse(graphMouse);
        vv.addKeyListener(graphMouse.getModeKeyListener());
        // Editing mode is active from the start, so left-clicking creates vertices until the user
        // changes mode in the combo box.
        graphMouse.setMode(ModalGraphMouse.Mode.EDITING);

        help.addActionListener(this);
        btnAbout.addActionListener(this);
        btnSave.addActionListener(this);
        btnLoad.addActionListener(this);
        show.addActionListener(this);
        btnLayout.addActionListener(this);
        btnRank.addActionListener(this);
        plus.addActionListener(this);
        minus.addActionListener(this);
        
		
        JPanel controls = new JPanel();
        controls.add(btnSave);
        controls.add(btnLoad);
        // The combo box comes from the graph mouse, so choosing an entry switches the mouse's
        // mode; it is also stored statically.
        modeBox = graphMouse.getModeComboBox();
        controls.add(modeBox);
        controls.add(show);
        controls.add(btnRank);
        controls.add(btnLayout);
        controls.add(plus);
        controls.add(minus);
        controls.add(help);
        controls.add(btnAbout);
        // The controls sit in one left-aligned row above the graph panel, in the order they were
        // added.
        controls.setLayout(new FlowLayout(FlowLayout.LEFT));
        content.add(controls, BorderLayout.NORTH);
        
        addWindowListener(new FrameListener(this));
        
    }

    /**
     * initGUI must run first: it loads the network from the database, and initNodes only copies
     * what the manager already holds.
     */
    public void init() {
    	
    	initGUI();
    	initNodes();

	}
    
    /**
     * Both branches install a fresh lazy label map, which discards every cached edge label, so the
     * next repaint rebuilds each label from the edge's toString.
     */
    public void showTrust() {
    	
    	if(!bShowTrust) {
    		bShowTrust = true;
    		
	        vv.getRenderContext().setEdgeLabelTransformer(MapTransformer.<GEdge,String>getInstance(
	                LazyMap.<GEdge,String>decorate(new HashMap<GEdge,String>(), new ToStringLabeller<GEdge>())));
    		this.vv.repaint();
    		
    	} else {
    		bShowTrust = false;
    		
	        vv.getRenderContext().setEdgeLabelTransformer(MapTransformer.<GEdge,String>getInstance(
	                LazyMap.<GEdge,String>decorate(new HashMap<GEdge,String>(), new ToStringLabeller<GEdge>())));
    		this.vv.repaint();
    		
    	}
    	
    }
    
    /**
     * Like showTrust but leaves bShowTrust unchanged; it only clears the cached edge labels and
     * repaints.
     */
    public void displayTrust() {
    	
        vv.getRenderContext().setEdgeLabelTransformer(MapTransformer.<GEdge,String>getInstance(
                LazyMap.<GEdge,String>decorate(new HashMap<GEdge,String>(), new ToStringLabeller<GEdge>())));
		this.vv.repaint();
    	
    }

    public void LayoutAction() {
	    // Using the viewer's current layout as initializer makes Kamada-Kawai start from where the
	    // vertices are now rather than from new positions.
	    Layout<GVertex,GEdge> l = new KKLayout(graph);
		
	    // start from current positions
	    l.setInitializer(vv.getGraphLayout());
		l.setSize(vv.getSize());

		// wrap the new layout in a transition that smoothly animates the
		// transition between the two positions, then start the animator
		LayoutTransition<GVertex,GEdge> lt =
		    new LayoutTransition<GVertex,GEdge>(vv, vv.getGraphLayout(), l);

		// The animator moves the vertices step by step from the old layout to the new one, so the
		// viewer shows the motion instead of a jump.
		Animator animator = new Animator(lt);
		
		animator.start();
    	
    }
    
    public void PlusAction() {
		// A factor of 1.1 around the view center; MinusAction uses 1/1.1 (about 0.909), so one
		// press of each returns to the same scale.
		scaler.scale(vv, 1.1f, vv.getCenter());	
    }
    
    public void MinusAction() {
		scaler.scale(vv, 1/1.1f, vv.getCenter());	
    }
    
    public void RankAction() {
    	// Picking mode is set first so clicks made while the dialog is open select vertices rather
    	// than create them.
    	graphMouse.setMode(ModalGraphMouse.Mode.PICKING);
    	CalRelationDialog calDiaInstance = new CalRelationDialog(this, false);
    	// The dialog is non-modal, so this static flag is the only shared signal that a ranking
    	// dialog is currently open.
    	CalRelationDialog.bCalRelationDialogIsWorking = true;
    	calDiaInstance.setVisible(true);
    }
    
    public void loadData() {
    	
    	try {
	    	// The vertices are copied into a list first because removing them from the graph while
	    	// iterating its live vertex collection would disturb the iteration.
	    	List<GVertex> vList = new ArrayList<GVertex>(graph.getVertices());
	    	Set<String> nodes = socialNetworkManager.get_node_ids();
	    	for(int i=0; i<vList.size(); i++) {
	    		graph.removeVertex(vList.get(i));
	    		// Only ids the manager still knows are removed from it; a vertex whose id is not
	    		// in the manager's set is dropped from the graph alone.
	    		if(nodes.contains(vList.get(i).id)) {
	    			socialNetworkManager.remove_node(vList.get(i).id);
	    		}
	    	}
	    	
	    	// If this or any earlier step throws, the exception is printed and shown, and the
	    	// modified flag and graph are left as they were at that point.
	    	socialNetworkManager.load_social_network_from_database();
	    	
	    	setModified(false);
	    	// Rebuilds vertices and edges from the freshly loaded data and animates a new layout.
	    	initNodes();
	    	
    	} catch (Exception e) {
    		e.printStackTrace();
    		JOptionPane.showMessageDialog(vv, "Load failed: " + e.getMessage());
    	}
    	
    }
    
    public void saveData() {
    	
    	try{
    		socialNetworkManager.save_social_network_to_database();
    		
    		// Reached only when the save throws nothing; on failure the flag keeps its value and
    		// the message is shown over the viewer.
    		bModified = false;
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    		JOptionPane.showMessageDialog(vv, "Save failed: " + e.getMessage());
    	}
    	
    }
    
    public void actionPerformed(ActionEvent e) 
    {
    	// Each test compares the event source by identity with one button; only the button that
    	// fired matches, so exactly one action runs per click.
    	if(e.getSource()==this.help) 
    	{
    		JOptionPane.showMessageDialog(vv, instructions);
	    }
    	
        if(e.getSource()==this.btnAbout) 
    	{
    		JOptionPane.showMessageDialog(vv, aboutInformation);
	    }

        if(e.getSource()==this.btnSave) 
    	{
    		saveData();
	    }

        if(e.getSource()==this.btnLoad) 
    	{
    		loadData();
	    }

        if(e.getSource()==this.show) 
    	{
    		showTrust();
	    }

        if(e.getSource()==this.btnLayout) 
    	{
        	LayoutAction();
	    }

        if(e.getSource()==this.btnRank) 
    	{
        	RankAction();
	    }

        if(e.getSource()==this.plus) 
    	{
        	PlusAction();
	    }

        if(e.getSource()==this.minus) 
    	{
        	MinusAction();
	    }
        
    }

    /**
     * Used by the editing mouse when the user creates a vertex; the vertex gets GVertex's
     * no-argument constructor rather than an id from the manager.
     */
    class VertexFactory implements Factory<GVertex> 
    {
        public GVertex create() 
        {
            return new GVertex();
        }
    }

    class EdgeFactory implements Factory<GEdge> 
    {
        public GEdge create() 
        {
            return new GEdge();
        }
    }
    
    public void initGUI() {

        this.setTitle("SyteTra Social Editor");
        this.setDefaultCloseOperation(EXIT_ON_CLOSE);
        // pack sizes the frame to its contents before it is centered with
        // setLocationRelativeTo(null), which needs a final size to center correctly.
        this.pack();
        this.setLocationRelativeTo(null);
        
        try{
        	// A failed load is only printed; the window still opens, and initNodes then finds
        	// whatever nodes the manager holds, possibly none.
        	socialNetworkManager.load_social_network_from_database();
        	
        } catch (Exception e) {
        	e.printStackTrace();
        	
        }
        
        this.setVisible(true);
	    
        SocialEditor.windowWidth = this.getWidth();
        SocialEditor.windowHeight = this.getHeight();

    }
    
    /**
     * nextDouble lies in [0,1), so with nextDouble 0.5 for both axes x = (int)(0.5*1000)+40 = 540
     * and y = (int)(0.5*800)+40 = 440.
     */
    public Point generatePoint() {
    	
    	int ix = (int)(rand.nextDouble()*xRange) + xStart;
    	int iy = (int)(rand.nextDouble()*yRange) + yStart;
    	
    	Point p = new Point(ix, iy);
    	return p;
    	
    }
    
    public void initNodes() {
    	
    	// An empty set skips both passes, but the layout animation below still runs on whatever
    	// the graph holds.
    	Set<String> sourceSet = socialNetworkManager.get_node_ids();
    	HashMap<String, GVertex> id_vertex = new HashMap<String, GVertex>();

    	if(sourceSet.size()!=0) {
    		
	    	Iterator<String> sourceIt = sourceSet.iterator();
	    	
	    	String source = null;
	    	String target = null;
	    	
	    	// First pass: every node gets a vertex and an id-to-vertex entry before any edge is
	    	// made, so the second pass can find both endpoints by id.
	    	while(sourceIt.hasNext()) {
	    		
	    		source = sourceIt.next();
		    	GVertex sVertex = new GVertex(source);
	   	    	graph.addVertex(sVertex);
	   	    	
	   	    	// The random point is taken as a screen point and inverse-transformed into layout
	   	    	// coordinates, so it lands in the same place on screen whatever the current zoom
	   	    	// or pan.
	   	    	layout.setLocation(sVertex, vv.getRenderContext().getMultiLayerTransformer().inverseTransform(this.generatePoint()));
		    	
	   	    	id_vertex.put(source, sVertex);
	    		
	    	}
	    	
	    	sourceIt = sourceSet.iterator();
	    	while(sourceIt.hasNext()) {
	    		
	    		source = sourceIt.next();
	    		
	    		Set<String> targetSet = socialNetworkManager.get_node_ids_of_target_nodes_of_outgoing_relationships(source);
		    	Iterator<String> targetIt = targetSet.iterator();
		    	
		    	while(targetIt.hasNext()) {
		    		
		    		target = targetIt.next();
		    		GEdge edge = new GEdge();

		    		
			    	GVertex sVertex = id_vertex.get(source);
			    	GVertex tVertex = id_vertex.get(target);

			    	// The manager returns interaction times as epoch milliseconds, which Timestamp
			    	// wraps directly; 0 would become the epoch start.
			    	long first_interaction = socialNetworkManager.get_relationship_first_interaction(source, target);
			    	long last_interaction = socialNetworkManager.get_relationship_last_interaction(source, target);
			    	long interaction_count = socialNetworkManager.get_relationship_interaction_count(source, target);
			    	float trust = socialNetworkManager.get_relationship_trust(source, target);
			    	
			    	edge.first_interaction = new Timestamp(first_interaction);
			    	edge.last_interaction = new Timestamp(last_interaction);
			    	edge.interaction_count = interaction_count;
			    	edge.trust = trust;
			    	
			    	// Each relationship becomes a directed edge from the source node's vertex to
			    	// the target node's vertex.
			    	graph.addEdge(edge, sVertex, tVertex, EdgeType.DIRECTED);
			    	
		    	}
	    	}
    	}
    	
	    // Same animated Kamada-Kawai transition as LayoutAction, starting from the random points
	    // just assigned.
	    Layout<GVertex,GEdge> l = new KKLayout(graph);

	    l.setInitializer(vv.getGraphLayout());
		l.setSize(vv.getSize());

		// wrap the new layout in a transition that smoothly animates the
		// transition between the two positions, then start the animator
		LayoutTransition<GVertex,GEdge> lt =
		    new LayoutTransition<GVertex,GEdge>(vv, vv.getGraphLayout(), l);

		Animator animator = new Animator(lt);
		
		animator.start();
    	
    }
    
    /**
     * Starts the editor on the database at the JDBC URL given as the first argument, else on
     * ./socialnetwork.
     */
    public static void main(String[] args) {
    	// With no argument the manager opens the H2 database file socialnetwork in the working
    	// directory.
    	SocialNetworkManager manager = new SocialNetworkManager(args.length > 0 ? args[0] : "jdbc:h2:./socialnetwork");
    	new SocialEditor(manager, new RelationshipStrengthEngineManager(manager)).init();
    }
    
    public SocialNetworkManager getSocialNetworkManager() {
    	
    	return this.socialNetworkManager;
    	
    }
    
    public RelationshipStrengthEngineManager getRelationshipStrengthEngineManager() {
    	
    	return this.relationshipStrengthEngineManager;
    	
    }

    public boolean getModified() {
    	
    	return this.bModified;
    	
    }
    
    public void setModified(boolean modified) {
    	
    	this.bModified = modified;
    	
    }
	
}
