package game.engine;

public class GameState {
	private static BitmapFont renderer;
	private static boolean initialized;
	private static boolean loaded;
	private static int[] levelIds;

	public static void drawText(char[] text, int maxChars) {
		// The first call passes true to the layout, and every later call passes false.
		renderer.layout(text, 50, !initialized);
		initialized = true;
		renderer.update(false, false, true);
	}

	public static void load() {
		renderer = new BitmapFont();
		renderer.load("xml/fonts/fontsys.xml", 3, false, 1.0f);
		renderer.drawSelf();
		renderer.setAlignment(0);
		levelIds = SceneLoader.loadTree(RenderState.emptyString() + "xml/levels/common");
		loaded = true;
		applyLayout();
	}

	public static void applyLayout() {
		if (!loaded) {
			return;
		}
		// Element 0 of the loaded tree is sized to the screen, and elements 0 and 1 are both
		// centred on it; load must run before this, or the loaded flag makes it a no-op.
		SpritePool.width[levelIds[0]] = Engine.screenWidth;
		SpritePool.height[levelIds[0]] = Engine.screenHeight;
		SpritePool.setPivotToCenter(levelIds[0]);
		SpritePool.posX[levelIds[0]] = SpritePool.posX[levelIds[1]] = Engine.screenWidth / 2;
		SpritePool.posY[levelIds[0]] = SpritePool.posY[levelIds[1]] = Engine.screenHeight / 2;
	}

	public static void setZoom(float zoom) {
		if (zoom <= 0.0f) {
			return;
		}
		SpritePool.alpha[levelIds[1]] = zoom;
		if (Engine.mode == 1) {
			// In mode 1 the scale goes from 4 at zoom 0 down to 1 at zoom 1, so the view shrinks
			// into place as it fades in.
			SpritePool.scaleX[levelIds[1]] = 4.0f - 3.0f * zoom;
		} else {
			SpritePool.scaleX[levelIds[1]] = 1.0f;
		}
		SpritePool.scaleY[levelIds[1]] = SpritePool.scaleX[levelIds[1]];
		SpritePool.alpha[levelIds[0]] = 1.0f * zoom;
		SpritePool.drawDispatch(levelIds[0]);
		SpritePool.drawDispatch(levelIds[1]);
	}

	public static void render() {
		if (!loaded) {
			return;
		}
		Engine.renderer.save();
		Engine.renderer.reset();
		renderer.draw();
		Engine.renderer.restore();
	}

	public static void onUpdate() {
	}
}
