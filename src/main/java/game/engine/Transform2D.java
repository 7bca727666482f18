/*
 * Holds a position and scale with one saved snapshot, plus hooks for subclasses. reset and restore
 * set all four values and then call onChanged; save only copies them. setOffset calls
 * onOffsetChanged, asks the game view's renderer to refresh its layout and marks the transform
 * dirty.
 */
package game.engine;

import game.mythdefdf.Game;

public class Transform2D {
	protected boolean dirty = false;

	public float x = 0;
	public float y = 0;
	public float scaleX = 1.0f;
	public float scaleY = 1.0f;
	
	/**
	 * Stored as x, y, scaleX, scaleY; the initial values match reset's, so restore before any save
	 * gives the reset state.
	 */
	private float[] savedValues = {0, 0, 1, 1};
	/**
	 * Four entries, so setSlot accepts indices 0 to 3 only.
	 */
	private int[] slots = { -1, -1, -1, -1 };
	
	protected void onOffsetChanged(int width, int height) {
	}

	public void setOffset(int width, int height) {
		// A zero offset is ignored entirely: no hook, no layout refresh and no change to dirty.
		if ((width == 0) && (height == 0)) {
			return;
		}
		
		onOffsetChanged(width, height);
		Game.gameView.getRenderer().refreshLayout();
		this.dirty = true;
	}

	public boolean isDirty() {
		return this.dirty;
	}

	public void reset() {
		x = 0;
		y = 0;
		scaleX = 1.0f;
		scaleY = 1.0f;
		// onChanged runs after all four fields are set, so the hook sees a consistent state.
		onChanged();
	}

	public void restore() {
	    x = savedValues[0];
	    y = savedValues[1];
	    scaleX = savedValues[2];
	    this.scaleY = savedValues[3];
		onChanged();
	}

	public void save() {
	    savedValues[0] = x;
	    savedValues[1] = y;
	    savedValues[2] = scaleX;
	    savedValues[3] = scaleY;
	}

	public void setSlot(int texture, int index) {
		slots[index] = texture;
	}
	
	public void onChanged() {
	}

	// Always throws a NullPointerException.
	public void fillScreen(int color) {
		throw null;
	}

}
