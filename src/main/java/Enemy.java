/*
 * Enemy sprite whose stats come from its variant's row in ResourceLoader.enemyStats and whose
 * behavior is run by a CommandRunner script. readExtra sets the home position, loads and
 * level-scales the stats, fills health to the stat 3 maximum and creates or reuses the controller.
 * So readExtra or setScript must run before update, getScript, onDeath or isScriptActive. Each
 * update also ticks the timed effects table, which can feed negated amounts to modifyStat.
 * releaseController drops both stats and controller.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Enemy sprite driven by a CommandRunner; types 7 and 8 behave differently in update and
 * drawCurrent.
 */
public final class Enemy extends Sprite {

	/**
	 * Type 8 only runs its script and reports progress while this is 1; setMode sets it.
	 */
	public byte bossMode = 0; 
	/**
	 * Position captured by readExtra when the extra data is read.
	 */
	public int homeX;
	public int homeY;
	public int power;
	public int health;
	/**
	 * Indexed by stat number; loadStats fills 1 to 6 and 8 to 10, so 0 and 7 keep their initial
	 * zero.
	 */
	public int[] stats = new int[11];
	public byte scriptId; 
	public int dropTable; 
	public short delay; 
	private CommandRunner controller; 
	/**
	 * One row per effect slot: [0] is the remaining ticks and [1] the value, and the value is
	 * cleared when the timer reaches zero.
	 */
	public short[][] effects = new short[16][2];

	public Enemy(Image image, byte[][] frameSizes, byte[][][] frameParts, byte[][] sequences, short[][] boundBoxes) {
		super(image, frameSizes, frameParts, sequences, boundBoxes);
	}

	/**
	 * Health stays between 0 and the modified stat 3. For example, 40 with -50 gives 0, and 90
	 * with +30 against a maximum of 100 gives 100.
	 */
	public final void adjustHealth(int amount) {
		this.health += amount;
		if (this.health < 0) {
			this.health = 0;
		}
		if (this.health > this.getStat2((byte) 3)) {
			this.health = this.getStat2((byte) 3);
		}
	}

	public final void readExtra(byte[] data) {
		this.homeX = this.x;
		this.homeY = this.y;
		// Bytes 11 and 12 of the extra data hold the script id and the drop table.
		this.scriptId = data[11];
		this.dropTable = data[12];
		this.loadStats();
		this.health = this.getStat2((byte) 3);
		// An existing controller is kept and only unblocked, so a later readExtra does not rebuild
		// it from a new scriptId.
		if (this.controller == null) {
			this.controller = new CommandRunner(this, this.scriptId);
		}
		this.controller.unblock();
	}

	private void loadStats() {
		// A power of -1 in the table means the current GameState.level, clamped to
		// enemyLevelMin..enemyLevelMax.
		this.power = ResourceLoader.enemyStats[this.variant][0];
		if (this.power == -1) {
			this.power = GameState.level;
			if (this.power > ResourceLoader.enemyLevelMax) {
				this.power = ResourceLoader.enemyLevelMax;
			} else if (this.power < ResourceLoader.enemyLevelMin) {
				this.power = ResourceLoader.enemyLevelMin;
			}
		}
		this.stats[1] = ResourceLoader.enemyStats[this.variant][1];
		this.stats[2] = ResourceLoader.enemyStats[this.variant][2];
		// Table columns 3 to 6 scale with power, column 7 goes to stats[8], and column 10 becomes
		// delay rather than a stat.
		this.stats[3] = MathUtil.scaleByLevel(ResourceLoader.enemyStats[this.variant][3], this.power);
		this.stats[4] = MathUtil.scaleByLevel(ResourceLoader.enemyStats[this.variant][4], this.power);
		this.stats[5] = MathUtil.scaleByLevel(ResourceLoader.enemyStats[this.variant][5], this.power);
		this.stats[6] = MathUtil.scaleByLevel(ResourceLoader.enemyStats[this.variant][6], this.power);
		this.stats[8] = ResourceLoader.enemyStats[this.variant][7];
		this.stats[9] = ResourceLoader.enemyStats[this.variant][8];
		this.stats[10] = ResourceLoader.enemyStats[this.variant][9];
		this.delay = ResourceLoader.enemyStats[this.variant][10];
	}

	public final int getStat2(byte stat) {
		return this.applyModifier(stat, this.stats[stat]);
	}

	public final byte[][] getScript() {
		return this.controller.script;
	}

