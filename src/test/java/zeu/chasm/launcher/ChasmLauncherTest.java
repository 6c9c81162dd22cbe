/*
 * Checks the launcher end to end and through its static helpers. The install test serves a version
 * file and game archives from a local HTTP server, then runs the launcher three times in a child
 * JVM through LauncherUser, which answers every dialog with yes. After each run it checks the
 * installed version: first a fresh install, then an update that also starts the game, then a
 * broken download that must leave the old install in place. The other tests run the patch-zip mode
 * and pin the version comparison and text-reading rules.
 */
package zeu.chasm.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class ChasmLauncherTest {
	@Test
	void installsUpdatesAndStartsTheGame(@TempDir File temp) throws Exception {
		File served = new File(temp, "server");
		File work = new File(temp, "work");
		served.mkdirs();
		work.mkdirs();
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// Each request path maps to a file under the served folder, so the launcher always
			// sees what serve last wrote.
			File file = new File(served, exchange.getRequestURI().getPath());
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
			// HEAD answers carry only the length header; the -1 tells the server there is no body.
			if (exchange.getRequestMethod().equals("HEAD")) {
				exchange.sendResponseHeaders(200, -1);
			} else {
				exchange.sendResponseHeaders(200, file.length());
				Files.copy(file.toPath(), exchange.getResponseBody());
			}
			exchange.close();
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/";
			// Both properties point the launcher at this local server.
			List<String> properties = List.of("-Dchasm.versionEndpoint=" + url + "game_version.txt", "-Dchasm.serverUrl=" + url);
			File game = new File(work, "Project Chasm");

			serve(served, "1.0");
			// The log is passed as the failure message of each assertion, so a failed check shows
			// what the launcher printed.
			String log = LauncherUser.run(work, properties);
			assertEquals(List.of("1.0"), Files.readAllLines(new File(game, "release_version.txt").toPath()), log);
			assertEquals("level of 1.0", Files.readString(new File(game, "data/level.txt").toPath()));
			// The downloaded archive must be removed once it is unpacked.
			assertFalse(new File(game, "game_install_1.0.zip").exists());

			// Marked executable so the shell script inside can be run when the launcher starts the
			// game.
			new File(game, "Game.exe").setExecutable(true);
			serve(served, "1.1");
			log = LauncherUser.run(work, properties);
			assertEquals(List.of("1.1"), Files.readAllLines(new File(game, "release_version.txt").toPath()), log);
			assertEquals("level of 1.1", Files.readString(new File(game, "data/level.txt").toPath()));
			// Game.exe appends to game_started.txt in its working directory, so finding the file
			// under work shows the game was started there; the loop polls up to 50 times at 100
			// ms, five seconds in all.
			File started = new File(work, "game_started.txt");
			for (int i = 0; i < 50 && !started.exists(); i++) {
				Thread.sleep(100);
			}
			assertTrue(started.exists(), log);

			serve(served, "1.2");
			File archive = new File(served, "game_install_1.2.zip");
			// Cutting the archive to its first 50 bytes leaves a broken zip, and the check below
			// requires the install to stay at 1.1.
			Files.write(archive.toPath(), Arrays.copyOf(Files.readAllBytes(archive.toPath()), 50));
			log = LauncherUser.run(work, properties);
			assertEquals(List.of("1.1"), Files.readAllLines(new File(game, "release_version.txt").toPath()), log);
		} finally {
			server.stop(0);
		}
	}

	private static void serve(File served, String version) throws IOException {
		// The version file holds a name line and a version line, for example
		// "name:game\nversion:1.1\n".
		Files.writeString(new File(served, "game_version.txt").toPath(), "name:game\nversion:" + version + "\n");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served, "game_install_" + version + ".zip")))) {
			zip.putNextEntry(new ZipEntry("Game.exe"));
			zip.write("#!/bin/sh\necho started >> game_started.txt\n".getBytes());
			zip.putNextEntry(new ZipEntry("data/level.txt"));
			zip.write(("level of " + version).getBytes());
		}
	}

	@Test
	void patchZipsJustTheListedFiles(@TempDir File work) throws Exception {
		File build = new File(work, "build");
		new File(build, "maps").mkdirs();
		Files.writeString(new File(build, "readme.txt").toPath(), "read me");
		Files.writeString(new File(build, "maps/one.map").toPath(), "map one");
		Files.writeString(new File(build, "secret.txt").toPath(), "secret");
		// secret.txt is left off the list and missing.txt does not exist, so the zip must hold
		// only the two listed files that exist.
		Files.writeString(new File(build, "patch_list.txt").toPath(), "readme.txt\nmaps/one.map\nmissing.txt\n");

		// "/p" takes the list file and the folder to pack; entry names keep the folder as a
		// prefix, as in build/readme.txt.
		String log = LauncherUser.run(work, List.of(), "/p", "patch_list.txt", "build");
		Map<String, String> entries = new HashMap<>();
		try (ZipFile zip = new ZipFile(new File(work, "created_patch.zip"))) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				entries.put(entry.getName(), new String(zip.getInputStream(entry).readAllBytes()));
			}
		}
		assertEquals(Map.of("build/readme.txt", "read me", "build/maps/one.map", "map one"), entries, log);
	}

	@Test
	void shouldUpdateFromFollowsItsVersionRules() {
		assertTrue(ChasmLauncher.shouldUpdateFrom("1.0", "1.1"));
		assertFalse(ChasmLauncher.shouldUpdateFrom("1.1", "1.0"));
		assertTrue(ChasmLauncher.shouldUpdateFrom("1.0.5.2c", "1.0.6.0"));
		assertFalse(ChasmLauncher.shouldUpdateFrom("1.0.3.2a", "1.0.2.0"));
		assertTrue(ChasmLauncher.shouldUpdateFrom("1.0.2a", "1.0.2b"));
		// A trailing .0 counts as equal in both directions, so neither gives an update.
		assertFalse(ChasmLauncher.shouldUpdateFrom("1.2", "1.2.0"));
		assertFalse(ChasmLauncher.shouldUpdateFrom("1.2.0", "1.2"));
		// 10 is above 9, so parts compare as numbers; as text "10" would sort before "9".
		assertTrue(ChasmLauncher.shouldUpdateFrom("1.0.9", "1.0.10"));
		// An empty installed version updates to any real version but not to another empty one.
		assertFalse(ChasmLauncher.shouldUpdateFrom("", ""));
		assertTrue(ChasmLauncher.shouldUpdateFrom("", "1.0"));
	}

	@Test
	void readTextFileReturnsTheLines(@TempDir File temp) throws IOException {
		File file = new File(temp, "lines.txt");
		Files.writeString(file.toPath(), "one\ntwo\n");
		assertEquals(List.of("one", "two"), ChasmLauncher.readTextFile(file.getPath()));
		// A missing file comes out as an unchecked RuntimeException.
		assertThrows(RuntimeException.class, () -> ChasmLauncher.readTextFile(new File(temp, "missing.txt").getPath()));
	}
}
