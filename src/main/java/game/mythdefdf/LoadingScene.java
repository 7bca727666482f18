/*
 * Shows a loading splash in stages. Sprite slot 0 fades in at the screen centre. A delayed step
 * builds the loading artwork and two text labels hidden, then fades slot 0 out. A later step fades
 * the artwork and labels in and pops slot 1 in below the artwork, and another step switches the
 * world to level 1. The image ids and labels are shared by the scheduled runnables, onDraw,
 * onUpdate and unload; -1 and null mark parts not yet created, and onDraw and onUpdate skip those.
 */
package game.mythdefdf;

import android.graphics.Point;

import app.core.InputHandler.QueuedEvent;
import app.i18n.LanguageTable;
import game.engine.Engine;
import game.engine.Label;
import game.engine.MathUtil;
import game.engine.SceneLoader;
import game.engine.SpritePool;

public class LoadingScene extends SceneLoader {
	/**
	 * Sprite id of the single artwork, or of its left half on screens wider than 1024; -1 until
	 * the first scheduled step runs.
	 */
	private int loadingImageId = -1;
	/**
	 * Right-half sprite id, set only in the two-image layout; it stays -1 otherwise, which selects
	 * the single-image paths elsewhere.
	 */
	private int loadingImageIdHd = -1;
	private Label titleLabel = null;
	private Label subtitleLabel = null;

