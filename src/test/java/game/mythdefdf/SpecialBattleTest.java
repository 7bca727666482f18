package game.mythdefdf;

import static game.mythdefdf.BattleBuildTest.ARROW;
import static game.mythdefdf.BattleBuildTest.WAVE;
import static game.mythdefdf.BattleBuildTest.tapControl;
import static game.mythdefdf.BattleBuildTest.tapTile;
import static game.mythdefdf.BattleBuildTest.toBattle;
import static game.mythdefdf.BattleBuildTest.tower;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import game.engine.BillingUtils;
import game.engine.SpritePool;
import host.Host;

/**
 * The special battles 1001 and 1002: the menu has no way in; a news item names one, and only a
 * licensed player is offered it (NewsFeed.canShow); winning it is kept in the save, which is what
 * NewsFeed reads to stop offering it. Its map (time scale 1, flyers let in) shows the card rule.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpecialBattleTest {
	private static final int NEWS = 4;
	private Host host;

	@After
	public void stopGame() {
		Game.running = false;
		host.run(0.2);
	}

	@Test
	public void onlyNewsLeadsInItsCardsHitGroundAndItsWinIsSaved() throws Exception {
		// a news item for battle 1001, saved 11 minutes ago as ServerSyncThread saves one
		String body = StringTable.lookup(1) + ".battle.1001";
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[] {24, 0, 0, 0, 2, 0});
		for (String s : new String[] {"Battle", body, ""}) {
			// Each string is written as a 16-bit big-endian length, then each char as two
			// big-endian bytes. For example, "Battle" gives 0x00 0x06 followed by twelve bytes.
			b.write(s.length() >> 8);
			b.write(s.length());
			for (char c : s.toCharArray()) {
				b.write(c >> 8);
				b.write(c);
			}
		}
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image);
		// The image size takes two bytes, so the PNG must stay under 65536 bytes; an 8x8 PNG is
		// far below that.
		b.write(new byte[] {0, 0, (byte) (image.size() >> 8), (byte) image.size()});
		image.writeTo(b);
		// Four bytes are left at the end for the checksum of everything before them.
		byte[] news = new byte[b.size() + 4];
		System.arraycopy(b.toByteArray(), 0, news, 0, b.size());
		BillingUtils.putInt(BillingUtils.checksum(news, 0, b.size()), news, b.size());
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "news.dat");
		Files.write(file.toPath(), news);
		// The assert makes a failed backdating show here, not later as a feed that reads
		// differently.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 11 * 60000L));

		Host.screen(800, 480);
		host = Host.start(main.class, System.out);
		SaveResumeTest.toMenu(host);
		// the item is read, but a trial is not offered it; the menu's controls hold no battle
		NewsFeed feed = Game.world.getNewsFeed();
		assertEquals("Battle", feed.getHeadline());
		assertFalse(Game.isReady());
		assertFalse(feed.canShow());
		assertFalse(GameScreen.instance.controls[NEWS].visible);
		// Twenty controls means the menu gained no control for the battle.
		assertEquals(20, GameScreen.instance.controls.length);

		// the battle as the item starts it for a licensed player, its waves cut to those sent (none
		// yet): the wave button then ends it on an empty field, as after its last wave
		GameScreen.instance.selectLevel(Levels.SPECIAL_A);
		toBattle(host);
		assertEquals(1001, GameScreen.currentStage);

		// at the map's time scale of 1 a tower's card offers only the upgrades that hit ground: with
		// the air-only type 24 first in the arrow tower's list, its first card is the crossbow (2)
		assertEquals(1.0F, GameMap.waveStrength, 0.0F);
		RenderTables.intValues[22] = 80224;
		ShopScene.gold = 1000;
		tapControl(host, ARROW);
		tapTile(host, 1, 5);
		assertEquals(0, tower(1, 5));
		tapTile(host, 1, 5);
		host.run(0.4);
		TowerWorld towers = TowerWorld.instance;
		// A tower's slot is row * 23 + column, so tile (1, 5) is slot 28.
		int slot = 1 * 23 + 5;
		// The bar's id is taken before the upgrade so that its release can be checked afterwards.
		int bar = towers.healthBarSprite[slot];
		BattleWinTest.tapCard(host, 0);
		assertEquals(2, tower(1, 5));
		// the replaced tower's health bar is released (with no wave sent, nothing else takes its id), or
		// it is one of the new tower's own sprites
		Field pool = SpritePool.class.getDeclaredField("inUse");
		pool.setAccessible(true);
		int[] now = {towers.bodySprite[slot], towers.turretSprite[slot], towers.barrelSprite[slot], towers.detailSprite[slot],
				towers.healthBarSprite[slot], towers.shadowSprite[slot]};
		// The freed id may already be reused by the new tower, so either a released id or one of
		// its six sprites passes.
		assertTrue(!((boolean[]) pool.get(null))[bar] || Arrays.stream(now).anyMatch(id -> id == bar));

		assertFalse(Difficulty.isBattleCompleted(1001));
		// Setting the wave count to the number already spawned makes the current wave the last
		// one, so the wave button ends the battle.
		WaveGenerator.instance.progress.waveCount = WaveGenerator.instance.progress.spawned;
		tapControl(host, WAVE);
		host.run(0.5);
		assertEquals(1, ShopScene.outcome);
		assertTrue(Difficulty.isBattleCompleted(1001));
		assertFalse(Difficulty.isBattleCompleted(1002));
		assertEquals(2, Game.saveManager.currentData().get(Difficulty.BATTLES_WON));
	}
}
