/*
 * A CloudProfileSync named "Player" that reports itself unsupported and does nothing in its
 * lifecycle, cloud-message and activity-result callbacks.
 */
package game.mythdefdf;

import android.content.Intent;
import android.os.Message;

public class PlayerHandler extends CloudProfileSync {
  @Override
  public boolean isSupported() { return false; }
  
  @Override
  public String getName() { return "Player"; }
  
  @Override
  public void onStart() { }
  
  @Override
  public void onResume() { }
  
  @Override
  public void onPause() { }
  
  @Override
  public void handleCloudMessage(Message message) { }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) { }
}