	@Override
	public void onResume() {
		// Slot 0 starts centred and fully transparent, then fades to opaque over 0.3.
		SpritePool.setPivotToCenter(spriteIds[0]);
		placeSprite(0, Engine.screenWidth / 2, Engine.screenHeight / 2);
		setSpriteColor(0, 1.0F, 1.0F, 1.0F, 0.0F);
		setSpriteEnabled(0, true);
		fadeSpriteColor(0, 1.0F, 1.0F, 1.0F, 1.0F, 0.3F);
		// Slot 1 stays hidden until the reveal step places it under the artwork.
		setSpriteEnabled(1, false);
		Game.scheduler.schedule(this, new Runnable() {
			public void run() {
				// Label text and shadow sizes below also use this factor, and it is capped at 1
				// only in the narrow branch, so on a 1920-wide screen the labels get 60 × 1.875 =
				// 112.5.
				float scale = Engine.screenWidth / 1024.0F;
				int[] region = new int[]{0, 0, 1024, 512};
				int height;
				if (Engine.screenWidth <= 1024) {
					if (scale > 1.0F) {
						scale = 1.0F;
					}

					LoadingScene.this.loadingImageId = LoadingScene.createSprite(Engine.screenWidth / 2, Engine.screenHeight / 2, 0, 0, 1.0F, 1.0F, 1, 1, -1, -1, 0, true, scale, region, false, 1, -1, 0, 1, "img/loading/noa.jpg");
					SpritePool.setPosition(LoadingScene.this.loadingImageId, Engine.screenWidth / 2, Engine.screenHeight / 2);
					SpritePool.onChanged(LoadingScene.this.loadingImageId);
				} else {
					// 宽屏使用左右两张图片
					float hdScale = Engine.screenWidth / 2048.0F;
					// Each half gets its own factor; with a 1024-wide sprite on a 1280-wide screen
					// it is 0.625, giving two halves 640 wide.
					if (hdScale > 1.0F) {
						hdScale = 1.0F;
					}

					int[] leftRegion = new int[]{0, 0, 1024, 1024};
					LoadingScene.this.loadingImageId = LoadingScene.createSprite(0, 0, 0, 0, 1.0F, 1.0F, 1, 1, -1, -1, 0, false, 1.0F, leftRegion, false, 1, -1, 0, 1, "img/loading/hdnoa1.jpg");
					int[] rightRegion = new int[]{0, 0, 1024, 1024};
					LoadingScene.this.loadingImageIdHd = LoadingScene.createSprite(0, 0, 0, 0, 1.0F, 1.0F, 1, 1, -1, -1, 0, false, 1.0F, rightRegion, false, 1, -1, 0, 1, "img/loading/hdnoa2.jpg");
					int imageWidth = (int)(SpritePool.width[LoadingScene.this.loadingImageId] * hdScale);
					height = (int)(SpritePool.height[LoadingScene.this.loadingImageId] * hdScale);
					SpritePool.width[LoadingScene.this.loadingImageId] = imageWidth;
					SpritePool.height[LoadingScene.this.loadingImageId] = height;
					SpritePool.width[LoadingScene.this.loadingImageIdHd] = imageWidth;
					SpritePool.height[LoadingScene.this.loadingImageIdHd] = height;
					// The halves sit side by side and are centred as a pair: in the 1280 example
					// the left half starts at (1280 − 1280) / 2 = 0 and the right half at 640; on
					// a 2560 screen, with the factor capped at 1 and 1024-wide halves, they start
					// at 256 and 1280.
					SpritePool.posX[LoadingScene.this.loadingImageId] = (int)((Engine.screenWidth - imageWidth * 2.0F) / 2.0F);
					SpritePool.posY[LoadingScene.this.loadingImageId] = (int)((Engine.screenHeight - height) / 2.0F);
					SpritePool.posX[LoadingScene.this.loadingImageIdHd] = (int)((Engine.screenWidth - imageWidth * 2.0F) / 2.0F) + imageWidth;
					SpritePool.posY[LoadingScene.this.loadingImageIdHd] = (int)((Engine.screenHeight - height) / 2.0F);
				}

				if (LoadingScene.this.loadingImageId != -1) {
					// The artwork is created at alpha 0 and invisible so that slot 0 can fade out
					// first; the reveal step raises it later.
					SpritePool.setEffect(LoadingScene.this.loadingImageId, 3, 0.0F, 0, 1.0F, 1.0F, 1.0F, 0.0F, true);
					SpritePool.visible[LoadingScene.this.loadingImageId] = false;
					if (LoadingScene.this.loadingImageIdHd != -1) {
						SpritePool.setEffect(LoadingScene.this.loadingImageIdHd, 3, 0.0F, 0, 1.0F, 1.0F, 1.0F, 0.0F, true);
						SpritePool.visible[LoadingScene.this.loadingImageIdHd] = false;
					}

					LoadingScene.this.fadeSpriteColor(0, 1.0F, 1.0F, 1.0F, 0.0F, 0.2F);
				}

				LoadingScene.this.titleLabel = new Label();
				LoadingScene.this.subtitleLabel = new Label();
				LanguageTable.translate("fonts/mainfont.ttf");
				LoadingScene.this.titleLabel.setFont("fonts/mainfont.ttf");
				LoadingScene.this.titleLabel.setTextStyle(60.0F * scale, -1, 2);
				int[] colors = new int[]{-12764617, -6383740, -7509141, -1, -2370611, -6451055};
				float[] stops = new float[]{0.0F, 0.23F, 0.35F, 0.48F, 0.73F, 1.0F};
				// The shadow size grows with scale but stops at 9: scale 1 gives 6 and scale 2
				// gives 9.
				LoadingScene.this.titleLabel.setShadow(-11980261, (int)MathUtil.min(9.0F, 6.0F * scale), 0.0F, colors, stops);
				LanguageTable.translate("fonts/mainfont.ttf");
				LoadingScene.this.subtitleLabel.setFont("fonts/mainfont.ttf");
				LoadingScene.this.subtitleLabel.setTextStyle(60.0F * scale, -1, 0);
				LoadingScene.this.subtitleLabel.setShadow(-11980261, (int)MathUtil.min(9.0F, 6.0F * scale), 0.0F, colors, stops);
				LoadingScene.this.titleLabel.setTextMeasured(LanguageTable.getText(383));
				LoadingScene.this.subtitleLabel.setTextMeasured(LanguageTable.getText(384));
				Point titleSize = new Point();
				Point subtitleSize = new Point();
				// The taller of the two measured labels sets the vertical offset that both labels
				// share.
				height = MathUtil.maxInt(LoadingScene.this.titleLabel.measure(titleSize, true), LoadingScene.this.subtitleLabel.measure(subtitleSize, true));
				int labelX = 0;
				int labelY = 0;
				if (LoadingScene.this.loadingImageId != -1) {
					labelX = (int)SpritePool.posX[LoadingScene.this.loadingImageId];
					labelY = (int)SpritePool.posY[LoadingScene.this.loadingImageId];
				}

				// In the two-image layout the anchor moves to the seam between the halves, at the
				// left half's vertical middle, replacing the top-left corner set just above.
				if (LoadingScene.this.loadingImageIdHd != -1) {
					labelX = (int)(SpritePool.posX[LoadingScene.this.loadingImageId] + SpritePool.width[LoadingScene.this.loadingImageId]);
					labelY = (int)(SpritePool.posY[LoadingScene.this.loadingImageId] + SpritePool.height[LoadingScene.this.loadingImageId] / 2.0F);
				}

				// Both labels share one baseline, 124 × scale plus the label height below the
				// anchor; the title sits 68 × scale left of the anchor and the subtitle 88 × scale
				// right of it.
				int labelTop = (int)(labelY + 124.0F * scale + height);
				LoadingScene.this.titleLabel.setOrigin((int)(labelX - 68.0F * scale), labelTop);
				LoadingScene.this.subtitleLabel.setOrigin((int)(labelX + 88.0F * scale), labelTop);
				if (LoadingScene.this.titleLabel.getHandle() != -1) {
					// The labels start at alpha 0, like the artwork.
					SpritePool.setEffect(LoadingScene.this.titleLabel.getHandle(), 3, 0.0F, 0, 1.0F, 1.0F, 1.0F, 0.0F, true);
				}

				if (LoadingScene.this.subtitleLabel.getHandle() != -1) {
					SpritePool.setEffect(LoadingScene.this.subtitleLabel.getHandle(), 3, 0.0F, 0, 1.0F, 1.0F, 1.0F, 0.0F, true);
				}

				Game.scheduler.schedule(this, new Runnable() {
					public void run() {
						// Slot 0 has faded out by now and is switched off before the artwork
						// reappears.
						LoadingScene.this.setSpriteEnabled(0, false);
						if (LoadingScene.this.loadingImageId != -1) {
							SpritePool.visible[LoadingScene.this.loadingImageId] = true;
							SpritePool.setEffect(LoadingScene.this.loadingImageId, 3, 0.2F, 0, 1.0F, 1.0F, 1.0F, 1.0F, true);
							if (LoadingScene.this.loadingImageIdHd != -1) {
								SpritePool.visible[LoadingScene.this.loadingImageIdHd] = true;
								SpritePool.setEffect(LoadingScene.this.loadingImageIdHd, 3, 0.2F, 0, 1.0F, 1.0F, 1.0F, 1.0F, true);
							}

							if (LoadingScene.this.titleLabel.getHandle() != -1) {
								SpritePool.setEffect(LoadingScene.this.titleLabel.getHandle(), 3, 0.2F, 0, 1.0F, 1.0F, 1.0F, 1.0F, true);
							}

							if (LoadingScene.this.subtitleLabel.getHandle() != -1) {
								SpritePool.setEffect(LoadingScene.this.subtitleLabel.getHandle(), 3, 0.2F, 0, 1.0F, 1.0F, 1.0F, 1.0F, true);
							}

							// Slot 1 goes 24 × scaleX below the artwork's bottom edge, but never
							// lower than the point where its own height, adjusted by its pivot,
							// still fits on screen.
							LoadingScene.this.placeSprite(1, Engine.screenWidth / 2, MathUtil.min(SpritePool.posY[LoadingScene.this.loadingImageId] + SpritePool.height[LoadingScene.this.loadingImageId] + 24.0F * Engine.scaleX, Engine.screenHeight - SpritePool.height[LoadingScene.this.spriteIds[1]] + SpritePool.pivotY[LoadingScene.this.spriteIds[1]]));
							LoadingScene.this.setSpriteEnabled(1, true);
							// Slot 1 is set at once to 3 × 2 and then eased back to normal size
							// over 0.25, while its alpha is reset to 0 and fades to 1 over 0.2.
							LoadingScene.this.scaleSprite(1, 3.0F, 2.0F, 0.0F);
							LoadingScene.this.scaleSprite(1, 1.0F, 1.0F, 0.25F);
							LoadingScene.this.fadeSpriteColor(1, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F);
							LoadingScene.this.fadeSpriteColor(1, 1.0F, 1.0F, 1.0F, 1.0F, 0.2F);
						}

					}
				}, 0.2F);
				// This is scheduled in the same step as the reveal, with a delay of 0.5 against
				// 0.2, so the switch to level 1 comes shortly after the artwork appears.
				Game.scheduler.schedule(this, new Runnable() {
					public void run() {
						Game.world.transitionTo((byte)1);
					}
				}, 0.5F);
			}
		}, 0.6F);
	}

