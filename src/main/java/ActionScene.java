/**
 * A list screen whose entries can step in one at a time and whose commands are committed only
 * after the selected entry blinks. When stepIn is set, show() disables every entry and starts the
 * step-in ticker, and onTick then enables the entries in order. After that, onTick handles any
 * pending command by toggling font and marker frame before calling commitCommand. savedIndex
 * carries the list selection across cleanup so takeFocus can restore it. The list itself is set by
 * relink, which GameController calls before takeFocus and show.
 */
public class ActionScene extends ListScreen
{

	public Entity list;
	public int savedIndex;
	public int blinkCount;
	// The entries step in one after the other (resource 2, onTick).
	public int stepCount;
	public boolean stepIn;


	/**
	 * Command -32 also counts as navigation and stands for the command carried by the selected
	 * entry (list.mode). Any accepted command is stored in pendingCommand, so onTick blinks the
	 * entry before committing it.
	 */
	public boolean isNavCommand(int command) {
		boolean result = super.isNavCommand(command);
		if (!result) {
			if (command == (-32)) {
				result = true;
				pendingCommand = ActorController.getChild(list.mode, list).command;
			}
		} else {
			pendingCommand = command;
		}
		return result;
	}

	public void cleanup() {
		if (list != null) {
			int index = 0;
			// A negative list.mode means no selection and is saved as 0, so takeFocus later
			// selects the first entry.
			if (list.mode > 0) {
				index = list.mode;
			}
			savedIndex = index;
			list = null;
		}
		// Undoes show(): the step-in ticker is taken off the root tick list.
		if (stepIn) {
			Cell stepInCell = ActorController.loadResource(65538);
			Entity ticker = (Entity) ActorController.getSlotValue(1, stepInCell.node);
			ActorController.detachChild(ticker, GameUtil.context.root.tickList);
			ActorController.releaseCell(stepInCell);
		}
		super.cleanup();

	}

	public final void relink() {
		super.relink();
		list = (Entity) ActorController.getSlotValue((-1), root);
	}

	public ActionScene(int kind, int layoutKey) {
		super(kind, layoutKey);
	}

	public void show() {
		super.show();
		if (selection != null) {
			if (selection.marker != null) {
				ActorController.setEnabled(false, selection.marker);
			}
		}
		if (stepIn) {
			Cell stepInCell = ActorController.loadResource(65538);
			Entity ticker = (Entity) ActorController.getSlotValue(1, stepInCell.node);
			GameUtil.startTicking(rootEntity);
			GameUtil.startTicking(ticker);
			ticker.visible = true;
			ticker.mode = 0;
			int i = 0;
			// Every entry starts disabled, and onTick enables them in order, using stepCount as
			// the index.
			while (i < list.childCount) {
				ActorController.setEnabled(false, list.children[i]);
				i++;
			}
			stepCount = 0;
			ActorController.releaseCell(stepInCell);
		}
	}

	public final void takeFocus() {
		super.takeFocus();
		if (list.childCount > 0) {
			// savedIndex comes from cleanup, so returning to this screen reselects the entry that
			// was selected when it was left.
			ActorController.giveFocus(ActorController.getChild(savedIndex, list), GameUtil.context.root);
			GameUtil.moveSelection(savedIndex, true, list);
		}
	}

	public final void onTick(int time, int delta) {
		// Step the list's entries in one at a time
		if (pendingCommand == 0 && stepIn) {
			Cell cell = ActorController.loadResource(65538);
			Entity first = (Entity) ActorController.getSlotValue(0, cell.node);
			Entity second = (Entity) ActorController.getSlotValue(1, cell.node);
			if (stepCount < list.childCount) {
				Entity head = GameUtil.childAt(0, list);
				Entity step = list.children[stepCount];
				short scroll = head.scrollX;
				int secondMode = second.mode;
				// The head entry's horizontal scroll is cleared on every step, so the rows start
				// from x offset 0.
				if (scroll != 0) {
					ActorController.scrollBy((short) -scroll, (short) 0, head);
				}
				// While second is idle (mode 0), first is aimed at the next entry and restarted,
				// and second is hidden and marked busy. The entry counts as arrived once its x
				// reaches 0, which bumps stepCount and frees second.
				if (secondMode == 0) {
					first.target = step;
					first.stage = 0;
					first.tickCount = 0;
					second.visible = false;
					second.mode = 1;
				} else {
					if (step.x == 0) {
						second.visible = true;
						second.mode = 0;
						stepCount++;
					}
					// An entry is enabled as soon as it is not dirty, which can happen before its
					// x reaches 0.
					if (!step.dirty) {
						ActorController.setEnabled(true, step);
					}
				}
			} else {
				// After the last entry the selection marker comes back and second stays idle on
				// every later tick.
				if (selection.marker != null) {
					ActorController.setEnabled(true, selection.marker);
				}
				second.visible = true;
				second.mode = 0;
			}
			ActorController.releaseCell(cell);
			return;
		}
		// Blink the selected entry before committing the command
		if (pendingCommand != 0) {
			// With no selection, the saved index is reselected, so current is never looked up at a
			// negative index.
			if (list.mode < 0) {
				GameUtil.moveSelection(savedIndex, false, list);
			}
			Entity current = ActorController.getChild(list.mode, list);
			Cell fontsCell = ActorController.loadResource(720918);
			Cell markerCell = ActorController.loadResource(32769);
			ObjectSlot normal = (ObjectSlot) ActorController.getSlotValue(0, fontsCell.node);
			ObjectSlot highlight = (ObjectSlot) ActorController.getSlotValue(1, fontsCell.node);
			Entity indicator = (Entity) ActorController.getSlotValue(0, markerCell.node);
			Entity label = GameUtil.childAt(0, current);
			// blinkCount 0 and 2 show the normal font with indicator frame 1, and 1 and 3 show the
			// highlight with frame 0. On the fifth tick (blinkCount 4) the highlight is restored
			// and the command is committed, so the commit comes five ticks after the command
			// arrives.
			if (blinkCount < 4) {
				if (blinkCount % 2 == 0) {
					ActorController.setFont(normal, label);
					ActorController.setFrame(1, indicator);
				} else {
					ActorController.setFont(highlight, label);
					ActorController.setFrame(0, indicator);
				}
				blinkCount++;
			} else {
				ActorController.setFont(highlight, label);
				ActorController.setFrame(0, indicator);
				super.commitCommand(pendingCommand);
				pendingCommand = 0;
				blinkCount = 0;
			}
			ActorController.releaseCell(fontsCell);
			ActorController.releaseCell(markerCell);
		}
	}
}
