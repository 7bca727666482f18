/*
 * Global mutable settings for quality, sound, music and sensitivity, plus a fixed checkpoint
 * table.
 */
package game.mythdefdf;

public class Config {
  public static int quality = 2;
  
  public static boolean soundOn = true;
  
  public static boolean musicOn = true;
  
  public static float sensitivity = 0.04F;
  
  public static final int[] checkpoints = new int[] { 
      0, 8, 17, 26, 27, 28 };
}
