public class MenuState extends InputHandler
{
	public void onTick(int soft, int keycode)
	{
	}

    public void loadLayout()
    {
        menuState = ActorController.createBuffer(slot);
        layoutNode = menuState.layer;
    }

    public void bindSlots()
    {
        WidgetNode n = layoutNode;
        n.count = 0;
        cursorTarget = (Entity)ActorController.getSlotValue(-1, n);
        itemHolder.target2 = (Entity)ActorController.getSlotValue(-1, n);
        pageHolder.target2 = (Entity)ActorController.getSlotValue(-1, n);
    }

    public void createRoot()
    {
        anchorEntity = new Entity(7);
    }

    public void attach()
    {
        ActorController.relinkChain(anchorEntity, GameUtil.scene.root);
        ActorController.getBuffer().flagB = true;
    }

    public void cleanup()
    {
        ItemBuffer pb = ActorController.getBuffer();
        pb.flagB = false;
        ActorController.resetSlots((byte)0, pb);
        if(anchorEntity != null)
            ActorController.removeFromList(anchorEntity, GameUtil.scene.root.next);
        itemHolder.target2 = null;
        pageHolder.target2 = null;
        if(cursorTarget != null)
        {
            GameUtil.attach(null, cursorTarget);
            cursorTarget = null;
        }
        if(layoutNode != null)
        {
            ActorController.refreshBuffer(menuState);
            menuState = null;
            layoutNode = null;
        }
    }

    public MenuState(int kind, int slot)
    {
        this.slot = slot;
        depth = 0;
        this.kind = kind;
        flags = 0;
        itemHolder = new Holder();
        pageHolder = new Holder();
    }

    public void release()
    {
        if(cursorTarget != null)
            GameUtil.attach(anchorEntity, cursorTarget);
    }

    public boolean canSelect(int v)
    {
        return false;
    }

    public boolean canCancel(int v)
    {
        return false;
    }

    public boolean canSkip(int v)
    {
        return false;
    }

    public boolean isEnabled(int command)
    {
        return ((Entity)GameUtil.scene.root).engine.controls.isAllowed(command);
    }

    public boolean isActive()
    {
        if(menuState != null && GameUtil.isLoaded(menuState))
            return true;
        else
            return false;
    }

