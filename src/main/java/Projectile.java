/*
 * Moves and animates one short-lived attack or effect and tests it against the sprites of the
 * loaded map. updateMotion steers and moves it, refresh advances its frame, isAlive counts down
 * its life and resolves hits, and paint draws it; a false from isAlive means it is finished. mode
 * chooses how it hits and where its frames come from, and targetMode chooses how it steers. cellX
 * and cellY are shared: setCell and setAction both write them, and tryHit reads them as an effect
 * id and a damage percent.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile {
   public int posX;
   public int posY;
   /**
    * Modes 0 and 6 never hit anything, 3 fires an event near the end of its life, and 1, 2, 4, 5
    * and any other value test sprites for hits.
    */
   public byte mode = 0;
   public byte targetMode = 0;
   private int cellX;
   private int cellY;
   private int cellIndex;
   private byte animTicks = 0;
   public int range = 0;
   private Sprite owner;
   public Sprite target;
   private int animationIndex;
   private int frameIndex;
   private int delay;
   private int dx;
   private int dy;
   private int speed;
   private int angle;

   /**
    * dx and dy are fixed point with the trig results shifted right by 10, so with values scaled by
    * 1024, speed 8 at 0 degrees gives dx 8 and dy 0. ticks becomes the life counter, and a
    * negative value never counts down.
    */
   public Projectile(Sprite attacker, int frameIndex, int speed, int angleDegrees, int startX, int startY, int ticks, int range) {
      this.owner = attacker;
      this.animationIndex = frameIndex;
      this.speed = speed;
      this.angle = angleDegrees;
      this.dx = speed * MathUtil.cosDegrees(angleDegrees) >> 10;
      this.dy = speed * MathUtil.sinDegrees(angleDegrees) >> 10;
      this.posX = startX;
      this.posY = startY;
      this.delay = ticks;
      this.range = range;
   }

   public final void setCell(int cellX, int cellY, int cellIndex) {
      this.cellX = cellX;
      this.cellY = cellY;
      this.cellIndex = cellIndex;
   }

   /**
    * value1 and value2 overwrite the same fields setCell uses; in hitting modes value1 is the
    * effect id for applyEffect (negative for none) and value2 the percent of base damage.
    */
   public final void setAction(int mode, int targetMode, int value1, int value2) {
      this.mode = (byte)mode;
      this.targetMode = (byte)targetMode;
      this.cellX = value1;
      this.cellY = value2;
   }

   public final void paint(Graphics g) {
      switch(this.mode) {
      case 6:
         ResourceLoader.effectSheet.drawFrame(g, this.animationIndex, this.frameIndex, this.posX, this.posY);
         return;
      default:
         switch(this.owner.type) {
         case 6:
            ((TargetSelector)this.owner).drawFrame(g, this.animationIndex, this.frameIndex, this.posX, this.posY);
            break;
         default:
            this.owner.drawFrame(g, this.animationIndex, this.frameIndex, this.posX, this.posY);
         }
      }
   }

   /**
    * Life ends when delay is 0 or when tryHit returns true; mode 4 always gets false there, so it
    * passes through targets until delay runs out. For modes 1, 2 and 4, an owner of type 6 tests
    * types 7 and 8, owners of type 7 or 8 test type 6, and other owners test nothing; mode 5
    * always tests types 7 and 8.
    */
   public final boolean isAlive() {
      if(this.delay == 0) {
         return false;
      } else {
         if(this.delay >= 0) {
            --this.delay;
         }

         ResourceLoader map = ResourceLoader.getInstance();
         Projectile pa;
         switch(this.mode) {
         case 0:
         case 6:
            return true;
         case 1:
         case 2:
         case 4:
         default:
            switch(this.owner.type) {
            case 6:
               for(int target = 0; target < map.frames.length; ++target) {
                  switch(map.frames[target].type) {
                  case 7:
                  case 8:
                     if(this.tryHit(map.frames[target])) {
                        return false;
                     }
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                  }
               }

               return true;
            case 7:
            case 8:
               for(int target = 0; target < map.frames.length; ++target) {
                  switch(map.frames[target].type) {
                  case 6:
                     if(this.tryHit(map.frames[target])) {
                        return false;
                     }
                  case 3:
                  case 4:
                  case 5:
                  case 7:
                  case 8:
                  }
               }

               return true;
            default:
               return true;
            }
         case 3:
            // delay has just been decremented, so this runs once, on the call before the counter
            // reaches 0; the spawned projectile lives for the full length of sequence 43 and
            // follows the hero through targetMode 7.
            if(this.delay == 1) {
               GameState.getInstance();
               GameState.sendEvent(this.cellX, this.cellY, this.cellIndex);
               pa = new Projectile(GameMenu.sprite, 43, 0, 0, 0, 0, GameMenu.sprite.getTotalTicks(43), 0);
               pa.setAction(0, 7, 0, 0);
               EntityList.getInstance().add(pa);
               return true;
            }

            return true;
         case 5:
            for(int i = 0; i < map.frames.length; ++i) {
               switch(map.frames[i].type) {
               case 7:
               case 8:
                  if(this.tryHit(map.frames[i])) {
                     return false;
                  }
               case 3:
               case 4:
               case 5:
               case 6:
               }
            }
         }
         return true;
      }
   }

   public final void updateMotion() {
      switch(this.targetMode) {
      case 1:
         // Re-aims at the hero on every update while keeping the original speed.
         this.angle = MathUtil.atan2Coarse(GameState.hero.x - this.posX, GameState.hero.y - this.posY);
         this.dx = this.speed * MathUtil.cosDegrees(this.angle) >> 10;
         this.dy = this.speed * MathUtil.sinDegrees(this.angle) >> 10;
         break;
      case 2:
         // Spreads the remaining distance over the ticks left so it meets the hero as delay runs
         // out; for example, 100 units away with delay 4 moves 20 per update.
         this.dx = (GameState.hero.x - this.posX) / (this.delay + 1);
         this.dy = (GameState.hero.y - this.posY) / (this.delay + 1);
         break;
      case 3:
         // Jumps onto the owner's position, with y plus 1, in a single move.
         this.dx = this.owner.x - this.posX;
         this.dy = this.owner.y + 1 - this.posY;
         break;
      case 4:
      case 5:
      case 6:
      default:
         break;
      case 7:
         this.dx = GameState.hero.x - this.posX;
         this.dy = GameState.hero.y + 1 - this.posY;
         break;
      case 8:
         switch(this.target.type) {
         case 6:
         case 7:
         case 8:
            // A dead target sets delay to 0 so the next isAlive ends the projectile; the case then
            // falls through and still moves onto the target this update.
            if(this.target.getHealth() <= 0) {
               this.delay = 0;
            }
         case 3:
         case 4:
         case 5:
         default:
            this.dx = this.target.x - this.posX;
            this.dy = this.target.y + 1 - this.posY;
         }
      }

      this.move(this.dx, this.dy);
   }

   private boolean tryHit(Sprite target) {
      if(target.isReady() && this.overlaps(target)) {
         switch(this.mode) {
         case 1:
         case 2:
         case 5:
            if(this.cellX >= 0) {
               target.applyEffect(this.cellX);
            }

            // Stat 5 squared over stat 5 plus the target's stat 6, then scaled by cellY percent,
            // with integer division at each step: 10 and 10 with cellY 50 gives 100/20 = 5, then
            // 5*50/100 = 2.
            int damage = this.owner.getStat((byte)5) * this.owner.getStat((byte)5) / (this.owner.getStat((byte)5) + target.getStat((byte)6)) * this.cellY / 100;
            PlayScreen.getInstance().addEffect(8, target.type == 6?2:0, damage, target.x, target.y - 50, 0, -2);
            target.modifyStat(-damage);
            return true;
         case 3:
         case 6:
         default:
            return true;
         case 4:
            // Piercing mode 4 only damages on ticks where bit 0 of animTicks is clear, which is
            // every other tick. It returns false so the projectile keeps flying.
            if((this.animTicks & 1) != 0) {
               return false;
            } else {
               if(this.cellX >= 0) {
                  target.applyEffect(this.cellX);
               }

               damage = this.owner.getStat((byte)5) * this.owner.getStat((byte)5) / (this.owner.getStat((byte)5) + target.getStat((byte)6)) * this.cellY / 100;
               PlayScreen.getInstance().addEffect(8, target.type == 6?2:0, damage, target.x, target.y - 50, 0, -2);
               target.modifyStat(-damage);
               return false;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * animTicks counts ticks. The frame advances every second tick, or at once when the index has
    * run past the end of the sequence.
    */
   private void tickAnimation() {
      ++this.animTicks;
      switch(this.mode) {
      case 6:
         if(this.frameIndex >= ResourceLoader.effectSheet.sequences[this.animationIndex].length) {
            this.animTicks = 2;
         }
         break;
      default:
         switch(this.owner.type) {
         case 6:
            if(this.frameIndex >= ((AnimatedSprite)this.owner).animations[this.animationIndex].length) {
               this.animTicks = 2;
            }
            break;
         default:
            if(this.frameIndex >= this.owner.sequences[this.animationIndex].length) {
               this.animTicks = 2;
            }
         }
      }

      if(this.animTicks >= 2) {
         this.animTicks = 0;
         this.nextFrame();
      }

   }

   private void nextFrame() {
      switch(this.owner.type) {
      case 6:
         // The index wraps to 0 at the end of its list; for an owner of type 6 the list comes from
         // effectSheet in mode 6 and otherwise from the owner's animations, while other owners use
         // their sequences unless in mode 6.
         this.frameIndex = ++this.frameIndex >= (this.mode == 6 ? ResourceLoader.effectSheet.sequences[this.animationIndex].length : ((AnimatedSprite)this.owner).animations[this.animationIndex].length)?0:this.frameIndex;
         break;
      default:
         switch(this.mode) {
         case 6:
            this.frameIndex = ++this.frameIndex >= ResourceLoader.effectSheet.sequences[this.animationIndex].length?0:this.frameIndex;
            break;
         default:
            this.frameIndex = ++this.frameIndex >= this.owner.sequences[this.animationIndex].length?0:this.frameIndex;
         }
      }

   }

   /**
    * Only advances the animation; movement happens in updateMotion.
    */
   public final void refresh() {
      this.tickAnimation();
   }

   private void move(int dx, int dy) {
      this.posX += dx;
      this.posY += dy;
   }

   private boolean overlaps(Sprite target) {
      // Box test with strict inequalities, so boxes that only touch don't overlap: the target's
      // bounds 4 to 7 offset by its position, against the owner's bounds 0 to 3 for the current
      // frame offset by the projectile's position.
      return target.getBound(4) + target.y < this.owner.getBoundOf(this.animationIndex, this.frameIndex, 1) + this.posY && target.getBound(5) + target.y > this.owner.getBoundOf(this.animationIndex, this.frameIndex, 0) + this.posY && target.getBound(6) + target.x < this.owner.getBoundOf(this.animationIndex, this.frameIndex, 3) + this.posX && target.getBound(7) + target.x > this.owner.getBoundOf(this.animationIndex, this.frameIndex, 2) + this.posX;
   }
}
