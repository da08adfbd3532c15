/**
 * Base screen state: it loads a layout cell, pulls the screen entity and two soft-key entities out
 * of its root node, and links them to its own root entity. The expected order is loadLayout,
 * relink, createRoot, show; takeFocus enables the pointer, and cleanup undoes all of it. onEvent
 * restyles buttons on focus and lock events, positions a list marker, and routes commands. For key
 * events it first feeds a code-entry matcher that can activate or deactivate engine widgets, then
 * gives the key to the onKey hooks, and only then to the two soft keys. Command checks and routing
 * go to the engine's command table.
 */
public class MenuState extends InputHandler
{
	public void onTick(int now, int delta)
	{
	}

    public void loadLayout()
    {
        // The cell is kept so that isLoaded can poll it and cleanup can release it; root is the
        // node it holds.
        layoutCell = ActorController.loadResource(layoutKey);
        root = layoutCell.node;
    }

    public void relink()
    {
        // All three calls below pass the same arguments, so which value each field receives
        // depends only on the call order, after nextSlot is reset to 0. Keep this order.
        root.nextSlot = 0;
        screenEntity = (Entity)ActorController.getSlotValue(-1, root);
        leftSoftKey.softKey = (Entity)ActorController.getSlotValue(-1, root);
        rightSoftKey.softKey = (Entity)ActorController.getSlotValue(-1, root);
    }

    public void createRoot()
    {
        // Only creates the entity; show links it to the screen entity, and cleanup detaches it
        // from the tick list.
        rootEntity = new Entity(7);
    }

    public void takeFocus()
    {
        ActorController.giveFocus(rootEntity, GameUtil.context.root);
        // The pointer stays enabled until cleanup turns it off.
        ActorController.getPointer().enabled = true;
    }

    public void cleanup()
    {
        // The pointer is disabled and cancelled first, so it stops acting before the entities it
        // may point at are taken down.
        ItemBuffer pointer = ActorController.getPointer();
        pointer.enabled = false;
        ActorController.cancelPointer((byte)0, pointer);
        if(rootEntity != null)
            ActorController.detachChild(rootEntity, GameUtil.context.root.tickList);
        leftSoftKey.softKey = null;
        rightSoftKey.softKey = null;
        if(screenEntity != null)
        {
            // The screen entity is unlinked from rootEntity by linking it to null before the
            // reference is dropped.
            GameUtil.link((Entity) null, screenEntity);
            screenEntity = null;
        }
        if(root != null)
        {
            // root is nulled after the release, so a second cleanup skips this block and the
            // layout cell is not released twice.
            ActorController.releaseCell(layoutCell);
            layoutCell = null;
            root = null;
        }
    }

    public MenuState(int kind, int layoutKey)
    {
        // rootEntity, root, layoutCell and screenEntity stay null until createRoot, loadLayout and
        // relink run. Only the two soft-key holders exist from the start.
        this.layoutKey = layoutKey;
        phase = 0;
        this.kind = kind;
        flags = 0;
        leftSoftKey = new Holder();
        rightSoftKey = new Holder();
    }

    public void show()
    {
        // If relink found no screen entity, show does nothing at this level.
        if(screenEntity != null)
            GameUtil.link(rootEntity, screenEntity);
    }

    public boolean onKeyPressed(int key)
    {
        // The three key hooks return false here, so a key reaches the soft-key handling in onEvent
        // unless a subclass consumes it.
        return false;
    }

    public boolean onKeyReleased(int key)
    {
        return false;
    }

    public boolean onKeyRepeated(int key)
    {
        return false;
    }

    public boolean isEnabled(int command)
    {
        // Delegates to the engine's command table; SoftKeyScreen overrides this to tie -80 and -81
        // to -103.
        return GameUtil.context.root.engine.commands.isAllowed(command);
    }

    public boolean onCommand(int command)
    {
        return GameUtil.context.root.engine.commands.route(command);
    }

    public boolean isLoaded()
    {
        // This is false before loadLayout has run, because layoutCell is still null.
        if(layoutCell != null && GameUtil.isLoaded(layoutCell))
            return true;
        else
            return false;
    }

