package game.mythdefdf;

import java.io.File;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleProbeTest {
	static void tapTile(Host host, int row, int col) {
		host.tap((col * 52 + 26) * GameMap.zoomScale + GameMap.offsetX, (row * 52 + 26) * GameMap.zoomScale + GameMap.offsetY);
	}

	@Test
	public void probe() throws Exception {
		Host.screen(800, 480);
		long t0 = System.currentTimeMillis();
		Host host = Host.start(main.class, System.out);
		for (int i = 0; i < 100 && !(Game.world != null && Game.world.getCurrent() == 1 && GameScreen.instance.isLoaded()); i++) {
			host.run(0.2);
		}
		host.run(0.6);
		System.out.println("menu at " + (System.currentTimeMillis() - t0));
		float[] at = new float[2];
		GameScreen.instance.getAnchorPosition(7, at);
		host.tap(at[0], at[1]);
		for (int i = 0; i < 100 && !(Game.world.getCurrent() == 2 && ShopScene.instance.isLoaded()); i++) {
			host.run(0.2);
		}
		for (int i = 0; i < 100 && ShopScene.lives == 0; i++) {
			host.run(0.2);
		}
		host.run(0.5);
		System.out.println("battle at " + (System.currentTimeMillis() - t0) + " zoom " + GameMap.zoomScale + " off " + GameMap.offsetX + "," + GameMap.offsetY);
		host.save(new File("/tmp/bs/f0.png"));
		tapTile(host, 1, 10);
		tapTile(host, 2, 12);
		System.out.println("towers " + TowerWorld.instance.type[2 * 23 + 10] + " " + TowerWorld.instance.type[3 * 23 + 12] + " gold " + ShopScene.gold);
		float[] w = new float[2];
		ShopScene.instance.getAnchorPosition(0, w);
		host.tap(w[0], w[1]);
		for (int i = 0; i < 70; i++) {
			host.run(1);
			WaveProgress p = WaveGenerator.instance.progress;
			System.out.println("t=" + (System.currentTimeMillis() - t0) + " gold " + ShopScene.gold + " lives " + ShopScene.lives + " wave " + p.spawned + "/" + p.kills + " timer " + p.timer + " live " + MonsterManager.instance.liveCount + " out " + ShopScene.outcome + " el " + Game.elapsed);
			int[][] spots = {{1, 12}, {2, 10}, {3, 12}, {3, 10}, {2, 9}, {2, 13}};
			for (int[] sp : spots) {
				if (ShopScene.gold >= 30 && TowerWorld.instance.type[sp[0] * 23 + sp[1]] == -1) {
					tapTile(host, sp[0], sp[1]);
					System.out.println("  built at " + sp[0] + "," + sp[1] + " -> " + TowerWorld.instance.type[sp[0] * 23 + sp[1]]);
					break;
				}
			}
			if (ShopScene.outcome != 0) { host.save(new File("/tmp/bs/end.png")); break; }
			MonsterManager m = MonsterManager.instance;
			for (int k = 0; k < m.count; k++) {
				if (m.monsterIds[k] != -1 && i < 0) System.out.println("  m" + k + " type " + m.monsterIds[k] + " pos " + m.posX[k] + "," + m.posY[k] + " sp " + m.speed[k] + " hp " + m.health[k] + " delay " + m.delayTimer[k] + " death " + m.deathTimer[k] + " slow " + m.slowTimer[k] + " cell " + m.cell[k] + " tgt " + m.getTargetCell(k) + " att " + m.attacking[k] + " act " + m.active[k] + " tint " + m.tintAmount[k] + " path " + m.pathIds[k] + " dir " + GameMap.instance.pathDirs[m.pathIds[k]][m.cell[k]]);
			}
			if (i % 5 == 0) host.save(new File("/tmp/bs/f" + (i + 1) + ".png"));
		}
		Game.running = false;
		host.run(0.2);
	}
}
