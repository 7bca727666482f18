package game.mythdefdf;

import game.engine.Engine;
import game.engine.MathUtil;
import game.engine.SpritePool;

/**
 * Particle emitters of the battle, for the map's decoration and marker effects and for the
 * towers' and monsters' trails, flames and blasts. An emitter is taken with startEmitter, placed
 * with setOrigin and started with activate. Endless types run until markStopping (freed once its
 * particles are gone) or deactivate/destroyEmitter (freed at once); burst types stop by
 * themselves and are then freed the same way, so their handles must not be kept. Positions are
 * map pixels with a height z that is drawn as an upward shift of z / 2.
 */
public class ParticleSystem {
    public static ParticleSystem instance;

    private static final int MAX_EMITTERS = 96;
    private static final int MAX_PARTICLES = 768;
    /**
     * This must equal the number of ints in each TYPES row. Every lookup multiplies the type by
     * it, and the type count is TYPES.length / FIELDS.
     */
    private static final int FIELDS = 13;
    /**
     * Thirteen ints per emitter type: particles per second, burst count, duration in ms (-1
     * endless), particle life in ms, speed, spread in degrees around the direction (360 for any),
     * rise speed, gravity, size in pixels, colour ARGB, layer (0 normal, 1 glow pass, 2 drawn by
     * its owner), and the width and height of the area the particles start in (upwards from the
     * origin).
     */
    private static final int[] TYPES = {
            0, 12, 150, 400, 90, 360, 40, 200, 4, 0xFFFFE080, 1, 0, 0, // 0 hit sparks
            14, 0, -1, 700, 20, 360, 30, 0, 5, 0xFFFFFFA0, 2, 0, 0, // 1 target marker
            40, 0, -1, 350, 15, 360, 20, 0, 6, 0xFFFF8020, 1, 0, 0, // 2 fire trail
            30, 0, -1, 600, 10, 360, 15, 0, 7, 0x90A0A0A0, 0, 0, 0, // 3 smoke trail
            40, 0, -1, 500, 20, 360, 10, 0, 6, 0xC0B0E0FF, 1, 0, 0, // 4 frost mist
            80, 0, -1, 350, 160, 20, 10, 0, 7, 0xFFFF7010, 1, 0, 0, // 5 flame jet
            0, 40, 200, 700, 140, 360, 90, 250, 8, 0xFFFFA040, 1, 0, 0, // 6 mortar blast
            30, 0, -1, 500, 25, 360, 40, 0, 6, 0xFFFF3010, 1, 0, 0, // 7 enrage flames
            0, 30, 150, 600, 120, 360, 70, 220, 8, 0xFFFFC060, 1, 0, 0, // 8 bomb blast
            0, 10, 100, 500, 40, 360, 30, 60, 6, 0xB0D0D0D0, 0, 0, 0, // 9 death puff
            0, 24, 150, 700, 80, 360, 60, 150, 7, 0xFF90FF60, 1, 0, 0, // 10 death burst
            20, 0, -1, 450, 12, 360, 25, 0, 5, 0xFFFF9030, 1, 0, 0, // 11 burning monster
            12, 0, -1, 500, 15, 360, 5, 0, 5, 0x80C0A070, 0, 0, 0, // 12 dust
            30, 0, -1, 500, 30, 360, 30, 0, 5, 0xFFC080FF, 1, 0, 0, // 13 grab swirl
            6, 0, -1, 2500, 8, 360, 6, 0, 3, 0xC0FFFF80, 1, 0, 0, // 14 fireflies
            60, 0, -1, 3000, 10, 360, 0, 25, 3, 0xE0FFFFFF, 0, 1196, 780 // 15 snow over the map
    };

