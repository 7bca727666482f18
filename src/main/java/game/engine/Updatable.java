package game.engine;

/**
 * Sound playback: effects, music, and pausing, resuming and stopping all of it.
 */
public interface Updatable {
	int playSound(int resId, float volume, float balance, int loop);

	void stopAll();

	void tick(float delta);

	void playSound(int resId);

	void playMusic(int resId, boolean loop);

	void stopMusic(boolean fade);

	void pauseAll();

	void resumeAll();
}
