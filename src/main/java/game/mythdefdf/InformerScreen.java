/*
 * Shows one-time info panels tied to numbered game triggers, plus a timed floating hint message
 * and a sliding award banner, all built from sprites that the loaded scene supplies. showHint and
 * showHintAt map a trigger to an entry of layoutData. showEntry then places a text panel relative
 * to an anchor point, spawns the entry's icons, and marks the entry shown in shownFlags, which is
 * written to infht.dat. Input goes through onEvent to tryAdvance, which dismisses the panel once
 * its pulse time has passed or, for some entries, chains on to the next one through advanceEntry.
 * onUpdate runs the per-frame timers and onDraw draws whatever they leave active; setupScreen must
 * run first, since it loads the scene and builds the entry offsets.
 */
package game.mythdefdf;

import app.core.FileHandles;
import app.core.InputHandler;
import app.i18n.LanguageTable;
import game.engine.ByteUtils;
import game.engine.Engine;
import game.engine.Label;
import game.engine.MathUtil;
import game.engine.SceneLoader;
import game.engine.SpritePool;

/**
 * spriteIds indices used here: 0 is the template cloned for icons, 1 the panel background, 2 to 5
 * frame pieces stretched along the panel sides, 6 to 9 pieces placed at its four corners, and 10
 * to 12 the award banner parts.
 */
public class InformerScreen extends SceneLoader {
   /**
    * Set by create, which replaces any earlier instance.
    */
   public static InformerScreen instance;
   // each entry: text id, x, y, two further values, then (frame, x, y) icon triples; 99999 ends an entry
   private static final int[] layoutData = new int[]{
      386, -200, -180, 0, -1, 0, 0, -12, 0, 96, -12, 1, 192, -12, 99999,
      387, -120, 30, 0, -1, 0, 0, 0, 99999,
      388, -120, 30, 0, -1, 0, 0, -40, 99999,
      389, -120, 30, 0, -1, 0, -44, 0, 99999,
      390, -120, 30, 0, -1, 0, 44, 0, 99999,
      391, 0, 0, 0, -1, 99999,
      392, -260, 0, 0, -1, 0, 0, 0, 99999,
      393, -60, -160, 0, -1, 0, 0, 0, 1, 72, -12, 0, 144, 0, 99999,
      394, 30, 30, 0, -1, 0, 0, 0, 99999,
      395, 0, 42, 0, -1, 0, 70, 0, 99999,
      396, -50, -140, 0, -1, 1, 0, 0, 99999,
      397, -60, -140, 0, -1, 1, 0, 0, 99999,
      385, 0, 0, 0, -1, 99999,
      398, -120, 0, 0, -1, 0, 0, 0, 99999,
      399, -120, 50, 0, -1, 0, 0, 24, 99999,
      400, -120, 60, 0, -1, 0, 0, 48, 99999,
      401, -120, 48, 0, -1, 1, 0, 0, 99999,
      402, -60, 30, 0, -1, 0, 0, 0, 99999,
      403, -60, 30, 0, -1, 0, 0, 0, 99999,
      404, 30, 30, 0, -1, 1, 0, 0, 99999,
      405, 30, 30, 0, -1, 1, 0, 0, 99999,
      406, -20, 20, 0, -1, 1, 0, 0, 99999,
      407, -20, 20, 0, -1, 1, 0, 0, 99999,
      408, -20, 20, 0, -1, 1, 0, 0, 99999,
      409, 30, 60, 0, -1, 99999,
      404, 30, 30, 0, -1, 1, 0, 0, 99999,
      411, 30, 30, 0, -1, 1, 0, 0, 99999
   };
   /**
    * True while a panel from layoutPanel is up; tryAdvance and advanceEntry clear it.
    */
   private boolean panelShown;
   /**
    * Seconds the description keeps pulsing; while this is above zero, tryAdvance without force
    * refuses to dismiss. layoutPanel sets it to 1.3 and showEntry then lowers it to 0.8.
    */
   private float pulseTime;
   /**
    * Running phase of the icon bob; it grows by 12 per second of delta and is never reset.
    */
   private float iconPhase = 0.0F;
   Label titleLabel = new Label();
   Label descLabel = new Label();
   Label hintLabel = new Label();
   Label awardLabel = new Label();
   /**
    * Seconds left for the hint label; during the last second its alpha follows this value.
    */
   private float hintTime = 0.0F;
   /**
    * Start index in layoutData of each entry, filled by initEntries. The 27 slots match the 27
    * entries, so adding an entry needs this array and shownFlags enlarged.
    */
   private int[] entryOffsets = new int[27];
   /**
    * One byte per entry, 1 once shown; loaded from and saved to infht.dat.
    */
   private byte[] shownFlags = new byte[27];
   /**
    * Pool handles of the current entry's icons, or null when there are none.
    */
   private int[] iconSprites = null;
   /**
    * Entry on screen, or -1 for none; advanceEntry reads it to choose the follow-up.
    */
   private int currentEntry = -1;
   /**
    * Seconds left of the award banner's 2-second animation; zero hides the banner.
    */
   private float awardTime = 0.0F;
   /**
    * Screen point (x, y) that an entry's offsets are added to.
    */
   private float[] anchor = new float[2];
   /**
    * When true, showHint and showHintAt do nothing. loadProgress sets it when every flag is
    * already 1, and pause sets it too.
    */
   private boolean disabled = false;

