/*
 * Drives one game step per call to run. The first call loads resources and starts the bootstrap.
 * Each call then hands certain queued input events to the world, advances a smoothed and clamped
 * frame time, drains the input queue into the world, and updates the world and scheduler. Pause
 * and resume move a state value between 4 (running) and 5 (paused) while holding a Mutex; both
 * zero the elapsed time and pause or resume the world and sound. The frame clock lives in shared
 * static Game fields (startTime, lastTime, elapsed), which startGame, run and resumeGame all
 * rewrite, and redraw reads the same state to decide what to draw.
 */
package game.engine;

import android.content.Context;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import app.core.FileHandles;
import app.core.InputHandler;
import app.core.Mutex;
import game.mythdefdf.Game;

public class GameThread implements Runnable {

    /**
     * Only clears Game.dialogWaiting; all other setup waits for the first run call.
     */
    public GameThread(SurfaceHolder holder, Context context) {
        Game.dialogWaiting = false;
    }

    /**
     * Counts the frame and advances the world and scheduler by the same Game.elapsed. Once at
     * least 1000 ms of Game.lastTime have passed since lastTick, it turns the frame count into
     * frames per second: 58 frames over 1016 ms gives 58 / 1016 * 1000 ≈ 57.09.
     */
    private void updateFps() {
        this.frameCount++;
        Game.world.update(Game.elapsed);
        Game.scheduler.update(Game.elapsed);

        if (Game.lastTime - this.lastTick >= 1000L) {
            // A zero elapsed time, as set by pause or resume, reports 0 fps instead of a rate.
            if (Game.elapsed > 0.0F) {
                Game.fps = (float) this.frameCount / (float) (Game.lastTime - this.lastTick) * 1000.0F;
            } else {
                Game.fps = 0.0F;
            }

            this.lastTick = Game.lastTime;
            if (Game.debugOverlay) {
                // Any exception while building the overlay is swallowed, so it cannot stop the fps
                // update.
                try {
                    this.updateHud();
                } catch (Exception e) {
                }
            }

            // Reset after each window so the next rate counts only that window's frames.
            this.frameCount = 0;
        }
    }

    /**
     * Held by pauseGame and resumeGame around their state changes.
     */
    private Mutex lock = new Mutex();
    /**
     * Lifecycle value: 0 before startGame, 4 while running, 5 while paused.
     */
    private int state = 0;
    /**
     * run advances time only when both running and active are true and the renderer is dirty;
     * redraw also requires both.
     */
    public boolean running = false;
    public boolean active = false;
    /**
     * Game.lastTime at the last fps computation, in milliseconds.
     */
    private long lastTick = 0L;
    private int frameCount = 0;
    private char[] fpsChars = new char[0];
    private char[] hudChars = new char[0];
    private char[] freeMemChars = new char[0];
    private char[] totalMemChars = new char[0];
    /**
     * Scratch buffers: digitBuf and stateBuf receive digits from ByteUtils.intToChars, and hudText
     * holds the assembled overlay line passed to GameState.drawText.
     */
    private char[] digitBuf = new char[20];
    private char[] stateBuf = new char[20];
    private char[] hudText = new char[200];
    private int hudLength = 0;
    private boolean initialized = false;

    /**
     * Resets the clock so the first frame is measured from now, loads resources once, and starts
     * the bootstrap only if it is not already initialized, then marks the game as running (state
     * 4).
     */
    private void startGame() {
        Game.elapsed = 0.0F;
        Game.startTime = FileHandles.getTimeMillis();
        Game.lastTime = Game.startTime;
        loadResources();

        if (!Game.bootstrap.isInitialized()) {
            Game.bootstrap.start();
        }

        state = 4;
        initialized = true;
    }


