/*
 * Holds the hero's run state in static fields (level, experience, gold, health, energy, stats,
 * inventory, equipment, quick slots) plus a per-instance action phase, buffs and scripts.
 * Construction reads the starting values from a bundled data stream; refreshStats then rebuilds
 * stats from level tables, equipment and owned skills. Each frame, update runs handleInput, which
 * acts on keys according to phase. Phase 0 is free movement, 1 an attack script, 2 a battle script
 * and 3 a skill timeline. It also ticks buffs, regenerates energy, and drinks a potion
 * automatically when health is low.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class GameState {
    public static byte mode = 0;
    /**
     * Created by loadAttackScript from the weapon equipped in slot 1, and rewound each time phase
     * 1 is entered.
     */
    private CommandRunner attackScript;
    private CommandRunner battleScript;
    /**
     * Action state read by handleInput: 0 free, 1 attacking, 2 battle script, 3 skill timeline;
     * change it through setPhase so entering phase 1 rewinds the attack script.
     */
    public static byte phase = 0;
    /**
     * Key bits for quick slots 0 to 3, in that order; useSlot maps the index of the first consumed
     * mask to the slot.
     */
    private static final short[] keyMasks = {
            32,
            64,
            128,
            256
    };
    /**
     * Owned level per hitTimes entry; zero means not owned, and each level above one adds the
     * per-level bonus.
     */
    public static byte[] ownedCounts = null;
    /**
     * Each quick slot is {kind, id, cooldown}; kind 5 is a potion, kind 8 a skill, and a non-zero
     * cooldown blocks use.
     */
    public static short[][] slots = new short[4][3];
    public static int[] stats = new int[11];
    private static GameState instance;
    public static TargetSelector hero;
    /**
     * Indexed by equipment kind, each row is {kind, id}; kind 0 marks an empty slot.
     */
    public static short[][] equipped = new short[5][2];
    /**
     * Per item kind, a growable list of {kind, id, count} entries kept sorted so that empty
     * entries (kind 0) sit at the end.
     */
    public static short[][][] inventory = new short[7][1][3];
    public static int gold = 1000;
    public static int exp;
    public static short level;
    public static int health = 50000;
    public static int energy = 500;
    /**
     * Frames left before the next low-health potion check; update resets it to 75 after each
     * check.
     */
    private int timer = 0;
    /**
     * Lets the no-potion message show once, until a potion is next drunk.
     */
    private boolean warnNoPotion = true;
    /**
     * Each buff is {frames left, value}; index 1 blocks input, 2 and 15 tick damage.
     */
    public short[][] buffs = new short[16][2];

    private GameState() {
        init();
    }

    private void init() {
        loadData();
    }

    /**
     * Replaces the shared instance and reloads the starting data, overwriting level, gold,
     * inventory, slots and equipped entries named in the stream.
     */
    public static GameState resetInstance() {
        instance = new GameState();
        return instance;
    }

    public static GameState getInstance() {
        if (instance == null) {
            instance = new GameState();
        }
        return instance;
    }

    /**
     * Must be called before refreshStats, equip or update, which all dereference hero.
     */
    public static TargetSelector getHero() {
        if (hero == null) {
            hero = TargetSelector.create("hero");
        }
        return hero;
    }

    /**
     * Reads, in order: short level, byte count of {slot, id} equipment pairs, byte count of {kind,
     * id, count} items, int gold, and byte count of {kind, id} quick slots. If reading fails, the
     * fields keep whatever was read so far; the hit table loads either way.
     */
    private void loadData() {
        // Reset before addItem runs so repeated loads do not stack items.
        inventory = new short[7][1][3];
        DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/d/init.hy"));
        try {
            level = dataInputStream.readShort();
            byte equippedCount = dataInputStream.readByte();
            for (byte b = 0; b < equippedCount; b = (byte) (b + 1)) {
                short slot = dataInputStream.readShort();
                equipped[slot][0] = slot;
                equipped[slot][1] = dataInputStream.readShort();
            }
            byte itemCount = dataInputStream.readByte();
            for (byte b2 = 0; b2 < itemCount; b2 = (byte) (b2 + 1)) {
                addItem(dataInputStream.readShort(), dataInputStream.readShort(), dataInputStream.readShort());
            }
            gold = dataInputStream.readInt();
            // Cooldowns start at zero because the stream carries only kind and id.
            slots = new short[4][3];
            byte slotCount = dataInputStream.readByte();
            for (byte b3 = 0; b3 < slotCount; b3 = (byte) (b3 + 1)) {
                slots[b3][0] = dataInputStream.readShort();
                slots[b3][1] = dataInputStream.readShort();
            }
            dataInputStream.close();
        } catch (IOException e) {
        }
        ResourceLoader.getInstance().loadHitTable();
    }

    public static void addGold(int amount) {
        gold += amount;
    }

    /**
     * Assigning a slot clears its cooldown.
     */
    public static void setSlot(int slot, int kind, int id) {
        slots[slot][0] = (short) kind;
        slots[slot][1] = (short) id;
        slots[slot][2] = 0;
    }

    private void useSlot() {
        short slot = 0;
        boolean pressed = false;
        for (byte b = 0; b < keyMasks.length; b = (byte) (b + 1)) {
            if (GameCanvas.consumeKey(keyMasks[b])) {
                slot = (short) ((byte) b);
                pressed = true;
                break;
            }
        }
        // Reaches here only when a slot key was consumed this frame; the first matching mask wins.
        if (pressed) {
            // a non-zero third column means the slot is still cooling down
            if (slots[slot][2] != 0) {
                switch (slots[slot][0]) {
                    // Only skill slots report the cooldown; potion slots stay silent.
                    case 8:
                        PlayScreen.getInstance().enqueueMessage(new short[]{1});
                        return;
                    default:
                        return;
                }
            }
            switch (slots[slot][0]) {
                case 5:
                    // Heals by the item's sprite data entry 6 and removes one potion. If that was
                    // the last one, this slot's cooldown is cleared; otherwise every potion slot
                    // gets a cooldown of 50.
                    if (getInstance().hasItem(5, slots[slot][1], 1)) {
                        getInstance().addHealth(GameData.spriteData[5][slots[slot][1]][6]);
                        getInstance().removeItem(5, slots[slot][1], 1);
                        EntityList.getInstance().spawn(hero, 3);
                        getInstance();
                        if (getItemCount(5, slots[slot][1]) == 0) {
                            slots[slot][2] = 0;
                            return;
                        } else {
                            for (byte b2 = 0; b2 < slots.length; b2 = (byte) (b2 + 1)) {
                                if (slots[b2][0] == 5) {
                                    slots[b2][2] = 50;
                                }
                            }
                            return;
                        }
                    }
                    return;
                case 6:
                case 7:
                default:
                    return;
                case 8:
                    // hitTimes row for a skill: [0] timeline frame, [2] base bonus, [3] per-level
                    // bonus, [4] energy cost, [6] cooldown. Every slot holding the same skill
                    // shares the cooldown.
                    if (energy >= ResourceLoader.hitTimes[slots[slot][1]][4]) {
                        for (byte b3 = 0; b3 < slots.length; b3 = (byte) (b3 + 1)) {
                            if (slots[b3][0] == 8 && slots[b3][1] == slots[slot][1]) {
                                slots[b3][2] = ResourceLoader.hitTimes[slots[slot][1]][6];
                            }
                        }
                        energy -= ResourceLoader.hitTimes[slots[slot][1]][4];
                        attackScript.setTimelineFrame(ResourceLoader.hitTimes[slots[slot][1]][0]);
                        // Temporary boost to stats[5]; phase 3 ends with refreshStats, which
                        // rebuilds stats from scratch and drops it. Example: base 10, per-level 4,
                        // owned 3 gives +18.
                        stats[5] = stats[5] + ResourceLoader.hitTimes[slots[slot][1]][2] + ((ownedCounts[slots[slot][1]] - 1) * ResourceLoader.hitTimes[slots[slot][1]][3]);
                        setPhase((byte) 3);
                        return;
                    }
                    // Not enough energy for the skill.
                    PlayScreen.getInstance().enqueueMessage(new short[]{0});
                    return;
            }
        }
    }

    /**
     * Sprite data entry 4 is the effect count, and effect e is the pair {type, value} at 5+2e and
     * 6+2e, e.g. effect 1 reads entries 7 and 8. Only type 7 (heal) is applied here, and one item
     * is used up even if no effect applies.
     */
    public final void consumeItem(int kind, int id) {
        for (int effect = 0; effect < GameData.spriteData[kind][id][4]; effect++) {
            switch (GameData.spriteData[kind][id][5 + (effect << 1)]) {
                case 7:
                    addHealth(GameData.spriteData[kind][id][6 + (effect << 1)]);
                    break;
            }
        }
        removeItem(kind, id, 1);
    }

    /**
     * Order matters: base values from the level tables, then equipment bonuses, then owned-skill
     * bonuses. addHealth(0) then clamps current health to the possibly lower new maximum.
     */
    public final int[] refreshStats() {
        stats[1] = ResourceLoader.heroLevels[1];
        stats[2] = ResourceLoader.heroLevels[2];
        stats[6] = MathUtil.scaleByLevel(ResourceLoader.heroLevels[6], level);
        stats[5] = MathUtil.scaleByLevel(ResourceLoader.heroLevels[5], level);
        stats[4] = MathUtil.scaleByLevel(ResourceLoader.heroLevels[4], level);
        stats[3] = MathUtil.scaleByLevel(ResourceLoader.heroLevels[3], level);
        stats[0] = ResourceLoader.heroLevels[0];
        stats[8] = ResourceLoader.heroLevels[7];
        stats[9] = ResourceLoader.heroLevels[8];
        stats[10] = ResourceLoader.heroLevels[9];
        hero.stepSize = ResourceLoader.heroLevels[10];
        for (int i = 0; i < equipped.length; i++) {
            GameData.getInstance();
            GameData.applyBonus(equipped[i]);
        }
        computeBonuses();
        addHealth(0);
        return stats;
    }

    /**
     * Only owned entries whose timeline frame is -1 add a lasting bonus, to the stat indexed by
     * [2]: [3] plus [4] for each level above one. Example: [3]=10, [4]=5, owned 3 adds 20.
     */
    private static void computeBonuses() {
        for (int i = 0; i < ResourceLoader.hitTimes.length; i++) {
            if (ownedCounts[i] > 0 && ResourceLoader.hitTimes[i][0] == -1) {
                stats[ResourceLoader.hitTimes[i][2]] = stats[ResourceLoader.hitTimes[i][2]] + ResourceLoader.hitTimes[i][3] + (ResourceLoader.hitTimes[i][4] * (ownedCounts[i] - 1));
            }
        }
    }

    /**
     * The hero's modifiers are applied on top of the stored value, so maxima can exceed stats.
     */
    public final int getMaxStat(int stat) {
        return hero.applyModifier(stat, getStat(stat));
    }

    /**
     * Index 7 is current health rather than a stored stat.
     */
    public static int getStat(int stat) {
        return stat == 7 ? health : stats[stat];
    }

    /**
     * Example: level 1 needs 120, level 2 needs 280, level 3 needs 480.
     */
    public static int getExpNeeded() {
        return 20 * level * (level + 5);
    }

    /**
     * Group 0 gives current health and energy, and group 1 gives their maxima; 200 matches the
     * energy cap in addEnergy.
     */
    public final int getOption(int group, int field) {
        switch (group) {
            case 0:
                switch (field) {
                    case 0:
                        return health;
                    case 1:
                        return energy;
                    default:
                        return 0;
                }
            case 1:
                switch (field) {
                    case 0:
                        return getMaxStat(3);
                    case 1:
                        return 200;
                    default:
                        return 0;
                }
        }
        return 0;
    }

    /**
     * Selection sort: a higher kind comes first, so empty entries (kind 0) sink to the end, and
     * equal kinds sort by ascending id.
     */
    private static void sortInventory(int kind) {
        for (int j = 0; j < inventory[kind].length - 1; j++) {
            int best = j;
            for (int k = j + 1; k < inventory[kind].length; k++) {
                if (inventory[kind][k][0] > inventory[kind][best][0] || (inventory[kind][k][0] == inventory[kind][best][0] && inventory[kind][k][1] < inventory[kind][best][1])) {
                    best = k;
                }
            }
            if (best != j) {
                short[] tmp = inventory[kind][j];
                inventory[kind][j] = inventory[kind][best];
                inventory[kind][best] = tmp;
            }
        }
    }

    /**
     * Clamped to 0 up to the current modified maximum of stat 3.
     */
    public final void addHealth(int amount) {
        health += amount;
        if (health > getMaxStat(3)) {
            health = getMaxStat(3);
        } else if (health < 0) {
            health = 0;
        }
    }

    public static void addEnergy(int amount) {
        energy += amount;
        if (energy > 200) {
            energy = 200;
        } else if (energy < 0) {
            energy = 0;
        }
    }

    /**
     * Kind 6 is gold and never enters the inventory. A known id has its count added. Otherwise the
     * new item takes the last entry if it is empty, or the list grows. Example: a list of length 1
     * holding one item grows to 6, the new item goes to index 5, and the sort moves it to index 1.
     */
    public final void addItem(int kind, int id, int count) {
        switch (kind) {
            case 6:
                addGold(count);
                return;
            default:
                for (int j = 0; j < inventory[kind].length; j++) {
                    if (kind == inventory[kind][j][0] && id == inventory[kind][j][1]) {
                        short[] entry = inventory[kind][j];
                        entry[2] = (short) (entry[2] + count);
                        return;
                    }
                }
                if (inventory[kind][inventory[kind].length - 1][0] == 0) {
                    inventory[kind][inventory[kind].length - 1][0] = (short) kind;
                    inventory[kind][inventory[kind].length - 1][1] = (short) id;
                    inventory[kind][inventory[kind].length - 1][2] = (short) count;
                    sortInventory(kind);
                    return;
                }
                // no free entry left: grow the list by five
                short[][] grown = new short[inventory[kind].length + 5][3];
                for (int j = 0; j < inventory[kind].length; j++) {
                    for (byte b = 0; b < 3; b = (byte) (b + 1)) {
                        grown[j][b] = inventory[kind][j][b];
                    }
                }
                inventory[kind] = grown;
                inventory[kind][inventory[kind].length - 1][0] = (short) kind;
                inventory[kind][inventory[kind].length - 1][1] = (short) id;
                inventory[kind][inventory[kind].length - 1][2] = (short) count;
                sortInventory(kind);
                return;
        }
    }

    /**
     * A count of zero or less is always satisfied.
     */
    public final boolean hasItem(int kind, int id, int count) {
        return count <= getItemCount(kind, id);
    }

    public static int getItemCount(int kind, int id) {
        for (int j = 0; j < inventory[kind].length; j++) {
            if (kind == inventory[kind][j][0] && id == inventory[kind][j][1]) {
                return inventory[kind][j][2];
            }
        }
        return 0;
    }

    /**
     * Removes only from a single entry that holds enough; otherwise nothing changes and false is
     * returned. An entry that reaches zero is emptied and re-sorted to the end.
     */
    public final boolean removeItem(int kind, int id, int count) {
        for (int j = 0; j < inventory[kind].length; j++) {
            if (kind == inventory[kind][j][0] && id == inventory[kind][j][1] && count <= inventory[kind][j][2]) {
                short[] entry = inventory[kind][j];
                entry[2] = (short) (entry[2] - count);
                if (inventory[kind][j][2] == 0) {
                    inventory[kind][j][1] = 0;
                    inventory[kind][j][0] = 0;
                    sortInventory(kind);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Takes one of the item from the inventory and returns any previously worn item of that kind
     * to it. Stats are rebuilt at the end.
     */
    public final void equip(int kind, int id) {
        removeItem(kind, id, 1);
        if (equipped[kind][0] != 0) {
            addItem(equipped[kind][0], equipped[kind][1], 1);
        }
        equipped[kind][0] = (byte) kind;
        equipped[kind][1] = (byte) id;
        switch (kind) {
            case 1:
                // Slot 1 picks the attack script and the hero's look, so changing it reloads both.
                loadAttackScript();
                break;
        }
        refreshStats();
    }

    /**
     * Call once per frame. Energy regenerates every 25 frames by the modified stat 0, and the
     * potion check runs every 76 frames.
     */
    public final void update() {
        handleInput();
        updateBuffs();
        if (GameCanvas.frameCount % 25 == 0) {
            addEnergy(getMaxStat(0));
        }
        if (timer <= 0) {
            int maxStat = getMaxStat(3);
            // below 30% health: drink the weakest healing potion available
            if (health < (maxStat * 3) / 10) {
                short potionId = -1;
                int bestHeal = 300000;
                int j = 0;
                // Stops at the first empty entry, which works because the sort keeps empties at
                // the end. Only items whose sprite data entry 4 is positive count, and the one
                // with the smallest heal value is chosen.
                while (true) {
                    if (j >= inventory[5].length) {
                        break;
                    }
                    if (inventory[5][j][0] == 0) {
                        break;
                    }
                    if (GameData.spriteData[inventory[5][j][0]][inventory[5][j][1]][4] > 0 && GameData.spriteData[inventory[5][j][0]][inventory[5][j][1]][6] < bestHeal) {
                        bestHeal = GameData.spriteData[inventory[5][j][0]][inventory[5][j][1]][6];
                        potionId = (short) inventory[5][j][1];
                    }
                    j++;
                }
                if (potionId != -1) {
                    addHealth(bestHeal);
                    removeItem(5, potionId, 1);
                    EntityList.getInstance().spawn(hero, 3);
                    PlayScreen.getInstance().enqueueMessage(new short[]{2});
                    this.warnNoPotion = true;
                } else if (this.warnNoPotion) {
                    PlayScreen.getInstance().enqueueMessage(new short[]{6});
                    this.warnNoPotion = false;
                }
            }
            this.timer = 75;
        } else {
            this.timer--;
        }
        // When the hero overlaps something, nearby targets trigger an event or show a caption: a
        // chest-like ToggleFrame (type 4) or a named entity (type 5).
        if (hero.hitsSprite(hero.x, hero.y)) {
            if (hero.rangedTarget != null) {
                EventScript.getInstance().jumpToTrigger(hero.rangedTarget.variant);
            }
            if (hero.meleeTarget != null && hero.meleeTarget.type == 4) {
                if (!PlayScreen.showBanner) {
                    ToggleFrame toggleFrame = (ToggleFrame) hero.meleeTarget;
                    if (toggleFrame.isLocked) {
                        DialogueBox.getInstance().showCaption("上锁宝箱", 10);
                    } else if (toggleFrame.isHazard) {
                        if (!ResourceLoader.eventFlags[toggleFrame.variant]) {
                            DialogueBox.getInstance().showCaption("翡翠", 10);
                        }
                    } else {
                        DialogueBox.getInstance().showCaption("宝箱", 10);
                    }
                }
            } else if (hero.meleeTarget != null && hero.meleeTarget.type == 5 && !PlayScreen.showBanner) {
                DialogueBox.getInstance().showCaption(ResourceLoader.nameTable[hero.meleeTarget.variant], 10);
            }
        }
    }

    /**
     * Global keys (4096 and 8192 switch mode, 512 shows a text) come first. An active buff 1 then
     * blocks all phase handling. Phases 1 to 3 recurse once after returning to phase 0, so input
     * is also handled in the frame an action ends.
     */
    private void handleInput() {
        if (GameCanvas.consumeKey(4096) && !GameCanvas.getInstance().wiping) {
            PlayScreen.getInstance().changeMode(2);
            return;
        }
        if (GameCanvas.consumeKey(8192)) {
            GameMenu.getInstance().reset();
            PlayScreen.getInstance().changeMode(7);
            return;
        }
        if (GameCanvas.consumeKey(512)) {
            byte textId = 0;
            // Picks the highest index whose item count is between 1 and 98.
            for (byte j = 1; j < ResourceLoader.textIndices.length; j = (byte) (j + 1)) {
                if (ResourceLoader.itemCounts[j] > 0 && ResourceLoader.itemCounts[j] < 99) {
                    textId = j;
                }
            }
            if (textId > 0) {
                DialogueBox.getInstance().startText(2, ResourceLoader.textStrings[textId].toCharArray());
                PlayScreen.getInstance().changeMode(3);
            }
        }
        if (this.buffs[1][0] > 0) {
            return;
        }
        switch (phase) {
            case 0:
                // Held keys 8, 4, 2, 1 face directions 0 to 3 and step; otherwise the idle
                // sequence plays.
                if (GameCanvas.isKeyHeld(8)) {
                    hero.setDirection((byte) 0);
                    hero.changeSequence(hero.resolveSequence(1));
                    hero.stepForward();
                } else if (GameCanvas.isKeyHeld(4)) {
                    hero.setDirection((byte) 1);
                    hero.changeSequence(hero.resolveSequence(1));
                    hero.stepForward();
                } else if (GameCanvas.isKeyHeld(2)) {
                    hero.setDirection((byte) 2);
                    hero.changeSequence(hero.resolveSequence(1));
                    hero.stepForward();
                } else if (GameCanvas.isKeyHeld(1)) {
                    hero.setDirection((byte) 3);
                    hero.changeSequence(hero.resolveSequence(1));
                    hero.stepForward();
                } else {
                    hero.changeSequence(hero.resolveSequence(0));
                }
                if (GameCanvas.isKeyHeld(16)) {
                    boolean attack = true;
                    if (hero.meleeTarget != null) {
                        // Type 4 is opened once per event flag. A locked one opens the treasure
                        // dialog; otherwise it drops its loot, plays effect 6 and sets the flag.
                        // Type 5 starts its event. Either way, no attack.
                        switch (hero.meleeTarget.type) {
                            case 4:
                                attack = false;
                                if (!ResourceLoader.eventFlags[hero.meleeTarget.variant]) {
                                    ToggleFrame toggleFrame = (ToggleFrame) hero.meleeTarget;
                                    if (toggleFrame.isLocked) {
                                        PlayScreen.getInstance().openTreasureDialog(toggleFrame);
                                        return;
                                    } else {
                                        GameData.spawnDrops(toggleFrame.dropTable, toggleFrame);
                                        EntityList.getInstance().spawn(toggleFrame, 6);
                                        ResourceLoader.eventFlags[toggleFrame.variant] = true;
                                    }
                                }
                                break;
                            case 5:
                                attack = false;
                                EventScript.getInstance().jumpToTriggerPair(hero.meleeTarget.type, hero.meleeTarget.variant);
                                break;
                        }
                    }
                    if (attack) {
                        setPhase((byte) 1);
                        return;
                    } else {
                        // Clears the held action key so one press does not repeat the interaction.
                        GameCanvas.consumeKey(16);
                        return;
                    }
                }
                useSlot();
                return;
            case 1:
                // Runs the attack until the script reports it is finished.
                GameCanvas.getInstance().updateKeyRepeat();
                if (!attackScript.advance()) {
                    setPhase((byte) 0);
                    handleInput();
                    return;
                }
                return;
            case 2:
                if (!battleScript.advance()) {
                    setPhase((byte) 0);
                    endBattle();
                    handleInput();
                    return;
                }
                return;
            case 3:
                if (!attackScript.isTimelineBusy()) {
                    setPhase((byte) 0);
                    refreshStats();
                    handleInput();
                    return;
                }
                return;
            default:
                return;
        }
    }

    public static void sendEvent(int kind, int id, int count) {
        switch (kind) {
            case 6:
                PlayScreen.getInstance().enqueueMessage(new short[]{5, (short) count});
                return;
            default:
                PlayScreen.getInstance().enqueueMessage(new short[]{4, (short) kind, (short) id, (short) count});
                return;
        }
    }

    public final void levelUp(int delta) {
        level = (short) (level + delta);
        refreshStats();
        health = getMaxStat(3);
        addEnergy(200);
        if (delta > 0) {
            EntityList.getInstance().spawn(hero, 4);
            PlayScreen.getInstance().enqueueMessage(new short[]{3});
        } else if (delta < 0) {
            exp = 0;
        }
    }

    /**
     * Entering phase 1 rewinds the attack script so each attack starts from label 0.
     */
    public final void setPhase(byte newPhase) {
        phase = newPhase;
        switch (phase) {
            case 1:
                rewindAttackScript();
                return;
            default:
                return;
        }
    }

    public final void rewindAttackScript() {
        attackScript.seekLabel((byte) 0);
    }

    /**
     * The weapon in equipped slot 1 selects the script through recordData[id][2]; records load
     * lazily on first use.
     */
    public final void loadAttackScript() {
        if (attackScript != null) {
            attackScript.dispose();
            attackScript = null;
        }
        if (GameData.recordData == null) {
            GameData.getInstance().loadRecords();
        }
        hero.updateIcons();
        attackScript = new CommandRunner(hero, GameData.recordData[equipped[1][1]][2]);
    }

    public final void startBattle(int scriptId) {
        // Kept apart from attackScript so the attack script survives a battle.
        battleScript = new CommandRunner(hero, scriptId);
        battleScript.seekLabel((byte) 0);
        setPhase((byte) 2);
    }

    /**
     * Called only when the battle script finishes in phase 2.
     */
    private void endBattle() {
        battleScript.dispose();
        battleScript = null;
    }

    public final void setBuff(int index, int value, int duration) {
        buffs[index][0] = (short) duration;
        buffs[index][1] = (short) value;
    }

    /**
     * Durations count down each frame, and the value is cleared when one reaches zero. Buffs 2 and
     * 15 tick when the remaining frames modulo 25 is 1, i.e. every 25 frames: buff 2 deals its
     * flat value, and buff 15 deals its value as a percent of the modified stat 6, e.g. 10 on 500
     * gives 50.
     */
    private void updateBuffs() {
        for (int i = 0; i < this.buffs.length; i++) {
            if (this.buffs[i][0] > 0) {
                short[] buff = this.buffs[i];
                buff[0] = (short) (buff[0] - 1);
                if (this.buffs[i][0] == 0) {
                    this.buffs[i][1] = 0;
                }
            }
        }
        if (this.buffs[2][0] % 25 == 1) {
            PlayScreen.getInstance().addEffect(10, 2, this.buffs[2][1], hero.x, hero.y - 40, 0, -2);
            hero.modifyStat(-this.buffs[2][1]);
        }
        if (this.buffs[15][0] % 25 == 1) {
            PlayScreen.getInstance().addEffect(10, 2, (this.buffs[15][1] * getMaxStat(6)) / 100, hero.x, hero.y - 40, 0, -2);
            hero.modifyStat((-this.buffs[15][1]) * getMaxStat(6) / 100);
        }
    }

    public final void clearBuffs() {
        for (int i = 0; i < this.buffs.length; i++) {
            this.buffs[i][0] = 0;
            this.buffs[i][1] = 0;
        }
    }

    /**
     * Opens the revive item shop and clears all buffs.
     */
    public final void rest() {
        SmsShop.getInstance().open(SmsShop.reviveItemIds, 2);
        PlayScreen.getInstance().changeMode(3);
        PlayScreen.showMenu = true;
        clearBuffs();
    }

    /**
     * Can level up several times in one call. Example: exp 100 at level 1 plus 300 gives 400, then
     * 280 at level 2, then 0 at level 3 (needs 480). Negative totals floor at 0.
     */
    public final void addExperience(int amount) {
        exp += amount;
        if (exp < 0) {
            exp = 0;
        }
        int expNeeded = getInstance().getExpNeeded();
        while (true) {
            if (exp < expNeeded) {
                return;
            }
            exp -= expNeeded;
            levelUp(1);
            getInstance();
            expNeeded = getExpNeeded();
        }
    }
}
