/*
 * Throttles positional sound effects and tracks the music slot for the sound manager. Each played
 * effect adds 1 to a cooldown that update drains over time, and an eight-entry ring of recent
 * sound ids lowers the cooldown allowed for repeated sounds. setActive and setCurrentSlot keep the
 * requested slot in pendingSlot, so music restarts when playback resumes. createInstance sets the
 * drain rate to 7.
 */
package game.mythdefdf;

import game.engine.Engine;

public class FireController {
  private boolean enabled = true;
  
  private boolean running = true;
  
  private float cooldown = 0.0F;
  
  private float rate = 1.0F;
  
  private int[] recentShots = new int[8];
  
  private int head = 0;
  
  private float spinAccum = 0.0F;
  
  private int pendingSlot = -1;
  
  public static float timeScale;
  
  public static FireController instance;
  
  public static void createInstance() {
    instance = new FireController();
    instance.setRate(7.0F);
  }
  
  public void setActive(boolean enabled, boolean active) {
    boolean wasRunning = (this.running && this.enabled);
    this.enabled = enabled;
    this.running = (this.enabled && active);
    if (!active) {
      Game.soundManager.stopMusic(true);
    } else if (this.running != wasRunning && this.pendingSlot != -1) {
      setCurrentSlot(this.pendingSlot, true);
    } 
    if (!this.enabled)
      Game.soundManager.stopAll(); 
  }
  
  public void setRate(float rate) { this.rate = rate; }
  
  public void setCurrentSlot(int slot, boolean loop) {
    this.pendingSlot = slot;
    if (!this.running)
      return; 
    Game.soundManager.playMusic(slot, loop);
  }
  
  public void clearSlot() {
    // Returning here skips the reset of pendingSlot, so a later resume still replays it.
    if (!this.running)
      return; 
    Game.soundManager.stopMusic(true);
    this.pendingSlot = -1;
  }
  
  public void update(float delta) {
    // With rate 7, a timeScale of 0 drains 7 per second and a timeScale of 1 drains 7 / 1.6 =
    // 4.375.
    float decay = this.rate / (1.0f + 0.6F * timeScale);
    if (this.cooldown > 0.0F)
      this.cooldown -= decay * delta; 
    // While the head entry is set, entries ahead of it are cleared in turn as spinAccum grows by 3
    // per second, so old ids age out of the ring.
    if (this.recentShots[this.head] != 0) {
      this.recentShots[(int)((this.head + this.spinAccum + 1.0f)) % 8] = 0;
      this.spinAccum += 3.0F * delta;
    } else {
      this.spinAccum = 0.0F;
    } 
  }
  
  public void playSound(int soundId) {
    if (this.enabled)
      Game.soundManager.playSound(soundId); 
  }
  
  public void fire(int soundId, float x, float y) {
    if (!this.enabled)
      return; 
    // The cooldown rises by 1 per play, so three unrepeated sounds can fire back to back (0, 1 and
    // 2 are all at most 2.2) and a fourth waits for update to drain it.
    if (this.cooldown > 2.2F)
      return; 
    // repeated recent shots of the same sound lower the allowed cooldown
    float damping = 1.0F;
    int i = 0;
    while (true) {
      if (i < 8) {
        if (this.recentShots[(i + this.head) % 8] == soundId)
          damping *= 0.8F; 
        i++;
        continue;
      } 
      if (this.cooldown > damping * 2.2F)
        return; 
      x = GameMap.offsetX + x * GameMap.zoomScale;
      y = GameMap.offsetY + y * GameMap.zoomScale;
      // Pan runs from -0.5 at the left edge to 0.5 at the right edge.
      float pan = -(0.5F - x / Engine.screenWidth);
      float overRight = x - Engine.screenWidth;
      float overBottom = y - Engine.screenHeight;
      float fadeX = 1.0F;
      if (overRight > 0.0F)
        fadeX = 1.0F - overRight * 2.0F / Engine.screenWidth; 
      float fadeY = 1.0F;
      if (overBottom > 0.0F)
        fadeY = 1.0F - overBottom * 2.0F / Engine.screenHeight; 
      if (x <= 0.0F)
        fadeX = 1.0F + x * 2.0F / Engine.screenWidth; 
      if (y <= 0.0F)
        fadeY = 1.0F + y * 2.0F / Engine.screenHeight; 
      if (fadeX <= 0.0F || fadeY <= 0.0F)
        return; 
      // At zoomScale 1 this is 1.38 × 0.65 ≈ 0.9. Zoomed-out views are quieter and also tighten
      // the cooldown limit below.
      float zoomFactor = (0.38F + GameMap.zoomScale) * 0.65F;
      float volume = fadeX * fadeY * 0.7F * zoomFactor;
      if (volume < 0.05F)
        return; 
      if (this.cooldown > damping * zoomFactor * 2.2F)
        return; 
      Game.soundManager.playSound(soundId, volume, pan, 0);
      this.cooldown++;
      this.recentShots[this.head] = soundId;
      this.head = (this.head + 1) % 8;
      return;
    } 
  }
}
