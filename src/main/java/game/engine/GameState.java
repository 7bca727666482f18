/*
 * Keeps a system font and two sprites from the common level tree in static state. load() builds
 * the font, loads the tree into spriteIds and sets loaded, then calls applyLayout(), which
 * stretches sprite 0 over the screen and centres both sprites. applyLayout() and render() do
 * nothing before load(). setZoom() fades, scales and draws the sprites, and render() draws the
 * font.
 */
package game.engine;

public class GameState {
	private static BitmapFont font;
	private static boolean initialized;
	private static boolean loaded;
	private static int[] spriteIds;

	public static void drawText(char[] text, int maxChars) {
		// initialized is false only before the first call, so only the first layout passes true as
		// its last argument.
		font.layout(text, 50, !initialized);
		initialized = true;
		font.update(false, false, true);
	}

	public static void load() {
		font = new BitmapFont();
		font.load("xml/fonts/fontsys.xml", 3, false, 1.0f);
		font.drawSelf();
		font.setAlignment(0);
		spriteIds = SceneLoader.loadTree(RenderState.emptyString() + "xml/levels/common");
		loaded = true;
		applyLayout();
	}

	public static void applyLayout() {
		if (!loaded) {
			return;
		}
		SpritePool.width[spriteIds[0]] = Engine.screenWidth;
		SpritePool.height[spriteIds[0]] = Engine.screenHeight;
		SpritePool.setPivotToCenter(spriteIds[0]);
		SpritePool.posX[spriteIds[0]] = SpritePool.posX[spriteIds[1]] = Engine.screenWidth / 2;
		SpritePool.posY[spriteIds[0]] = SpritePool.posY[spriteIds[1]] = Engine.screenHeight / 2;
	}

	public static void setZoom(float zoom) {
		if (zoom <= 0.0f) {
			return;
		}
		SpritePool.alpha[spriteIds[1]] = zoom;
		if (Engine.mode == 1) {
			// In mode 1 the scale falls from 4 towards 1 as zoom rises: zoom 0.5 gives 4 - 1.5 =
			// 2.5, and zoom 1 gives 1.
			SpritePool.scaleX[spriteIds[1]] = 4.0f - 3.0f * zoom;
		} else {
			SpritePool.scaleX[spriteIds[1]] = 1.0f;
		}
		SpritePool.scaleY[spriteIds[1]] = SpritePool.scaleX[spriteIds[1]];
		SpritePool.alpha[spriteIds[0]] = 1.0f * zoom;
		SpritePool.drawDispatch(spriteIds[0]);
		SpritePool.drawDispatch(spriteIds[1]);
	}

	public static void render() {
		if (!loaded) {
			return;
		}
		Engine.renderer.save();
		Engine.renderer.reset();
		font.draw();
		Engine.renderer.restore();
	}

	public static void onUpdate() {
	}
}
