package game.engine;

/**
 * Static engine globals: the render mode and its renderers, the texture manager, the shared tween
 * pool and the screen metrics.
 */
public class Engine {
	/** 1 draws through OpenGL (glRenderer), 2 through the Canvas (softRenderer). */
	public static int mode = 1;
	/** OpenGL ES version for mode 1: 1 uses GlRenderer, 2 uses ShaderRenderer. */
	public static int glVersion = 2;

	/** The renderer of the current mode, holding the view transform. */
	public static Transform2D renderer = null;
	public static GlRendererBase glRenderer = null;
	public static CanvasRenderer softRenderer = null;
	/** Off-screen target sampled by the ES 2 screen-space shaders. */
	public static RenderTarget frameBuffer = null;

	/**
	 * SpriteSheet reads texture sizes from buffers and releases its texture through it.
	 */
	public static TextureManager buffers = null;
	public static Tweener tweens = null;

	/** Logical screen size the game draws into. */
	public static int screenWidth = 480;
	public static int screenHeight = 320;
	/** Size of the view surface in pixels. */
	public static int surfaceWidth = 480;
	public static int surfaceHeight = 320;
	/** Offset of the logical screen inside the surface. */
	public static int offsetX = 0;
	public static int offsetY = 0;
	/** Viewport size for the projection, copied from the screen size by RenderState.copyState. */
	public static int viewportWidth = 480;
	public static int viewportHeight = 320;
	public static float scaleX = 1.0F;
	public static float scaleY = 1.0F;

	/** Lets render mode 0 sprites use the GL draw-texture path; cleared when that path fails. */
	public static boolean useDrawTexture = false;
	/** Texture filtering; when false every draw uses filter mode 0. */
	public static boolean filtering = true;
	/** Set once the frame-buffer target is being created. */
	public static boolean frameBufferRequested = false;

	/** Weight of the towers' danger in the map's path costs. */
	public static float heatScale = 1.0F;
	/** Map decorations are laid out and drawn. */
	public static boolean decorations = true;
	/** Paths are recomputed around the towers' danger. */
	public static boolean dynamicPaths = true;
	/** Damage factors of the bomb and trap towers. */
	public static float bombDamageFactor = 1.0F;
	public static float trapDamageFactor = 1.0F;

	/**
	 * Creates the texture manager and the tween pool. glVersion must already be chosen.
	 */
	public static void init() {
		// SpriteSheet takes its four tween slots from Engine.tweens in its constructor, so init
		// must run before any sheet is created.
		buffers = new TextureManager();
		tweens = new Tweener();
	}

	/**
	 * Creates the renderers for the given mode. The Canvas renderer always exists, since the render
	 * thread falls back to mode 2 when no GL context can be made; the GL renderer follows glVersion.
	 */
	public static void selectRenderer(int mode) {
		// Every call builds new renderers, so anything holding the old renderer objects keeps
		// drawing through them.
		Engine.mode = mode;
		softRenderer = new CanvasRenderer();
		if (glVersion == 1) {
			glRenderer = new GlRenderer();
		} else {
			// Only the ES 2 path creates a frame buffer target. With glVersion 1, frameBuffer
			// keeps its earlier value, which is null at first.
			glRenderer = new ShaderRenderer();
			frameBuffer = new RenderTarget();
		}
		// Any mode other than 1 selects the Canvas renderer.
		if (mode == 1) {
			renderer = glRenderer;
		} else {
			renderer = softRenderer;
		}
	}
}