    /**
     * These per-emitter arrays are indexed by the handle that startEmitter returns.
     */
    private boolean[] used = new boolean[MAX_EMITTERS];
    private boolean[] emitting = new boolean[MAX_EMITTERS];
    private boolean[] stopping = new boolean[MAX_EMITTERS];
    private int[] emitterType = new int[MAX_EMITTERS];
    private float[] originX = new float[MAX_EMITTERS];
    private float[] originY = new float[MAX_EMITTERS];
    private float[] originZ = new float[MAX_EMITTERS];
    private float[] aimX = new float[MAX_EMITTERS];
    private float[] aimY = new float[MAX_EMITTERS];
    private boolean[] aimed = new boolean[MAX_EMITTERS];
    // Two parameters per emitter: 0 scales the particle size, 1 the emission rate.
    private float[] params = new float[MAX_EMITTERS * 2];
    private float[] age = new float[MAX_EMITTERS];
    private float[] carry = new float[MAX_EMITTERS];
    private int[] liveCount = new int[MAX_EMITTERS];

    /**
     * An owner of -1 marks a free particle slot. Any other value is the emitter the particle
     * counts toward in liveCount.
     */
    private int[] owner = new int[MAX_PARTICLES];
    private float[] px = new float[MAX_PARTICLES];
    private float[] py = new float[MAX_PARTICLES];
    private float[] pz = new float[MAX_PARTICLES];
    private float[] vx = new float[MAX_PARTICLES];
    private float[] vy = new float[MAX_PARTICLES];
    private float[] vz = new float[MAX_PARTICLES];
    private float[] life = new float[MAX_PARTICLES];
    private float[] maxLife = new float[MAX_PARTICLES];
    private float[] size = new float[MAX_PARTICLES];
    private int freeHint = 0;
    private int sprite = -1;

    public static void createInstance() {
        instance = new ParticleSystem();
        // Java zero-fills arrays, which would make every slot belong to emitter 0. So all slots
        // are marked free before the first spawn.
        for (int i = 0; i < MAX_PARTICLES; i++) {
            instance.owner[i] = -1;
        }
    }

    private boolean valid(int emitter) {
        return emitter >= 0 && emitter < MAX_EMITTERS && used[emitter];
    }

    /**
     * Takes a free emitter of the given type, placed at the origin and not yet emitting; returns
     * -1 for an unknown type or when all emitters are in use.
     */
    public int startEmitter(int type) {
        if (type < 0 || type >= TYPES.length / FIELDS) {
            return -1;
        }
        for (int e = 0; e < MAX_EMITTERS; e++) {
            // An emitter is handed out again only when it is unused and has no live particles. A
            // new owner therefore never inherits particles.
            if (!used[e] && liveCount[e] == 0) {
                used[e] = true;
                emitting[e] = false;
                stopping[e] = false;
                emitterType[e] = type;
                originX[e] = 0.0F;
                originY[e] = 0.0F;
                originZ[e] = 0.0F;
                aimed[e] = false;
                params[e * 2] = 1.0F;
                params[e * 2 + 1] = 1.0F;
                age[e] = 0.0F;
                carry[e] = 0.0F;
                return e;
            }
        }
        return -1;
    }

    /** Starts (or restarts) emission; a burst type releases its burst now. */
    public void activate(int emitter) {
        if (!valid(emitter)) {
            return;
        }
        emitting[emitter] = true;
        stopping[emitter] = false;
        age[emitter] = 0.0F;
        // Field 1 is the burst count. Endless types have 0 here, so for them activate only
        // switches emission on.
        int burst = TYPES[emitterType[emitter] * FIELDS + 1];
        for (int k = 0; k < burst; k++) {
            spawn(emitter);
        }
    }

    public void setOrigin(int emitter, float x, float y, float z) {
        if (!valid(emitter)) {
            return;
        }
        originX[emitter] = x;
        originY[emitter] = y;
        originZ[emitter] = z;
    }

    /** Parameter 0 scales the particle size, parameter 1 the emission rate. */
    public void setScale(int emitter, int index, float value) {
        // params holds exactly two slots per emitter, so any other index would write into the next
        // emitter's slots.
        if (!valid(emitter) || index < 0 || index > 1) {
            return;
        }
        params[emitter * 2 + index] = value;
    }

    /** Points the emitter; particles leave within the type's spread around (dx, dy). */
    public void setDirection(int emitter, float dy, float dx) {
        if (!valid(emitter)) {
            return;
        }
        aimX[emitter] = dx;
        aimY[emitter] = dy;
        aimed[emitter] = true;
    }

