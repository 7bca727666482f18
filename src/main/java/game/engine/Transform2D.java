package game.engine;

import game.mythdefdf.Game;

public class Transform2D {
	protected boolean dirty = false;

	public float x = 0;
	public float y = 0;
	public float scaleX = 1.0f;
	public float scaleY = 1.0f;
	
	private float[] savedValues = {0, 0, 1, 1};
	private int[] slots = { -1, -1, -1, -1 };
	
	protected void onOffsetChanged(int ch1, int ch2) {
	}

	public void setOffset(int ch1, int ch2) {
		if ((ch1 == 0) && (ch2 == 0)) {
			return;
		}
		
		onOffsetChanged(ch1, ch2);
		Game.gameView.getRenderer().releaseResources();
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

	public void setSlot(int val, int index) {
		slots[index] = val;
	}
	
	public void onChanged() {
	}

	// Always throws a NullPointerException.
	public void fillScreen(int ch1) {
		throw null;
	}

}