	@Override
	public void unload() {
		 // Frees the artwork sprites and the labels before the base class unloads; the labels are
		 // recycled without a null check, so the first scheduled step must have run.
		 SpritePool.release(this.loadingImageId);
		 if (this.loadingImageIdHd != -1) {
		   SpritePool.release(this.loadingImageIdHd);
		 }

		  this.titleLabel.recycle();
		  this.subtitleLabel.recycle();
		  this.titleLabel = null;
		  this.subtitleLabel = null;
		  super.unload();
	   }

	@Override
	public void onDraw() {
		// Draws back to front: black background, slot 0, the artwork halves, then the labels on
		// top.
		Engine.renderer.fillScreen(0);
		SpritePool.drawDispatch(spriteIds[0]);
		if (this.loadingImageId != -1) {
		  SpritePool.drawDispatch(this.loadingImageId);
		}

		if (this.loadingImageIdHd != -1) {
		   SpritePool.drawDispatch(this.loadingImageIdHd);
		}

		if (this.titleLabel != null) {
		  this.titleLabel.show();
		}

		if (this.subtitleLabel != null) {
		  this.subtitleLabel.show();
		}

		this.limitFrameRate(34);
	   }
	@Override
	public void onUpdate(float delta) {
		// Sprites created outside the slot list are ticked by hand here; these ticks drive the
		// setEffect fades started above.
		updateSprites(delta);
		if (this.loadingImageId != -1) {
		   SpritePool.tick(this.loadingImageId, delta);
		}

		if (this.loadingImageIdHd != -1) {
		   SpritePool.tick(this.loadingImageIdHd, delta);
		}

		if (this.titleLabel != null && this.titleLabel.getHandle() != -1) {
		   SpritePool.tick(this.titleLabel.getHandle(), delta);
		}

		if (this.subtitleLabel != null && this.subtitleLabel.getHandle() != -1) {
			   SpritePool.tick(this.subtitleLabel.getHandle(), delta);
		}

	}

	@Override
	public boolean onEvent(QueuedEvent event) {
		// Reports every event as unhandled during loading.
		return false;
	}

	@Override
	public void onLoaded() {
	}
}
