package game.mythdefdf;

import app.core.InputHandler;
import app.core.PaintState;
import game.engine.Engine;

/**
 * The modal popup kept in Game.popup. While a popup is open it takes the input; a tap confirms it.
 * After its closing fade, advance() reports the id of a confirmed popup once (LevelManager queues
 * it as an input event of type 12); a popup closed by stop() reports nothing.
 */
public class ModalPopup {
	private static final float FADE_TIME = 0.25F;
	private int shown = -1;
	private boolean closing = false;
	private boolean confirmed = false;
	private float fade = 0.0F;
	private PaintState paint = new PaintState();

	public void play(int id) {
		this.shown = id;
		this.closing = false;
		this.confirmed = false;
	}

	public void stop() {
		// Stopping with no popup open does nothing.
		if (this.shown != -1) {
			this.closing = true;
			this.confirmed = false;
		}
	}

	public boolean isPlaying() {
		return this.shown != -1 && !this.closing;
	}

	/**
	 * Input stays captured until the closing fade has ended.
	 */
	public boolean isCaptured() {
		return this.shown != -1;
	}

	public void accept(InputHandler.QueuedEvent event) {
		// a touch released while the popup is open confirms it
		if (event.type == 2 && this.isPlaying()) {
			this.closing = true;
			this.confirmed = true;
		}
	}

	/**
	 * Returns the id of a popup whose closing has just finished after a confirm, else -1.
	 */
	public int advance(float delta) {
		if (this.shown == -1) {
			return -1;
		}
		if (!this.closing) {
			// Fades in over 0.25 s, capped at 1.
			this.fade = Math.min(1.0F, this.fade + delta / FADE_TIME);
			return -1;
		}
		// The fade-out starts from the current level, so a popup closed mid fade-in ends sooner.
		this.fade -= delta / FADE_TIME;
		if (this.fade > 0.0F) {
			return -1;
		}
		// A popup closed by stop returns -1 here.
		int id = this.confirmed ? this.shown : -1;
		this.clear();
		return id;
	}

	/**
	 * Dims the screen under the open popup (Canvas mode).
	 */
	public void flush() {
		if (this.shown == -1 || this.fade <= 0.0F || Engine.mode != 2 || Engine.softRenderer == null) {
			return;
		}
		// Black, at an alpha of up to 160 out of 255.
		this.paint.setColor(((int) (this.fade * 160.0F)) << 24);
		Engine.softRenderer.drawRect(0, 0, Engine.screenWidth, Engine.screenHeight, this.paint);
	}

	public void clear() {
		this.shown = -1;
		this.closing = false;
		this.confirmed = false;
		this.fade = 0.0F;
	}
}
