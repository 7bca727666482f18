package game.mythdefdf;

// Wave counters and spawn timer for the current level.
public class WaveProgress {
    /**
     * level holds the current wave number, and kills holds the total number of waves.
     */
    public int level;
    public int kills;
    public int spawned;
    public float timer;
    public float ratio;

    public WaveProgress() {
        level = 1;
        kills = 0;
        spawned = 0;
        timer = 0.0f;
        ratio = 0.0f;
    }
}