    /** Pauses or resumes emission; live particles go on either way. */
    public void setEmitting(int emitter, boolean on) {
        // A stopping emitter cannot be resumed here. Only activate clears stopping.
        if (!valid(emitter) || stopping[emitter]) {
            return;
        }
        emitting[emitter] = on;
    }

    public boolean isActive(int emitter) {
        return valid(emitter) && emitting[emitter] && !stopping[emitter];
    }

    /** Stops emission; the emitter is freed once its last particle has died. */
    public void markStopping(int emitter) {
        if (!valid(emitter)) {
            return;
        }
        emitting[emitter] = false;
        stopping[emitter] = true;
    }

    /** Frees the emitter and its particles at once. */
    public void deactivate(int emitter) {
        // This frees at once, with no wait for particles to die. Use markStopping to let them
        // finish.
        destroyEmitter(emitter);
    }

    public void destroyEmitter(int emitter) {
        if (!valid(emitter)) {
            return;
        }
        used[emitter] = false;
        emitting[emitter] = false;
        stopping[emitter] = false;
        // Every particle of the emitter is released at once, and liveCount is zeroed to match.
        for (int p = 0; p < MAX_PARTICLES; p++) {
            if (owner[p] == emitter) {
                owner[p] = -1;
            }
        }
        liveCount[emitter] = 0;
    }

    private void spawn(int emitter) {
        int p = -1;
        // The search starts at freeHint and wraps around. With all 768 slots taken, the particle
        // is silently dropped.
        for (int k = 0; k < MAX_PARTICLES; k++) {
            int at = (freeHint + k) % MAX_PARTICLES;
            if (owner[at] == -1) {
                p = at;
                break;
            }
        }
        if (p == -1) {
            return;
        }
        freeHint = (p + 1) % MAX_PARTICLES;
        int t = emitterType[emitter] * FIELDS;
        float angle;
        if (aimed[emitter]) {
            // Field 5 is the full width of the spread. For example, the flame jet's 20 gives plus
            // or minus 10 degrees around the aim.
            angle = MathUtil.angle2D(aimX[emitter], aimY[emitter]) + (MathUtil.random() - 0.5F) * TYPES[t + 5];
        } else {
            angle = MathUtil.random() * 360.0F;
        }
        // The speed ranges from half of field 4 up to its full value.
        float speed = TYPES[t + 4] * (0.5F + MathUtil.random() * 0.5F);
        // Degrees to radians, pi / 180.
        float radians = angle * 0.017453292F;
        owner[p] = emitter;
        liveCount[emitter]++;
        // The start area runs right by field 11 and upward (y minus) by field 12. Only type 15 has
        // a non-zero area.
        px[p] = originX[emitter] + MathUtil.random() * TYPES[t + 11];
        py[p] = originY[emitter] - MathUtil.random() * TYPES[t + 12];
        pz[p] = originZ[emitter];
        vx[p] = (float) Math.cos(radians) * speed;
        vy[p] = (float) Math.sin(radians) * speed * 0.866F;
        vz[p] = TYPES[t + 6] * (0.5F + MathUtil.random() * 0.5F);
        // Life is in seconds, field 3 in ms times 0.75 to 1.25. For example, 400 ms gives 0.3 to
        // 0.5 s.
        maxLife[p] = life[p] = TYPES[t + 3] * 0.001F * (0.75F + MathUtil.random() * 0.5F);
        // Size is fixed at spawn, so a later setScale of parameter 0 affects only new particles.
        size[p] = TYPES[t + 8] * params[emitter * 2];
    }