	public final void setScript(byte scriptId, byte[][] script) {
		this.scriptId = scriptId;
		// A fresh runner on the given script replaces the current one, and getScript then returns
		// this script.
		this.controller = new CommandRunner(this, script);
	}

	/**
	 * While effect 1 has time left, the script does not advance but effects still count down. Type
	 * 8 does nothing until bossMode is 1.
	 */
	public final void update() {
		switch (this.type) {
		case 7:
			if (this.effects[1][0] == 0) {
				this.controller.advance();
			}
			this.updateEffects();
			return;
		case 8:
			if (this.bossMode == 1) {
				if (this.effects[1][0] == 0) {
					this.controller.advance();
				}
				this.updateEffects();
				return;
			}
			return;
		default:
			return;
		}
	}

	public final void reset() {
		this.updateAnimation();
	}

	public final void drawCurrent(Graphics g) {
		super.drawCurrent(g);
		if (this.health > 0) {
			switch (this.type) {
			case 7:
				g.setColor(0);
				g.drawRect(x - PlayScreen.cameraX - 13, y - PlayScreen.cameraY - 2, 25, 3);
				g.setColor(4473924);
				g.fillRect(x - PlayScreen.cameraX - 12, y - PlayScreen.cameraY - 1, 24, 2);
				g.setColor(15874591);
				// Draws an outline box plus two 1-px rows whose width is health scaled to 24 px;
				// for example, health 30 of 120 gives 6 px.
				g.fillRect(x - PlayScreen.cameraX - 12, y - PlayScreen.cameraY - 1, this.health * 24 / this.getStat2((byte) 3), 1);
				g.setColor(10299161);
				g.fillRect(x - PlayScreen.cameraX - 12, y - PlayScreen.cameraY, this.health * 24 / this.getStat2((byte) 3), 1);
				return;
			case 8:
				if (this.bossMode == 1) {
					// Type 8 draws no bar; it hands health and the maximum to PlayScreen's
					// progress display. Zero health skips drawing for both types.
					PlayScreen.getInstance().setProgress(this.health, this.getStat2((byte) 3));
					return;
				}
				break;
			default:
				return;
			}
		}
	}

	public final void setEffect(int index, int value, int duration) {
		// Duration goes to slot 0 and value to slot 1, both cut to short.
		this.effects[index][0] = (short) duration;
		this.effects[index][1] = (short) value;
	}

	private void updateEffects() {
		for (int i = 0; i < this.effects.length; i++) {
			if (this.effects[i][0] > 0) {
				this.effects[i][0]--;
				if (this.effects[i][0] == 0) {
					this.effects[i][1] = 0;
				}
			}
		}
		// Checked after the decrement, so slot 2 acts each time its timer reaches 1, 26, 51 and so
		// on: it shows the value 40 px above and passes the negated value to modifyStat. A 51-tick
		// duration acts twice. Once health is 0, the timer is zeroed instead.
		if (this.effects[2][0] % 25 == 1) {
			if (this.health > 0) {
				PlayScreen.getInstance().addEffect(10, 0, this.effects[2][1], this.x, this.y - 40, 0, -2);
				this.modifyStat(-this.effects[2][1]);
			} else {
				this.effects[2][0] = 0;
			}
		}
		if (this.effects[15][0] % 25 == 1) {
			if (this.health > 0) {
				// Slot 15 works the same way, but its value is a percentage of stat 6: a value of
				// 10 with stat 6 at 200 gives 20.
				PlayScreen.getInstance().addEffect(10, 0, this.effects[15][1] * this.getStat2((byte) 6) / 100, this.x, this.y - 40, 0, -2);
				this.modifyStat(-this.effects[15][1] * this.getStat2((byte) 6) / 100);
			} else {
				this.effects[15][0] = 0;
			}
		}
	}

	public final void clearEffects() {
		for (int i = 0; i < this.effects.length; i++) {
			this.effects[i][0] = 0;
			this.effects[i][1] = 0;
		}
	}

	public final void onDeath() {
		// Death moves the script to label 0.
		this.controller.seekLabel((byte) 0);
	}

	public final void setMode(int mode) {
		this.bossMode = (byte) mode;
	}

	public final boolean isScriptActive() {
		return this.controller.isActive();
	}

	public final void releaseController() {
		// Stats and controller are null afterwards, so this must be the last call on this instance
		// that touches either.
		this.stats = null;
		this.controller.dispose();
		this.controller = null;
	}
}
