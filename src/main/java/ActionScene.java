public class ActionScene extends Scene
{

	public Entity owner;
	public int savedIndex;
	public int blinkCount;
	// Play state.
	public int stepCount;
	public boolean active;


	public boolean isNavKey(int key) {
		boolean result = super.isNavKey(key);
		if (!result) {
			if (key == (-32)) {
				result = true;
				int top = ActorController.childAt(owner.mode, owner).keyCode;
				lastKey = top;
			}
		} else {
			lastKey = key;
		}
		return result;
	}

	public void cleanup() {
		if (owner != null) {
			int index = 0;
			if (owner.mode > 0) {
				index = owner.mode;
			}
			savedIndex = index;
			owner = null;
		}
		if (active) {
			Cell region = ActorController.createBuffer(65538);
			Entity view = (Entity) ActorController.getChild(1, region.layer);
			ActorController.stepPosition(view, GameUtil.activeHandler.engine.children);
			ActorController.releaseCell(region);
		}
		super.cleanup();

	}

	public final void relink() {
		super.relink();
		owner = (Entity) ActorController.getChild((-1), items);
		return;
	}

	public ActionScene(int r, int i) {
		super(r, i);
	}

	public void release() {
		super.release();
		if (popup != null) {
			if (popup.body != null) {
				ActorController.setEnabled(false, popup.body);
			}
		}
		if (active) {
			Cell buffer = ActorController.createBuffer(65538);
			Entity child = (Entity) ActorController.getChild(1, buffer.layer);
			GameUtil.removeChildren(content);
			GameUtil.removeChildren(child);
			child.visible = true;
			child.mode = 0;
			int i = 0;
			while (i < owner.childCount) {
				ActorController.setEnabled(false, owner.childArray[i]);
				i++;
			}
			stepCount = 0;
			ActorController.releaseCell(buffer);
		}
	}

	public final void suspend() {
		super.suspend();
		if (owner.childCount > 0) {
			ActorController.focus(ActorController.childAt(savedIndex, owner), GameUtil.activeHandler.engine);
			GameUtil.markUsed(savedIndex, true, owner);
		}
	}

	public final void onTick(int time, int delta) {
		// Walk through the owner's children one step at a time
		if (lastKey == 0 && active) {
			Cell cell = ActorController.createBuffer(65538);
			Entity first = (Entity) ActorController.getChild(0, cell.layer);
			Entity second = (Entity) ActorController.getChild(1, cell.layer);
			if (stepCount < owner.childCount) {
				Entity head = (Entity) GameUtil.getItem(0, owner);
				Entity step = owner.childArray[stepCount];
				short scroll = head.scrollX;
				int secondMode = second.mode;
				if (scroll != 0) {
					ActorController.scrollBy((short) -scroll, (short) 0, head);
				}
				if (secondMode == 0) {
					int mode = first.mode;
					first.focus = step;
					first.mode = mode;
					first.stage = 0;
					first.ticks = 0;
					if (first.stage != 0) {
						GameUtil.resetRange(0, 4, first);
						byte tag = first.tag;
						first.tag = 0;
						GameUtil.moveFocus(first.mode, true, first, first.focus);
						first.tag = tag;
					}
					first.ticks = 0;
					second.visible = false;
					second.mode = 1;
				} else {
					if (step.timeout == 0) {
						second.visible = true;
						second.mode = 0;
						stepCount++;
					}
					if (!step.enabled) {
						ActorController.setEnabled(true, step);
					}
				}
			} else {
				if (popup.body != null) {
					ActorController.setEnabled(true, popup.body);
				}
				second.visible = true;
				second.mode = 0;
			}
			ActorController.releaseCell(cell);
			return;
		}
		// Blink the selected entry before committing the key
		if (lastKey != 0) {
			if (owner.mode < 0) {
				GameUtil.markUsed(savedIndex, false, owner);
			}
			Entity current = ActorController.childAt(owner.mode, owner);
			Cell slots = ActorController.createBuffer(720918);
			Cell marker = ActorController.createBuffer(32769);
			ObjectSlot normal = (ObjectSlot) ActorController.getChild(0, slots.layer);
			ObjectSlot highlight = (ObjectSlot) ActorController.getChild(1, slots.layer);
			Entity indicator = (Entity) ActorController.getChild(0, marker.layer);
			Entity label = (Entity) GameUtil.getItem(0, current);
			if (blinkCount < 4) {
				if (blinkCount % 2 == 0) {
					ActorController.applySlot(normal, label);
					ActorController.setFrame(1, indicator);
				} else {
					ActorController.applySlot(highlight, label);
					ActorController.setFrame(0, indicator);
				}
				blinkCount++;
			} else {
				ActorController.applySlot(highlight, label);
				ActorController.setFrame(0, indicator);
				super.commitKey(lastKey);
				lastKey = 0;
				blinkCount = 0;
			}
			ActorController.releaseCell(slots);
			ActorController.releaseCell(marker);
		}
	}
}
