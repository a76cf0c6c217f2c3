/*
 * Runs the plug-in end to end: each test builds a fresh Server over a temporary folder, which
 * loads the plug-in class named in plugin.yml and enables it, then feeds it console lines and
 * compares what was printed. Every test must call start before run or setSpawn, because those use
 * the server that start creates. Calling start again replaces the server but keeps the same
 * folder, so the config.yml on disk stays unless new text is passed. All output goes to one buffer
 * that run clears first, so each assertion sees only its own batch of lines.
 */
package co.uk.tordetix.spawn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Locale;

import org.bukkit.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives Spawn as the stand-in server loads it from plugin.yml, through console lines. */
public class SpawnTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Server server;

	/** Starts the server, over the given config.yml when there is one. */
	private void start(String config) throws Exception {
		if (config != null) {
			configFile().getParentFile().mkdirs();
			Files.writeString(configFile().toPath(), config);
		}
		// The new server is also what Bukkit.getServer returns from now on, so scheduled tasks
		// from an earlier server in the same test no longer run.
		server = new Server(folder.getRoot(), new PrintStream(out, true));
	}

	/** Runs console lines and returns what they printed. */
	private String run(String... lines) throws Exception {
		// Clearing here keeps output from earlier batches, such as setSpawn's, out of the returned
		// text.
		out.reset();
		for (String line : lines) {
			server.line(line);
		}
		return out.toString();
	}

	/** Has S set the spawn at 5 70 5. */
	private void setSpawn() throws Exception {
		run("join S sspawn.set", "move S 5 70 5", "S /setspawn");
	}

	/** What a player's teleport to the spawn at 5 70 5 prints. */
	private static String teleported(String name) {
		// The first line is the plug-in's message and the second is printed by the stub's
		// teleport, with yaw and pitch 0 because S joined facing 0 0 and moved without turning.
		return "[" + name + "] Teleporting...\n" + name + " is at world 5.0 70.0 5.0 0.0 0.0\n";
	}

	private File configFile() {
		return new File(folder.getRoot(), "plugins/Spawn/config.yml");
	}

	private String config() throws Exception {
		return Files.readString(configFile().toPath());
	}

	@Test
	public void startWritesTheBundledConfigOnlyWhenNoneIsThere() throws Exception {
		start(null);
		// With no config.yml in the folder, start leaves the bundled one, whose wait-time is 3.
		assertTrue(config().contains("wait-time: 3"));
		start("wait-time: 7\n");
		// A second start over a written file must keep it byte for byte.
		assertEquals("wait-time: 7\n", config());
	}

	@Test
	public void setSpawnSavesTheRoundedLocation() throws Exception {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY); // a decimal comma
		try {
			start(null);
			run("join A sspawn.set", "move A 12.3456 64 -3.5 90.25 10");
			// 12.3456 rounds to 12.35 and 64 shows as 64.00; the dots are expected even though the
			// default locale now writes decimal commas.
			assertEquals("[A] Set spawn location to 12.35,64.00,-3.50 90.25 10.00\n", run("A /setspawn"));
			// The saved values are the rounded doubles, which YAML writes as 64.0 and -3.5, nested
			// four spaces under the spawn location.
			assertTrue(config().contains("world: world\n    x: 12.35\n    y: 64.0\n    z: -3.5\n    yaw: 90.25\n    pitch: 10.0"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void consoleBeforeSetSpawnAndMissingPermissionsAreRefused() throws Exception {
		start(null);
		// Before /setspawn, /spawn is refused even for a player holding sspawn.tp.
		assertEquals("[A] Spawn has not been set yet!\n", run("join A sspawn.tp", "A /spawn"));
		String refused = "[CONSOLE] The console can't execute this command\n"
				+ "[CONSOLE] The console can't execute this command\n"
				+ "[B] You do not have permission to use this command\n"
				+ "[B] You do not have permission to use this command\n";
		// The console is refused both commands, and B is refused both because a bypass permission
		// grants neither sspawn.set nor sspawn.tp.
		assertEquals(refused, run("join B sspawn.bypass.cooldown", "/setspawn", "/spawn", "B /setspawn", "B /spawn"));
		assertTrue(!config().contains("spawn:"));
	}

	@Test
	public void spawnWarmsUpThenTeleports() throws Exception {
		start(null);
		setSpawn();
		// The countdown starts at once with 3.. and continues every 20 ticks: 0.95 s is 19 ticks
		// and prints nothing, one more tick makes 20 and prints 2.., and the teleport follows 60
		// ticks after the start.
		assertEquals("[A] 3..\n", run("join A sspawn.tp", "A /spawn"));
		assertEquals("", run("wait 0.95"));
		assertEquals("[A] 2..\n", run("wait 0.05"));
		assertEquals("[A] 1..\n", run("wait 1"));
		assertEquals(teleported("A"), run("wait 1"));
		// Right after the teleport, the default config's cooldown refuses a new /spawn.
		assertTrue(run("A /spawn").contains("still 10 seconds left"));
	}

	@Test
	public void cooldownRefusesSpawnUntilItHasCountedDown() throws Exception {
		start("cooldown-enabled: true\ncooldown-time: 2\n");
		setSpawn();
		// This config has no wait-enabled key, so /spawn teleports at once.
		assertEquals(teleported("A"), run("join A sspawn.tp", "A /spawn"));
		String refused = "[A] You haven't waited the 2 seconds you have to wait to use this command again, there is still ";
		assertEquals(refused + "2 seconds left!\n", run("A /spawn"));
		// After 20 ticks of the 2-second cooldown, 1 second is left.
		assertEquals(refused + "1 seconds left!\n", run("wait 1", "A /spawn"));
		assertEquals("[A] You can use /spawn again now!\n", run("wait 1"));
		assertEquals(teleported("A"), run("A /spawn"));
	}

	@Test
	public void movingCancelsTheWarmup() throws Exception {
		start(null);
		setSpawn();
		run("join A sspawn.tp", "A /spawn");
		assertEquals("A is at world 1.0 64.0 0.0 0.0 0.0\n[A] Teleportation cancelled, as you have moved!\n",
				run("move A 1 64 0"));
		// The cancelled warmup must print nothing, even past its 3 seconds.
		assertEquals("", run("wait 5"));
		// A second /spawn restarts the warmup, with a cooldown after it or without, and a move still cancels it.
		run("join W sspawn.tp sspawn.bypass.cooldown", "A /spawn", "W /spawn", "wait 0.5", "A /spawn", "W /spawn");
		run("move A 2 64 0", "move W 1 64 0");
		// Both moves cancel, so neither restarted warmup may teleport.
		assertEquals("", run("wait 5"));
	}

	@Test
	public void bypassPermissionsChooseTheWay() throws Exception {
		start(null);
		setSpawn();
		// W bypasses only the cooldown, C only the warmup and N both.
		run("join W sspawn.tp sspawn.bypass.cooldown", "join C sspawn.tp sspawn.bypass.warmup",
				"join N sspawn.tp sspawn.bypass.cooldown sspawn.bypass.warmup");
		assertEquals("[W] 3..\n", run("W /spawn"));
		// endsWith skips the 2.. and 1.. lines printed before the teleport.
		assertTrue(run("wait 3").endsWith(teleported("W")));
		assertEquals("[W] 3..\n", run("W /spawn"));
		assertEquals(teleported("C"), run("C /spawn"));
		assertTrue(run("C /spawn").contains("still 10 seconds left"));
		// With both bypasses, two /spawn lines in a row teleport twice, each at once.
		assertEquals(teleported("N") + teleported("N"), run("N /spawn", "N /spawn"));
	}

	@Test
	public void aHeadTurnCancelsOnlyWhenStrict() throws Exception {
		start(null);
		setSpawn();
		run("join A sspawn.tp", "A /spawn");
		// Turning the head at the same position does not cancel under the bundled config.
		assertTrue(run("move A 0 64 0 90 0", "wait 3").endsWith(teleported("A")));
		// Strict mode is switched on by a new server over a config written for it.
		start("wait-enabled: true\nwait-time: 3\ncancel-on-move: true\nstrict-on-move: true\n");
		setSpawn();
		run("join A sspawn.tp", "A /spawn");
		// The turn now cancels the warmup.
		assertTrue(run("move A 0 64 0 90 0").endsWith("[A] Teleportation cancelled, as you have moved!\n"));
	}

	@Test
	public void movementBypassAndCancelOnMoveFalseNeverCancel() throws Exception {
		start(null);
		setSpawn();
		run("join A sspawn.tp sspawn.bypass.movement", "A /spawn");
		// sspawn.bypass.movement keeps the warmup going through a move.
		assertTrue(run("move A 1 64 0", "wait 3").endsWith(teleported("A")));
		start("wait-enabled: true\nwait-time: 3\ncancel-on-move: false\n");
		setSpawn();
		run("join A sspawn.tp", "A /spawn");
		// With cancel-on-move false, the move does not stop the teleport.
		assertTrue(run("move A 1 64 0", "wait 3").endsWith(teleported("A")));
	}
}
