/*
 * Builds the editor's mouse handling from JUNG plugins. loadPlugins creates every plugin once and
 * installs wheel scaling and the right-click popup for good; setMode then swaps in the plugins of
 * the chosen mode. The editing plugin is handed the popup plugin, so a left-click creates a node
 * the same way the popup's Create Node does. setMode fires a deselect event for the old mode and a
 * select event for the new one, and keeps the combo box in step. getModeComboBox builds that box
 * on first use and wires its selections back through the mode listener.
 */
package org.sytetra.socialeditor;

import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.control.AbstractModalGraphMouse;
import edu.uci.ics.jung.visualization.control.AnimatedPickingGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.CrossoverScalingControl;
import edu.uci.ics.jung.visualization.control.PickingGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.RotatingGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.ScalingGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.ShearingGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.TranslatingGraphMousePlugin;

import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;

import javax.swing.JComboBox;

import org.apache.commons.collections15.Factory;

/**
 * The editor's modal mouse, with the modes Editing, Picking and Transforming. Every mode scales
 * with the mouse wheel and has the right-click popup.
 *
 * @param <V> Vertex Type
 * @param <E> Edge Type
 */
public class EditingModalGraphMouse<V,E> extends AbstractModalGraphMouse {

	protected SocialEditor frame;
	protected Factory<V> vertexFactory;
	protected Factory<E> edgeFactory;
	protected EditingGraphMousePlugin<V,E> editingPlugin;
	protected LabelEditingGraphMousePlugin<V,E> labelEditingPlugin;
	protected EditingPopupGraphMousePlugin<V,E> popupEditingPlugin;

	public EditingModalGraphMouse(SocialEditor frame, RenderContext<V,E> rc,
			Factory<V> vertexFactory, Factory<E> edgeFactory) {
		// These are the in and out factors that loadPlugins hands to the scaling plugin, so one
		// wheel step multiplies the scale by 1.1.
		super(1.1f, 1/1.1f);
		this.frame = frame;
		this.vertexFactory = vertexFactory;
		this.edgeFactory = edgeFactory;
		// Must run after frame and both factories are set, because the popup and editing plugins
		// are built from them.
		loadPlugins();
		setModeKeyListener(new edu.uci.ics.jung.visualization.control.EditingModalGraphMouse.ModeKeyAdapter(this));
	}

	protected void loadPlugins() {
		pickingPlugin = new PickingGraphMousePlugin<V,E>();
		animatedPickingPlugin = new AnimatedPickingGraphMousePlugin<V,E>();
		translatingPlugin = new TranslatingGraphMousePlugin(InputEvent.BUTTON1_MASK);
		// Modifiers 0 lets the wheel scale with no mask required.
		scalingPlugin = new ScalingGraphMousePlugin(new CrossoverScalingControl(), 0, in, out);
		rotatingPlugin = new RotatingGraphMousePlugin();
		shearingPlugin = new ShearingGraphMousePlugin();
		popupEditingPlugin = new EditingPopupGraphMousePlugin<V,E>(frame, vertexFactory, edgeFactory);
		editingPlugin = new EditingGraphMousePlugin<V,E>(frame, edgeFactory, popupEditingPlugin);
		labelEditingPlugin = new LabelEditingGraphMousePlugin<V,E>(frame);
		// Scaling and popup are added here, outside setMode, so removeModePlugins never takes them
		// away; this.mode starts null, so the setMode call below always installs the editing
		// plugin.
		add(scalingPlugin);
		add(popupEditingPlugin);
		setMode(Mode.EDITING);
	}

	public void setMode(Mode mode) {
		if (this.mode != mode) {
			fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, this.mode, ItemEvent.DESELECTED));
			this.mode = mode;
			// Clearing all mode plugins first means labelEditingPlugin, shared by Picking and
			// Transforming, is never added twice.
			removeModePlugins();
			if (mode == Mode.EDITING) {
				add(editingPlugin);
			} else if (mode == Mode.PICKING) {
				add(pickingPlugin);
				add(animatedPickingPlugin);
				add(labelEditingPlugin);
			} else if (mode == Mode.TRANSFORMING) {
				add(translatingPlugin);
				add(rotatingPlugin);
				add(shearingPlugin);
				add(labelEditingPlugin);
			}
			// modeBox stays null until getModeComboBox is first called.
			if (modeBox != null) {
				modeBox.setSelectedItem(mode);
			}
			fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, mode, ItemEvent.SELECTED));
		}
	}

	/** removes the plugins of every mode, leaving the wheel scaling and the popup */
	private void removeModePlugins() {
		remove(editingPlugin);
		remove(pickingPlugin);
		remove(animatedPickingPlugin);
		remove(translatingPlugin);
		remove(rotatingPlugin);
		remove(shearingPlugin);
		remove(labelEditingPlugin);
	}

	public JComboBox getModeComboBox() {
		if (modeBox == null) {
			modeBox = new JComboBox(new Mode[] {Mode.EDITING, Mode.PICKING, Mode.TRANSFORMING});
			modeBox.addItemListener(getModeListener());
		}
		// Syncs the box with a mode set before the box existed, such as the initial Editing.
		modeBox.setSelectedItem(mode);
		return modeBox;
	}
}
