package game.engine;

/**
 * Callbacks for an updatable object, driven by position, scale, selection and enable state.
 */
public interface Updatable {
	int update(int id, float x, float y, int value);

	void reset2();

	void setScale(float scale);

	void select(int index);

	void setFlag(int index, boolean value);

	void setEnabled(boolean enabled);

	void start3();

	void stop2();
}
