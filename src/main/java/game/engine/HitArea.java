/*
 * Base class for rectangular touch targets. Subclasses supply the position, the pivot offset and
 * the size, and hitTest accepts only event types 1 and 2 whose point falls inside that rectangle.
 */
package game.engine;

import app.core.InputHandler.QueuedEvent;

public abstract class HitArea {
   public boolean visible = true;
   protected boolean enabled = true;

   public boolean hitTest(QueuedEvent event) {
      if (!this.enabled) {
         return false;
      } else if (event.type != 1 && event.type != 2) {
         return false;
      } else {
         // Each value is cut to int before the offset is subtracted. The box includes its left and
         // top edges but not its right and bottom edges.
         float left = (int)this.getX() - (int)this.getOffsetX();
         float top = (int)this.getY() - (int)this.getOffsetY();
         return left <= event.x && left + (int)this.getWidth() > event.x && top <= event.y && top + (int)this.getHeight() > event.y;
      }
   }

   public abstract float getHeight();

   public abstract float getOffsetX();

   public abstract float getOffsetY();

   public abstract float getWidth();

   public abstract float getX();

   public abstract float getY();

   public abstract void reset();
}
