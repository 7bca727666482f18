/*
 * Loads a checksummed news item from local files, turns its image into a sprite and acts on the
 * item when it is shown. load reads the headline, body and image from news.dat. tryShow deletes
 * that file and then either triggers an in-game action or opens the body as a URL. markSeen bumps
 * a counter in news.cnt that load checks first. timer and pending gate tryShow, and tick counts
 * the timer down and animates the sprite.
 */
package game.mythdefdf;

import app.core.FileHandles;
import game.engine.BillingUtils;
import game.engine.Engine;
import game.engine.SpritePool;

public class NewsFeed {
    private static int maxAgeMinutes = 10;
    private boolean loaded = false;
    private int imageId = -1;
    private String headline = "";
    private String body = "";
    private int version = 0;
    private float timer = 0.0F;
    private boolean pending = false;

    public void load() {
        headline = "";
        body = "";
        version = 0;
        byte[] countData = BillingUtils.readFile("news.cnt");

        // Loading stops once the counter's first byte exceeds 10. The counter is a signed byte, so
        // if markSeen takes it past 127 it turns negative and loading resumes.
        if (countData == null || countData.length <= 0 || countData[0] <= 10) {
            // With maxAgeMinutes at 10, the file must be at least 600000 ms old before it is read.
            if (FileHandles.exists("news.dat", 16) && FileHandles.getTimeMillis() - FileHandles.fileTime("news.dat", 16) >= maxAgeMinutes * 60000) {
                byte[] newsData = BillingUtils.readFile("news.dat");
                // The fixed header (version and first length, 8 bytes) and the checksum take 12.
                if (newsData != null && newsData.length >= 12) {
                    // the last four bytes hold a checksum of everything before them
                    if (BillingUtils.checksum(newsData, 0, newsData.length - 4) != BillingUtils.readInt(newsData, newsData.length - 4)) {
                        return;
                    }
                    // Bytes 0 to 4 are skipped and byte 5 is the version. After that come
                    // length-prefixed two-byte-char strings for the headline, the body and a third
                    // field that is read and dropped, then a 4-byte image length and the image
                    // bytes.
                    int pos = 5;
                    version = newsData[pos];
                    pos++;

                    int headlineLen = BillingUtils.readShort(newsData, pos);
                    pos += 2;
                    char[] headlineChars = new char[headlineLen];
                    int i = 0;
                    while (i < headlineLen) {
                        // If a string runs past the data, the load ends with loaded still false,
                        // and fields read earlier keep their new values.
                        if (pos > newsData.length - 2) {
                            return;
                        }
                        headlineChars[i] = BillingUtils.readChar(newsData, pos);
                        pos += 2;
                        i++;
                    }

                    if (headlineLen > 0) {
                        headline = new String(headlineChars);
                        // Carriage returns are stripped from the headline only.
                        headline = headline.replaceAll("\\r", "");
                    }

                    int bodyLen = BillingUtils.readShort(newsData, pos);
                    pos += 2;
                    char[] bodyChars = new char[bodyLen];
                    i = 0;
                    while (i < bodyLen) {
                        if (pos > newsData.length - 2) {
                            return;
                        }
                        bodyChars[i] = BillingUtils.readChar(newsData, pos);
                        pos += 2;
                        i++;
                    }
                    if (bodyLen > 0) {
                        body = new String(bodyChars);
                    }

                    int extraLen = BillingUtils.readShort(newsData, pos);
                    pos += 2;
                    char[] extraChars = new char[extraLen];
                    i = 0;
                    while (i < extraLen) {
                        if (pos > newsData.length - 2) {
                            return;
                        }
                        extraChars[i] = BillingUtils.readChar(newsData, pos);
                        pos += 2;
                        i++;
                    }
                    if (extraLen > 0) {
                        new String(extraChars);
                    }

                    if (pos > newsData.length - 4) {
                        return;
                    }
                    int imageLen = BillingUtils.readInt(newsData, pos);
                    pos += 4;
                    // Negative lengths and lengths that run past the end of the array end the
                    // load.
                    if (imageLen < 0 || imageLen > newsData.length - pos) {
                        return;
                    }
                    byte[] imageBytes = new byte[imageLen];
                    FileHandles.copyArray(newsData, pos, imageBytes, 0, imageLen);
                    // loaded is set before the texture is decoded, so the text can still be shown
                    // when decoding fails and imageId stays -1.
                    loaded = true;
                    int[] dims = new int[2];
                    int handle = Engine.buffers.loadTextureFromBytes(imageBytes, 0, imageBytes.length, 1, 3, dims);
                    if (handle != -1) {
                        imageId = SpritePool.allocate();
                        SpritePool.setFrameRegion(imageId, handle, 0, 0, Engine.buffers.getWidth(handle), Engine.buffers.getHeight(handle), 1, 1, 1.0F);
                        SpritePool.blendMode[imageId] = 3;
                        SpritePool.setRenderMode(imageId, 0);
                        SpritePool.blendFactor[imageId] = 1;
                        // The sprite is scaled to 72 × scaleX pixels wide, so a 144-pixel image at
                        // scaleX 1 gets 0.5.
                        float scale = Engine.scaleX * 72.0F / dims[0];
                        SpritePool.scaleY[imageId] = scale;
                        SpritePool.scaleX[imageId] = scale;
                        SpritePool.posY[imageId] = 2048.0F;
                        SpritePool.onChanged(imageId);
                        Engine.buffers.release(handle);
                    }
                    timer = 0.3F;
                    pending = false;
                }
            }
        }
    }