    /**
     * Emits, moves and ages the particles, ends burst emitters whose time is up and frees stopped
     * emitters that have no particles left.
     */
    public void update(float deltaTime) {
        for (int e = 0; e < MAX_EMITTERS; e++) {
            if (!used[e]) {
                continue;
            }
            int t = emitterType[e] * FIELDS;
            if (emitting[e]) {
                age[e] += deltaTime;
                // carry builds up fractional particles between frames. At 40 per second and 0.016
                // s it gains 0.64: nothing spawns on the first frame, one on the second with 0.28
                // left.
                carry[e] += TYPES[t] * params[e * 2 + 1] * deltaTime;
                while (carry[e] >= 1.0F) {
                    carry[e] -= 1.0F;
                    spawn(e);
                }
                int duration = TYPES[t + 2];
                // Duration is in ms and -1 never ends. A burst type stops once its age reaches the
                // duration.
                if (duration >= 0 && age[e] * 1000.0F >= duration) {
                    // The emitter stays used until its particles are gone. The last loop of update
                    // frees it.
                    markStopping(e);
                }
            }
        }
        for (int p = 0; p < MAX_PARTICLES; p++) {
            int e = owner[p];
            if (e == -1) {
                continue;
            }
            life[p] -= deltaTime;
            if (life[p] <= 0.0F) {
                owner[p] = -1;
                // This decrement is what lets the last loop free a stopping emitter.
                liveCount[e]--;
                continue;
            }
            px[p] += vx[p] * deltaTime;
            py[p] += vy[p] * deltaTime;
            pz[p] += vz[p] * deltaTime;
            // Field 7 is gravity acting on the rise speed. Height is clamped at 0, where the
            // particle rests.
            vz[p] -= TYPES[emitterType[e] * FIELDS + 7] * deltaTime;
            if (pz[p] < 0.0F) {
                pz[p] = 0.0F;
                vz[p] = 0.0F;
            }
        }
        // This runs after the particle pass, so an emitter is freed in the same update its last
        // particle dies.
        for (int e = 0; e < MAX_EMITTERS; e++) {
            if (used[e] && stopping[e] && liveCount[e] == 0) {
                used[e] = false;
                stopping[e] = false;
            }
        }
    }

    /** Draws the particles of every emitter on the given layer (0 normal, 1 glow). */
    public void render(int layer) {
        for (int p = 0; p < MAX_PARTICLES; p++) {
            int e = owner[p];
            // Layer 2 never equals the 0 or 1 passed here, so those particles are drawn only
            // through renderEmitter.
            if (e != -1 && TYPES[emitterType[e] * FIELDS + 10] == layer) {
                drawParticle(p);
            }
        }
    }

    /** Draws the particles of one emitter, whatever its layer. */
    public void renderEmitter(int emitter) {
        // used is not checked here, so this draws whatever particles still carry this index.
        if (emitter < 0 || emitter >= MAX_EMITTERS) {
            return;
        }
        for (int p = 0; p < MAX_PARTICLES; p++) {
            if (owner[p] == emitter) {
                drawParticle(p);
            }
        }
    }

    private void drawParticle(int p) {
        // The sprite is made on the first draw. If allocation fails, it stays -1 and is tried
        // again for the next particle.
        if (sprite == -1) {
            // One 8 x 8 white square, tinted and scaled for every particle.
            int texture = Engine.buffers.createTexture(8, 8, -1, true, Engine.mode == 1 ? 3 : 2);
            sprite = SpritePool.allocate();
            if (sprite == -1) {
                return;
            }
            SpritePool.setFrameRegion(sprite, texture, 0, 0, 8, 8, 1, 1, 1.0F);
            SpritePool.pivotX[sprite] = 4.0F;
            SpritePool.pivotY[sprite] = 4.0F;
            SpritePool.blendMode[sprite] = 3;
        }
        int color = TYPES[emitterType[owner[p]] * FIELDS + 9];
        // fade runs from 1 at spawn to 0 at death. Alpha stays full for the first half of life,
        // then falls linearly (fade 0.25 gives x0.5).
        float fade = life[p] / maxLife[p];
        SpritePool.setColorArgb(sprite, color);
        // This multiplies the alpha that setColorArgb just set, so it must come after it.
        SpritePool.alpha[sprite] *= fade > 0.5F ? 1.0F : fade * 2.0F;
        // Size shrinks to half by death and is divided by the 8-pixel texture. Size 6 at fade 1
        // gives scale 0.75.
        float scale = size[p] * (0.5F + 0.5F * fade) / 8.0F;
        SpritePool.scaleX[sprite] = scale;
        SpritePool.scaleY[sprite] = scale;
        SpritePool.posX[sprite] = px[p];
        // Height lifts the particle on screen by half its value.
        SpritePool.posY[sprite] = py[p] - pz[p] * 0.5F;
        SpritePool.drawDispatch(sprite);
    }
}
