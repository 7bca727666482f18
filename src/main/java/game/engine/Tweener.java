/*
 * Animates four floats per slot from their last resting values toward new targets over a duration,
 * with selectable easing. allocate hands out the lowest free slot, start sets the target, and
 * advance, called each frame, writes the eased result into values. When a tween finishes, its
 * values become the starting point for the next start call, and release returns the slot.
 */
package game.engine;

/**
 * Pool of up to 18432 four-value tweens. values holds the current values at slot * 4.
 */
public class Tweener {
    /**
     * Scratch buffer holding end minus start, reused by every advance call.
     */
    private float[] delta;
    private float[] duration;
    private float[] endValues;
    private int[] easeType;
    /**
     * active marks allocated slots; running marks a tween in progress.
     */
    private boolean[] active;
    private boolean[] running;
    /**
     * count is the number of allocated slots, and highWater is one past the highest slot counted
     * as in use.
     */
    private int count = 0;
    private int highWater = 0;
    public float[] values = new float[18432 * 4];
    private float[] remaining = new float[18432];
    /**
     * Resting values each tween starts from; they are zero until a slot first finishes or is set
     * instantly.
     */
    private float[] startValues = new float[18432 * 4];

    public Tweener() {
        this.active = new boolean[18432];
        this.running = new boolean[18432];
        this.easeType = new int[18432];
        this.duration = new float[18432];
        this.endValues = new float[18432 * 4];
        this.delta = new float[4];
        for (int i = 0; i < this.active.length; i++) {
            this.active[i] = false;
        }
    }

    public int allocate() {
        int slot;
        // Finds the lowest inactive slot.
        for (slot = 0; slot < 18432 && this.active[slot]; slot++) {
        }
        if (slot + 1 > this.highWater) {
            this.highWater = slot + 1;
        }
        this.count++;
        this.duration[slot] = 0.0f;
        this.running[slot] = false;
        this.active[slot] = true;
        return slot;
    }

    public boolean isRunning(int slot) {
        return this.running[slot];
    }

    public void release(int slot) {
        if (!this.active[slot]) {
            return;
        }
        this.active[slot] = false;
        // highWater drops by one only when the top slot is released: with slots 0 to 4 in use,
        // releasing 4 gives 4, while releasing 2 leaves it unchanged.
        if (this.highWater == slot + 1) {
            this.highWater--;
        }
        this.count--;
        // startValues is kept, so a reused slot begins from the previous owner's resting values.
        this.duration[slot] = 0.0f;
    }

    public void setEase(int slot, int ease) {
        this.easeType[slot] = ease;
    }

    public void setInactive(int slot) {
        // Stops advancing without releasing the slot; values keep their current numbers.
        this.running[slot] = false;
    }

    public void start(int slot, float durationSec, float v0, float v1, float v2, float v3) {
        this.duration[slot] = durationSec;
        this.remaining[slot] = durationSec;
        int base = slot * 4;
        this.values[base + 0] = v0;
        this.values[base + 1] = v1;
        this.values[base + 2] = v2;
        this.values[base + 3] = v3;
        this.running[slot] = true;
        // A zero or negative duration applies the values at once and makes them the new resting
        // point.
        if (this.duration[slot] <= 0.0f) {
            for (int i = base; i < base + 4; i++) {
                this.startValues[i] = this.values[i];
            }
            return;
        }
        // Otherwise the arguments become the end point and values jump back to the resting values,
        // which are the tween's start.
        for (int i = base; i < base + 4; i++) {
            this.endValues[i] = this.values[i];
            this.values[i] = this.startValues[i];
        }
    }

    public void advance(int slot, float dt) {
        // Only a started slot with a positive duration runs, and running is cleared otherwise.
        boolean running = this.running[slot] && this.duration[slot] > 0.0f;
        this.running[slot] = running;
        if (!running) {
            return;
        }
        this.remaining[slot] = this.remaining[slot] - dt;
        if (this.remaining[slot] < 0.0f) {
            this.remaining[slot] = 0.0f;
        }
        // t runs from 0 to 1 as time passes: duration 2 with 0.5 left gives 0.75.
        float t = 1.0f - (this.remaining[slot] / this.duration[slot]);
        int base = slot * 4;
        for (int i = 0; i < 4; i++) {
            this.delta[i] = this.endValues[base + i] - this.startValues[base + i];
        }
        switch (this.easeType[slot]) {
            // Easing maps t: 0 linear; 1 cosine ease in and out, where 0.5 stays 0.5; 2 quadratic
            // ease in; 3 quadratic ease out, where 0.5 gives 0.75; 4 rise and return, 0 at both
            // ends and 1 in the middle, so 0.25 gives 0.75; 5 linear plus two cosine cycles that
            // shrink to nothing at the end; any other type holds t at 0.
            case 0:
                break;
            case 1:
                t = 0.5f - (((float) Math.cos(t * Math.PI)) * 0.5f);
                break;
            case 2:
                t *= t;
                break;
            case 3:
                t *= 2.0f - t;
                break;
            case 4:
                float t2 = t - 0.5f;
                t = ((-4.0f) * t2 * t2) + 1.0f;
                break;
            case 5:
                t += ((float) (0.5d - (Math.cos(t * 12.566370614359172d) * 0.5d))) * 1.2f * (1.0f - t);
                break;
            default:
                t = 0.0f;
                break;
        }
        for (int i = 0; i < 4; i++) {
            this.values[base + i] = (this.delta[i] * t) + this.startValues[base + i];
        }
        // On completion the final values become the resting point; with type 4 that is the start
        // again, since t returns to 0.
        if (this.remaining[slot] == 0.0f) {
            this.running[slot] = false;
            for (int i = 0; i < 4; i++) {
                this.startValues[base + i] = this.values[base + i];
            }
        }
    }
}