    /**
     * Returns whether the event was handled. Styling and marker work for the five ids below runs
     * first and never sets the result on its own. The switch then decides the result: -124 and
     * -106 route commands, -125 reports enablement, and -121, -120 and -119 are key release, press
     * and repeat.
     */
    public boolean onEvent(Entity dispatcher, int eventId, int detail)
    {
        boolean handled = false;
        if(eventId == -127 || eventId == -126 || eventId == -128 || eventId == -125 || eventId == -122)
        {
            if(dispatcher != null && GameUtil.hasType(dispatcher.typeCode, (byte)6))
            {
                byte stage = dispatcher.stage;
                // A dispatcher of type 6 with stage -1 or -2 gets font slot 0 or 1 of resource
                // 720918 on its first child, depending on paused, but only while dirty. The
                // resource cell is loaded and released within this branch even when dirty is
                // false.
                if((stage == -1 || stage == -2) && eventId == -127)
                {
                    Cell fontsCell = ActorController.loadResource(720918);
                    WidgetNode fonts = fontsCell.node;
                    ObjectSlot normalFont = (ObjectSlot)ActorController.getSlotValue(0, fonts);
                    ObjectSlot highlightFont = (ObjectSlot)ActorController.getSlotValue(1, fonts);
                    Entity label = GameUtil.childAt(0, dispatcher);
                    if(dispatcher.dirty)
                    {
                        if(dispatcher.paused)
                            ActorController.setFont(highlightFont, label);
                        else
                            ActorController.setFont(normalFont, label);
                    }
                    ActorController.releaseCell(fontsCell);
                } else
                if((stage == -6 || stage == -5 || stage == -7 || stage == -8) && (eventId == -125 || eventId == -126) && dispatcher.shown)
                {
                    Entity icon = GameUtil.childAt(0, dispatcher);
                    Entity body;
                    if(icon != null && GameUtil.hasType(icon.typeCode, (byte)19))
                    {
                        // body is fetched with the same index 0, so it is the same child whose
                        // type was just checked.
                        body = GameUtil.childAt(0, dispatcher);
                        if(dispatcher.locked)
                            ActorController.setColor(GameUtil.rgb(200, 0, 0), body);
                        else
                            ActorController.setColor(GameUtil.rgb(120, 120, 120), body);
                    } else
                    {
                        icon = GameUtil.childAt(0, dispatcher);
                        if(icon != null && GameUtil.hasType(icon.typeCode, (byte)10))
                        {
                            body = GameUtil.childAt(0, dispatcher);
                            if(dispatcher.locked)
                                ActorController.setFrame(1, body);
                            else
                                ActorController.setFrame(0, body);
                        }
                    }
                }
            }
            // Only screens carrying flag 2 reach the cast to ListScreen, and only on event -127
            // with detail 1.
            if(ActorController.hasFlag(2, this) && eventId == -127 && detail == 1)
            {
                Attachment a = ((ListScreen)this).selection;
                if(a != null)
                {
                    if(a.marker != null && dispatcher != null && GameUtil.hasType(dispatcher.typeCode, (byte)6) && (dispatcher.stage == -1 || dispatcher.stage == -2))
                    {
                        // Line the attachment up vertically with the centre of the dispatcher
                        int[] bounds = GameUtil.toIntArray(ActorController.getAbsolutePosition(dispatcher));
                        // x is fixed at 3. y is the dispatcher's top plus half its height minus
                        // half the marker's height; for example, top 40, height 20 and marker
                        // height 10 give 40 + 10 - 5 = 45.
                        ActorController.setPosition((short)3, (short)(bounds[1] + dispatcher.height / 2 - a.marker.height / 2), a.marker);
                    }
                    // The marker is shown even when the dispatcher did not qualify for
                    // repositioning, so it stays where it was last placed.
                    if(a.marker != null)
                        ActorController.setVisible(true, a.marker);
                }
            }
        }
        switch(eventId)
        {
        case -124:
            // The command the dispatcher carries is routed, and the result reports whether routing
            // took it.
            handled = onCommand(dispatcher.command);
            break;

        case -106:
            // With detail 1, the child at index dispatcher.mode is fetched, and its command runs
            // only if its stage is -1.
            if(detail == 1 && ActorController.getChild(dispatcher.mode, dispatcher).stage == -1)
                handled = onCommand(ActorController.getChild(dispatcher.mode, dispatcher).command);
            break;

        case -125:
        {
            boolean enabled = false;
            // Only detail 0 asks for enablement; any other detail leaves the event unhandled.
            // Event -125 also passed through the styling block above.
            if(detail == 0)
                enabled = isEnabled(dispatcher.command);
            handled = enabled;
            break;
        }

        case -121:
        case -120:
        case -119:
        {
            boolean released = eventId == -121;
            boolean consumed = false;
            // Repeats (-119) skip code entry entirely and go straight to onKeyRepeated.
            if(eventId != -119)
            {
                EffectPool codeEntry = GameUtil.context.root.engine.codeEntry;
                boolean entered = false;
                if(!released)
                {
                    if(codeEntry.entryOpen)
                    {
                        // Any press while entry is open resets the idle count, including non-digit
                        // keys.
                        codeEntry.idleTicks = 0;
                        boolean doReset = detail >= 7 && detail <= 16; // other keys (the key tester's) leave it open
                        match:
                        {
                            // Digit keys are appended and compared against every registered code
                            if(detail >= 7 && detail <= 16)
                            {
                                codeEntry.typedKeys[codeEntry.typedCount++] = detail;
                                Widget[] widgets = GameUtil.context.root.engine.widgets;
                                // All 15 widget slots are tested against the same typed keys, and
                                // empty slots are skipped.
                                for(int i = 0; i < 15; i++)
                                {
                                    Widget widget = widgets[i];
                                    if(widget == null)
                                        continue;
                                    int[] keys = codeEntry.typedKeys;
                                    int typed = codeEntry.typedCount;
                                    int[] code = widget.code;
                                    int codeLength = widget.codeLength;
                                    int digits = widget.digitCount;
                                    // Only the first min(typed, codeLength) keys are compared;
                                    // keys typed after the code are the value digits and are not
                                    // matched.
                                    int cmplen = codeLength;
                                    if(typed < codeLength)
                                        cmplen = typed;
                                    // 0 = mismatch, 1 = prefix so far, 2 = complete with its digits
                                    int result;
                                    int k = 0;
                                    while(true)
                                    {
                                        if(k >= cmplen)
                                        {
                                            // Every compared key matched. For example, with
                                            // codeLength 3 and digitCount 2, typing 2 or 4 keys
                                            // gives 1 (keep waiting), and typing exactly 5 gives
                                            // 2.
                                            result = typed == codeLength + digits ? 2 : 1;
                                            break;
                                        }
                                        if(keys[k] != code[k])
                                        {
                                            result = 0;
                                            break;
                                        }
                                        k++;
                                    }
                                    if(result == 2)
                                    {
                                        // A complete code toggles its widget: an active widget is
                                        // deactivated, and an inactive one is activated with the
                                        // digits typed after the code.
                                        if(widget.enabled)
                                        {
                                            widget.deactivate();
                                        } else
                                        {
                                            int[] typedKeys = codeEntry.typedKeys;
                                            int count = codeEntry.typedCount;
                                            int value = 0;
                                            // The last digitCount keys are read oldest first, and
                                            // key 7 counts as digit 0. For example, keys 9 then 12
                                            // give digits 2 and 5, so the value is 2*10 + 5 = 25.
                                            for(int x = widget.digitCount - 1; x >= 0; x--)
                                            {
                                                int key = typedKeys[count - 1 - x];
                                                int digit = key >= 7 && key <= 16 ? key - 7 : -1;
                                                value = value * 10 + digit;
                                            }
                                            widget.activate(value);
                                        }
                                        // The first complete match ends entry and leaves the
                                        // block, so later widgets are not tested and doReset is
                                        // not applied.
                                        ActorController.endCodeEntry(codeEntry);
                                        break match;
                                    }
                                    // Any widget still matching as a prefix keeps entry open. Only
                                    // a digit that matches no widget lets doReset end it.
                                    if(result == 1)
                                        doReset = false;
                                }
                            }
                            if(doReset)
                                ActorController.endCodeEntry(codeEntry);
                        }
                        // Set for every press while entry is open, so such presses never reach
                        // onKeyPressed or the soft keys.
                        entered = true;
                    } else
                    if(detail == 17 && codeEntry.heldKey == 0)
                    {
                        codeEntry.heldKey = detail;
                        codeEntry.heldTime = 0;
                        GameUtil.startTicking(codeEntry.node);
                    }
                } else
                if(detail == codeEntry.heldKey)
                {
                    // Only releasing the recorded held key clears it; other releases leave it set.
                    codeEntry.heldKey = 0;
                }
                consumed = entered;
            }
            // Keys not taken by code entry go to the hook that matches the event: release, repeat
            // or press.
            if(!consumed)
            {
                if(released)
                    consumed = onKeyReleased(detail);
                else if(eventId == -119)
                    consumed = onKeyRepeated(detail);
                else
                    consumed = onKeyPressed(detail);
            }
            if(!consumed)
            {
                // Unconsumed key 27 drives the right soft key and key 26 the left one. The pressed
                // state is true for both press and repeat and false for release, and the event
                // counts as handled.
                if(detail == 27)
                {
                    ActorController.pressSoftKey(!released, rightSoftKey);
                    handled = true;
                    break;
                }
                if(detail == 26)
                {
                    ActorController.pressSoftKey(!released, leftSoftKey);
                    handled = true;
                    break;
                }
            }
            // Any other key is handled only if code entry or a hook consumed it.
            handled = consumed;
            break;
        }

        default:
            break;
        }
        return handled;
    }

    public int flags;
    public int kind;
    public MenuState next;
    public Entity rootEntity;
    public WidgetNode root;
    public int layoutKey;
    public Cell layoutCell;
    public Holder rightSoftKey;
    public Holder leftSoftKey;
    public int phase;
    public Entity screenEntity;
}
