/*
 * Drives a game's rendering on a dedicated thread. It uses EGL/OpenGL ES when Engine.mode is 1 on
 * entry and EGL starts, and otherwise draws Engine.softRenderer onto the surface's Canvas.
 * Surface-holder callbacks and focus changes pass flags and the view size to GLThread, whose loop
 * reads them on each pass, sleeps while hidden, runs the one queued event and presents a frame.
 * EglHelper picks a config through chooseEglConfig and chooseConfig, which score candidates
 * against a target pixel format, then builds and tears down the context and window surface.
 * startRendering has to run before surfaceCreated arrives, and a static one-permit semaphore keeps
 * a second thread from rendering alongside the first.
 */
package game.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

import app.core.FileHandles;
import app.core.Mutex;
import game.mythdefdf.Game;
import game.mythdefdf.OnAlarmReceiver;

public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Config picked by the last EglHelper.start; createSurface builds every window surface from
     * it.
     */
    private static EGLConfig eglConfig;
    /**
     * Holder whose callbacks feed this view; the canvas loop also locks and posts frames through
     * it.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * One-slot out buffer that every getConfigAttrib call reuses for its result.
     */
    private static int[] attribBuffer;
    private GLThread glThread;
    /**
     * Held by the GLThread constructor while it resets the size and the render request.
     */
    private Mutex configLock;
    /**
     * Candidates from the last chooseEglConfig call, sized to the count EGL reported.
     */
    private static EGLConfig[] configs;
    /**
     * Passed to EglHelper.start as its withDepth argument, so it decides whether chooseConfig aims
     * for depth 16 or 0.
     */
    private boolean hasWindowFocus;
    /**
     * One permit, so only one GLThread at a time is between acquire and release in run.
     */
    private static final Semaphore drawLock;
    /**
     * Raised by a resize or a new thread; each drawn pass reads it and clears it, so one resize
     * rebuilds the GL surface or resets the canvas offset once.
     */
    private boolean renderRequested;

    /**
     * Clears Game.running and blocks until the render thread ends, so no drawing goes on after the
     * view leaves its window.
     */
    @Override
    protected void onDetachedFromWindow() {
        BillingUtils.log("onDetachedFromWindow():");
        super.onDetachedFromWindow();
        this.glThread.requestExitAndWait();
    }

    /**
     * Removing before adding keeps this view registered only once as the holder's callback.
     */
    private void initHolder() {
        this.surfaceHolder = this.getHolder();
        this.surfaceHolder.removeCallback(this);
        this.surfaceHolder.addCallback(this);
    }

    /**
     * Only prepares state; the render thread is made and started later by startRendering.
     */
    public GLSurfaceView(final Context context) {
        super(context);
        this.surfaceHolder = null;
        this.glThread = null;
        this.configLock = new Mutex();
        this.hasWindowFocus = false;
        this.renderRequested = true;
        this.initHolder();
    }

    /**
     * Focus matters to shouldSkipFrame, which skips frames without focus unless a progress dialog
     * is shown.
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (this.glThread != null) {
            this.glThread.setHasFocus(hasFocus);
        }
    }

    /**
     * The thread stores the size and raises renderRequested, so the next drawn pass recreates the
     * GL surface and viewport or resets the canvas offset.
     */
    @Override
    public void surfaceChanged(final SurfaceHolder surfaceHolder, final int format, final int width, final int height) {
        if (this.glThread != null) {
            this.glThread.setSize(width, height);
        }
    }

    /**
     * glThread is used without a check here, so startRendering must already have run.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder surfaceHolder) {
        this.glThread.onSurfaceCreated();
    }

    /**
     * With surfaceCreated false, shouldSkipFrame skips every pass until the surface returns.
     */
    @Override
    public void surfaceDestroyed(final SurfaceHolder surfaceHolder) {
        if (this.glThread != null) {
            this.glThread.onSurfaceDestroyed();
        }
    }

    /**
     * Initializes the display, collects candidate configs and lets chooseConfig pick one; returns
     * null when EGL reports zero candidates. withDepth only sets the target depth, 16 or 0, that
     * chooseConfig scores against.
     */
    private static EGLConfig chooseEglConfig(final EGL10 egl10, final EGLDisplay eglDisplay, final boolean withDepth) {
        FileHandles.log(0, "enginelog", "find GL cfg started...");
        egl10.eglInitialize(eglDisplay, new int[2]);
        final int[] count = new int[1];
        int depthSize;
        if (withDepth) {
            depthSize = 16;
        }
        else {
            depthSize = 0;
        }
        if (GlRendererBase.isGles2Supported()) {
            // only window configs that can render OpenGL ES 2
            final int[] attribs = { EGL10.EGL_RENDERABLE_TYPE, 4, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT, EGL10.EGL_NONE };
            // A null array makes EGL report only the count of matches; the second call fills an
            // array of exactly that size.
            egl10.eglChooseConfig(eglDisplay, attribs, null, 0, count);
            final int available = count[0];
            if (available <= 0) {
                return null;
            }
            GLSurfaceView.configs = new EGLConfig[available];
            egl10.eglChooseConfig(eglDisplay, attribs, GLSurfaceView.configs, available, count);
        }
        else {
            // Without GLES2 every config of the display is a candidate, fetched with the same
            // count-then-fill pattern.
            egl10.eglGetConfigs(eglDisplay, null, 0, count);
            final int available = count[0];
            if (available <= 0) {
                return null;
            }
            GLSurfaceView.configs = new EGLConfig[available];
            egl10.eglGetConfigs(eglDisplay, GLSurfaceView.configs, available, count);
        }
        final EGLConfig chooseConfig = chooseConfig(egl10, eglDisplay, depthSize, GLSurfaceView.configs);
        FileHandles.log(0, "enginelog", "find GL cfg done!");
        return chooseConfig;
    }

    /**
     * Clears the thread's paused flag; does nothing before startRendering.
     */
    public void resumeRendering() {
        if (this.glThread != null) {
            this.glThread.onResume();
        }
    }

    /**
     * Each call makes a new thread; drawLock holds a second one back until the first leaves run.
     */
    public void startRendering() {
        (this.glThread = new GLThread()).start();
    }

    /**
     * Scores each candidate by its distance from the target format and returns the lowest-scoring
     * acceptable one, or null if none qualifies. It also writes one label per candidate into
     * GlRendererBase.configNames. Unless GlRendererBase.glConfig already holds an index valid for
     * this list, it stores the winner's index there, or -1 when nothing was picked.
     */
    public static EGLConfig chooseConfig(final EGL10 egl10, final EGLDisplay eglDisplay, final int depthSize, final EGLConfig[] candidates) {
        // Reading the error clears any pending EGL error before the attribute queries.
        egl10.eglGetError();
        GlRendererBase.configNames = new String[candidates.length];
        EGLConfig eglConfig = null;
        int glConfig = -1;
        // A candidate must score below 10000 to be picked at all.
        int bestScore = 10000;
        for (int i = 0; i < candidates.length; ++i) {
            final EGLConfig config = candidates[i];
            final int red = getConfigAttrib(egl10, eglDisplay, config, EGL10.EGL_RED_SIZE, 0);
            final int green = getConfigAttrib(egl10, eglDisplay, config, EGL10.EGL_GREEN_SIZE, 0);
            final int blue = getConfigAttrib(egl10, eglDisplay, config, EGL10.EGL_BLUE_SIZE, 0);
            final int alpha = getConfigAttrib(egl10, eglDisplay, config, EGL10.EGL_ALPHA_SIZE, 0);
            final int depth = getConfigAttrib(egl10, eglDisplay, config, EGL10.EGL_DEPTH_SIZE, 0);
            final int stencil = getConfigAttrib(egl10, eglDisplay, config, EGL10.EGL_STENCIL_SIZE, 0);
            // A caveat that can't be read counts as slow, so that config qualifies only while slow
            // configs are allowed.
            final int caveat = getConfigAttrib(egl10, eglDisplay, config, EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_SLOW_CONFIG);
            // Label example: the third candidate with RGB565, no alpha, depth 16 and no stencil
            // reads "3. r5g6b5a0 D16 S0".
            GlRendererBase.configNames[i] = (i + 1) + ". r" + red + "g" + green + "b" + blue + "a" + alpha + " D" + depth + " S" + stencil;
            // lower scores are closer to the wanted pixel format
            int colorScore;
            int depthScore;
            if (GlRendererBase.prefer16Bit) {
                // Example with depthSize 16: RGB565 with depth 16 and no alpha or stencil scores
                // 0. RGBA8888 with depth 24 and stencil 8 scores 3+2+3=8 for colour plus
                // (8+8+8)/4=6, so 14 in all.
                colorScore = Math.abs(red - 5) + Math.abs(green - 6) + Math.abs(blue - 5);
                // Integer division by 4 gives alpha, depth and stencil mismatches a quarter of the
                // weight of colour mismatches.
                depthScore = (Math.abs(alpha - 0) + Math.abs(depth - depthSize) + Math.abs(stencil - 0)) / 4;
            }
            else {
                // Example: RGB888 with alpha 8, depth 16 and no stencil, against depthSize 16,
                // scores 0 + 8/4 = 2.
                colorScore = Math.abs(red - 8) + Math.abs(green - 8) + Math.abs(blue - 8);
                depthScore = (Math.abs(alpha - 0) + Math.abs(depth - depthSize) + Math.abs(stencil - 0)) / 4;
            }
            int score = colorScore + depthScore;
            // A slow config is allowed only while Game.allowSlowConfig is set, and even then costs 100
            // points, so any config without that caveat still wins.
            if (caveat == EGL10.EGL_SLOW_CONFIG && Game.allowSlowConfig) {
                score += 100;
            }
            if (score < bestScore) {
                // Only these caveats qualify: none, -1 as read, or slow while allowed; any other
                // caveat value is never picked, whatever its score.
                if ((caveat == EGL10.EGL_SLOW_CONFIG && Game.allowSlowConfig) || caveat == EGL10.EGL_NONE || caveat == -1) {
                    eglConfig = config;
                    bestScore = score;
                    glConfig = i;
                }
            }
        }
        // A preset index is kept only if it lies inside this list; otherwise this pass's winner
        // replaces it.
        if (GlRendererBase.glConfig == -1 || GlRendererBase.glConfig >= candidates.length) {
            GlRendererBase.glConfig = glConfig;
        }
        return eglConfig;
    }

    public GLSurfaceView(final Context context, final AttributeSet set) {
        super(context, set);
        this.surfaceHolder = null;
        this.glThread = null;
        this.configLock = new Mutex();
        this.hasWindowFocus = false;
        this.renderRequested = true;
        this.initHolder();
    }

    /**
     * The loops then sleep in 200 ms steps, and after five minutes with no dialog waiting they
     * halt the process.
     */
    public void pauseRendering() {
        if (this.glThread != null) {
            this.glThread.onPause();
        }
    }

    /**
     * Returns defaultValue when the query fails; otherwise returns the value EGL wrote into the
     * shared buffer.
     */
    private static int getConfigAttrib(final EGL10 egl10, final EGLDisplay eglDisplay, final EGLConfig eglConfig, final int attribute, final int defaultValue) {
        if (egl10.eglGetConfigAttrib(eglDisplay, eglConfig, attribute, GLSurfaceView.attribBuffer)) {
            return GLSurfaceView.attribBuffer[0];
        }
        return defaultValue;
    }

    public GLThread getThread() {
        return this.glThread;
    }

    /**
     * Replaces any earlier event rather than queueing it; the thread keeps this one Runnable and
     * runs it again on every eligible pass.
     */
    public void queueEvent(final Runnable event) {
        this.glThread.setEventQueue(event);
    }

    static {
        GLSurfaceView.attribBuffer = new int[1];
        final int[][] attribSpecs = new int[][] { { EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_NONE, EGL10.EGL_NONE }, { EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_NONE, EGL10.EGL_NONE }, { EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_CONFIG_CAVEAT, -1, EGL10.EGL_NONE }, { EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_CONFIG_CAVEAT, -1, EGL10.EGL_NONE } };
        // With one permit, at most one GLThread runs guardedRun at a time.
        drawLock = new Semaphore(1);
        GLSurfaceView.eglConfig = null;
    }

    /**
     * Render thread: picks GL or canvas mode once per run, then loops while Game.running is set.
     * The UI-thread callbacks write its flags and size, and each loop pass reads them.
     */
    class GLThread extends Thread
    {
        /**
         * Needed before a frame is drawn unless a progress dialog is showing.
         */
        private boolean hasFocus;
        /**
         * Counts GL frames presented since drawLoopGl began.
         */
        public int frameCount;
        /**
         * Counts failed swaps; cleared only when EGL restarts.
         */
        public int errorCount;
        private boolean surfaceCreated;
        /**
         * Single Runnable, run again on each drawn pass until setEventQueue replaces it.
         */
        private Runnable eventQueue;
        private int viewHeight;
        /**
         * Set when swapBuffers reports failure; the next pass then tears EGL down and starts it
         * again.
         */
        private boolean lostContext;
        /**
         * Time of the last drawn pass or dialog wait, the basis for the five-minute halt.
         */
        private long lastTick;
        private boolean paused;
        private EglHelper eglHelper;
        /**
         * Cleared at the start of each pass of run's loop.
         */
        private boolean running;
        private int viewWidth;
        /**
         * Counts consecutive failed swaps; a success resets it, and a value above 2 triggers the
         * relaunch.
         */
        private int failCount;

        /**
         * Runs on the caller's thread. It sets Game.running so the loops can start, and it raises
         * renderRequested under configLock so the first drawn pass sets up the surface.
         */
        GLThread() {
            this.running = true;
            this.lastTick = 0L;
            this.failCount = 0;
            this.paused = false;
            this.hasFocus = false;
            this.surfaceCreated = false;
            this.lostContext = false;
            this.viewWidth = 0;
            this.viewHeight = 0;
            this.eventQueue = null;
            this.eglHelper = null;
            this.frameCount = 0;
            this.errorCount = 0;
            Game.running = true;
            GLSurfaceView.this.configLock.acquire();
            try {
                this.viewWidth = 0;
                this.viewHeight = 0;
                GLSurfaceView.this.renderRequested = true;
            }
            finally {
                GLSurfaceView.this.configLock.release();
            }
            this.setName("GLThread");
        }

        /**
         * Canvas loop. Each drawn pass runs the queued event, resets the soft renderer's offset
         * after a resize, then draws the soft renderer onto a locked canvas and posts it. It ends
         * when Game.running clears or Engine.mode becomes 1.
         */
        private void drawLoopNoGl() {
            this.lastTick = FileHandles.getTimeMillis();
            // Starts at 1, so the offset is set on the first drawn pass.
            int screenWiped = 1;
            while (Game.running) {
                final boolean shouldSkipFrame = this.shouldSkipFrame();
                if (shouldSkipFrame) {
                    BillingUtils.sleepMs(200);
                    // While a dialog waits, lastTick keeps moving, so the halt below never fires.
                    if (Game.dialogWaiting) {
                        this.lastTick = FileHandles.getTimeMillis();
                    }
                    else {
                        // kill the process after five minutes in the background
                        if (FileHandles.getTimeMillis() - this.lastTick <= 300000L) {
                            continue;
                        }
                        // Ends the process with no shutdown hooks once frames have been skipped
                        // for over 300000 ms while no dialog waits.
                        Runtime.getRuntime().halt(0);
                    }
                }
                else {
                    this.lastTick = FileHandles.getTimeMillis();
                    int viewWidth;
                    int viewHeight;
                    boolean renderRequested;
                    boolean exiting;
                    // Game.running can clear between the loop test and here; exiting then breaks
                    // out before any drawing.
                    if (!Game.running) {
                        exiting = true;
                        renderRequested = false;
                        viewWidth = 0;
                        viewHeight = 0;
                    }
                    else {
                        viewWidth = this.viewWidth;
                        viewHeight = this.viewHeight;
                        renderRequested = GLSurfaceView.this.renderRequested;
                        if (!shouldSkipFrame) {
                            // Clearing the flag right after reading it means each resize is
                            // handled once.
                            GLSurfaceView.this.renderRequested = false;
                        }
                        exiting = false;
                    }
                    if (shouldSkipFrame) {
                        BillingUtils.sleepMs(200);
                    }
                    else {
                        if (exiting != false) {
                            break;
                        }
                        final Runnable queued = this.eventQueue;
                        if (queued != null) {
                            queued.run();
                        }
                        // Engine.mode 1 is the value guardedRun gives the GL path; the canvas loop
                        // stops as soon as it sees it.
                        if (exiting | Engine.mode == 1) {
                            break;
                        }
                        if (renderRequested) {
                            screenWiped = 1;
                        }
                        if (screenWiped != 0) {
                            // The view size feeds the offset, only on the first pass and after
                            // each resize.
                            Engine.softRenderer.setOffset(viewWidth, viewHeight);
                            screenWiped = 0;
                        }
                        // Until surfaceChanged supplies a size, the pass draws nothing.
                        if (viewWidth > 0 && viewHeight > 0) {
                            Canvas lockCanvas = null;
                            try {
                                // A failure here is only printed and the frame is dropped.
                                lockCanvas = GLSurfaceView.this.surfaceHolder.lockCanvas(null);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            if (lockCanvas != null) {
                                // The renderer draws into the canvas while holding the holder's
                                // monitor.
                                synchronized (GLSurfaceView.this.surfaceHolder) {
                                    Engine.softRenderer.setCanvas(lockCanvas);
                                    if (lockCanvas != null) {
                                        Engine.softRenderer.commit();
                                    }
                                }
                                // Posting unlocks the canvas and shows the frame.
                                GLSurfaceView.this.surfaceHolder.unlockCanvasAndPost(lockCanvas);
                            }
                        }
                    }
                }
            }
        }

        /**
         * GL loop. It tracks four pieces of state: screenWiped (EGL needs starting), surfaceReady
         * (a surface exists since the last restart or resize), and notifyCreated and notifyChanged
         * (renderer calls still pending). Each drawn pass rebuilds whatever is stale, then
         * presents and swaps. When Game.running clears or Engine.mode becomes 2, it leaves the
         * loop and tears EGL down.
         */
        private void drawLoopGl() throws InterruptedException {
            this.failCount = 0;
            this.errorCount = 0;
            this.frameCount = 0;
            // Seeds the allow-slow-config flag before the loop starts.
            Game.allowSlowConfig = true;
            this.lastTick = FileHandles.getTimeMillis();
            GL10 gl = null;
            // Starts at 1, yet the first pass finds EglHelper already started by guardedRun, so
            // start returns at once and only the flags reset.
            int screenWiped = 1;
            int surfaceReady = 0;
            int notifyCreated = 1;
            int notifyChanged = 1;
            while (Game.running) {
                // After a failed swap, EGL is released once, and screenWiped makes the next drawn
                // pass start it again.
                if (this.lostContext && screenWiped == 0) {
                    BillingUtils.log("mPaused || mContextLost");
                    this.eglHelper.finish();
                    screenWiped = 1;
                }
                final boolean shouldSkipFrame = this.shouldSkipFrame();
                if (shouldSkipFrame) {
                    BillingUtils.sleepMs(200);
                    if (!Game.dialogWaiting) {
                        // kill the process after five minutes in the background
                        if (FileHandles.getTimeMillis() - this.lastTick > 300000L) {
                            Runtime.getRuntime().halt(0);
                        }
                        continue;
                    }
                    this.lastTick = FileHandles.getTimeMillis();
                    continue;
                }
                this.lastTick = FileHandles.getTimeMillis();
                int viewWidth;
                int viewHeight;
                boolean renderRequested;
                boolean exiting;
                if (!Game.running) {
                    exiting = true;
                    renderRequested = false;
                    viewWidth = 0;
                    viewHeight = 0;
                }
                else {
                    viewWidth = this.viewWidth;
                    viewHeight = this.viewHeight;
                    renderRequested = GLSurfaceView.this.renderRequested;
                    if (!shouldSkipFrame) {
                        GLSurfaceView.this.renderRequested = false;
                    }
                    exiting = false;
                }
                // A restart or resize invalidates the surface, so the queued event waits until
                // createSurface succeeds again.
                if (screenWiped != 0 || renderRequested) {
                    surfaceReady = 0;
                }
                final Runnable queued = this.eventQueue;
                // The event runs only with a live surface, a context that isn't lost and no pause.
                if (queued != null && surfaceReady != 0 && !this.lostContext && !this.paused) {
                    queued.run();
                }
                // Mode 2 is the canvas mode; switching to it ends GL drawing.
                if (exiting | Engine.mode == 2) {
                    break;
                }
                if (screenWiped != 0) {
                    // Restarts EGL with several attempts; clearing started afterwards makes the
                    // next restart rebuild it as well. A failed restart leaves screenWiped set, so
                    // the next pass tries again instead of making a surface with no context.
                    if (!this.eglHelper.start(GLSurfaceView.this.hasWindowFocus, false)) {
                        continue;
                    }
                    this.eglHelper.started = false;
                    this.errorCount = 0;
                    this.lostContext = false;
                    screenWiped = 0;
                    notifyCreated = 1;
                    renderRequested = true;
                }
                if (renderRequested) {
                    // Any old surface is destroyed and a new one made current; a null GL leaves
                    // surfaceReady at 0.
                    gl = (GL10) this.eglHelper.createSurface(GLSurfaceView.this.surfaceHolder);
                    if (gl != null) {
                        BillingUtils.log("mEglHelper.createSurface() OK");
                        surfaceReady = 1;
                    }
                    // The renderer gets the size even when no GL came back.
                    notifyChanged = 1;
                }
                if (notifyCreated != 0) {
                    FileHandles.logInfo("tellRendererSurfaceCreated");
                    // Fires after every EGL restart, before the viewport call in the same pass.
                    Engine.glRenderer.restoreContext();
                    notifyCreated = 0;
                }
                if (notifyChanged != 0) {
                    FileHandles.logInfo("tellRendererSurfaceChanged");
                    Engine.glRenderer.setViewport(viewWidth, viewHeight);
                    notifyChanged = 0;
                }
                // Draws only when not paused, focused or showing a progress dialog, with a surface
                // and a nonzero size.
                if (!this.paused && (this.hasFocus || Game.progressDialog != null) && this.surfaceCreated && viewWidth > 0 && viewHeight > 0) {
                    Engine.glRenderer.present();
                    this.lostContext = !this.eglHelper.swapBuffers();
                    ++this.frameCount;
                    if (this.lostContext) {
                        ++this.errorCount;
                    }
                    if (this.lostContext) {
                        ++this.failCount;
                    }
                    else {
                        this.failCount = 0;
                    }
                    // the context keeps getting lost: schedule a relaunch and exit
                    if (this.failCount > 2) {
                        // Example: three failed swaps in a row take failCount to 3, so a broadcast
                        // to OnAlarmReceiver is set for 3000 ms later on the elapsed-realtime
                        // clock and the app exits.
                        FileHandles.collectGarbage();
                        final Intent intent = new Intent(Game.activity, OnAlarmReceiver.class);
                        final AlarmManager alarmManager = (AlarmManager)Game.activity.getSystemService("alarm");
                        final PendingIntent broadcast = PendingIntent.getBroadcast(Game.activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3000L, broadcast);
                        FileHandles.logInfo("Exit for relaunch");
                        Game.exitApp();
                    }
                }
            }
            if (gl != null) {
                Engine.glRenderer.endFrame();
            }
            // Reached when the loop ends normally; an exception skips this and goes to run's
            // handler.
            this.eglHelper.finish();
        }

        /**
         * Picks the backend: GL only when Engine.mode is 1 and a single-try EGL start succeeds.
         * Otherwise it sets mode 2 and runs the canvas loop.
         */
        private void guardedRun() throws InterruptedException {
            boolean b = Engine.mode == 1;
            if (b) {
                this.eglHelper = new EglHelper();
                b = this.eglHelper.start(GLSurfaceView.this.hasWindowFocus, true);
            }
            if (b) {
                Engine.mode = 1;
                this.drawLoopGl();
            }
            else {
                Engine.mode = 2;
                // The canvas loop sizes and presents the soft renderer, so it becomes the current one.
                Engine.renderer = Engine.softRenderer;
                this.drawLoopNoGl();
            }
        }

        /**
         * Returns true (skip) while paused or without a surface, and also without focus when no
         * progress dialog is shown. Once Game.running is false it returns false, so the loops
         * reach their exit checks.
         */
        public boolean shouldSkipFrame() {
            boolean b = true;
            if (Game.progressDialog != null) {
                if (this.paused || !this.surfaceCreated) {
                    if (!Game.running) {
                        b = false;
                    }
                }
                else {
                    b = false;
                }
            }
            else if (this.paused || !this.hasFocus || !this.surfaceCreated) {
                if (!Game.running) {
                    b = false;
                }
            }
            else {
                b = false;
            }
            return b;
        }

        public void onPause() {
            this.paused = true;
        }

        public void onResume() {
            this.paused = false;
        }

        /**
         * Clears Game.running, which both loops test on each pass, then waits for run to end. If
         * interrupted, it restores the interrupt flag and stops waiting.
         */
        public void requestExitAndWait() {
            Game.running = false;
            try {
                this.join();
            }
            catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }

        public void onSurfaceCreated() {
            BillingUtils.log("surfaceCreated():");
            this.surfaceCreated = true;
        }

        public void onSurfaceDestroyed() {
            BillingUtils.log("surfaceDestroyed():\n");
            this.surfaceCreated = false;
        }

        /**
         * Holds drawLock around guardedRun and releases it in finally. Since running is cleared on
         * entry, the body runs once. When Game.defaultHandler exists, it gets the exception
         * instead of writeLog.
         */
        @Override
        public void run() {
            while (this.running) {
                this.running = false;
                try {
                    try {
                        GLSurfaceView.drawLock.acquire();
                    }
                    catch (InterruptedException ex) {
                        return;
                    }
                    this.guardedRun();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    final String trace = BillingUtils.stackTrace(ex);
                    BillingUtils.logError("Draw thread exception:\n" + trace);
                    if (Game.defaultHandler != null) {
                        Game.defaultHandler.uncaughtException(Thread.currentThread(), ex);
                        continue;
                    }
                    BillingUtils.writeLog(trace, false);
                }
                finally {
                    GLSurfaceView.drawLock.release();
                }
            }
        }

        public void setHasFocus(final boolean hasFocus) {
            FileHandles.logInfo("onWindowFocusChanged: " + hasFocus);
            this.hasFocus = hasFocus;
        }

        public void setSize(final int viewWidth, final int viewHeight) {
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            GLSurfaceView.this.renderRequested = true;
        }

        /**
         * Replaces any earlier Runnable.
         */
        public void setEventQueue(final Runnable eventQueue) {
            this.eventQueue = eventQueue;
        }
    }

    /**
     * Owns the EGL display, context and window surface. start makes the display and context,
     * createSurface remakes the surface, and finish releases all three.
     */
    private class EglHelper
    {
        EGL10 egl;
        EGLDisplay eglDisplay;
        EGLSurface eglSurface;
        EGLContext eglContext;
        /**
         * Holds start's last result; while it is true, further start calls return true without
         * doing any work.
         */
        public boolean started;

        public EglHelper() {
            this.started = false;
        }

        /**
         * Makes up to 1 or 3 tries (singleTry) of display lookup, config choice and context
         * creation, pausing 400 ms after a try that finds no config. Example with singleTry false
         * and allowSlowConfig false: tries 0 and 1 refuse slow configs and try 2 accepts them. A
         * context exception clears withDepth, so later tries aim for depth 0.
         */
        public boolean start(boolean withDepth, final boolean singleTry) {
            if (this.started) {
                return true;
            }
            FileHandles.log(0, "MYTHDEF_DF", "guardedRunGl: mEglHelper.start()..");
            this.egl = (EGL10)EGLContext.getEGL();
            final int attempts = singleTry ? 1 : 3;
            final boolean allowSlowBefore = Game.allowSlowConfig;
            boolean found = false;
            int i = 0;
            while (!found && i < attempts) {
                // the last of several attempts also accepts slow configs
                int allowSlow;
                // allowSlow is 1 when slow configs were already allowed, or on the third try of a
                // multi-try start.
                if (allowSlowBefore || (!singleTry && i == 2)) {
                    allowSlow = 1;
                }
                else {
                    allowSlow = 0;
                }
                // chooseConfig reads Game.allowSlowConfig; it is set for each try and restored after
                // the loop.
                Game.allowSlowConfig = (allowSlow != 0);
                this.eglDisplay = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                GLSurfaceView.eglConfig = chooseEglConfig(this.egl, this.eglDisplay, withDepth);
                found = (GLSurfaceView.eglConfig != null);
                ++i;
                if (!found) {
                    BillingUtils.sleepMs(400);
                }
                else {
                    try {
                        if (GlRendererBase.isGles2Supported()) {
                            // request an OpenGL ES 2 context
                            this.eglContext = this.egl.eglCreateContext(this.eglDisplay, GLSurfaceView.eglConfig, EGL10.EGL_NO_CONTEXT, new int[] { 12440, 2, EGL10.EGL_NONE });
                        }
                        else {
                            this.eglContext = this.egl.eglCreateContext(this.eglDisplay, GLSurfaceView.eglConfig, EGL10.EGL_NO_CONTEXT, null);
                        }
                    }
                    catch (Exception ex) {
                        String s = BillingUtils.stackTrace(ex);
                        String s2 = "";
                        if (this.egl == null) {
                            s2 = s2 + ", mEgl = null";
                        }
                        if (this.eglDisplay == null) {
                            s2 += ", mEglDisplay = null";
                        }
                        if (GLSurfaceView.eglConfig == null) {
                            s2 += ", mEglConfig = null";
                        }
                        FileHandles.log(1, "MYTHDEF_DF", "eglCreateContext exception(" + s2 + "):\n" + s);
                        found = false;
                        withDepth = false;
                    }
                }
            }
            // Restores the caller's flag whatever the tries changed; eglSurface is cleared so
            // createSurface has no old surface to destroy.
            Game.allowSlowConfig = allowSlowBefore;
            this.eglSurface = null;
            BillingUtils.sleepMs(100);
            FileHandles.log(0, "MYTHDEF_DF", "..done start()");
            return this.started = found;
        }

        /**
         * Returns false only when eglGetError gives 12302 after the swap; any other error still
         * counts as success.
         */
        public boolean swapBuffers() {
            this.egl.eglSwapBuffers(this.eglDisplay, this.eglSurface);
            return this.egl.eglGetError() != 12302;
        }

        /**
         * Unbinds and destroys any existing surface first, then creates a window surface on the
         * holder with the shared eglConfig and makes it current with the context on this thread.
         * Needs a successful start for egl, display and context.
         */
        public GL createSurface(final SurfaceHolder surfaceHolder) {
            if (this.eglSurface != null) {
                this.egl.eglMakeCurrent(this.eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                this.egl.eglDestroySurface(this.eglDisplay, this.eglSurface);
            }
            this.eglSurface = this.egl.eglCreateWindowSurface(this.eglDisplay, GLSurfaceView.eglConfig, surfaceHolder, null);
            this.egl.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext);
            return this.eglContext.getGL();
        }

        /**
         * Unbinds before destroying, then destroys the context and terminates the display. Each
         * step is skipped when its handle is already null, so a second call only logs.
         */
        public void finish() {
            BillingUtils.log("guardedRunGl: mEglHelper.finish()..");
            if (this.eglSurface != null) {
                this.egl.eglMakeCurrent(this.eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                this.egl.eglDestroySurface(this.eglDisplay, this.eglSurface);
                this.eglSurface = null;
            }
            BillingUtils.log("finish(): mEglSurface destroyed");
            if (this.eglContext != null) {
                this.egl.eglDestroyContext(this.eglDisplay, this.eglContext);
                this.eglContext = null;
            }
            BillingUtils.log("finish(): mEglContext destroyed");
            if (this.eglDisplay != null) {
                this.egl.eglTerminate(this.eglDisplay);
                this.eglDisplay = null;
            }
            BillingUtils.log("..done finish()");
        }
    }
}