   /**
    * Counts the hint down and hides it at zero. Below one second the alpha equals the time left,
    * so 0.4 s left gives alpha 0.4. SpritePool.tick advances the effects that showPanel started.
    */
   private void animateHint(float delta) {
      this.hintTime -= delta;
      if (this.hintTime <= 0.0F) {
         this.hintLabel.visible = false;
      } else {
         int hint = this.hintLabel.getHandle();
         if (hint != -1) {
            SpritePool.tick(hint, delta);
            if (this.hintTime < 1.0F) {
               SpritePool.alpha[hint] = this.hintTime;
            }
         }

      }
   }

   private void spawnSprites(int entryOffset) {
      // Skips the text id, x, y and the two further values, landing on the first icon triple.
      int n = 5 + entryOffset;
      int valueCount = 0;

      // The header does the counting, so the body is empty; it stops at the entry's 99999
      // terminator.
      for (int index = n; layoutData[index + valueCount] != 99999; ++valueCount) {
      }

      // Entry 0 (text 386) has nine values after its header, which gives three icons; entry 5
      // (text 391) has none.
      int iconCount = (int) Math.floor(valueCount / 3);
      this.releaseSprites(); // clear old icons before spawning new ones
      // With no triples the old icons are already released and iconSprites stays null, so onDraw
      // and onUpdate skip icons.
      if (iconCount == 0) return;
      this.iconSprites = new int[iconCount];

      for (int i = 0; i < iconCount; ++i) {
         // Each icon is a copy of sprite 0 set to the triple's frame and placed at the anchor plus
         // the triple's offset; scaleX scales both axes.
         this.iconSprites[i] = SpritePool.clone(this.spriteIds[0]);
         SpritePool.setFrame(this.iconSprites[i], layoutData[n + i * 3]);
         SpritePool.posX[this.iconSprites[i]] = layoutData[n + i * 3 + 1] * Engine.scaleX + this.anchor[0];
         SpritePool.posY[this.iconSprites[i]] = layoutData[n + i * 3 + 2] * Engine.scaleX + this.anchor[1];
      }

   }

   public static void create() {
      instance = new InformerScreen();
   }

   /**
    * onDraw calls this only while awardTime is above zero.
    */
   private void drawAward() {
      for (int i = 10; i <= 12; ++i) {
         SpritePool.drawDispatch(this.spriteIds[i]);
      }

      this.awardLabel.show();
   }

   /**
    * Chains follow-ups: 2 to 3, 3 to 4, 8 to 9, 9 to 10, 10 to 11, and 15 to 16; any other entry
    * ends the chain with currentEntry -1. Follow-ups go through showEntry, so an already shown one
    * is skipped by recursion: from 8 with 9 shown, currentEntry becomes 9, showEntry(9) calls back
    * here, and entry 10 appears. The flag is false only for the 2 and 3 steps.
    */
   private boolean advanceEntry() {
      this.releaseSprites(); // drop the current entry's icons
      boolean flag = false;
      this.panelShown = false;
      switch (this.currentEntry) {
         case 2:
         case 3:
            this.showEntry(++this.currentEntry);
            break;
         case 8:
         case 9:
         case 10:
            this.showEntry(++this.currentEntry);
            flag = true;
            break;
         case 15:
            this.showEntry(this.currentEntry = 16);
            flag = true;
            break;
         default:
            this.currentEntry = -1;
            flag = true;
      }

      return flag;
   }

   /**
    * Returns every icon to the pool and nulls the array, so a second call returns at once.
    */
   private void releaseSprites() {
      if (this.iconSprites == null) {
         return;
      }

      for (int i = 0; i < this.iconSprites.length; ++i) {
         SpritePool.release(this.iconSprites[i]);
         this.iconSprites[i] = -1;
      }

      this.iconSprites = null;
   }