    public int getImageId() { return imageId; }

    public String getHeadline() { return headline; }

    public boolean tryShow() {
        // After a show, pending stays true and later calls return false until load clears it. A
        // nonzero version returns true without acting or deleting the file.
        if (timer > 0.0F || pending) return false;
        if (version != 0) return true;
        pending = true;
        timer = 0.3F;
        try {
            // Deleting the file keeps the same item from loading again, and deletion errors are
            // ignored.
            FileHandles.deleteFile("news.dat", 16);
        }
        catch (Exception e) {}
        if (!canShow()) { loaded = false; return false; }
        // The body doubles as the action. The bare string from StringTable entry 1 asks level 1 to
        // confirm exit, the ".battle.1001" and ".battle.1002" suffixes select those battles, and
        // any other body is opened as a URL.
        if (body.equals(StringTable.lookup(1))) {
            if (Game.world.getLevel((byte) 1) != null) {
                ((GameScreen) Game.world.getLevel((byte) 1)).confirmExit();
            }
        } else if (body.equals(StringTable.lookup(1) + ".battle.1001")) {
            if (Game.isReady()) {
                ((GameScreen) Game.world.getLevel((byte) 1)).selectLevel(1001);
            }
        } else if (body.equals(StringTable.lookup(1) + ".battle.1002")) {
            if (Game.isReady()) {
                ((GameScreen) Game.world.getLevel((byte) 1)).selectLevel(1002);
            }
        } else {
            FileHandles.openUrl(body);
        }
        loaded = false;
        return true;
    }

    public void markSeen() {
        byte[] count = BillingUtils.readFile("news.cnt");
        // A missing or empty counter file counts as 0.
        byte current = (count != null && count.length > 0) ? count[0] : 0;
        BillingUtils.writeFile("news.cnt", new byte[]{(byte)(current + 1)}, 0, 1);
    }

    public boolean canShow() {
        if (!loaded) return false;
        // The bare action needs the game not ready. The battle actions need it ready and the
        // battle not yet completed.
        if (body.equals(StringTable.lookup(1)) && Game.isReady()) return false;
        if (body.equals(StringTable.lookup(1) + ".battle.1001") && (!Game.isReady() || Difficulty.isBattleCompleted(1001))) return false;
        if (body.equals(StringTable.lookup(1) + ".battle.1002") && (!Game.isReady() || Difficulty.isBattleCompleted(1002))) return false;
        return true;
    }

    public void tick(float delta) {
        // The timer counts down even when nothing is loaded, so the 0.3 s gate in tryShow always
        // expires.
        if (timer > 0.0F) timer -= delta;
        if (!loaded) return;
        if (imageId == -1) return;
        SpritePool.tick(imageId, delta);
    }
}