    // Builds the debug overlay line: fps, status markers, free and total memory.
    private void updateHud() {
        int pos = 0;
        // fps is scaled by 100 so the last two digits become the decimals. For 57.09 fps the value
        // is 5709 (len 4): "57" goes after the five-character prefix, then '.', then "09", and pos
        // becomes len + 6 = 10.
        int len = ByteUtils.intToChars((int) (Game.fps * 100.0F), digitBuf);
        if (len >= 3) {
            for (int i = 0; i < len - 2; i++) {
                fpsChars[5 + i] = digitBuf[i];
            }

            fpsChars[5 + len - 2] = '.';
            fpsChars[5 + len - 1] = digitBuf[len - 2];
            fpsChars[5 + len - 0] = digitBuf[len - 1];
            pos = len + 5 + 1;
        } else {
            fpsChars[5] = '0';
            pos = 5 + 1;
        }

        int posq = 2;
        int posf = 0;
        int post = 0;

        // The status digit placed after '/' comes from converting the constant 0.
        len = ByteUtils.intToChars(0, stateBuf);

        hudChars[posq++] = '/';
        hudChars[posq++] = stateBuf[0];
        hudChars[posq++] = '|';
        hudChars[posq++] = 'H';
        hudChars[posq++] = '|';
        // The five markers are written at indices 2 to 6, so posq is already 7 here; the count
        // digits follow directly after them.
        posq = 6 + 1;
        len = ByteUtils.intToChars(0, digitBuf);
        for (int i = 0; i < len; i++) {
            hudChars[posq + i] = digitBuf[i];
        }
        posq+=len;

        // Free and total heap sizes are cast to int before conversion. Each is written after a
        // six-character prefix, so posf and post each end as the digit count plus 6.
        len = ByteUtils.intToChars((int) Runtime.getRuntime().freeMemory(), digitBuf);
        for (int i = 0; i < len; i++) {
            freeMemChars[posf + 6 + i] = digitBuf[i];
        }
        posf+=len+6;

        len = ByteUtils.intToChars((int) Runtime.getRuntime().totalMemory(), digitBuf);


        for (int i = 0; i < len; i++) {
            totalMemChars[post + 6 + i] = digitBuf[i];
        }

        post += len+6;

        // The four pieces are joined in the order fps, markers, free memory, total memory, each
        // starting after the lengths of those before it.
        for (int i = 0; i < pos; i++) {
            hudText[i] = fpsChars[i];
        }

        for (int i = 0; i < posq; i++) {
            hudText[i + pos] = hudChars[i];
        }

        for (int i = 0; i < posf; i++) {
            hudText[i + pos + posq] = freeMemChars[i];
        }

        for (int i = 0; i < post; i++) {
            hudText[i + pos + posq + posf] = totalMemChars[i];
        }

        hudLength = pos + posq + posf + post;


        // Pads the line to 50 characters so a shorter line overwrites leftovers from a longer one
        // in the reused hudText; drawText always receives 50 characters.
        for (int i = hudLength; i < 50; i++) {
            hudText[i] = ' ';
        }

        GameState.drawText(hudText, 50);

    }

    /**
     * Key presses and releases both go to the shared InputHandler, with event type 9 for down and
     * 8 for up.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return InputHandler.instance.onKey(keyCode, event, 9);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return InputHandler.instance.onKey(keyCode, event, 8);
    }

    public boolean isPaused() {
        return state == 5;
    }

    /**
     * Does nothing until loadResources has set loaded.
     */
    public void refreshLayout() {
        if (!loaded) {
            return;
        }
        GameState.applyLayout();
    }

    /**
     * Only a running game (state 4) becomes paused. Still, elapsed time is zeroed and the world
     * and sound are paused on every call, even before startGame.
     */
    public void pauseGame() {
        lock.acquire();

        try {
            if (state == 4) {
                state = 5;
            }

            Game.elapsed = 0.0F;
            Game.world.setPaused(true);
            if (Game.soundManager !=null ){
                Game.soundManager.pauseAll();
            }
        } finally {
            lock.release();
        }
    }

    /**
     * Acts only when paused. It restarts the clock from now, so the paused time is not measured as
     * one long frame, then resumes sound and the world.
     */
    public void resumeGame() {
        lock.acquire();

        try {
            if (state == 5) {
                state = 4;
                Game.startTime = FileHandles.getTimeMillis();
                Game.lastTime = Game.startTime;
                Game.elapsed = 0.0F;
                if (Game.soundManager !=null ){
                    Game.soundManager.resumeAll();
                }
                Game.world.setPaused(false);
            }
        } finally {
            lock.release();
        }
    }

