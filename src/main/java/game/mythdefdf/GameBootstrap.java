package game.mythdefdf;

import game.engine.Engine;
import game.engine.MathUtil;
import app.i18n.LanguageTable;
import app.core.FileHandles;

public class GameBootstrap {
	private static final float[][] screenPresets = new float[][]{{480.0F, 320.0F, 0.6666667F}, {854.0F, 480.0F, 1.0F}, {800.0F, 480.0F, 1.0F}, {960.0F, 540.0F, 1.125F}, {1024.0F, 600.0F, 1.25F}, {1280.0F, 720.0F, 1.5F}, {1280.0F, 800.0F, 1.5F}, {1920.0F, 1080.0F, 2.0F}, {1920.0F, 1080.0F, 2.0F}};
	private boolean initialized = false;

	private static void applyUiScale() {
		Engine.scaleX = 1.0F;
		float uiScale = Engine.scaleY = (float)Engine.screenHeight / 480.0F;
		float presetScale = 0.0F;

		float[] preset;
		int index;
		for(index = 0; index < screenPresets.length; ++index) {
			preset = screenPresets[index];
			int presetWidth = (int)preset[0];
			int presetHeight = (int)preset[1];
			if (Engine.screenWidth == presetWidth && MathUtil.abs(Engine.screenHeight - presetHeight) < presetHeight / 3) {
				presetScale = preset[2];
			}
		}

		if (presetScale == 0.0F) {
			presetScale = (float)Engine.screenHeight / 480.0F;
		}

		Engine.scaleX = presetScale;
		float scale = Engine.scaleX;
		if (scale > 2.0F) {
			Engine.scaleX = scale * 0.4F + 1.2F;
			if (Engine.scaleX < 2.1F) {
				Engine.scaleX = 2.0F;
			}
		}

		FileHandles.logInfo("->->-> Gm.UISCALE=" + uiScale);
	}

	private void chooseQuality() {
		if (Engine.mode != 1) {
			Config.quality = 0;
		} else if (Engine.glVersion == 2) {
			if (!Game.saveManager.getProfile().licensed) {
				Engine.glRenderer.restoreContext();
			}

			Config.quality = 2;
		} else {
			Config.quality = 1;
		}
	}

	private void initEngine() {
		Game.activity.installUncaughtHandler(false);
		applyUiScale();
		chooseQuality();
		Economy.loadSave();
		MapGenerator.init();
		RenderTables.loadTables();
		LanguageTable.translate("fonts/mainfont.ttf");
		InformerScreen.create();
		InformerScreen.instance.setupScreen("fonts/mainfont.ttf", "fonts/mainfont.ttf");
		GameMap.create();
		TowerWorld.initialize();
		MonsterManager.initialize();
		WaveGenerator.init();
		ParticleSystem.createInstance();
		GemPanel.createInstance();
		FireController.createInstance();
		CardLevelScreen.createInstance();
	}

	public boolean isInitialized() {
		return this.initialized;
	}

	public void start() {
		
		this.initEngine();
		
		if (Game.startInBattle) {
			
			
			this.initialized = true;
			
			Game.saveManager.currentData().set(2, 1000);
			Game.saveManager.currentData().set(1, 1);
			Game.saveManager.getProfile().mode = 0;
			Game.saveManager.getProfile().flags = 0;
			
			Game.world.registerLevel((byte)2, new ShopScene());
			
			this.sendState((byte)2);
		} else {
			this.initialized = true;
			Game.world.registerLevel((byte)0, new LoadingScene());
			Game.world.registerLevel((byte)1, new GameScreen());
			Game.world.registerLevel((byte)2, new ShopScene());
			Game.world.registerLevel((byte)3, new LevelScreen());
			Game.popup.clear();
			
			
			if (Game.startInHelp) {
				Game.saveManager.currentData().counters[0] = 30;
				Game.saveManager.currentData().counters[1] = 28;
				Game.saveManager.currentData().counters[2] = 37;
				Game.saveManager.currentData().letters[0] = '\u0019';
				Game.saveManager.currentData().letters[1] = '\0';
				Game.saveManager.currentData().letters[2] = '\u0004';
				Game.saveManager.currentData().letters[3] = '\u0001';
				Game.saveManager.currentData().letters[4] = '\u0001';
				Game.saveManager.currentData().letters[5] = '\u0003';
				
			    Game.saveManager.currentData().set(2, 200000);
			    Economy.setSaveByte(15, 1);
				Game.world.transitionTo((byte)3);
			} else {
				Game.world.transitionTo((byte)0);
			}
		}
	}

	public void sendState(byte state) {
		Game.world.switchTo(state);
	}
}
