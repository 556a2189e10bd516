/*
 * Runs the real editor end to end, each test on a new database seeded with the same network. Mouse
 * events go straight to the viewer at points computed on the event thread when sent, so they
 * follow the current layout and zoom. act posts work without blocking, so a modal dialog it opens
 * does not stall the test; dialog, click and answer poll the open windows to find and press
 * controls. waitFor gives each check about ten seconds. Static editor state such as the viewer and
 * mode box is shared, so start resets the static flags a test can change.
 */
package org.sytetra.socialeditor;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.uci.ics.jung.algorithms.layout.KKLayout;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.algorithms.layout.LayoutDecorator;
import edu.uci.ics.jung.graph.util.EdgeType;
import edu.uci.ics.jung.visualization.Layer;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.ModalGraphMouse.Mode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.security.Permission;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.sytetra.socialfilter.socialnetwork.SocialNetworkManager;
import org.sytetra.socialfilter.socialnetwork.SocialNetworkManagerTest;

/**
 * Starts the editor with main on a throwaway database holding a->b, a->c, b->c and d, and drives
 * it as a user does; modal dialogs are answered from the test thread.
 */
public class SocialEditorTest {

	/**
	 * Used both as event modifiers and, in mouse, to choose the button and the popup trigger.
	 */
	private static final int LEFT = InputEvent.BUTTON1_MASK;
	private static final int RIGHT = InputEvent.BUTTON3_MASK;

	private String url;
	private SocialEditor editor;
	private SocialNetworkManager manager;
	private VisualizationViewer<GVertex,GEdge> vv;

	@Before
	public void start() throws Exception {
		// A new database for each test keeps one test's saves out of the next.
		url = SocialNetworkManagerTest.newDatabase();
		SocialNetworkManagerTest.example(url).save_social_network_to_database();
		// These static flags keep their values across tests in one JVM, so they are reset before
		// main runs.
		SocialEditor.bShowTrust = false;
		CalRelationDialog.bCalRelationDialogIsWorking = false;
		SocialEditor.main(new String[] {url});
		vv = SocialEditor.vv;
		// The frame is reached through the viewer, which main stores in a static field.
		editor = (SocialEditor) SwingUtilities.getWindowAncestor(vv);
		manager = editor.getSocialNetworkManager();
		// the start's animation hands the vertices to a KKLayout when it ends
		waitFor(() -> layout() instanceof KKLayout);
	}

