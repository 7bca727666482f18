/*
 * Holds a chosen wave's tier index and monster count, as set by chooseWave.
 */
package game.mythdefdf;

public class WaveInfo {
    public int index;
    public int count;

    public WaveInfo() {
        index = 0;
        count = 0;
    }
}