   /**
    * Each 99999 except the last value starts a new entry at the next index; with 27 entries this
    * fills slots 0 to 26.
    */
   private void initEntries() {
      int count = 0;
      this.entryOffsets[0] = 0;

      for (int i = 0; i < layoutData.length; ++i) {
         if (layoutData[i] == 99999 && i != layoutData.length - 1) {
            ++count;
            this.entryOffsets[count] = i + 1;
         }
      }

      this.currentEntry = -1;
      this.loadProgress();
   }

   /**
    * Flags are zeroed first, so a missing or unopenable file leaves every entry unshown and leaves
    * disabled unchanged. After a read, disabled becomes true only if all flags are 1.
    */
   private void loadProgress() {
      int idx;
      for (idx = 0; idx < this.shownFlags.length; ++idx) {
         this.shownFlags[idx] = 0;
      }

      idx = FileHandles.open("infht.dat", 16);
      if (idx == -1) {
      } else {
         FileHandles.readBytes(idx, this.shownFlags);
         FileHandles.release(idx);
         this.disabled = true;

         for (idx = 0; idx < this.shownFlags.length; ++idx) {
            this.disabled &= this.shownFlags[idx] == 1;
         }

      }
   }

   /**
    * Writes every flag back to infht.dat; if the open fails, nothing is written.
    */
   private void saveProgress() {
      int hd = FileHandles.open("infht.dat", 17);
      if (hd == -1) {
      } else {
         FileHandles.write(hd, this.shownFlags, 0, this.shownFlags.length);
         FileHandles.flush(hd);
         FileHandles.release(hd);
      }
   }

