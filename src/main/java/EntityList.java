/**
 * Keeps the shared set of live projectiles and effects in a growable slot array, with a separate
 * index array giving the order in which they are updated and, after each cleanup, sorted by depth.
 * add fills the first free slot and appends its index to order, and removeDead frees the slots of
 * entities that are no longer alive and then re-sorts order. Only order[0..count) is meaningful,
 * and each index there must point to a non-null slot.
 */
public final class EntityList {
   public Projectile[] entities;
   public short[] order;
   public int count = 0;
   private static EntityList instance;

   private EntityList() {
      this.entities = new Projectile[10];
      this.order = new short[10];
      this.count = 0;
   }

   public static EntityList getInstance() {
      if (instance == null) {
         instance = new EntityList();
      }

      return instance;
   }

   /**
    * Stale indices left in order do no harm, because count drops to zero and only order[0..count)
    * is ever read.
    */
   public final void clear() {
      for(int i = 0; i < this.entities.length; i++) {
         this.entities[i] = null;
      }

      this.count = 0;
   }

   public final void add(Projectile entity) {
      // Both arrays grow together by five, so order is never shorter than entities; a full 10-slot
      // list becomes 15 slots and the new entity lands in slot 10.
      if (this.count >= this.entities.length) {
         Projectile[] grownEntities = new Projectile[this.entities.length + 5];
         short[] grownOrder = new short[this.entities.length + 5];

         for(int i = 0; i < this.entities.length; i++) {
            grownEntities[i] = this.entities[i];
         }

         for(int i = 0; i < this.order.length; i++) {
            grownOrder[i] = this.order[i];
         }

         this.entities = grownEntities;
         this.order = grownOrder;
      }

      for(short slot = 0; slot < this.entities.length; slot++) {
         if (this.entities[slot] == null) {
            this.entities[slot] = entity;
            this.order[this.count] = slot;
            this.count++;
            break;
         }
      }
   }

   public final void updateAll() {
      for(int i = 0; i < this.count; i++) {
         this.entities[this.order[i]].updateMotion();
         this.entities[this.order[i]].refresh();
      }
   }

   public final void removeDead() {
      for(int i = 0; i < this.count; i++) {
         if (!this.entities[this.order[i]].isAlive()) {
            this.entities[this.order[i]] = null;

            for(int j = i; j < this.count - 1; j++) {
               this.order[j] = this.order[j + 1];
            }

            // Stepping back rechecks position i, which now holds the entry shifted down from i+1.
            i--;
            this.count--;
         }
      }

      this.sortByDepth();
   }

   // Insertion sort of the draw order by posY + range
   private void sortByDepth() {
      // Keys are compared in ascending order, so an entity with a larger posY plus range ends up
      // later in order; equal keys keep their relative order.
      for(short i = 0; i < this.count - 1; i++) {
         if (this.entities[this.order[i]].posY + this.entities[this.order[i]].range
            > this.entities[this.order[i + 1]].posY + this.entities[this.order[i + 1]].range) {
            short moved = this.order[i + 1];

            for(short j = i; j >= 0; j--) {
               if (this.entities[moved].posY + this.entities[moved].range >= this.entities[this.order[j]].posY + this.entities[this.order[j]].range) {
                  for(int k = i + 1; k > j + 1; k--) {
                     this.order[k] = this.order[k - 1];
                  }

                  this.order[j + 1] = moved;
                  break;
               }

               if (j == 0) {
                  for(int k = i + 1; k > j; k--) {
                     this.order[k] = this.order[k - 1];
                  }

                  this.order[j] = moved;
               }
            }
         }
      }
   }

   public final void spawn(Sprite owner, int animation) {
      // The lifetime covers the animation once: a sequence of 5 frames at 3 ticks per frame lasts
      // (5-1)*3 = 12 ticks.
      this.spawnAt(owner, animation, (ResourceLoader.effectSheet.sequences[animation].length - 1) * ResourceLoader.effectSheet.ticksPerFrame);
   }

   public final void spawnAt(Sprite owner, int animation, int lifetime) {
      Projectile effect;
      (effect = new Projectile(ResourceLoader.effectSheet, animation, 0, 0, 0, 0, lifetime, 0)).setAction(6, 8, 0, 0);
      effect.target = owner;
      this.add(effect);
   }
}
