package host;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app as a phone would, from a taps file, writing the frames it shows
 * to PNG files and its dialogs and toasts to the output. Not part of the test suite; run it with
 * -Dtest=GameRunner. Settings (system properties):
 * game.activity (main, launcher or downloader; default main), game.taps (file of "SECONDS X Y" or
 * "SECONDS back" lines), game.size (WxH, default 800x480), game.seconds (how long to run after the last
 * tap, default 3), game.out (frame folder, default target/frames), game.every (seconds between frames,
 * default 0.5), game.server (on: starts the game-server stand-in, stubs/game/server, on loopback at the
 * port of mythdefdf.sync, default 8081).
 */
@RunWith(RobolectricTestRunner.class)

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameRunner {

	@Test
	public void play() throws Exception {
		String[] size = System.getProperty("game.size", "800x480").split("x");
		Host.screen(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
		List<String[]> taps = new ArrayList<>();
		String tapFile = System.getProperty("game.taps", "");
		if (!tapFile.isEmpty()) {
			for (String line : Files.readAllLines(new File(tapFile).toPath())) {
				if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
					taps.add(line.trim().split("\\s+"));
				}
			}
		}
		File out = new File(System.getProperty("game.out", "target/frames"));
		double every = Double.parseDouble(System.getProperty("game.every", "0.5"));
		double end = Double.parseDouble(System.getProperty("game.seconds", "3"))
				+ (taps.isEmpty() ? 0 : Double.parseDouble(taps.get(taps.size() - 1)[0]));

		if (System.getProperty("game.server", "").equals("on")) {
			game.server.GameServer.start(game.server.GameServer.configuredPort());
		}
		Host.runServices();
		Host host = Host.start(activity(System.getProperty("game.activity", "main")), System.out);
		double t = 0;
		double nextFrame = 0;
		int frame = 0;
		int tap = 0;
		while (t < end && !host.activity.isFinishing()) {
			while (tap < taps.size() && Double.parseDouble(taps.get(tap)[0]) <= t) {
				String[] a = taps.get(tap++);
				System.out.println(String.format("%.2f s: %s", t, String.join(" ", a)));
				if (a[1].equals("back")) {
					host.back();
				} else {
					host.tap(Float.parseFloat(a[1]), Float.parseFloat(a[2]));
				}
				t += 0.2;
			}
			if (t >= nextFrame) {
				File f = new File(out, String.format("frame%04d.png", frame));
				if (host.save(f)) {
					System.out.println(String.format("%.2f s: %s", t, f));
					frame++;
				}
				nextFrame += every;
			}
			host.run(0.1);
			t += 0.1;
		}
		Class<?> next = host.nextStarted();
		if (next != null) {
			System.out.println("started: " + next.getName());
		}
		System.out.println(host.activity.isFinishing() ? "the app finished" : "the app is still running");
	}

	private static Class<? extends Activity> activity(String name) throws ClassNotFoundException {
		String cls = name.equals("main") ? "game.mythdefdf.main"
				: name.equals("launcher") ? "jp.co.evrerio.licensecheck.LicenseCheckActivity"
				: name.equals("downloader") ? "alrorio.tools.XAPKDownloaderActivity" : name;
		return Class.forName(cls).asSubclass(Activity.class);
	}
}
