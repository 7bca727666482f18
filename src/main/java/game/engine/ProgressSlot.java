/*
 * Touch button whose geometry is read from the SpritePool entry at slotIndex. A type-1 touch shows
 * the pressed frame and starts a 0.3-second timer. tick counts the timer down, restores frame 0
 * and raises ready, which consumeReady reports once and then clears.
 */
package game.engine;

import app.core.InputHandler.QueuedEvent;

public class ProgressSlot extends HitArea {
   private boolean tapped = false;
   private float timer = 0.0F;
   public boolean ready = false;
   private int slotIndex = -1;

   public ProgressSlot(int slotIndex) {
      this.slotIndex = slotIndex;
   }

   /** The button's sprite. */
   public int getSlotIndex() {
      return this.slotIndex;
   }

   @Override
   public boolean hitTest(QueuedEvent event) {
      if (!this.visible) {
         return false;
      } else if (!super.hitTest(event) && event.type != 2) {
         return false;
      } else if (event.type == 1 && !this.tapped) {
         this.tapped = true;
         this.timer = 0.3F;
         // A sprite with only one frame stays on frame 0, so a press shows no change.
         if (SpritePool.getFrameCount(this.slotIndex) > 1) {
            SpritePool.setFrame(this.slotIndex, 1);
         } else {
            SpritePool.setFrame(this.slotIndex, 0);
         }

         return true;
      } else {
         return false;
      }
   }

   @Override
   public float getHeight() {
      return SpritePool.getHeight(this.slotIndex);
   }

   @Override
   public float getOffsetX() {
      return SpritePool.pivotX[this.slotIndex];
   }

   @Override
   public float getOffsetY() {
      return SpritePool.pivotY[this.slotIndex];
   }

   @Override
   public float getWidth() {
      return SpritePool.getWidth(this.slotIndex);
   }

   @Override
   public float getX() {
      return SpritePool.posX[this.slotIndex];
   }

   @Override
   public float getY() {
      return SpritePool.posY[this.slotIndex];
   }

   public boolean consumeReady() {
      if (this.ready) {
         this.ready = false;
         return true;
      } else {
         return false;
      }
   }

   public void tick(float delta) {
      SpritePool.tick(this.slotIndex, delta);
      float remaining = this.timer;
      // A zero timer means no press is pending. For example, 0.3 with delta 0.2 leaves 0.1, and
      // the next 0.2 tick clamps it to 0 and sets ready.
      if (remaining != 0.0F) {
         this.timer = remaining - delta;
         if (this.timer <= 0.0F) {
            this.timer = 0.0F;
            this.tapped = false;
            SpritePool.setFrame(this.slotIndex, 0);
            this.ready = true;
         }
      }

   }

   @Override
   public void reset() {
      SpritePool.release(this.slotIndex);
   }
}
