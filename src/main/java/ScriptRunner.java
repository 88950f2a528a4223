/*
 * Runs a shared bytecode program, loaded once from a resource, on behalf of one owning Sprite;
 * each program line is an opcode byte followed by its operand bytes. seekLabel places the counter
 * just after a label line and starts execution. Each run() call then steps through lines while the
 * running flag stays set. Every handler either calls advance() to continue or pauses through
 * setWaiting(). After the loop, tickPending counts down the timed slots in pendingActions, and
 * tickWaiting decides whether a paused line may let execution go on in a later call.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ScriptRunner {
   /**
    * Set when a line has paused execution; tickWaiting looks at the current line only while this
    * is true.
    */
   private boolean waiting = false;
   /**
    * While true, run() keeps calling step; every handler that should continue sets it again
    * through advance().
    */
   private boolean running = false;
   /**
    * True while at least one pendingActions slot may still be counting down; opcode 26 waits for
    * it to turn false.
    */
   private boolean effectsPending = false;
   private int programCounter;
   /**
    * Static, so every runner shares the one program that the first constructor loads.
    */
   private static byte[][] program;
   private Sprite owner;
   public boolean finished = false;
   /**
    * Scratch registers: regs[0] is the opcode 23 countdown, and regs[1] and regs[2] are
    * temporaries for the branch and area-effect code.
    */
   private int[] regs = new int[10];
   /**
    * Twenty slots of ten ints. A slot is free when element 0, its remaining tick count, is zero;
    * the other elements depend on the slot's kind.
    */
   private int[][] pendingActions = new int[20][10];
   /**
    * The opcode that filled each slot, which tickPending uses to choose what a tick does.
    */
   private byte[] pendingKinds = new byte[20];
   /**
    * Index chosen by the latest allocSlot call; callers write their slot data here straight
    * afterwards.
    */
   private byte freeSlot;

   public ScriptRunner(Sprite owner) {
      this.loadProgram();
      this.owner = owner;
   }

   private void loadProgram() {
      if(program == null) {
         // Resource layout: an int line count, then for each line a length byte followed by that
         // many bytes. The length is read as a signed byte, so a line holds at most 127 bytes.
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/ai/ac.hy"));

         try {
            program = new byte[in.readInt()][];

            for(int line = 0; line < program.length; ++line) {
               program[line] = new byte[in.readByte()];

               for(byte pos = 0; pos < program[line].length; ++pos) {
                  program[line][pos] = in.readByte();
               }
            }

            in.close();
         } catch (IOException e) {
            ;
         }
      }
   }

   /**
    * Drops the register and slot arrays; step, tickPending and tickWaiting dereference them, so
    * the runner must not be run afterwards.
    */
   public final void release() {
      this.regs = null;
      this.pendingActions = null;
      this.pendingKinds = null;
   }

   /**
    * Setting running makes the run() loop go on to execute the line that the counter now points
    * to.
    */
   private void advance() {
      this.waiting = false;
      this.running = true;
      ++this.programCounter;
   }

   private void resetFlags() {
      this.running = false;
      this.waiting = false;
      this.effectsPending = false;
   }

   /**
    * Ends the run() loop for good until seekLabel clears finished and restarts execution.
    */
   private void finish() {
      this.resetFlags();
      this.finished = true;
   }

   /**
    * Ends the run() loop for this call only; tickWaiting then decides when the current line lets
    * execution go on.
    */
   private void setWaiting() {
      this.waiting = true;
      this.running = false;
   }

   /**
    * Called only from step, where running is true, so it sets effectsPending and then moves on to
    * the next line.
    */
   private void scheduleStep() {
      this.effectsPending = true;
      if(this.running) {
         this.advance();
      } else if(this.waiting) {
         this.setWaiting();
      }

   }

   public final void seekLabel(int label) {
      this.finished = false;

      // opcode 20 marks a label whose id is stored in the next two bytes
      for(int line = 0; line < program.length; ++line) {
         if(program[line][0] == 20 && MathUtil.toInt16(program[line][1], program[line][2]) == label) {
            this.programCounter = line;
            this.advance();
            return;
         }
      }

   }

   /**
    * Lines run back to back within one call until a handler pauses or finishes; the pending slots
    * and the waiting line then tick exactly once per call.
    */
   public final void run() {
      while(this.running) {
         this.step();
      }

      this.tickPending();
      this.tickWaiting();
   }

   /**
    * Dispatches on the opcode byte of the current line; multi-byte operands are rebuilt from byte
    * pairs with MathUtil.toInt16.
    */
   private void step() {
      int index;
      switch(program[this.programCounter][0]) {
      // Applies the owner's sequence and continues at once.
      case 21:
         this.applyToOwner(program[this.programCounter][1]);
         this.advance();
         return;
      // Applies the sequence, starts a slot that counts down its play time, and continues without
      // waiting for it.
      case 22:
         this.applyWithDelay(program[this.programCounter][1]);
         this.scheduleStep();
         return;
      // Pauses for a number of run() calls. Example: operand 3 gives 2 after this call, 1 after
      // the next, and 0 on the third; execution goes on from the fourth call.
      case 23:
         this.regs[0] = program[this.programCounter][1];
         this.setWaiting();
         return;
      case 24:
         this.queueDelayed(program[this.programCounter][1], program[this.programCounter][2], MathUtil.toInt16(program[this.programCounter][3], program[this.programCounter][4]));
         return;
      case 25:
         this.applyRangeEffect(program[this.programCounter][1], program[this.programCounter][2], program[this.programCounter][3], MathUtil.toInt16(program[this.programCounter][4], program[this.programCounter][5]), MathUtil.toInt16(program[this.programCounter][6], program[this.programCounter][7]), MathUtil.toInt16(program[this.programCounter][8], program[this.programCounter][9]), program[this.programCounter][10], MathUtil.toInt16(program[this.programCounter][11], program[this.programCounter][12]), MathUtil.toInt16(program[this.programCounter][13], program[this.programCounter][14]));
         this.advance();
         return;
      // Pauses until tickWaiting finds that no pending slots are left.
      case 26:
         this.setWaiting();
         return;
      case 27:
         PlayScreen.getInstance().shakeTimer = MathUtil.toInt16(program[this.programCounter][1], program[this.programCounter][2]);
         this.advance();
         return;
      case 28:
         // Packs three operand bytes into one 24-bit value, masking each to stop sign extension;
         // bytes 1, 2, 3 give 0x010203.
         this.delayEffect((program[this.programCounter][1] & 255) << 16 | (program[this.programCounter][2] & 255) << 8 | program[this.programCounter][3] & 255, MathUtil.toInt16(program[this.programCounter][4], program[this.programCounter][5]));
         return;
      case 29:
         this.spawnProjectile(program[this.programCounter][1], program[this.programCounter][2], program[this.programCounter][3], MathUtil.toInt16(program[this.programCounter][4], program[this.programCounter][5]), MathUtil.toInt16(program[this.programCounter][6], program[this.programCounter][7]), MathUtil.toInt16(program[this.programCounter][8], program[this.programCounter][9]), MathUtil.toInt16(program[this.programCounter][10], program[this.programCounter][11]), program[this.programCounter][12], MathUtil.toInt16(program[this.programCounter][13], program[this.programCounter][14]), MathUtil.toInt16(program[this.programCounter][15], program[this.programCounter][16]), MathUtil.toInt16(program[this.programCounter][17], program[this.programCounter][18]));
         return;
      case 30:
         this.applyAreaEffect(program[this.programCounter][1], program[this.programCounter][2], program[this.programCounter][3], MathUtil.toInt16(program[this.programCounter][4], program[this.programCounter][5]), MathUtil.toInt16(program[this.programCounter][6], program[this.programCounter][7]));
         return;
      case 31:
         this.finish();
         return;
      case 32:
         this.chanceEffect(program[this.programCounter][1], program[this.programCounter][2], MathUtil.toInt16(program[this.programCounter][3], program[this.programCounter][4]), MathUtil.toInt16(program[this.programCounter][5], program[this.programCounter][6]));
         this.advance();
         return;
      case 33:
         this.affectUnits(program[this.programCounter][1], program[this.programCounter][2]);
         this.advance();
         return;
      case 34:
         // branch on a game flag: jump to the matching case (35), else to the default (38) or the end (37)
         this.regs[1] = ResourceLoader.itemCounts[program[this.programCounter][1]];
         this.regs[2] = 0;

         // The search stops at the first end line (37), so only case lines up to that point can
         // match; advance() then moves past the matched case line.
         for(index = this.programCounter + 1; index < program.length; ++index) {
            if(program[index][0] == 35 && program[index][1] == this.regs[1]) {
               this.regs[2] = 1;
               this.programCounter = index;
               this.advance();
               break;
            }

            if(program[index][0] == 37) {
               break;
            }
         }

         if(this.regs[2] == 0) {
            // With no case matched, the first default line (38) or end line (37) found, whichever
            // comes first, becomes the jump target.
            for(index = this.programCounter + 1; index < program.length; ++index) {
               if(program[index][0] == 38) {
                  this.regs[2] = 1;
                  this.programCounter = index;
                  this.advance();
                  return;
               }

               if(program[index][0] == 37) {
                  this.programCounter = index;
                  this.advance();
                  return;
               }
            }
         }
         break;
      // Case, end and default lines reached in normal flow are simply passed over.
      case 35:
      case 37:
      case 38:
         this.advance();
         return;
      case 36:
         // Jumps past the next end line (37), so after a matched case has run, the remaining cases
         // of the block are skipped.
         for(index = this.programCounter + 1; index < program.length; ++index) {
            if(program[index][0] == 37) {
               this.programCounter = index;
               this.advance();
               return;
            }
         }
      }

   }

   /**
    * effectsPending is recomputed on each pass as whether any slot was still nonzero when the pass
    * began. Example: a slot holding 1 drops to 0 on one pass but keeps the flag true, and the next
    * pass clears it.
    */
   private void tickPending() {
      if(this.effectsPending) {
         this.effectsPending = false;

         for(byte slot = 0; slot < this.pendingActions.length; ++slot) {
            if(this.pendingActions[slot][0] != 0) {
               this.effectsPending = true;
               switch(this.pendingKinds[slot]) {
               // Kinds 22 and 28 do nothing but count down, which keeps effectsPending set for
               // opcode 26.
               case 22:
                  --this.pendingActions[slot][0];
                  break;
               case 24:
                  // Moves the owner along its current direction by the distance stored in element
                  // 2, once per tick for the slot's duration.
                  this.owner.moveAlong(0, this.owner.direction, this.pendingActions[slot][2]);
                  --this.pendingActions[slot][0];
                  break;
               case 28:
                  --this.pendingActions[slot][0];
                  break;
               case 30:
                  // Only mode 0 has a per-tick action: it moves the actor whose index is stored in
                  // element 1 by the amount in element 3.
                  switch(this.pendingActions[slot][2]) {
                  case 0:
                     ResourceLoader.getInstance().frames[this.pendingActions[slot][1]].moveAlong(1, this.owner.direction, this.pendingActions[slot][3]);
                  }

                  --this.pendingActions[slot][0];
               }
            }
         }

      }
   }

   private void tickWaiting() {
      if(this.waiting) {
         switch(program[this.programCounter][0]) {
         case 23:
            --this.regs[0];
            if(this.regs[0] <= 0) {
               // Clamping covers operands of zero or below, which resume on the same call that set
               // them.
               this.regs[0] = 0;
               this.advance();
            }
            break;
         case 26:
            if(!this.effectsPending) {
               this.advance();
               return;
            }
         }
      }

   }

   /**
    * Occupies a kind-22 slot for duration ticks so that a later opcode 26 waits for it, and then
    * moves on.
    */
   private void delayEffect(int effect, int duration) {
      PlayScreen.getInstance();
      PlayScreen.getInstance();
      this.allocSlot((byte)22);
      this.pendingActions[this.freeSlot][0] = duration;
      this.scheduleStep();
   }

   /**
    * Each active actor passing the filter is affected when MathUtil.randomRange(0, 99) is below chance,
    * read as a percentage.
    */
   private void applyAreaEffect(byte targetFilter, byte mode, byte chance, int value, int duration) {
      // Records whether any target was actually changed, which decides below whether mode 0 sets
      // effectsPending.
      boolean affected = false;
      Sprite[] actors = ResourceLoader.getInstance().frames;
      short[] active = PlayScreen.getInstance().visibleIndex;

      for(int i = 0; i < PlayScreen.visibleCount; ++i) {
         if(actors[active[i]].canInteract(targetFilter, this.owner) && MathUtil.randomRange(0, 99) < chance) {
            switch(mode) {
            case 0:
               if(!actors[active[i]].isStunned()) {
                  actors[active[i]].setDirection(Sprite.oppositeDirection(this.owner.direction));
                  affected = true;
               }
               break;
            default:
               affected = true;
            }

            // Modes 0 and 1 go on to the shared block after this switch; modes 2, 3 and 4 and any
            // other value skip it with continue.
            switch(mode) {
            case 0:
               if(!actors[active[i]].isStunned()) {
                  // Gives a kind-30 slot the target index and push amount, so tickPending moves
                  // that target each tick for the duration.
                  this.allocSlot((byte)30);
                  this.pendingActions[this.freeSlot][0] = duration;
                  this.pendingActions[this.freeSlot][1] = active[i];
                  this.pendingActions[this.freeSlot][2] = mode;
                  this.pendingActions[this.freeSlot][3] = value;
               }
               break;
            case 1:
               break;
            case 2:
               if(!actors[active[i]].isStunned()) {
                  actors[active[i]].performAction(1, this.owner.getStat((byte)4) * value / 100, duration);
               }
               continue;
            case 3:
               this.regs[2] = this.owner.resolveSequence(value);
               switch(this.owner.type) {
               case 6:
                  // Projectile lifetime is frames × ticksPerFrame × duration; for example 4 frames
                  // at 3 ticks with duration 2 gives 24.
                  this.regs[1] = ((AnimatedSprite)this.owner).animations[this.regs[2]].length * this.owner.ticksPerFrame * duration;
                  break;
               default:
                  this.regs[1] = this.owner.sequences[this.regs[2]].length * this.owner.ticksPerFrame * duration;
               }

               Projectile projectile;
               (projectile = new Projectile(this.owner, this.owner.resolveSequence(value), 0, 0, 0, 0, this.regs[1], 0)).setAction(0, 8, 0, 0);
               projectile.target = actors[active[i]];
               EntityList.getInstance().add(projectile);
               continue;
            case 4:
               // Same lifetime formula as mode 3, but using the shared effect sheet's sequence.
               this.regs[1] = ResourceLoader.effectSheet.sequences[value].length * ResourceLoader.effectSheet.ticksPerFrame * duration;
               EntityList.getInstance().spawnAt(actors[active[i]], value, this.regs[1]);
               continue;
            default:
               continue;
            }

            if(!actors[active[i]].isStunned()) {
               actors[active[i]].setSequenceFor(0);
               actors[active[i]].performAction(1, 0, duration);
               actors[active[i]].refresh();
            }
         }
      }

      // Every branch reaches the next line; mode 0 with an affected target also sets
      // effectsPending so the kind-30 slots get ticked.
      if(affected) {
         switch(mode) {
         case 0:
            this.scheduleStep();
            break;
         default:
            this.advance();
         }
      } else {
         this.advance();
      }

   }

   private void spawnProjectile(byte frame, byte aimMode, byte kind, int actionParam1, int actionParam2, int offsetX, int offsetY, byte speed, int angle, int lifetime, int extraParam) {
      // Mode 0 adds the owner's angle and rotates the offset to match its direction: direction 0
      // turns the x offset into an upward y shift, direction 1 turns it into a downward one,
      // direction 2 mirrors x, and other directions leave it alone. Mode 1 aims at the hero, and
      // mode 5 places the offset relative to the hero.
      switch(aimMode) {
      case 0:
         angle += this.owner.angle;
         switch(this.owner.direction) {
         case 0:
            offsetY -= offsetX;
            offsetX = 0;
            break;
         case 1:
            offsetY += offsetX;
            offsetX = 0;
            break;
         case 2:
            offsetX = -offsetX;
         }
         break;
      case 1:
         angle += MathUtil.atan2Coarse(GameState.hero.x - this.owner.x, GameState.hero.y - this.owner.y);
         break;
      case 2:
      case 3:
      case 4:
      default:
         break;
      case 5:
         offsetX += GameState.hero.x - this.owner.x;
         offsetY += GameState.hero.y - this.owner.y;
         break;
      case 6:
         // aim at the centre of the 240x320 screen
         offsetX += PlayScreen.cameraX + 120 - this.owner.x;
         offsetY += PlayScreen.cameraY + 160 - this.owner.y;
      }

      // Brings angles from -360 upward into 0..359; -90 becomes 270 and 400 becomes 40.
      int direction = (angle + 360) % 360;
      Projectile projectile;
      switch(kind) {
      case 6:
         // Kind 6 passes the frame byte as given with a zero position, while every other kind
         // resolves a sequence and starts at the owner's position plus the offset.
         projectile = new Projectile(this.owner, frame, speed, direction, 0, 0, lifetime, extraParam);
         break;
      default:
         projectile = new Projectile(this.owner, this.owner.resolveSequence(frame), speed, direction, this.owner.x + offsetX, this.owner.y + offsetY, lifetime, extraParam);
      }

      projectile.setAction(kind, aimMode, actionParam1, actionParam2);
      EntityList.getInstance().add(projectile);
      this.advance();
   }

   private void applyRangeEffect(byte targetFilter, byte attackType, int forcedHit, int percent, int offsetX, int offsetY, byte knockback, int knockAngle, int effectId) {
      Sprite[] actors = ResourceLoader.getInstance().frames;
      short[] active = PlayScreen.getInstance().visibleIndex;

      for(int i = 0; i < PlayScreen.visibleCount; ++i) {
         if(actors[active[i]].canInteract(targetFilter, this.owner)) {
            int[] hit = this.computeHit(attackType, actors[active[i]]);
            int hitKind;
            // A positive forcedHit replaces a hit kind of 2 or less with forcedHit - 1, so 1
            // forces kind 0 and 3 forces kind 2; a kind-3 miss is never replaced.
            if(forcedHit > 0 && hit[0] <= 2) {
               hitKind = forcedHit - 1;
            } else {
               hitKind = hit[0];
            }

            switch(hitKind) {
            case 0:
               // knockback vector uses 10-bit fixed-point trigonometry
               PlayScreen.getInstance().addEffect(effectId, actors[active[i]].type == 6?2:hitKind, hit[1] * percent / 100, actors[active[i]].x + offsetX, actors[active[i]].y + offsetY, MathUtil.cosDegrees(knockAngle) * knockback >> 10, MathUtil.sinDegrees(knockAngle) * knockback >> 10);
               break;
            case 1:
               PlayScreen.getInstance().addEffect(effectId, actors[active[i]].type == 6?2:hitKind, hit[1] * percent / 100, actors[active[i]].x + offsetX, actors[active[i]].y + offsetY, 0, 0);
               break;
            default:
               // Kinds other than 0 and 1 only show the effect and skip the stat change below.
               PlayScreen.getInstance().addEffect(effectId, hitKind, hit[1] * percent / 100, actors[active[i]].x + offsetX, actors[active[i]].y + offsetY, 0, 0);
               continue;
            }

            // The negated damage is passed to modifyStat; since Java division truncates toward
            // zero, this matches the amount shown.
            actors[active[i]].modifyStat(-hit[1] * percent / 100);
            switch(actors[active[i]].type) {
            case 7:
            case 8:
               switch(GameState.mode) {
               case 1:
                  PlayScreen.getInstance().showHitCount();
               }
            }
         }
      }

   }

   private void affectUnits(int targetFilter, int effect) {
      Sprite[] actors = ResourceLoader.getInstance().frames;
      short[] active = PlayScreen.getInstance().visibleIndex;

      for(int i = 0; i < PlayScreen.visibleCount; ++i) {
         if(actors[active[i]].canInteract(targetFilter, this.owner)) {
            actors[active[i]].applyEffect(effect);
         }
      }

   }

   private void chanceEffect(int action, int chance, int amount, int duration) {
      // chance is read as a percentage, so chance 30 succeeds when the roll is below 30.
      if(MathUtil.randomRange(0, 99) < chance) {
         this.owner.performAction(action, amount, duration);
      }

   }

   private void queueDelayed(byte kind, byte distance, int duration) {
      this.allocSlot((byte)24);
      this.pendingActions[this.freeSlot][0] = duration;
      // Only element 2 (distance) is used when tickPending handles kind 24; the kind byte is just
      // stored in element 1.
      this.pendingActions[this.freeSlot][1] = kind;
      this.pendingActions[this.freeSlot][2] = distance;
      this.scheduleStep();
   }

   private void applyToOwner(byte action) {
      this.owner.setSequenceFor(action);
   }

   private void applyWithDelay(byte action) {
      this.applyToOwner(action);
      this.allocSlot((byte)22);
      // wait until the owner's current animation has played through
      switch(this.owner.type) {
      case 6:
         // The countdown is (frames - 1) × ticksPerFrame, so 5 frames at 2 ticks give 8. A
         // one-frame sequence gives 0 and leaves the slot free.
         this.pendingActions[this.freeSlot][0] = (((AnimatedSprite)this.owner).animations[this.owner.sequence].length - 1) * this.owner.ticksPerFrame;
         break;
      default:
         this.pendingActions[this.freeSlot][0] = (this.owner.sequences[this.owner.sequence].length - 1) * this.owner.ticksPerFrame;
      }

   }

   private void allocSlot(byte kind) {
      // Takes the first slot whose count is zero. When all 20 are busy, freeSlot keeps its
      // previous index and the caller writes over that slot's data without changing its kind.
      for(byte slot = 0; slot < this.pendingActions.length; ++slot) {
         if(this.pendingActions[slot][0] == 0) {
            this.pendingKinds[slot] = kind;
            this.freeSlot = slot;
            break;
         }
      }

   }

   // returns {hit kind, damage}
   private int[] computeHit(int attackType, Sprite target) {
      int[] result = new int[2];
      int attack = this.owner.getStat((byte)4);
      int critChance = this.owner.getStat((byte)2);
      int defense = target.getStat((byte)6);
      int evasion = target.getStat((byte)1);
      int magic = this.owner.getStat((byte)5);
      // Base damage is attack² / (defense + attack); attack 30 and defense 20 give 900 / 50 = 18.
      result[1] = attack * attack / (defense + attack);
      switch(attackType) {
      case 0:
         // Type 0 rolls in order: evasion gives kind 3 with no damage; otherwise critChance gives
         // kind 1 with the base scaled by 85–115 divided by 50 (18 becomes 36 at a roll of 100);
         // otherwise kind 0 scaled by 85–115 divided by 100.
         if(MathUtil.randomRange(0, 99) < evasion) {
            result[0] = 3;
            result[1] = 0;
         } else if(MathUtil.randomRange(0, 99) < critChance) {
            result[0] = 1;
            result[1] = result[1] * MathUtil.randomRange(85, 115) / 50;
         } else {
            result[0] = 0;
            result[1] = result[1] * MathUtil.randomRange(85, 115) / 100;
         }

         // Independent of the hit result, a roll against owner stat 8 makes the target perform
         // action 14.
         if(this.owner.getStat((byte)8) > 0 && MathUtil.randomRange(0, 99) < this.owner.getStat((byte)8)) {
            target.performAction(14, 0, 50);
         }

         if(result[1] > 0) {
            // These only apply when damage landed: a stat-9 roll makes the target perform action 2
            // with a quarter of the damage, and stat 10 gives the owner that percentage of the
            // damage through modifyStat.
            if(this.owner.getStat((byte)9) > 0 && MathUtil.randomRange(0, 99) < this.owner.getStat((byte)9)) {
               target.performAction(2, result[1] >> 2, 100);
            }

            if(this.owner.getStat((byte)10) > 0) {
               this.owner.modifyStat(this.owner.getStat((byte)10) * result[1] / 100);
            }
         }
         break;
      default:
         result[0] = 0;
         // Integer division comes before the random scaling: magic 30 against defense 20 gives 18,
         // which is then multiplied by 85–115 and divided by 100.
         result[1] = magic * magic / (magic + defense) * MathUtil.randomRange(85, 115) / 100;
      }

      return result;
   }
}
