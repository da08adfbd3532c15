public class ActorController
{

    public static boolean handleEvent(Actor rootActor,int e,int n,Actor rootActor2)
    {
        switch(rootActor2.type)
        {
            case 16:
                return ActorSupport.handleEvent(rootActor,e,n,rootActor2);

            case 6:
            {
                // -121 deselects, -120 and -119 select, but only for argument 5
                if(e >= -121 && e <= -119 && n == 5)
                {
                    ActorSupport.setSelected(e != -121,rootActor2);
                    return true;
                }

                switch(e)
                {
                    case -118:
                    {
                        if(rootActor2.active)
                            if(rootActor2.vertical)
                                ActorSupport.setSelected(false,rootActor2);

                        return true;
                    }

                    case -117:
                    case -116:
                    {
                        if(rootActor2.active)
                        {
                            ActorSupport.setSelectionFlags(true, true, rootActor2);
                            ActorSupport.setSelected(true,rootActor2);
                        }
                        return true;
                    }

                    case -115:
                    case -114:
                    {
                        ActorSupport.clearSelection(rootActor2);
                        return true;
                    }

                    default:
                        return false;
                }
            }

            case 18:
            {
                switch(e)
                {
                    case -113:
                    {
                        ActorSupport.link((Actor)null,rootActor);
                        return true;
                    }

                    case -112:
                    {
                        Actor ion = ActorSupport.stage.root;
                        byte mode = ion.flags;
                        Actor axis = (mode == 1)  ? ion.next : rootActor2.next;
                        Actor world = null;

                        if(axis != null)
                        {
                            if(rootActor2.link == null)
                                world = axis.link;
                            if(mode == 1)
                            {
                                dispatchEvent(axis,-111,-1,rootActor2);
                                ion.next = rootActor2;
                            }else
                                if(mode == 2)
                                    ActorSupport.link((Actor)null,axis);

                            if(world != null)
                                ActorSupport.link(world,rootActor2);
                        }
                        ion.step = 0;
                        updateFocus(rootActor2, ActorSupport.stage.root);
                        getUpdate().immediate = true;
                        ion.flags = 0;
                        return true;
                    }

                    case -111:
                    {
                        // unlinks the chain from rootActor up to rootActor2
                        for(Actor child = (Actor)rootActor; child != rootActor2;)
                        {
                            Actor child2 = child.next;
                            child.next = null;
                            dispatchEvent(child,-113,-1,child2);
                            child = child2;
                        }

                        return true;
                    }

                    case -110:
                    {
                        if(rootActor2.next != null)
                        {
                            ActorSupport.link((Actor)null,rootActor2);
                            dispatchEvent(rootActor,e,n,rootActor2.next);
                        }else
                        {
                            Actor w = ActorSupport.stage.root;
                            dispatchEvent(w.next,-111,-1,rootActor2);
                            w.next = rootActor2;
                            w.flags = 0;

                            Actor top = ActorSupport.stage.root;
                            Actor head = top.next;
                            Actor wid = head.next;
                            if(wid != null)
                            {
                                Actor root = ActorSupport.stage.root;
                                root.flags = 1;
                                updateFocus(root, ActorSupport.stage.root);
                                UpdateRequest kbad = getUpdate();

                                kbad.immediate = false;
                                applyUpdate((byte)0,kbad);
                                dispatchEvent(root.next,-112,-3,wid);
                            }else
                            {
                                updateFocus(top, ActorSupport.stage.root);
                                UpdateRequest kbad = getUpdate();

                                kbad.immediate = false;
                                applyUpdate((byte)0,kbad);
                                top.next = null;
                                ActorSupport.link((Actor)null,head);
                            }
                        }
                        return true;
                    }

                    default:
                        return false;
                }
            }

            case 9:
            {
                if(e == -124)
                {
                    for(int i=0; i < rootActor2.childCount; i++)
                    {
                        if(isTarget(rootActor,childAt(i, rootActor2)))
                        {
                            ActorSupport.selectItem(i,(rootActor2.flags & 4)!=0, rootActor2);
                            dispatchEvent(rootActor2,-106,n, rootActor2);

                            i = rootActor2.childCount;
                        }
                    }
                }

                return ActorSupport.handleEvent(rootActor,e,n,rootActor2);
            }
        }
        return false;
    }



    public static void loadState(SaveData d, GameState p)
        {
            if(d.available)
            {

                p.gameId = readIntFromStream(d);
                p.playerCount = (byte)readIntFromStream(d);
                p.gameMode = (byte)readIntFromStream(d);
                p.difficulty = (byte)readIntFromStream(d);
                p.fromTerritory = readIntFromStream(d); p.selection.from = p.fromTerritory;
                p.toTerritory = readIntFromStream(d); p.selection.to = p.toTerritory;
                p.turnStage = (byte)readIntFromStream(d);
                p.currentPlayer = ActorSupport.readByte(d);
                p.round = readIntFromStream(d);
                p.selectedTerritory = readIntFromStream(d);
                p.gameOver = (ActorSupport.readByte(d) == 1);
                p.attackArmies = readIntFromStream(d);
                p.defendArmies = readIntFromStream(d);
                p.reinforcements = readIntFromStream(d);
                p.bonusArmies = readIntFromStream(d);

                p.battleResult = readIntFromStream(d);
                p.tradeCount = readIntFromStream(d);


                for(int i=0; i < 6; i++)
                {
                    p.playerScore[i] = readIntFromStream(d);
                    p.playerScore[i] = readIntFromStream(d);

                    p.territoryCount[i] = readIntFromStream(d);
                    p.continentCount[i] = readIntFromStream(d);

                    p.playerActive[i] = ActorSupport.readByte(d) == 1;

                    for(int j=0; j < 9; j++)
                        p.cards[i][j] = readIntFromStream(d);


                    p.colors[i] = readIntFromStream(d);
                    p.eliminated[i] = ActorSupport.readByte(d) == 1;
                    p.turnTimer = readIntFromStream(d);
                    p.turnCount = readIntFromStream(d);
                }
                for(int i=0; i < 2; ++i)
                {
                    p.sideEnabled[i] = ActorSupport.readByte(d)==1;
                    p.sideLevel[i] = (byte)readIntFromStream(d);

                    p.sideAuto[i] = ActorSupport.readByte(d)==1;

                    p.sideVisible[i] = ActorSupport.readByte(d)==1;
                    p.sideReady[i] = ActorSupport.readByte(d)==1;
                    p.sideLocked[i] = ActorSupport.readByte(d)==1;
                    p.sideActive[i] = ActorSupport.readByte(d)==1;
                }

                for(int i=0; i < 42; ++i)
                {
                    p.territoryOwner[i] = readIntFromStream(d);
                    p.territoryArmies[i] = readIntFromStream(d);
                    p.conquered[i] = readIntFromStream(d);
                }
                p.cardEarned = ActorSupport.readByte(d)==1;

                p.deckPosition = readIntFromStream(d);

                for(int i=0; i < 6; i++)
                {
                    p.armiesPlaced[i] = readIntFromStream(d);
                    p.armiesLost[i] = readIntFromStream(d);

                    p.attacksMade[i] = readIntFromStream(d);
                }


                for(int i=0; i < 3; i++)
                    p.attackRolls[i] = readIntFromStream(d);

                for(int i=0; i < 2; i++)
                    p.defendRolls[i] = readIntFromStream(d);

                p.tradeValue = readIntFromStream(d);

                for(int i =0 ; i < 44; ++i)
                    p.deck[i] = (short)readIntFromStream(d);


                p.deckSize = (short)readIntFromStream(d);

                for(int i=0; i < 6; i++)
                {
                    if(p.players[i] != null)
                        p.players[i] = null;

                    p.players[i] = new PlayerInfo();

                    PlayerInfo b = p.players[i];

                    b.human = (ActorSupport.readByte(d)==1);
                    b.level = readIntFromStream(d);
                    b.color = readIntFromStream(d);
                    b.alive = (ActorSupport.readByte(d)==1);
                }


                p.timer = readIntFromStream(d);
                p.phaseCounter = readIntFromStream(d);
                for(int i=0; i < 6; i++)
                {
                    p.kills[i] = readIntFromStream(d);
                    p.losses[i] = readIntFromStream(d);
                }


                p.seed = readIntFromStream(d);
                p.fogOfWar = (ActorSupport.readByte(d)==1);
                p.turnLimit = readIntFromStream(d);
                p.elapsed = readIntFromStream(d);

                for(int i = 0; i < 42; ++i)
                {
                    for(int j = 0; j < 10; j++)
                    {
                        p.selection.marks[i][j] = (ActorSupport.readByte(d) == 1);
                    }
                }

                p.totalAttacks = readIntFromStream(d);
                p.totalMoves = readIntFromStream(d);
                p.totalTrades = readIntFromStream(d);
                p.totalTurns = readIntFromStream(d);
                p.lastBattleResult = (byte)readIntFromStream(d);
            }
        }



    public static void selectTarget(int i,MapView p)
    {
        int tpr=0,spl=-1,mdst=-1;
        int dst=0,ddst=0;


        int dfs=0,et=0;

        int prt = 0;
        GameState gs = ((Actor)ActorSupport.stage.root).session.state;
        int smi = gs.selectedTerritory;

        int tpl = smi;

        int ini = 0;
        int end = 0;

        if(i < 0)
        {
            ini = 0;
            end = 42;
        }else if(p.territories[i] == null)
        {
            ini = 0;
            end = 42;
        }else
        {
            ini = i;
            end = ini+1;
        }

        for(i=ini;i<end;i++)
        {

            if(
                  p.territories[i] != null
               && (
                      p.attacker == null
                   || p.defender != null
                   || p.territories[i].adjacent
                  )
              )
            {
                int tdfs=0;
                int pe = 0,ge = 0;

                if(p.viewX < p.territories[i].x)
                    pe = p.territories[i].x - p.viewX;
                else
                    pe = p.viewX - p.territories[i].x;

                // on a wrapping map the distance may be shorter across the edge
                if(
                       p.wrapMode == 2
                    && pe > (p.viewWidth/2)
                  )
                {
                    tdfs=1;
                    if(i == smi)
                        et = 1;
                    pe = p.mapWidth - pe;
                }

                if(p.viewY < p.territories[i].y)
                    ge = p.territories[i].y - p.viewY;
                else
                    ge = p.viewY - p.territories[i].y;


                int tdst = ((pe *pe) + (ge*ge));

                if(  spl == -1 || (tdst < dst) )
                {
                    tpr = tdfs;
                    spl = i;
                    dst = tdst;
                }

                int sam = 0;

                // checks whether the territory lies in the current moving direction
                if(i != smi)
                {
                    GameState tgdsc = ((Actor)ActorSupport.stage.root).session.state;
                    Territory argMainMovable = p.territories[i];

                    int scn = 0;

                    short gwm = p.viewWidth;
                    short grm = p.viewHeight;

                    if(
                          p.attacker != null
                       && !tgdsc.players[tgdsc.currentPlayer].human
                      )
                    {
                        gwm = p.viewWidth;
                        grm = p.viewHeight;
                    }

                    if(p.dirY > 0)
                    {
                        if(argMainMovable.y <= p.viewY)
                            scn = 1;
                    }else if(
                          p.dirY < 0
                       && argMainMovable.y >= p.viewY
                      )
                    {
                        scn = 1;
                    }

                    if(p.dirX > 0)
                    {
                        if(argMainMovable.x <= p.viewX)
                            scn = 1;

                        if(tdfs != 0)
                        {
                            if(scn != 0)
                                scn = 0;
                            else
                                scn = 1;
                        }

                    }else if(p.dirX < 0)
                    {
                        if(argMainMovable.x >= p.viewX)
                            scn = 1;

                        if(tdfs != 0)
                        {
                            if(scn != 0)
                                scn = 0;
                            else
                                scn = 1;
                        }
                    }


                    if(scn != 0)
                    {
                        if(p.dirY != 0)
                        {
                            if(argMainMovable.x > p.viewX - gwm
                               &&
                               argMainMovable.x < p.viewX + gwm
                               )

                                sam = 1;

                        }else if(
                                p.dirX != 0
                             && argMainMovable.y > p.viewY - grm
                             && argMainMovable.y < p.viewY + grm
                             )
                        {
                            sam = 1;
                        }
                    }
                }

                if(
                      sam != 0
                   &&
                      (
                          mdst == -1
                       || (tdst < ddst)
                       )
                  )
                {
                     dfs = tdfs;
                     mdst = i;
                     ddst = tdst;
                }
            }
        }


        if(
             p.pendingMoves > 0
             ||
             p.forceSelect
          )
        {
            p.pendingMoves = 0;
            p.forceSelect = false;

            if(mdst != -1)
            {
                prt = dfs;
                tpl = mdst;
            }else if(spl != -1)
            {
                prt = tpr;
                tpl = spl;
            }
        }else if(mdst != -1)
        {
                prt = dfs;
                tpl = mdst;
        }else
            prt = et;

        if(
              gs.gameMode == 36
           && p.attacker != null
          )
            highlightTerritory(tpl, false, true, p);

        if(prt != 0)
        {
            if(p.viewX < p.territories[tpl].x)
                p.offsetX = (short)(p.viewX +p.mapWidth -p.territories[tpl].x);
            else
                p.offsetX = (short)(p.viewX - p.mapWidth -p.territories[tpl].x);

            if(
                  p.score != 0
                  && gs.players[gs.currentPlayer].human
              )
                p.offsetX *= p.score;

        }else
        {
            p.offsetX = (short)(p.viewX-p.territories[tpl].x);
        }

        p.offsetY = (short)(p.viewY-p.territories[tpl].y);
        gs.selectedTerritory = tpl;

        if(gs.hud != null)
            ActorSupport.refresh(gs.hud.handle);
    }

    public static boolean updateMovement(MapView p)
    {
        boolean et = false;

        GameState gs = ((Actor)ActorSupport.stage.root).session.state;

        if(
              !gs.fastMode
           &&
               (
                   p.viewX != p.defender.x
                || p.viewY != p.defender.y)
             )
        {
            p.forceSelect = true;
            selectTarget(gs.toTerritory, p);
            p.scrolling = true;
            scrollToSelection(0,p);
            return false;

        }

        if(
               gs.players[gs.currentPlayer].human
            && !p.labelsShown
            && !gs.fastMode
          )
        {
            p.labelsShown = true;

            BattlePanel tst = getBattlePanel(gs);
            setActive(true, (Actor)lookup(138,tst));
            ActorSupport.show((Actor)lookup(139,tst));
        }

        int usi =0,cmast=0;

        int ps = gs.attackArmies;
        int siat = gs.defendArmies;

        int[] siStor = new int[3];
        siStor[0] = -1;
        siStor[1] = -1;
        siStor[2] = -1;
        int[] siTurn = new int[2];
        siTurn[0] = -1;
        siTurn[1] = -1;


        prepareBattle(gs);

        if(ps < 3)
           usi = ps;
        else
            usi = 3;

        if(siat <= 1)
            cmast = 1;
        else
            cmast = 2;

        for(int i=0; i < usi; i++)
            siStor[i] = ActorSupport.random( (short)1, (short)6);

        short drim;

        drim = ActorSupport.random((short)1, (short)6);

        if(cmast == 1)
        {
            siTurn[0] = drim;
        }else
        {
            short dot2 = ActorSupport.random((short)1, (short)6);

            // defender rolls are kept in descending order
            if(drim < dot2)
            {
                siTurn[0] = dot2;
                siTurn[1] = drim;
            }else
            {
                siTurn[0] = drim;
                siTurn[1] = dot2;
            }
        }


        boolean swapped = true;

        while(swapped)
        {
           swapped = false;

           for(int i=0; i < (usi-1); i++)
               if(siStor[i+1] > siStor[i])
               {
                  int tmp = siStor[i+1];

                  siStor[i+1] = siStor[i];
                  siStor[i] = tmp;

                  swapped = true;
               }
        }

        for(int i=0; i < usi; i++)
            gs.attackRolls[i] = siStor[i];

        for(int i=0; i < cmast; i++)
            gs.defendRolls[i] = siTurn[i];

        Territory ks = p.attacker;
        Territory ksd = p.defender;

        gs.battleResult = -1;

        if(usi == 1)
            cmast = 1;

        for(int i=0; i < cmast; i++)
        {
            int iTurn = siTurn[i];

            // ties go to the defender
            if(iTurn >= siStor[i])
            {
                addArmies((short)-1,ks);
                int b = ActorSupport.getOwner(ksd);
                gs.kills[b] = gs.kills[b]+1;
                b = ActorSupport.getOwner(ks);
                gs.losses[b] = gs.losses[b]+1;
                b = getArmies(ks);

                if(b-1 == 0)
                {
                   gs.battleResult = 1;

                   gs.lastBattleResult = 1;
                   et = true;
                   break;
                }
            }else
            {
                addArmies((short)-1, ksd);
                int b = ActorSupport.getOwner(ks);
                gs.kills[b] = gs.kills[b]+1;
                b = ActorSupport.getOwner(ksd);
                gs.losses[b] = gs.losses[b]+1;
                b = getArmies(ksd);

                if(b == 0)
                {
                   gs.battleResult = 0;
                   gs.lastBattleResult = 0;
                   gs.conquered[ksd.index] = 1;
                   et = true;
                   break;
                }
                ActorSupport.refresh(gs.hud.handle);
            }
        }

        if(gs.battleResult == -1)
        {
            refreshTerritory(ks);
            refreshTerritory(ksd);
        }

        return et;
    }


    public static int setPhase(int f, PhaseHolder p)
    {
        int tmp = p.phase;
        p.phase = f;

        Actor prod = (Actor)ActorSupport.stage.root;

        switch(p.phase)
        {
            case 1:
            {
                ActorSupport.setParam(20, 0, prod);

                ActorSupport.setParam(7, -1, prod);
                ActorSupport.setParam(8, -1, prod);
                ActorSupport.setParam(9, -1, prod);
                ActorSupport.setParam(10, -1, prod);
                ActorSupport.setParam(11, -1, prod);
                ActorSupport.setParam(12, -1, prod);
                ActorSupport.setParam(13, -1, prod);
                ActorSupport.setParam(14, -1, prod);
                ActorSupport.setParam(15, -1, prod);
                ActorSupport.setParam(16, -1, prod);
                ActorSupport.setParam(17, -1, prod);
                ActorSupport.setParam(18, -1, prod);

                ActorSupport.setParam(6, 0, prod);
                ActorSupport.setParam(22, 0, prod);
                ActorSupport.setParam(23, 0, prod);

                ActorSupport.setParam(22, 6, prod);
                ActorSupport.setParam(23, 6, prod);
            }
            break;

            case 2:

                 ActorSupport.setParam(11, 0, prod);
                 ActorSupport.setParam(12, 0, prod);
                 ActorSupport.setParam(13, 0, prod);
                 ActorSupport.setParam(15, 0, prod);

                 ActorSupport.setParam(7, -1, prod);
                 ActorSupport.setParam(8, -1, prod);
                 ActorSupport.setParam(9, -1, prod);
                 ActorSupport.setParam(10, -1, prod);
                 ActorSupport.setParam(11, -1, prod);
                 ActorSupport.setParam(12, -1, prod);
                 ActorSupport.setParam(13, -1, prod);
                 ActorSupport.setParam(14, -1, prod);
                 ActorSupport.setParam(15, -1, prod);
                 ActorSupport.setParam(16, -1, prod);
                 ActorSupport.setParam(17, -1, prod);
                 ActorSupport.setParam(18, -1, prod);

                 ActorSupport.setParam(20, 5, prod);
                 ActorSupport.setParam(27, 0, prod);

                 ActorSupport.setParam(6, 0, prod);
                 ActorSupport.setParam(22, 0, prod);
                 ActorSupport.setParam(23, 0, prod);

                 ActorSupport.setParam(6, 27, prod);
                 ActorSupport.setParam(22, 27, prod);
                 ActorSupport.setParam(23, 27, prod);
                break;


            case 3:

                ActorSupport.setParam(20, 5, prod);

                ActorSupport.setParam(6, 0, prod);
                ActorSupport.setParam(22, 0, prod);
                ActorSupport.setParam(23, 0, prod);

                ActorSupport.setParam(22, 6, prod);
                ActorSupport.setParam(23, 6, prod);

                ActorSupport.setParam(27, 5, prod);
                break;

            default:
                break;
        }

        return tmp;
    }



    public static void arrange(Actor rootActor)
    {
        if(rootActor.childCount > 0)
        {
            Actor prj = ActorSupport.firstChild(rootActor);
            Actor prk = ActorSupport.lastChild(rootActor);

            Actor wno = rootActor.viewport;

            boolean gh = false;

            // true when the children do not fit into the viewport
            if( rootActor.vertical )
            {
                Actor tail = ActorSupport.lastChild(rootActor);
                short top = getAbsoluteY(tail);

                gh = (short)(tail.height + top - getAbsoluteY(ActorSupport.firstChild(rootActor))) >
                    wno.height;
            }else
            {
                Actor tail = ActorSupport.lastChild(rootActor);
                short left = ActorSupport.getAbsoluteX(tail);

                gh = (short)( tail.width + left -
                              ActorSupport.getAbsoluteX(ActorSupport.firstChild(rootActor))) >
                                wno.width;
            }


            short widen = wno.scrollX;
            short height = wno.scrollY;

            if(rootActor.centered && !gh)
            {
                if(rootActor.vertical)
                        height = (short)(- ( wno.height
                                                 +prj.posY
                                                 -(short)( prk.posY
                                                        +prk.height
                                                        -1
                                                   )
                                                 ) /2);
                else
                        widen = (short)(-( wno.width
                                             +prj.posX
                                             -(short)( prk.posX
                                                    +prk.width
                                                    -1
                                              )
                                             ) /2);
            }else
            {
                if(rootActor.vertical)
                        height = prj.posY;
                else
                        widen = prj.posX;
            }


            wno.scrollX = widen;
            wno.scrollY = height;

            ActorSupport.stage.root.active = true;
        }

        ActorSupport.updateBounds(rootActor);

        if(rootActor.type != 9)
            refreshLayout(rootActor);
        else
            ActorSupport.refreshList(rootActor);
    }
}
