package game.mythdefdf;

// Wave counters and spawn timer for the current level.
public class WaveProgress {
    /**
     * level holds the battle's difficulty, and waveCount holds the total number of waves.
     */
    public int level;
    public int waveCount;
    public int spawned;
    public float timer;
    public float ratio;

    public WaveProgress() {
        level = 1;
        waveCount = 0;
        spawned = 0;
        timer = 0.0f;
        ratio = 0.0f;
    }
}