    public void run() {
        if (!initialized) {
            startGame();
        }
        if (!Game.running) {
            return;
        }

        // Before the frame-time check, queued events of types 14, 16, 17, 20 and 21 go to the
        // world and their slot is flagged, even when the game is inactive. A failing peek is
        // printed and that slot is skipped.
        for (int i = 0; i < InputHandler.instance.getCount(); i++) {
            InputHandler.QueuedEvent ev = null;
            try {
                ev = InputHandler.instance.peekEvent(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (ev != null) {
                if (ev.type == 16 || ev.type == 17 || ev.type == 14 || ev.type == 21 || ev.type == 20) {
                    Game.world.handleInput(ev);
                    InputHandler.instance.setSlotFlag(i, true);
                }
            }
        }
        // Time advances only while running, active and the renderer reports dirty; otherwise the
        // thread sleeps 50 ms.
        if (running && active && Engine.renderer.isDirty()) {
            Game.lastTime = FileHandles.getTimeMillis();
            // Exponential smoothing: new elapsed = old * frameSmoothing + measured seconds * (1 -
            // frameSmoothing). With frameSmoothing 0.5, an old value of 0.016 and 20 ms measured:
            // 0.008 + 0.010 = 0.018 s.
            Game.elapsed = Game.elapsed * Game.frameSmoothing + ((float) (Game.lastTime - Game.startTime)) / 1000.0F * (1.0F - Game.frameSmoothing);
            // Clamped to the range 0 to 0.1 s, so a clock jump or long stall advances the world by
            // at most a tenth of a second.
            if (Game.elapsed < 0.0F) {
                Game.elapsed = 0.0F;
            }
            if (Game.elapsed > 0.1F) {
                Game.elapsed = 0.1F;
            }

            // startTime now marks this frame, so the next measurement covers only one frame.
            Game.startTime = Game.lastTime;

            // While paused, only endFrame runs and the thread sleeps 100 ms; queued input is not
            // drained.
            if (state == 5) {
                endFrame();

                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {
                }
            } else {
                InputHandler.instance.resetMoveThrottle(Game.elapsed);

                // Drains every queued event; events of type 0 are skipped.
                while (true) {
                    InputHandler.QueuedEvent ev = InputHandler.instance.poll();
                    if (ev == null) {
                        break;
                    }

                    if (ev.type != 0) {
                        // Type 13 carries text. Each character is looked up in keyChars and, if
                        // found, sent to the world as a type 9 event carrying the matching
                        // keyCodes entry; characters not in the table are dropped. The same
                        // keyEvent object is reused for every character.
                        if (ev.type == 13) {
                            String text = InputHandler.instance.takeText();

                            for (int i = 0; i < text.length(); i++) {
                                keyEvent.type = 9;
                                int idx = -1;

                                for (int k = 0; k < keyChars.length; k++) {
                                    if (keyChars[k] == text.charAt(i)) {
                                        idx = k;
                                        break;
                                    }
                                }

                                if (idx != -1) {
                                    keyEvent.data = keyCodes[idx];
                                    Game.world.handleInput(keyEvent);
                                }
                            }
                        } else {
                            Game.world.handleInput(ev);
                        }
                    }
                }

                this.updateFps();
            }
        } else {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ignored) {
            }
        }

    }

    /**
     * Queued as a type 14 event, which the next run call hands to the world.
     */
    public void postEvent(int code) {
        InputHandler.instance.enqueueCode(14, code);
    }

    /**
     * Parallel tables: keyChars[k] is the character whose key code is keyCodes[k], used to turn
     * typed text into key events.
     */
    private int[] keyCodes = new int[0];
    private char[] keyChars = new char[0];
    private InputHandler.QueuedEvent keyEvent = new InputHandler.QueuedEvent();
    private boolean loaded = false;

    /**
     * Runs at most once because of the loaded flag; buffers are initialised before GameState.load.
     */
    public void loadResources() {
        if (loaded) {
            return;
        }

        Engine.buffers.init();

        GameState.load();
        loaded = true;
    }


    /**
     * Paused-frame step: pauses the world, lets GameState update, and still counts the frame.
     */
    public void endFrame() {
        Game.world.pause();
        GameState.onUpdate();

        frameCount++;
    }

    /**
     * Draws the frame: the renderers call this when they present (GlRendererBase.present before the
     * buffer swap, CanvasRenderer.commit while the surface canvas is locked), so drawing always
     * has a target. A paused game draws only the overlay text.
     */
    public void redraw() {
        // Skips drawing before startGame and whenever running or active is false.
        if (!initialized || !running || !active) {
            return;
        }
        if (state == 5) {
            if (Game.debugOverlay) {
                GameState.render();
            }
        } else {
            Game.world.draw();
        }
    }
}