   /**
    * Configures the four labels and then loads the scene that fills spriteIds. The award wrap
    * width and initEntries come after loadScene because they use sprite 10 and reset progress.
    */
   public void setupScreen(String title, String description) {
      this.titleLabel.setFont(title);
      this.titleLabel.setTextStyle(Engine.scaleX * 30.0F, -256, 1);
      this.titleLabel.setMaxSize(512, 128);
      int[] colors = new int[]{-4064, -1};
      // Three scaled units capped at 4: scaleX 1 gives 3, and scaleX 2 gives 6, capped to 4.
      int thickness = MathUtil.minInt((int) (3.0F * Engine.scaleX), 4);
      this.titleLabel.setShadow(-2147483648, thickness, 1.0F, colors, new float[]{0.0F, 1.0F});
      this.descLabel.setFont(description);
      this.descLabel.setTextStyle(Engine.scaleX * 21.0F, -1, 1);
      this.descLabel.setShadow(-2147483648, thickness, 1.0F, null, null);
      this.descLabel.setMaxSize(512, 512);
      this.hintLabel.setFont(description);
      this.hintLabel.setTextStyle(Engine.scaleX * 24.0F, -256, 1);
      this.hintLabel.setShadow(-1610612736, thickness, 1.0F, null, null);
      this.awardLabel.setFont(title);
      this.awardLabel.setTextStyle(Engine.scaleX * 30.0F, -256, 1);
      int[] champColors = new int[]{-4064, -1};
      this.awardLabel.setShadow(1610612736, thickness, 1.0F, champColors, new float[]{0.0F, 1.0F});

      // A failed load is only printed, and setup goes on.
      try {
         this.loadScene("xml/levels/informer.tree");
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Award text wraps at 90 percent of the banner body's width.
      this.awardLabel.setWrapWidth((int) (0.9F * SpritePool.width[this.spriteIds[10]]));
      this.initEntries();
   }

   /**
    * Only replaces the texts; layoutPanel has to run afterwards to size the panel around them.
    */
   public void setTexts(String title, String description) {
      this.titleLabel.setTextMeasured(title);
      this.descLabel.setTextMeasured(description);
   }

   @Override
   public void onDraw() {
      int i;
      if (this.panelShown) {
         SpritePool.drawDispatch(this.spriteIds[1]);

         for (i = 0; i < 4; ++i) {
            SpritePool.drawDispatch(this.spriteIds[i + 2]);
         }

         for (i = 0; i < 4; ++i) {
            SpritePool.drawDispatch(this.spriteIds[i + 6]);
         }

         this.titleLabel.show();
         this.descLabel.show();
      }

      if (this.awardTime > 0.0F) {
         this.drawAward();
      }

      if (this.hintTime > 0.0F) {
         this.hintLabel.show();
      }

      if (this.iconSprites != null) {
         for (i = 0; i < this.iconSprites.length; ++i) {
            SpritePool.drawDispatch(this.iconSprites[i]);
         }
      }

   }

   /**
    * id must be within 0 to 26.
    */
   public boolean isShown(int id) {
      return this.shownFlags[id] == 1;
   }

   public void hideHint() {
      this.hintLabel.visible = false;
   }

   /**
    * Reward texts sit at every second id from 241, so slot 3 shows text 247.
    */
   public void showRewardSlot(int slot) {
      this.showReward(241 + slot * 2);
   }

   /**
    * Slot 0 maps to text 35, slot 1 to 36, and so on.
    */
   public void showRewardIndex(int slot) {
      this.showReward(35 + slot);
   }

   public boolean isBusy() {
      return this.panelShown || this.awardTime > 0.0F;
   }

   public boolean isAnimating() {
      return this.panelShown;
   }

   /**
    * With -1, -1 and a zero size, layoutPanel fits the panel to the current texts and centres it
    * on screen.
    */
   public void showCenteredPanel() {
      this.layoutPanel(-1.0F, -1.0F, 0.0F, 0.0F);
   }

   /**
    * Text id is 368 plus ByteUtils.randomInt(15). The message is centred horizontally, 112 scaled
    * units above the bottom edge, in style 2 for 1.1 seconds.
    */
   public void showTitleMessage() {
      String title = LanguageTable.getText(368 + ByteUtils.randomInt(15));
      float x = Engine.screenWidth / 2;
      float y = Engine.screenHeight - Engine.scaleX * 112.0F;
      this.showPanel(title, x, y, 2, 1.1F);
   }

   /**
    * Right-aligns the banner body with a margin of a tenth of its width: a 1000-wide screen and a
    * 200-wide body give x 780. Part 11 sits one scaled unit above the body's top, and part 12 is
    * bottom-aligned one unit lower. animateAward(0) applies the starting alpha and slide at once.
    */
   private void showReward(int code) {
      SpritePool.posX[this.spriteIds[10]] = Math.round(Engine.screenWidth - 1.1F * SpritePool.width[this.spriteIds[10]]);
      SpritePool.posY[this.spriteIds[11]] = SpritePool.posY[this.spriteIds[10]] - 1.0F * Engine.scaleX;
      SpritePool.posY[this.spriteIds[12]] = SpritePool.posY[this.spriteIds[10]] + (SpritePool.height[this.spriteIds[10]] - SpritePool.height[this.spriteIds[12]]) + 1.0F * Engine.scaleX;
      this.awardLabel.setTextMeasured(LanguageTable.getText(code));
      // Label centred on the body, 42 scaled units below its top.
      this.awardLabel.setOrigin(SpritePool.posX[this.spriteIds[10]] + SpritePool.width[this.spriteIds[10]] / 2.0F, Math.round(SpritePool.posY[this.spriteIds[10]]
      + Engine.scaleX * 42.0F));
      this.awardLabel.show();
      FireController.instance.playSound(R.raw.seff_award);
      this.awardTime = 2.0F;
      this.animateAward(0.0F);
   }

   /**
    * A negative id or an already shown entry is not redisplayed; the chain moves on through
    * advanceEntry instead. Ids must stay below 27 to index shownFlags and entryOffsets.
    */
   private boolean showEntry(int entryId) {
      if (entryId < 0 || this.shownFlags[entryId] == 1) {
         this.advanceEntry();
         return false;
      }

      this.currentEntry = entryId;
      // The anchor gives the screen point the entry's x, y and icon offsets are relative to. Ids
      // 1, 17, 18, 21, 22, 23 and 26 keep the anchor showHintAt already stored. Unlisted ids use -1,
      // -1, which layoutPanel treats as centred only when both offsets are also zero.
      switch (entryId) {
         case 0:
            ShopScene.instance.getAnchorPosition(0, this.anchor);
            break;
         case 2:
         case 3:
         case 4:
            ShopScene.instance.getAnchorPosition(1, this.anchor);
            break;
         case 6:
            GameScreen.instance.getAnchorPosition(2, this.anchor);
            break;
         case 7:
            GameScreen.instance.getAnchorPosition(3, this.anchor);
            break;
         case 8:
            GameScreen.instance.getAnchorPosition(13, this.anchor);
            break;
         case 9:
            GameScreen.instance.getAnchorPosition(12, this.anchor);
            break;
         case 10:
            GameScreen.instance.getAnchorPosition(4, this.anchor);
            break;
         case 11:
            GameScreen.instance.getAnchorPosition(5, this.anchor);
            break;
         case 12:
            // Entry 12 has zero offsets, so layoutPanel clamps the panel flush to the right edge
            // and, because y stays -1, centres it vertically.
            this.anchor[0] = Engine.screenWidth;
            this.anchor[1] = -1.0F;
            break;
         case 13:
            GameScreen.instance.getAnchorPosition(11, this.anchor);
            break;
         case 14:
            ShopScene.instance.getAnchorPosition(8, this.anchor);
            break;
         case 15:
            ShopScene.instance.getAnchorPosition(6, this.anchor);
            ShopScene.instance.transformPoint(this.anchor[0], this.anchor[1], this.anchor);
            break;
         case 16:
            ShopScene.instance.getAnchorPosition(7, this.anchor);
            break;
         case 1:
         case 17:
         case 18:
         case 21:
         case 22:
         case 23:
         case 26:
            break;
         case 19:
            GameScreen.instance.getAnchorPosition(10, this.anchor);
            break;
         case 20:
            ShopScene.instance.getAnchorPosition(14, this.anchor);
            break;
         default:
            this.anchor[0] = -1.0F;
            this.anchor[1] = -1.0F;
      }

      // Icons are spawned before layoutPanel, but their rotation is computed only after the
      // panel sprite has its final position and size.
      this.spawnSprites(this.entryOffsets[entryId]);
      // Entry 10 has offsets -50 and -140, so at scaleX 2 its panel corner is 100 and 280 less
      // than the anchor.
      float panelX = layoutData[this.entryOffsets[entryId] + 1] * Engine.scaleX + this.anchor[0];
      float panelY = layoutData[this.entryOffsets[entryId] + 2] * Engine.scaleX + this.anchor[1];
      // Entries show no title, only the text whose id is the entry's first value.
      this.setTexts("", LanguageTable.getText(layoutData[this.entryOffsets[entryId]]));
      this.layoutPanel(panelX, panelY, 0.0F, 0.0F);
      // Overrides the 1.3 from layoutPanel, so an entry can be dismissed after 0.8 seconds.
      this.pulseTime = 0.8F;
      // Marked and saved at once, so the entry does not return even if it is never dismissed.
      this.shownFlags[entryId] = 1;
      float cx = SpritePool.posX[this.spriteIds[1]] + SpritePool.width[this.spriteIds[1]] / 2.0F;
      float cy = SpritePool.posY[this.spriteIds[1]] + SpritePool.height[this.spriteIds[1]] / 2.0F;
      if (this.iconSprites != null) {
         for (int i = 0; i < this.iconSprites.length; ++i) {
            float dx = SpritePool.posX[this.iconSprites[i]] - cx;
            float dy = SpritePool.posY[this.iconSprites[i]] - cy;
            // Each icon's rotation is its angle from the panel centre plus 90 degrees.
            SpritePool.rotation[this.iconSprites[i]] = MathUtil.angle2D(dx, dy) + 90.0F;
            SpritePool.onChanged(this.iconSprites[i]);
         }
      }

      this.saveProgress();
      return true;
   }

   /**
    * Changes only memory; the file is rewritten by the next showEntry or setAllFlags.
    */
   public void clearShown(int id) {
      this.shownFlags[id] = 0;
   }

   /**
    * Blocks new hints only; a panel already on screen can still be dismissed.
    */
   public void pause() {
      this.disabled = true;
   }

   /**
    * Also overrides the disabled state that loadProgress sets when every entry was already shown.
    */
   public void resume() {
      this.disabled = false;
   }

   /**
    * Without force, returns false and keeps the panel while pulseTime is positive. Otherwise it
    * hides the panel; if an entry is current, advanceEntry picks the follow-up, and with no
    * current entry it returns true.
    */
   public boolean tryAdvance(boolean force) {
      if (!force && !(this.pulseTime <= 0.0F)) {
         return false;
      } else {
         this.panelShown = false;
         return this.currentEntry != -1 ? this.advanceEntry() : true;
      }
   }

   /**
    * The world position of the follower or monster is converted to screen space with the map
    * zoom and offset. This is stored as the anchor before showHint, because the matching
    * entries do not overwrite it in showEntry.
    */
   public void showHintAt(int trigger, int index) {
      if (!this.disabled) {
         switch (trigger) {
            case 3:
               // Trigger 3 anchors on a TowerWorld position, and triggers 13 to 17 and 21 on a
               // MonsterManager position, both scaled by the map zoom and shifted by its offset;
               // other triggers leave the anchor as it is.
               this.anchor[0] = TowerWorld.instance.posX[index] * GameMap.zoomScale + GameMap.offsetX;
               this.anchor[1] = TowerWorld.instance.posY[index] * GameMap.zoomScale + GameMap.offsetY;
               break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
               this.anchor[0] = MonsterManager.instance.posX[index] * GameMap.zoomScale + GameMap.offsetX;
               this.anchor[1] = MonsterManager.instance.posY[index] * GameMap.zoomScale + GameMap.offsetY;
               break;
            case 21:
               this.anchor[0] = MonsterManager.instance.posX[index] * GameMap.zoomScale + GameMap.offsetX;
               this.anchor[1] = MonsterManager.instance.posY[index] * GameMap.zoomScale + GameMap.offsetY;
         }

         this.showHint(trigger);
      }

   }

   /**
    * An unlisted trigger, or one whose mapping stays -1, shows nothing.
    */
   public void showHint(int trigger) {
      if (!this.disabled) {
         int entry = -1;
         switch (trigger) {
            // Shows the first unshown of entries 2 to 4, and nothing once all three are shown.
            case 2:
               entry = -1;
               int idx = 2;

               while (idx <= 4) {
                  if (this.shownFlags[idx] == 0) {
                     entry = idx;
                     break;
                  }

                  ++idx;
               }
               break;
            case 3:
               entry = 1;
               // Entry 0 is marked shown without being displayed; this is saved by the showEntry
               // call below.
               this.shownFlags[0] = 1;
               break;
            case 5:
               entry = -1;
               // Entry 6 follows only after entry 5 was shown and while Game.world.getCurrent()
               // returns 1.
               if (this.shownFlags[5] == 1 && Game.world.getCurrent() == 1) {
                  entry = 6;
               }
               break;
            case 6:
               entry = 0;
               break;
            case 7:
               entry = 8;
               break;
            case 8:
               entry = 12;
               break;
            case 9:
               entry = 7;
               break;
            case 10:
               entry = 13;
               break;
            case 11:
               entry = 5;
               break;
            case 12:
               entry = 15;
               break;
            case 13:
               entry = 17;
               break;
            case 14:
               entry = 18;
               break;
            case 15:
               entry = 21;
               break;
            case 16:
               entry = 22;
               break;
            case 17:
               entry = 23;
               break;
            case 18:
               entry = 14;
               break;
            case 19:
               entry = 19;
               break;
            case 20:
               entry = 20;
               break;
            case 21:
               entry = 26;
         }

         if (entry != -1) {
            this.showEntry(entry);
         }

      }
   }

   /**
    * If save value 16 is above 30, hints are paused and no flags change. Otherwise, above 8 marks
    * entries 0 to 3 shown, and more than 3 gems marks entries 8 to 11 shown. These flags are saved
    * only by a later showEntry or setAllFlags.
    */
   public void applyProgress() {
      SaveManager.SaveData holder = Game.saveManager.getSaveData();
      if (holder.get(16) > 30) {
         this.pause();
      } else {
         if (holder.get(16) > 8) {
            this.shownFlags[3] = this.shownFlags[2] = this.shownFlags[1] = this.shownFlags[0] = 1;
         }

         if (GemPanel.instance.totalGems > 3) {
            this.shownFlags[11] = this.shownFlags[10] = this.shownFlags[9] = this.shownFlags[8] = 1;
         }

      }
   }

   /**
    * sc runs from 0 to 1 over the 2 seconds. Alpha is 1.3 times one minus (2sc - 1) to the fourth,
    * capped at 1: it is 0 at both ends and 1 through most of the middle, and sc 0.1 gives 1.3 ×
    * 0.5904 ≈ 0.77. When time runs out, the last frame uses sc 1 and alpha 0, and later calls do
    * nothing.
    */
   private void animateAward(float delta) {
      if (this.awardTime > 0.0F) {
         this.awardTime -= delta;
         float sc;
         if (this.awardTime < 0.0F) {
            this.awardTime = 0.0F;
            sc = 1.0F;
         } else {
            sc = 1.0F - this.awardTime / 2.0F;
         }

         float f = 2.0F * sc - 1.0F;
         f = f * f;
         f = f * f;
         float alpha = 1.3F * (1.0F - f);
         if (alpha > 1.0F) {
            alpha = 1.0F;
         }

         int r = this.spriteIds[10];
         int rr = this.spriteIds[11];
         int rl = this.spriteIds[12];
         SpritePool.alpha[r] = alpha;
         if (this.awardLabel.getHandle() != -1) {
            SpritePool.alpha[this.awardLabel.getHandle()] = alpha;
         }

         SpritePool.alpha[rl] = alpha;
         SpritePool.alpha[rr] = alpha;
         // As sc grows, part 11 slides from the body's left edge to its right edge, and part 12
         // slides the other way.
         SpritePool.posX[rr] = SpritePool.posX[r] + (SpritePool.width[r] - SpritePool.width[rr]) * sc;
         SpritePool.posX[rl] = SpritePool.posX[r] + (SpritePool.width[r] - SpritePool.width[rl]) * (1.0F - sc);
         SpritePool.onChanged(r);
         SpritePool.onChanged(rr);
         SpritePool.onChanged(rl);
      }

   }

   /**
    * Shows text code as a hint for 3.5 seconds.
    */
   public void showMessage(int code, float x, float y, int style) {
      String msg = LanguageTable.getText(code);
      this.showPanel(msg, x, y, style, 3.5F);
   }

   public void showMessageAt(String message, float x, float y, int style) {
      this.showPanel(message, x, y, style, 3.0F);
   }

   /**
    * Styles 1 and 2 pick their own text and shadow colours, and any other style uses the default
    * pair. Style 2 skips the two SpritePool effects.
    */
   public void showPanel(String message, float x, float y, int style, float duration) {
      int textColor;
      int shadowColor;
      switch (style) {
         case 1:
            textColor = -4048;
            shadowColor = -1873797120;
            break;
         case 2:
            textColor = -208;
            shadowColor = -1879048192;
            break;
         default:
            textColor = -1;
            shadowColor = -1879048192;
      }

      this.hintLabel.visible = true;
      this.hintLabel.setOrigin(x, y);
      this.hintLabel.setTextColor(textColor);
      // Four scaled units capped at 6.
      this.hintLabel.setShadow(shadowColor, MathUtil.minInt((int) (4.0F * Engine.scaleX), 6), 1.0F, null, null);
      this.hintLabel.setTextMeasured(message);
      int handle = this.hintLabel.getHandle();
      // With no handle, hintTime keeps its old value, and animateHint hides the label once that
      // runs out.
      if (handle == -1) {
      } else {
         SpritePool.alpha[handle] = 1.0F;
         if (style != 2) {
            SpritePool.setEffect(handle, 1, 0.0F, 0, 0.0F, 0.0F, 0.0F, 0.0F, false);
            SpritePool.setEffect(handle, 1, 0.5F, 5, 1.0F, 1.0F, 0.0F, 0.0F, false);
         }

         this.hintTime = duration;
      }
   }

   /**
    * A zero w or h means fit to the texts. At scaleX 1 with a 100×20 title and a 200×40
    * description, th = 12 + 20 + 40 + 12 + 18 = 102 and tw = 200 + 24 = 224. Zeroing awardTime
    * also hides any award banner.
    */
   public void layoutPanel(float x, float y, float w, float h) {
      int titleHandle = this.titleLabel.getHandle();
      int descHandle = this.descLabel.getHandle();
      this.panelShown = true;
      this.awardTime = 0.0F;
      this.pulseTime = 1.3F;
      // w and h arrive unscaled and are rounded after scaling.
      w = Math.round(w * Engine.scaleX);
      h = Math.round(h * Engine.scaleX);
      float tw = 0.0F;
      float th = 0.0F;
      if (titleHandle != -1) {
         tw = SpritePool.width[titleHandle];
         th = 12 * Engine.scaleX + SpritePool.height[titleHandle];
      }

      if (descHandle != -1) {
         tw = Math.max(tw, SpritePool.width[descHandle]);
         th = th + SpritePool.height[descHandle] + 12.0F * Engine.scaleX;
      }

      th += 18 * Engine.scaleX;
      tw += 24 * Engine.scaleX;
      if (w == 0.0F) {
         w = tw;
      }

      if (h == 0.0F) {
         h = th;
      }

      // Clamping runs before the -1 checks, so a -1 coordinate is centred only when the panel
      // fits.
      if (x + w > Engine.screenWidth) {
         x = Engine.screenWidth - w;
      }

      if (y + h > Engine.screenHeight) {
         y = Engine.screenHeight - h;
      }

      int r = this.spriteIds[1];
      SpritePool.alpha[r] = 0.94F;
      SpritePool.width[r] = w;
      SpritePool.height[r] = h;
      if (x == -1.0F) {
         x = Math.round((Engine.screenWidth - w) / 2.0F);
      }

      if (y == -1.0F) {
         y = Math.round((Engine.screenHeight - h) / 2.0F);
      }

      SpritePool.posX[r] = x;
      SpritePool.posY[r] = y;
      SpritePool.onChanged(r);
      // Texts are centred on cx; each origin sits one text height plus 12 scaled units below the
      // previous one.
      int cx = (int) (w / 2.0F + x);
      float cy = y;
      if (titleHandle != -1) {
         SpritePool.alpha[titleHandle] = 1.0F;
         cy = Math.round(this.titleLabel.getTextHeight() + y + Engine.scaleX * 12.0F);
         this.titleLabel.setOrigin(cx, cy);
      }

      if (descHandle != -1) {
         SpritePool.alpha[descHandle] = 1.0F;
         cy += Math.round(this.descLabel.getTextHeight() + 12 * Engine.scaleX);
         this.descLabel.setOrigin(cx, cy);
      }

      // Pieces 3 and 4 are turned by ±90 degrees and stretched to h, while pieces 2 and 5 are
      // stretched to w.
      SpritePool.rotation[this.spriteIds[3]] = 90.0F;
      SpritePool.rotation[this.spriteIds[4]] = -90.0F;
      SpritePool.width[this.spriteIds[2]] = SpritePool.width[this.spriteIds[5]] = w;
      SpritePool.width[this.spriteIds[3]] = SpritePool.width[this.spriteIds[4]] = h;

      for (int i = 0; i < 4; ++i) {
         // i % 2 picks x or x + w, and i / 2 picks y or y + h. So i = 0 is at (x, y), 1 at (x + w,
         // y), 2 at (x, y + h) and 3 at (x + w, y + h), shared by pieces i + 2 and i + 6.
         SpritePool.posX[this.spriteIds[i + 2]] = SpritePool.posX[this.spriteIds[i + 6]] = x + w * (i % 2);
         SpritePool.posY[this.spriteIds[i + 2]] = SpritePool.posY[this.spriteIds[i + 6]] = y + h * (i / 2);
         SpritePool.onChanged(this.spriteIds[i + 2]);
         SpritePool.onChanged(this.spriteIds[i + 6]);
      }

   }

   @Override
   public boolean onEvent(InputHandler.QueuedEvent event) {
      if (event.type == 1 && this.isBusy()) {
         this.tryAdvance(false);
      }

      return false;
   }

   @Override
   public void onUpdate(float delta) {
      if (this.panelShown) {
         this.pulseTime -= delta;
         int idx = this.descLabel.getHandle();
         if (idx != -1) {
            if (this.pulseTime > 0.0F) {
               SpritePool.alpha[idx] = (float) Math.cos(50.0 * this.pulseTime) * 0.2F + 0.8F;
            } else {
               SpritePool.alpha[idx] = 1.0F;
            }
         }
      }

      this.animateAward(delta);
      this.animateHint(delta);
      if (this.iconSprites != null) {
         this.iconPhase += 12.0F * delta;

         for (int i = 0; i < this.iconSprites.length; ++i) {
            SpritePool.scaleY[this.iconSprites[i]] = 1.0F + 0.1F * MathUtil.sin(this.iconPhase);
            SpritePool.tick(this.iconSprites[i], delta);
            SpritePool.onChanged(this.iconSprites[i]);
         }
      }

   }

   @Override
   public void onLoaded() {
   }

   /**
    * Sets entries 0 to 14 and entry 20 to value and writes the file at once; entries 15 to 19 and
    * 21 to 26 keep their flags.
    */
   public void setAllFlags(byte value) {
      this.shownFlags[12] = value;
      this.shownFlags[8] = value;
      this.shownFlags[9] = value;
      this.shownFlags[10] = value;
      this.shownFlags[11] = value;
      this.shownFlags[13] = value;
      this.shownFlags[1] = value;
      this.shownFlags[2] = value;
      this.shownFlags[3] = value;
      this.shownFlags[4] = value;
      this.shownFlags[0] = value;
      this.shownFlags[6] = value;
      this.shownFlags[7] = value;
      this.shownFlags[14] = value;
      this.shownFlags[5] = value;
      this.shownFlags[20] = value;
      int hd = FileHandles.open("infht.dat", 17);
      if (hd == -1) {
      } else {
         FileHandles.write(hd, this.shownFlags, 0, this.shownFlags.length);
         FileHandles.flush(hd);
         FileHandles.release(hd);
      }
   }
}
