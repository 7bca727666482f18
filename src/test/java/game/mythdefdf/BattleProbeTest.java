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
	@Test
	public void probe() throws Exception {
		Host host = BattleBuildTest.startStageOne();
		BattleBuildTest.tapTile(host, 1, 10);
		BattleBuildTest.tapControl(host, 0);
		for (int i = 0; i < 60 && ShopScene.gold < 45; i++) host.run(0.3);
		host.save(new File("/tmp/bs/p0.png"));
		BattleBuildTest.tapTile(host, 1, 10);
		host.run(0.5);
		host.save(new File("/tmp/bs/p1.png"));
		BattleBuildTest.tapControl(host, 2);
		host.run(0.5);
		host.save(new File("/tmp/bs/p2.png"));
		host.tap(300, 300);
		host.run(0.5);
		// a monster's card
		MonsterManager m = MonsterManager.instance;
		for (int k = 0; k < m.count; k++) {
			if (m.monsterIds[k] != -1 && m.health[k] > 0) {
				host.tap(m.posX[k] * GameMap.zoomScale + GameMap.offsetX, m.posY[k] * GameMap.zoomScale + GameMap.offsetY);
				break;
			}
		}
		host.run(0.3);
		host.save(new File("/tmp/bs/p3.png"));
		host.back();
		host.run(0.5);
		host.save(new File("/tmp/bs/p4.png"));
		Game.running = false;
		host.run(0.2);
	}
}
