/*
 * Interprets a byte-coded script for one Sprite: each row of script is a command whose byte 0 is
 * the opcode and whose later bytes are operands. advance runs commands back to back while ready is
 * set. The move (20), wait (28) and timeline (31) commands call beginWait, and tickWait then
 * services that one command once per advance call until it calls finishCommand. The ready and
 * polling flags hold the state: ready runs the next row, polling ticks the current one, and
 * neither means stopped. Both start false, so nothing runs until unblock or a label jump sets
 * ready.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class CommandRunner
{
	public byte[][] script;
	
	private int commandIndex = 0;
	
	private boolean ready = false;
	
	private boolean polling = false;
	
	/**
	 * Scratch values for the running command: 0 a tick count, 1 the steering mode, 2 the move
	 * mode, 3 and 4 angles, 6 to 9 a random offset.
	 */
	private int[] registers = new int[10];
	
	/**
	 * Script variables, set by opcode 40 and tested by condition fields 9 to 15.
	 */
	private short[] counters = new short[7];
	
	/**
	 * Second runner on the same actor, played alongside this one by opcode 31.
	 */
	private ScriptRunner timeline;
	
	private Sprite actor;
	
	public CommandRunner(Sprite sprite, int scriptId)
	{
		this.loadScript(scriptId);

		this.actor = sprite;
		this.timeline = new ScriptRunner(this.actor);
	}
	
	public CommandRunner(Sprite sprite, byte[][] scriptData)
	{
		this.script = scriptData;
		this.actor = sprite;
		this.timeline = new ScriptRunner(this.actor);
	}
	
	private void loadScript(int scriptId)
	{
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/ai/").append(scriptId).append(".hy").toString()));
		
		try
		{
			this.script = new byte[stream.readInt()][];

			for(int i = 0;i < this.script.length;i++)
			{
				this.script[i] = new byte[stream.readByte()];
				
				for(byte j = 0;j < this.script[i].length;j++)
				{
					this.script[i][j] = stream.readByte();
				}
			}
			
			stream.close();
		}
		catch(IOException exception) { }
	}
	
	public final void seekLabel(byte labelId)
	{
		// Takes the first label row with this id from the top; finishCommand then steps past it
		// and sets ready. With no match the index and flags stay unchanged.
		for(int i = 0;i < this.script.length;i++)
		{
			// Command 23 marks a label; execution resumes right after it
			if(this.script[i][0] == 23 && this.script[i][1] == labelId)
			{
				this.commandIndex = i;
				
				this.finishCommand();
				break;
			}
		}
	}
	
	public final boolean isActive()
	{
		if(!this.ready && !this.polling) return(false);

		return(true);
	}
	
	public final boolean advance()
	{
		// Runs commands until one waits or halts, then gives a waiting command one tick; the
		// result tells whether the script is still running or waiting.
		while(this.ready)
		{
			this.execute();
		}

		this.tickWait();
		
		if(!this.ready && !this.polling) return(false);

		return(true);
	}
	
	private void execute()
	{
		switch(this.script[this.commandIndex][0])
		{
			case 20:
				this.approach(this.script[this.commandIndex][1], this.script[this.commandIndex][2], MathUtil.randomRange(this.script[this.commandIndex][3], this.script[this.commandIndex][4]));
				break;
				
			case 21:
				this.actor.setSequenceFor(this.script[this.commandIndex][1]);
				this.finishCommand();
				break;
				
			case 22:
				// Picks an angle from operands 4 to 5 (-1 means any angle 0 to 359) and a distance
				// from operands 2 to 3. It shifts the cosine and sine products right by 10 bits to
				// get the x and y offsets.
				this.registers[6] = MathUtil.randomRange(this.script[this.commandIndex][4], this.script[this.commandIndex][5]);
				
				if(this.registers[6] == -1) this.registers[6] = MathUtil.randomRange(0, 359);
				
				this.registers[7] = MathUtil.randomRange(this.script[this.commandIndex][2], this.script[this.commandIndex][3]);
				this.registers[8] = (MathUtil.cosDegrees(this.registers[6]) * this.registers[7]) >> 10;
				this.registers[9] = (MathUtil.sinDegrees(this.registers[6]) * this.registers[7]) >> 10;
				
				// Operand 1 picks the anchor: 0 the hero, 1 the point 120, 160 from the camera
				// origin, 2 the enemy's home, 3 the actor itself. Any other value leaves the actor
				// where it is.
				switch(this.script[this.commandIndex][1])
				{
					case 0:
						this.actor.setPosition(GameState.hero.x + this.registers[8], GameState.hero.y + this.registers[9]);
						break;
						
					case 1:
						this.actor.setPosition(PlayScreen.cameraX + 120 + this.registers[8], PlayScreen.cameraY + 160 + this.registers[9]);
						break;
						
					case 2:
						this.actor.setPosition(((Enemy) this.actor).homeX + this.registers[8], ((Enemy) this.actor).homeY + this.registers[9]);
						break;
						
					case 3:
						this.actor.setPosition(this.actor.x + this.registers[8], this.actor.y + this.registers[9]);
						break;
						
					default:
						break;
				}
				
				this.finishCommand();
				break;
				
			case 23:
				this.finishCommand();
				break;
			case 24:
				this.checkCondition(this.script[this.commandIndex][1], this.script[this.commandIndex][2], MathUtil.randomRange(this.script[this.commandIndex][3], this.script[this.commandIndex][4]), this.script[this.commandIndex][5]);
				break;

			case 27:
				this.actor.setDirection(this.script[this.commandIndex][1]);
				this.finishCommand();
				break;
				
			case 28:
				this.registers[0] = MathUtil.randomRange(this.script[this.commandIndex][1], this.script[this.commandIndex][2]);
				this.beginWait();
				break;

			case 31:
				this.timeline.seekLabel(MathUtil.randomRange(this.script[this.commandIndex][1], this.script[this.commandIndex][2]));
				this.beginWait();
				break;

			case 32:
				this.halt();
				break;
				
			case 33:
				this.triggerEvent(this.script[this.commandIndex][1]);
				break;
				
			case 34:
				this.actor.setVisible(this.script[this.commandIndex][1] == 1);
				this.finishCommand();
				break;

			case 35:
				// Experience is (power * 2 + 2) * delay, doubled while statusViewPortCounts[1] is
				// negative: power 3 and delay 5 give 40, or 80 when doubled.
				GameState.getInstance().addExperience((((Enemy) this.actor).power * 2 + 2) * ((Enemy) this.actor).delay * (SmsShop.statusViewPortCounts[1] < 0 ? 2 : 1));
				GameData.spawnDrops(((Enemy) this.actor).dropTable, this.actor);
				this.finishCommand();
				break;

			case 36:
				ResourceLoader.itemCounts[MathUtil.randomRange(this.script[this.commandIndex][1], this.script[this.commandIndex][2])] = this.script[this.commandIndex][3];
				this.finishCommand();
				break;
				
			case 37:
				// Changes the stat by operand 1 percent of stat 3, truncated: a stat 3 of 200 and
				// an operand of 25 give 50.
				this.actor.modifyStat(this.actor.getStat((byte) 3) * this.script[this.commandIndex][1] / 100);
				this.finishCommand();
				break;
				
			case 38:
				ResourceLoader.itemCounts[MathUtil.randomRange(this.script[this.commandIndex][1], this.script[this.commandIndex][2])]++;
				this.finishCommand();
				break;
				
			case 39:
				// The terrain result is discarded; the command only makes the call.
				this.actor.hitsTerrain(this.actor.x, this.actor.y);
				this.finishCommand();
				break;
				
			case 40:
				this.updateCounter(this.script[this.commandIndex][1], this.script[this.commandIndex][2], MathUtil.randomRange(this.script[this.commandIndex][3], this.script[this.commandIndex][4]));
				this.finishCommand();
				break;
				
			// Unknown opcodes change no state.
			default:
				break;
		}
	}

	private void updateCounter(int counterId, int operation, int value)
	{
		// Operation -1 subtracts, 0 assigns and 1 adds; other values do nothing. The compound
		// forms narrow the result back to short.
		switch(operation)
		{
			case -1:
				this.counters[counterId] -= value;
				break;

			case 0:
				this.counters[counterId] = (short) value;
				break;

			case 1:
				this.counters[counterId] += value;
				break;

			default:
				break;
		}
	}
	
	private void triggerEvent(int eventId)
	{
		this.actor.resetEffects();
		
		// Switches the play screen to mode 6 and sends the event script to the marker before this
		// runner moves on.
		PlayScreen.getInstance().changeMode(6);
		EventScript.getInstance().jumpToMarker(eventId);
		
		this.finishCommand();
	}
	
	private void approach(byte direction, byte mode, int distance)
	{
		// registers[0] counts down the move ticks, registers[1] chooses the steering and
		// registers[2] is passed to moveAlong on each tick.
		this.registers[0] = distance;
		this.registers[1] = direction;
		this.registers[2] = mode;
		
		// 0 faces one of four random directions, 1 faces the hero, 2 faces home; other values keep
		// the current heading.
		switch(this.registers[1])
		{
			case 0:
				this.actor.setDirection((byte) MathUtil.randomRange(0, 3));
				break;

			case 1:
				this.actor.setAngleFrom(GameState.hero.x - this.actor.x, GameState.hero.y - this.actor.y);
				break;

			case 2:
				this.actor.setAngleFrom(((Enemy) this.actor).homeX - this.actor.x, ((Enemy) this.actor).homeY - this.actor.y);
				break;

			default:
				break;
		}
		
		this.actor.setSequenceFor(1);
		this.actor.updateDirection();
		this.beginWait();
	}

	private void checkCondition(byte field, byte flag, int param, byte targetLabel)
	{
		boolean matched = false;

		// Most helpers return -1 for near or inside and 1 otherwise, and the operand flag chooses
		// which result jumps. Fields 3, 6 and 8 ignore flag. Field -1 always jumps, and a
		// condition that does not match falls through to the next row.
		switch(field)
		{
			case -1:
				this.seekLabel(targetLabel);
				return;

			case 0:
				if(this.nearHero(param) == flag) matched = true;
				break;

			case 1:
				if(this.nearHome(param) == flag) matched = true;
				break;
				
			case 2:
				if(this.compareHealthPercent(param) == flag) matched = true;
				break;

			case 3:
				if(GameCanvas.isKeyHeld(param)) matched = true;
				break;
				
			case 4:
				if(ResourceLoader.itemCounts[param] == flag) matched = true;
				break;
				
			case 5:
				if(this.angleWithin(param) == flag) matched = true;
				break;
				
			case 6:
				if(this.actor.hitsTerrain(this.actor.x, this.actor.y)) matched = true;
				break;
				
			case 7:
				if(this.nearScreenCenter(param) == flag) matched = true;
				break;
				
			case 8:
				if(this.actor.direction == param) matched = true;
				break;
				
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				// Fields 9 to 15 test counters 0 to 6 against param through MathUtil.compare.
				if(MathUtil.compare(this.counters[field - 9], param) == flag) matched = true;
				break;
				
			default:
				break;
		}
		
		if(matched)
		{
			this.seekLabel(targetLabel);
		}
		else
		{
			this.finishCommand();
		}
	}
	
	private int angleWithin(int angle)
	{
		// Gives the hero's bearing relative to the actor's facing, with 360 added before the
		// modulo: a bearing of 90 with an angle of 30 gives 60.
		int facing = (MathUtil.atan2Coarse(GameState.hero.x - this.actor.x, GameState.hero.y - this.actor.y) + 360 - this.actor.angle) % 360;

		return(MathUtil.compare(Math.abs(facing), angle));
	}
	
	private int nearScreenCenter(int range)
	{
		// Counts as near when both axes lie within range + 120 of the point 120, 160 from the
		// camera; with range 0 the actor must be within 120 of it on each axis.
		if(Math.abs(this.actor.x - PlayScreen.cameraX - 120) < range + 120 && Math.abs(this.actor.y - PlayScreen.cameraY - 160) < range + 120) return(-1);
		
		return(1);
	}
	
	private int nearHero(int distance)
	{
		int dx = Math.abs(this.actor.x - GameState.hero.x);
		int dy = Math.abs(this.actor.y - GameState.hero.y);

		// Needs each axis under distance and their sum under 1.5 times it: for 10, dx 8 and dy 6
		// sum to 14 and count as near, while dx 8 and dy 8 sum to 16 and do not.
		if(dx + dy < distance + (distance >> 1) && dx < distance && dy < distance) return(-1);
		
		return(1);
	}
	
	private int nearHome(int distance)
	{
		int dx = Math.abs(this.actor.x - ((Enemy) this.actor).homeX);
		int dy = Math.abs(this.actor.y - ((Enemy) this.actor).homeY);

		if(dx + dy < distance + (distance >> 1) && dx < distance && dy < distance) return(-1);
		
		return(1);
	}
	
	private int compareHealthPercent(int percent)
	{
		int progress = 0;
		
		// Type 6 uses the shared GameState.health and types 7 and 8 the enemy's own health, each
		// as a percent of stat 3 (30 of 120 gives 25). Other types compare 0.
		switch(this.actor.type)
		{
			case 6:
				progress = (GameState.health * 100) / this.actor.getStat((byte) 3);
				break;
			
			case 7:
			case 8:
				progress = (((Enemy) this.actor).health * 100) / this.actor.getStat((byte) 3);
				break;

			default:
				break;
		}

		return(MathUtil.compare(progress, percent));
	}
	
	private void tickWait()
	{
		if(!this.polling) return;

		switch(this.script[this.commandIndex][0])
		{
			case 20:
				switch(this.registers[1])
				{
					case 1:
						// Within 10 of the hero the move ends on this tick: the tick count is
						// zeroed after the actor turns to face the hero.
						if(this.nearHero(10) == -1)
						{
							this.registers[0] = 0;
							
							this.actor.setAngleFrom(GameState.hero.x - this.actor.x, GameState.hero.y - this.actor.y);
							this.actor.setSequenceFor(1);
							this.actor.updateDirection();
							
							break;
						}
						
						this.registers[3] = MathUtil.atan2Fine(GameState.hero.x - this.actor.x, GameState.hero.y - this.actor.y);
						this.registers[4] = Math.abs(this.registers[3] - this.actor.angle);
						
						// Folds the angle gap into 0 to 180, and the actor re-aims only when the
						// hero is 90 degrees or more off its heading: angle 10 with bearing 200
						// gives 190, folded to 170, so it turns.
						if(this.registers[4] > 180) this.registers[4] = 360 - this.registers[4];
						
						if(this.registers[4] < 90) break;
						
						this.actor.angle = this.registers[3];
						
						this.actor.setSequenceFor(1);
						this.actor.updateDirection();
						break;
						
					case 2:
						if(this.nearHome(10) == -1) this.registers[0] = 0;
						break;
						
					default:
						break;
				}
	
				if(this.registers[0] > 0)
				{
					// On a blocked move turn 90 degrees to a random side
					if(this.actor.moveAlong(0, this.actor.direction, this.registers[2]))
					{
						// Steering switches to 0, so later ticks stop following the hero. Adding
						// 270 or 450 turns the actor by -90 or +90, so angle 0 becomes 270 or 90.
						this.registers[1] = 0;
						this.registers[4] = (this.actor.angle + 270 + (MathUtil.randomRange(0, 1) * 180)) % 360;
						
						this.actor.angle = this.registers[4];
						
						this.actor.setSequenceFor(1);
						this.actor.updateDirection();
					}
	
					this.registers[0]--;
				}
				else
				{
					this.finishCommand();
				}

				break;
				
			case 28:
				// A wait of 1 or less ends on its first tick.
				this.registers[0]--;
				
				if(this.registers[0] > 0) break;
				
				this.finishCommand();
				break;

			case 31:
				this.timeline.run();

				if(!this.timeline.finished) break;

				this.finishCommand();
				// Calling advance lets the commands after the timeline run in the same tick
				// instead of the next one.
				this.advance();
				break;

			default:
				break;
		}
	}
	
	/**
	 * Sets ready without moving the index, so the current row runs again from its start on the
	 * next advance.
	 */
	public final void unblock()
	{
		this.polling = false;
		this.ready = true;
	}
	
	/**
	 * Marks the current row done and queues the next row for advance.
	 */
	private void finishCommand()
	{
		this.polling = false;
		this.ready = true;

		this.commandIndex++;
	}
	
	private void beginWait()
	{
		this.polling = true;
		this.ready = false;
	}
	
	private void halt()
	{
		this.ready = false;
		this.polling = false;
	}

	public final void dispose()
	{
		this.script = null;
		this.registers = null;
		this.counters = null;

		this.timeline.release();
		this.timeline = null;
	}
	
	public final void setTimelineFrame(int frame)
	{
		this.timeline.seekLabel(frame);
	}
	
	public final boolean isTimelineBusy()
	{
		// Each call runs the timeline one step before reporting, so polling it also drives it.
		this.timeline.run();
		
		if(this.timeline.finished) return(false);

		return(true);
	}
}