    public boolean onEvent(Entity dispatcher, int eventId, int detail)
    {
        boolean v = false;
        if(eventId == -127 || eventId == -126 || eventId == -128 || eventId == -125 || eventId == -122)
        {
            if(dispatcher != null && GameUtil.hasType(dispatcher.typeCode, (byte)6))
            {
                Entity se = dispatcher;
                byte stage = se.stage;
                if((stage == -1 || stage == -2) && eventId == -127)
                {
                    Cell de = ActorController.createBuffer(720918);
                    WidgetNode pe = de.layer;
                    ObjectSlot tempName = (ObjectSlot)ActorController.getSlotValue(0, pe);
                    ObjectSlot name = (ObjectSlot)ActorController.getSlotValue(1, pe);
                    Entity entity = GameUtil.getChild(0, se);
                    if(se.dirty)
                    {
                        if(se.paused)
                            ActorController.setOwner(name, entity);
                        else
                            ActorController.setOwner(tempName, entity);
                    }
                    ActorController.refreshBuffer(de);
                } else
                if((stage == -6 || stage == -5 || stage == -7 || stage == -8) && (eventId == -125 || eventId == -126) && se.initialized)
                {
                    Entity icon = GameUtil.getChild(0, se);
                    Entity body;
                    if(icon != null && GameUtil.hasType(icon.typeCode, (byte)19))
                    {
                        body = GameUtil.getChild(0, se);
                        if(se.locked)
                            ActorController.dispatchEvent(GameUtil.rgb(200, 0, 0), body);
                        else
                            ActorController.dispatchEvent(GameUtil.rgb(120, 120, 120), body);
                    } else
                    {
                        icon = GameUtil.getChild(0, se);
                        if(icon != null && GameUtil.hasType(icon.typeCode, (byte)10))
                        {
                            body = GameUtil.getChild(0, se);
                            if(se.locked)
                                ActorController.applyFrame(1, body);
                            else
                                ActorController.applyFrame(0, body);
                        }
                    }
                }
            }
            if(ActorController.hasFlag(2, this) && eventId == -127 && detail == 1)
            {
                Attachment a = ((AttachmentMenu)this).selection;
                if(a != null)
                {
                    if(dispatcher != null && GameUtil.hasType(dispatcher.typeCode, (byte)6) && (dispatcher.stage == -1 || dispatcher.stage == -2))
                    {
                        // Line the attachment up vertically with the centre of the dispatcher
                        int[] bounds = GameUtil.toIntArray(ActorController.getBounds(dispatcher));
                        GameUtil.setPosition((short)3, (short)(bounds[1] + dispatcher.delay / 2 - a.owner.delay / 2), a.owner);
                    }
                    if(a.owner != null)
                        ActorController.setVisible(true, a.owner);
                }
            }
        }
        switch(eventId)
        {
        case -125:
        {
            Entity target = dispatcher;
            boolean enabled = false;
            if(detail == 0)
                enabled = isEnabled(target.weight);
            v = enabled;
            break;
        }

        case -121:
        case -120:
        case -119:
        {
            boolean released = eventId == -121;
            boolean consumed = false;
            if(eventId != -119)
            {
                GameState2 gs = ((Entity)GameUtil.scene.root).engine.codeEntry;
                boolean entered = false;
                if(!released)
                {
                    if(gs.runningworlds)
                    {
                        gs.idleTicks = 0;
                        boolean doReset = true;
                        match:
                        {
                            // Digit keys are appended and compared against every registered code
                            if(detail >= 7 && detail <= 16)
                            {
                                gs.leveluplearn[gs.fuelpower++] = detail;
                                Widget[] widgets = ((Entity)GameUtil.scene.root).engine.widgets;
                                for(int i = 0; i < 15; i++)
                                {
                                    Widget s = widgets[i];
                                    if(s == null)
                                        continue;
                                    int[] keys = gs.leveluplearn;
                                    int typed = gs.fuelpower;
                                    int[] code = s.code;
                                    int codeLength = s.codeLength;
                                    int digits = s.digitCount;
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
                                        if(s.toggle)
                                        {
                                            s.deactivate();
                                        } else
                                        {
                                            int[] entered1 = gs.leveluplearn;
                                            int count = gs.fuelpower;
                                            int value = 0;
                                            for(int x = s.digitCount - 1; x >= 0; x--)
                                            {
                                                int key = entered1[count - 1 - x];
                                                int digit = key >= 7 && key <= 16 ? key - 7 : -1;
                                                value = value * 10 + digit;
                                            }
                                            s.activate(value);
                                        }
                                        ActorController.resetPlayback(gs);
                                        break match;
                                    }
                                    if(result == 1)
                                        doReset = false;
                                }
                            }
                            if(doReset)
                                ActorController.resetPlayback(gs);
                        }
                        entered = true;
                    } else
                    if(detail == 17 && gs.updateenemys == 0)
                    {
                        gs.updateenemys = detail;
                        gs.fuelweapons = 0;
                        GameUtil.show(gs.syncfontfyi);
                    }
                } else
                {
                    gs.updateenemys = 0;
                }
                consumed = entered;
            }
            if(!consumed)
            {
                if(released)
                    consumed = canCancel(detail);
                else if(eventId == -119)
                    consumed = canSkip(detail);
                else
                    consumed = canSelect(detail);
            }
            if(!consumed)
            {
                if(detail == 27)
                {
                    ActorController.refreshStatus(!released, pageHolder);
                    v = true;
                    break;
                }
                if(detail == 26)
                {
                    ActorController.refreshStatus(!released, itemHolder);
                    v = true;
                    break;
                }
            }
            v = consumed;
            break;
        }

        default:
            break;
        }
        return v;
    }

    public int flags;
    public int kind;
    public MenuState parentMenu;
    public Entity anchorEntity;
    public WidgetNode layoutNode;
    public int slot;
    public Cell menuState;
    public Holder pageHolder;
    public Holder itemHolder;
    public int depth;
    public Entity cursorTarget;
}