	@After
	public void stop() throws Exception {
		// Disposing every window also closes dialogs a failed test left open.
		onEdt(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
		});
	}

	// ---- the jobs

	@Test
	public void startShowsTheNetworkOfTheDatabase() {
		// Compared as sets because the graph's vertex order is not fixed.
		assertEquals(new HashSet<String>(asList("a", "b", "c", "d")), ids());
		assertEquals(3, editor.graph.getEdgeCount());
		GEdge ab = edge("a", "b");
		assertEquals(EdgeType.DIRECTED, editor.graph.getEdgeType(ab));
		assertEquals(1000, ab.first_interaction.getTime());
		assertEquals(5000, ab.last_interaction.getTime());
		assertEquals(10, ab.interaction_count);
		assertEquals(0.8f, ab.trust, 0);
		assertEquals("a", vv.getRenderContext().getVertexLabelTransformer().transform(vertex("a")));
	}

	@Test
	public void createNodeAsksAgainForAUsedOrEmptyId() throws Exception {
		// Editing is the starting mode, where a left press on empty space creates a node.
		mouse(MouseEvent.MOUSE_PRESSED, empty(), LEFT, 1);
		// The test expects "A" to count as used while "a" exists, and an empty answer gets the
		// same repeated prompt.
		answer("Node ID", "A");
		answer("This Node ID already exists", "");
		answer("This Node ID already exists", "e");
		assertEquals("e", vv.getRenderContext().getVertexLabelTransformer().transform(vertex("e")));
		assertTrue(manager.get_node_ids().contains("e"));
		assertTrue(editor.getModified());
	}

	@Test
	public void createNodeCancelledRemovesTheVertex() throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, empty(), RIGHT, 1);
		click(null, "Create Node");
		// The first Cancel only leads to a second prompt; the second Cancel drops the new vertex.
		answer("Node ID", null);
		answer("Enter Node ID.", null);
		assertEquals(4, editor.graph.getVertexCount());
		assertEquals(4, manager.get_node_ids().size());
		assertFalse(editor.getModified());
	}

	@Test
	public void deleteNode() throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, at("a"), RIGHT, 1);
		click(null, "Delete Node");
		assertNull(vertex("a"));
		assertFalse(manager.get_node_ids().contains("a"));
		// Deleting a also drops a->b, and a was b's only source.
		assertEquals(Set.of(), manager.get_node_ids_of_source_nodes_of_incoming_relationships("b"));
		assertTrue(editor.getModified());
	}

	@Test
	public void dragFromVertexToVertexCreatesARelationship() throws Exception {
		// d has no relationships, so d->a is new and the settings dialog opens.
		mouse(MouseEvent.MOUSE_PRESSED, at("d"), LEFT, 1);
		mouse(MouseEvent.MOUSE_RELEASED, at("a"), LEFT, 1);
		EdgeDialog settings = (EdgeDialog) dialog("Relationship Settings");
		// A trust of 2 is rejected and the dialog stays open for corrected input.
		onEdt(() -> settings.tfTrust.setText("2"));
		click(settings, "OK");
		click(dialog("Incorrect input"), "OK");
		assertTrue(settings.isShowing());
		onEdt(() -> {
			settings.tfTrust.setText("0.7");
			settings.tfInteractionCount.setText("4");
		});
		click(settings, "OK");
		// Checks that OK updates both the graph's edge and the manager.
		assertEquals(4, edge("d", "a").interaction_count);
		assertEquals(4, manager.get_relationship_interaction_count("d", "a"));
		assertEquals(0.7f, manager.get_relationship_trust("d", "a"), 0);
		assertTrue(editor.getModified());
	}

	@Test
	public void aCancelledOrClosedNewRelationshipIsRemoved() throws Exception {
		// The second pass works only if the first removed d->a, since no edge is created where one
		// already exists.
		for (boolean close : new boolean[] {false, true}) {
			mouse(MouseEvent.MOUSE_PRESSED, at("d"), LEFT, 1);
			mouse(MouseEvent.MOUSE_RELEASED, at("a"), LEFT, 1);
			Window settings = dialog("Relationship Settings");
			if (close) {
				act(() -> settings.dispatchEvent(new WindowEvent(settings, WindowEvent.WINDOW_CLOSING)));
			} else {
				click(settings, "Cancel");
			}
			assertNull(edge("d", "a"));
		}
		assertEquals(Set.of(), manager.get_node_ids_of_target_nodes_of_outgoing_relationships("d"));
		assertFalse(editor.getModified());
	}

	@Test
	public void doubleClickOnAnEdgeEditsTheRelationship() throws Exception {
		// Turns on trust labels so the edited trust can be checked on the edge label.
		click(editor, "Show Trust");
		mode(Mode.PICKING);
		mouse(MouseEvent.MOUSE_CLICKED, onEdge("a", "b"), LEFT, 2);
		EdgeDialog settings = (EdgeDialog) dialog("Relationship Settings");
		// a and b both point to c, so one mutual node.
		assertEquals("1", settings.lMutualNodesCount.getText());
		assertEquals(new Timestamp(1000).toString(), settings.tfFirstInteraction.getText());
		assertEquals("10", settings.tfInteractionCount.getText());
		onEdt(() -> settings.tfTrust.setText("0.25"));
		click(settings, "OK");
		assertEquals(0.25f, manager.get_relationship_trust("a", "b"), 0);
		assertEquals("0.25", vv.getRenderContext().getEdgeLabelTransformer().transform(edge("a", "b")));
		assertTrue(editor.getModified());
		// zoomed out, the view transform scales the picture too
		for (int i = 0; i < 5; i++) {
			// onEdge reads the positions when the event is sent, so it finds the edge again after
			// zooming out.
			click(editor, "-");
		}
		mouse(MouseEvent.MOUSE_CLICKED, onEdge("a", "b"), LEFT, 2);
		click(dialog("Relationship Settings"), "Cancel");
	}

	@Test
	public void deleteRelationship() throws Exception {
		// A right press is a popup trigger, so the popup menu opens on the edge.
		mouse(MouseEvent.MOUSE_PRESSED, onEdge("a", "b"), RIGHT, 1);
		click(null, "Delete Relationship");
		assertNull(edge("a", "b"));
		assertEquals(Set.of("c"), manager.get_node_ids_of_target_nodes_of_outgoing_relationships("a"));
		assertTrue(editor.getModified());
	}

	@Test
	public void doubleClickOnAVertexShowsItsProperties() throws Exception {
		mode(Mode.TRANSFORMING);
		// Transforming mode still has the label-editing plugin, so the double-click shows
		// properties.
		mouse(MouseEvent.MOUSE_CLICKED, at("a"), LEFT, 2);
		assertEquals(asList("Node ID", "a", "Outgoing Relationships", "2", "Incoming Relationships", "0",
				"Highest Interaction Count", "10", "Last Interaction", new Timestamp(5000).toString(),
				"Earliest Last Interaction", new Timestamp(3000).toString(),
				"Latest First Interaction", new Timestamp(2000).toString(),
				"First Interaction", new Timestamp(1000).toString()), labels(dialog("Node Properties")));
	}

	@Test
	public void showTrustTogglesTheEdgeLabels() throws Exception {
		click(editor, "Show Trust");
		// Trust 0.8 is shown with two decimals.
		assertEquals("0.80", vv.getRenderContext().getEdgeLabelTransformer().transform(edge("a", "b")));
		click(editor, "Show Trust");
		assertEquals("", vv.getRenderContext().getEdgeLabelTransformer().transform(edge("a", "b")));
	}

	@Test
	public void saveReplacesTheDatabase() throws Exception {
		// Swing and manager state are changed on the event thread.
		onEdt(() -> {
			manager.remove_node("d");
			editor.setModified(true);
		});
		click(editor, "Save");
		// stored reads a new manager from the database, so this checks the tables rather than
		// memory.
		assertEquals(Set.of("a", "b", "c"), stored().get_node_ids());
		assertFalse(editor.getModified());
	}

	@Test
	public void loadDropsUnsavedChanges() throws Exception {
		onEdt(() -> {
			// Removed from both the graph and the manager, as an unsaved edit would be.
			editor.graph.removeVertex(vertex("a"));
			manager.remove_node("a");
			editor.setModified(true);
		});
		click(editor, "Load");
		assertEquals(new HashSet<String>(asList("a", "b", "c", "d")), ids());
		assertEquals(3, editor.graph.getEdgeCount());
		// Load restored a's relationships along with the node.
		assertEquals(Set.of("b", "c"), manager.get_node_ids_of_target_nodes_of_outgoing_relationships("a"));
		assertFalse(editor.getModified());
	}

	@Test
	public void closeAsksToSaveOnlyWhenModified() throws Exception {
		// Catches System.exit so the editor's exit on close does not end the test run.
		ExitTrap exits = new ExitTrap();
		System.setSecurityManager(exits);
		try {
			// Unmodified, the close exits at once without asking.
			close();
			assertEquals(1, exits.count);

			onEdt(() -> {
				manager.remove_node("d");
				editor.setModified(true);
			});
			close();
			// No exits without saving; the trapped exit leaves the editor open and still modified,
			// so the next close asks again.
			click(dialog("Do you want to save?"), "No");
			assertEquals(2, exits.count);
			assertTrue(stored().get_node_ids().contains("d"));

			close();
			// Yes saves before exiting, so d is gone from the tables.
			click(dialog("Do you want to save?"), "Yes");
			assertEquals(3, exits.count);
			assertFalse(stored().get_node_ids().contains("d"));
		} finally {
			System.setSecurityManager(null);
		}
	}

	@Test
	public void rankListsTheTargetsStrongestFirst() throws Exception {
		click(editor, "Rank");
		CalRelationDialog rank = (CalRelationDialog) dialog("Rank Relationships according to Strength");
		// Opening Rank switches the editor to Picking, so clicks on vertices select nodes.
		assertEquals(Mode.PICKING, SocialEditor.modeBox.getSelectedItem());
		// With the dialog open, the first clicked vertex becomes the source.
		mouse(MouseEvent.MOUSE_CLICKED, at("a"), LEFT, 1);
		click(rank, "Select Target Nodes");
		// Targets are clicked out of order; the ranking sorts them by strength.
		for (String target : new String[] {"d", "c", "b"}) {
			mouse(MouseEvent.MOUSE_CLICKED, at(target), LEFT, 1);
		}
		click(rank, "OK");
		RankingDialog ranking = (RankingDialog) waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof RankingDialog && window.isShowing()) {
					return window;
				}
			}
			return null;
		});
		// For b: trust 0.8, frequency 10/10, recency (5000-3000)/(5000-3000), longevity
		// (2000-1000)/(2000-1000) and mutuality 1/1 give (0.8+1+1+1+1)/5 = 0.96; d has no
		// relationship from a, so 0.
		String[][] rows = {{"1", "b", "0.96"}, {"2", "c", "0.18"}, {"3", "d", "0.00"}};
		// Only the top-ranked row is expected in green.
		Color[] backgrounds = {Color.GREEN, Color.LIGHT_GRAY, Color.LIGHT_GRAY};
		assertEquals(rows.length, ranking.table.getRowCount());
		for (int row = 0; row < rows.length; row++) {
			for (int column = 0; column < 3; column++) {
				assertEquals(rows[row][column], ranking.table.getValueAt(row, column));
			}
			// prepareRenderer applies the renderer to the cell, giving the background actually
			// drawn.
			Component cell = ranking.table.prepareRenderer(ranking.table.getCellRenderer(row, 1), row, 1);
			assertEquals(backgrounds[row], cell.getBackground());
		}
		// Closing must dispose the ranking dialog, not just hide it.
		act(() -> ranking.dispatchEvent(new WindowEvent(ranking, WindowEvent.WINDOW_CLOSING)));
		assertFalse(ranking.isDisplayable());
	}

	@Test
	public void rankRefusesMissingOrRepeatedNodesAndABadThreshold() throws Exception {
		click(editor, "Rank");
		CalRelationDialog rank = (CalRelationDialog) dialog("Rank Relationships according to Strength");
		// OK without a source is refused with a message.
		click(rank, "OK");
		click(dialog("Select a source node"), "OK");
		mouse(MouseEvent.MOUSE_CLICKED, at("a"), LEFT, 1);
		click(rank, "OK");
		click(dialog("Select target nodes"), "OK");

		click(rank, "Select Target Nodes");
		// Clicking the source while picking targets is refused.
		mouse(MouseEvent.MOUSE_CLICKED, at("a"), LEFT, 1);
		click(dialog("The source node cannot be a target node"), "OK");
		mouse(MouseEvent.MOUSE_CLICKED, at("b"), LEFT, 1);
		// The second click on b is refused, so the list holds b once.
		mouse(MouseEvent.MOUSE_CLICKED, at("b"), LEFT, 1);
		click(dialog("This node already exists in the list"), "OK");
		assertEquals(1, CalRelationDialog.litem.getSize());

		// Both a negative and a non-numeric threshold are rejected.
		for (String threshold : new String[] {"-0.1", "x"}) {
			onEdt(() -> rank.tfThreshold.setText(threshold));
			click(rank, "OK");
			click(dialog("Incorrect threshold"), "OK");
		}
		// The refusals leave the chosen source in place.
		assertEquals("a", rank.lSourceNode.getText());
	}

	@Test
	public void layoutAnimatesIntoANewKKLayout() throws Exception {
		Layout<GVertex,GEdge> before = layout();
		click(editor, "Layout");
		// Done only once a different KKLayout instance has replaced the old one.
		waitFor(() -> layout() instanceof KKLayout && layout() != before);
	}

	@Test
	public void zoomButtonsAndTheWheelInEveryMode() throws Exception {
		// Each button multiplies or divides the scale by 1.1, so one of each returns to 1.
		click(editor, "+");
		assertEquals(1.1, scale(), 1e-6);
		click(editor, "-");
		assertEquals(1.0, scale(), 1e-6);
		for (Mode mode : new Mode[] {Mode.EDITING, Mode.PICKING, Mode.TRANSFORMING}) {
			mode(mode);
			double before = scale();
			// One unit of wheel rotation is expected to scale in by 1.1 in whichever mode is set.
			act(() -> vv.dispatchEvent(new MouseWheelEvent(vv, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0,
					10, 10, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1)));
			assertEquals(before * 1.1, scale(), 1e-6);
		}
	}

	@Test
	public void eachModeInstallsItsMouseActions() throws Exception {
		mode(Mode.PICKING);
		// A press and release on a vertex picks it in Picking mode.
		mouse(MouseEvent.MOUSE_PRESSED, at("a"), LEFT, 1);
		mouse(MouseEvent.MOUSE_RELEASED, at("a"), LEFT, 1);
		assertTrue(vv.getPickedVertexState().isPicked(vertex("a")));

		mode(Mode.TRANSFORMING);
		Point2D from = empty().get();
		double x = vv.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.LAYOUT).getTranslateX();
		mouse(MouseEvent.MOUSE_PRESSED, () -> from, LEFT, 1);
		mouse(MouseEvent.MOUSE_DRAGGED, () -> new Point2D.Double(from.getX() + 30, from.getY()), LEFT, 1);
		mouse(MouseEvent.MOUSE_RELEASED, () -> new Point2D.Double(from.getX() + 30, from.getY()), LEFT, 1);
		// The 30-pixel drag maps to a 30-unit translation because the scale is still at its
		// starting value of 1.
		assertEquals(x + 30, vv.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.LAYOUT).getTranslateX(), 1e-6);

		mode(Mode.EDITING);
		// a->b exists but b->a does not, so this drag opens the settings dialog.
		mouse(MouseEvent.MOUSE_PRESSED, at("b"), LEFT, 1);
		mouse(MouseEvent.MOUSE_RELEASED, at("a"), LEFT, 1);
		dialog("Relationship Settings");
	}

	@Test
	public void helpAndAboutShowTheirTexts() throws Exception {
		click(editor, "Help");
		// The texts are HTML, so the dialogs are matched by label prefix.
		click(dialog("<html><h3>All Modes:"), "OK");
		click(editor, "About");
		click(dialog("<html><h3>SyteTra Social Editor"), "OK");
	}

	// ---- driving the editor

	/** counts the calls of System.exit and keeps the test run going */
	private static class ExitTrap extends SecurityManager {
		/**
		 * volatile because checkExit runs on the event thread while the test thread reads the
		 * count.
		 */
		volatile int count = 0;

		@Override
		public void checkPermission(Permission permission) {
		}

		@Override
		public void checkExit(int status) {
			count++;
			// Throwing blocks the exit, so the JVM keeps running after the call.
			throw new SecurityException("exit " + status);
		}
	}

	private void close() throws Exception {
		act(() -> editor.dispatchEvent(new WindowEvent(editor, WindowEvent.WINDOW_CLOSING)));
	}

	private SocialNetworkManager stored() throws Exception {
		SocialNetworkManager stored = new SocialNetworkManager(url);
		stored.load_social_network_from_database();
		return stored;
	}

	private void mode(Mode mode) throws Exception {
		onEdt(() -> SocialEditor.modeBox.setSelectedItem(mode));
	}

	/** the layout the viewer shows, without the viewer's caching decorator */
	private Layout<GVertex,GEdge> layout() {
		// The viewer wraps its layout in a decorator, so the delegate is unwrapped to see its real
		// type.
		return ((LayoutDecorator<GVertex,GEdge>) vv.getGraphLayout()).getDelegate();
	}

	private double scale() {
		// Zoom may act on either transformer, so the total scale is the product of both.
		return vv.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.LAYOUT).getScale()
				* vv.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.VIEW).getScale();
	}

	private Set<String> ids() {
		Set<String> ids = new HashSet<String>();
		for (GVertex vertex : editor.graph.getVertices()) {
			ids.add(vertex.id);
		}
		return ids;
	}

	private GVertex vertex(String id) {
		for (GVertex vertex : editor.graph.getVertices()) {
			if (vertex.id.equals(id)) {
				return vertex;
			}
		}
		return null;
	}

	private GEdge edge(String source, String target) {
		return editor.graph.findEdge(vertex(source), vertex(target));
	}

	private Point2D viewPoint(GVertex vertex) {
		// Maps the vertex's layout position through the layout and view transforms to screen
		// coordinates.
		return vv.getRenderContext().getMultiLayerTransformer().transform(vv.getGraphLayout().transform(vertex));
	}

	private Supplier<Point2D> at(String id) {
		// Deferred so the point is computed when the event is sent, after any layout or zoom
		// change.
		return () -> viewPoint(vertex(id));
	}

	/** the first point near the middle of the edge that picks the edge and no vertex */
	private Supplier<Point2D> onEdge(String source, String target) {
		return () -> {
			Point2D a = viewPoint(vertex(source));
			Point2D b = viewPoint(vertex(target));
			// Searches a 61 by 61 square around the midpoint, because the exact midpoint may miss
			// the drawn edge or hit a vertex.
			for (int dx = -30; dx <= 30; dx++) {
				for (int dy = -30; dy <= 30; dy++) {
					Point2D p = new Point2D.Double((int) (a.getX() + b.getX()) / 2 + dx, (int) (a.getY() + b.getY()) / 2 + dy);
					if (picks(p, edge(source, target))) {
						return p;
					}
				}
			}
			throw new AssertionError("no point on the edge");
		};
	}

	/** the first point of the top row that picks nothing */
	private Supplier<Point2D> empty() {
		return () -> {
			// Steps 10 pixels at a time along the row y = 10 until a point picks neither vertex
			// nor edge.
			for (int x = 10; ; x += 10) {
				Point2D p = new Point2D.Double(x, 10);
				if (picks(p, null)) {
					return p;
				}
			}
		};
	}

	private boolean picks(Point2D p, GEdge edge) {
		// With a null edge this means the point picks nothing at all.
		return vv.getPickSupport().getVertex(vv.getGraphLayout(), p.getX(), p.getY()) == null
				&& vv.getPickSupport().getEdge(vv.getGraphLayout(), p.getX(), p.getY()) == edge;
	}

	/** sends a mouse event to the graph, at the point the supplier gives when it is sent */
	private void mouse(int id, Supplier<Point2D> at, int modifiers, int clicks) throws Exception {
		act(() -> {
			Point2D p = at.get();
			// The popup trigger flag is set only for the right button, so only right presses reach
			// the popup plugin.
			vv.dispatchEvent(new MouseEvent(vv, id, System.currentTimeMillis(), modifiers, (int) p.getX(), (int) p.getY(),
					clicks, modifiers == RIGHT, modifiers == RIGHT ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
		});
	}

	private static void onEdt(Runnable runnable) throws Exception {
		SwingUtilities.invokeAndWait(runnable);
	}

	/**
	 * Runs the action on the event thread without waiting for a modal dialog it opens, then waits
	 * until the action has ended or its dialog is open.
	 */
	private static void act(Runnable action) throws Exception {
		// invokeLater returns at once; the empty invokeAndWait finishes once the queue reaches it,
		// after the action ends or while a modal dialog from it is pumping events.
		SwingUtilities.invokeLater(action);
		onEdt(() -> {});
	}

	private static <T> T waitFor(Callable<T> found) throws Exception {
		// 200 tries at 50 ms each allow about ten seconds.
		for (int i = 0; i < 200; i++) {
			T result = found.call();
			// Treating Boolean.FALSE as not found lets conditions and finders share this loop.
			if (result != null && !Boolean.FALSE.equals(result)) {
				return result;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** the showing dialog with that title, or with a label starting with that text */
	private static Window dialog(String text) throws Exception {
		return waitFor(() -> {
			for (Window window : Window.getWindows()) {
				// Matches the title, or for message dialogs with no useful title, a label's
				// opening text.
				if (window instanceof Dialog && window.isShowing() && (text.equals(((Dialog) window).getTitle())
						|| labels(window).stream().anyMatch(label -> label.startsWith(text)))) {
					return window;
				}
			}
			return null;
		});
	}

	private static List<String> labels(Container container) {
		List<String> texts = new ArrayList<String>();
		for (Component child : container.getComponents()) {
			if (child instanceof JLabel) {
				texts.add(((JLabel) child).getText());
			} else if (child instanceof Container) {
				// Labels can be nested deep inside panels, so containers are searched recursively.
				texts.addAll(labels((Container) child));
			}
		}
		return texts;
	}

	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component child : container.getComponents()) {
			if (type.isInstance(child) && child.isShowing()
					&& (text == null || text.equals(((AbstractButton) child).getText()))) {
				return type.cast(child);
			}
			T found = child instanceof Container ? find((Container) child, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** clicks the showing button or menu item with that text, in the window or in any window */
	private static void click(Window window, String text) throws Exception {
		AbstractButton button = waitFor(() -> {
			// A null window searches all windows, which reaches popup menus and dialogs not yet
			// known to the caller.
			for (Window each : window == null ? Window.getWindows() : new Window[] {window}) {
				AbstractButton found = find(each, AbstractButton.class, text);
				if (found != null) {
					return found;
				}
			}
			return null;
		});
		// Clicked through act so a modal dialog the button opens does not block the test thread.
		act(button::doClick);
	}

	/** types the answer into the input dialog and clicks OK, or clicks Cancel for null */
	private static void answer(String prompt, String answer) throws Exception {
		Window input = dialog(prompt);
		if (answer != null) {
			JTextField field = find(input, JTextField.class, null);
			// The text is set on the event thread before OK is pressed.
			onEdt(() -> field.setText(answer));
		}
		click(input, answer == null ? "Cancel" : "OK");
	}
}
