/*
 * Adds ten per-slot arrays (eight float, one int, one boolean) to the inherited allocation, all of
 * equal length, sized each time allocate runs, then calls drawSelf.
 */
package game.engine;

public class ExtendedSlotPool extends SpriteSheet {
    public float[] slotFloatsA = null, slotFloatsB = null, slotFloatsC = null, slotFloatsD = null;
    public float[] slotFloatsE = null, slotFloatsF = null, slotFloatsG = null, slotFloatsH = null;
    public int[] slotInts = null;
    public boolean[] slotFlags = null;

    @Override
    public void allocate(int newCapacity) {
        super.allocate(newCapacity);

        // The superclass allocate runs first so that the inherited capacity field is read
        // afterwards for every array below.
        slotFloatsA = new float[capacity];
        slotFloatsB = new float[capacity];
        slotFloatsC = new float[capacity];
        slotFloatsD = new float[capacity];
        slotFloatsE = new float[capacity];
        slotFloatsF = new float[capacity];
        slotFloatsG = new float[capacity];
        slotFloatsH = new float[capacity];
        slotInts = new int[capacity];
        slotFlags = new boolean[capacity];

        drawSelf();
    }
}
