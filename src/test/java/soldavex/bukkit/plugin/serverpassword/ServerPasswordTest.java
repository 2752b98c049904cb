/*
 * Drives the ServerPassword plug-in end to end. Each test writes a config.yml into a temporary
 * plugins folder, builds a Server over it and loads the plug-in from the test class loader. It
 * then feeds console-style lines such as "join Ann" or "chat Eve changeme" and checks what players
 * and the console received, the log, the saved file and whether events were cancelled. Chat
 * replies only show up after a scheduler tick, and some log lines arrive later still, so checks on
 * them go through await rather than reading the lists at once.
 */
package soldavex.bukkit.plugin.serverpassword;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/** Each test has its own player names: ServerPassword is one for the whole JVM. */
class ServerPasswordTest {

	/**
	 * JUnit gives each test a fresh folder, used as the plugins folder, so the plug-in's data
	 * lands in ServerPassword under it.
	 */
	@TempDir
	File folder;
	Server server;
	JavaPlugin plugin;
	/**
	 * Every logged message in order; a concurrent list because await polls it while it may still
	 * be filling.
	 */
	List<String> log = new CopyOnWriteArrayList<>();

	/**
	 * Writes the config before the Server exists so the plug-in reads it on enable; a second call
	 * in one test builds a new Server and console over the same folder and overwrites the file.
	 */
	void start(String config) throws Exception {
		Files.createDirectories(config().getParent());
		Files.writeString(config(), config);
		server = new Server(folder);
		// The filter records each message and, since add returns true, still lets the record be
		// logged.
		server.getLogger().setFilter(record -> log.add(record.getMessage()));
		plugin = server.load(getClass().getClassLoader());
	}

	/**
	 * Matches the data folder that Server.load derives from plugin.yml's name.
	 */
	Path config() {
		return folder.toPath().resolve("ServerPassword/config.yml");
	}

	/**
	 * Reads through the loaded config, which falls back to the bundled defaults, so texts resolve
	 * even when the written config is {}.
	 */
	String msg(String id) {
		return plugin.getConfig().getString("locale." + id);
	}

	/** Runs console lines: whether the last one's event was cancelled. */
	boolean run(String... lines) {
		// Each line overwrites the flag, so only the last line counts; console commands always
		// give false.
		boolean cancelled = false;
		for (String line : lines) {
			cancelled = server.handle(line);
		}
		return cancelled;
	}

	/** Ticks once for chat, then waits, within bounds, for that many lines (a quit's). */
	List<String> await(List<String> lines, int count) throws InterruptedException {
		// One tick runs the replies scheduled for the next tick; the loop then polls at most 250
		// times 20 ms, about five seconds, and returns the list even when short so the assertion
		// shows what did arrive.
		server.getScheduler().tick(1);
		for (int i = 0; i < 250 && lines.size() < count; i++) {
			Thread.sleep(20);
		}
		return lines;
	}

	@Test
	void startWritesDefaultsAndLocksWhoIsOnline() throws Exception {
		start("{}");
		// {} leaves every key to be filled in, so the saved file must equal the bundled defaults.
		assertEquals((Object) new Yaml().load(getClass().getResourceAsStream("/config.yml")), new Yaml().load(Files.readString(config())));
		assertTrue(log.get(0).startsWith("ServerPassword v1.1r "));
		run("join Ann", "spw login changeme Ann");
		// Stopping and loading on the same Server leaves Ann online, so the new instance must lock
		// her: she gets msg1 on the reload and again for the cancelled interaction.
		server.stop();
		server.load(getClass().getClassLoader());
		assertTrue(run("interact Ann"));
		assertEquals(List.of(msg("msg1"), "You have been logged in by CONSOLE", msg("msg1"), msg("msg1")), server.player("Ann").messages);
	}

	@Test
	void stopCancelsKicksUnregistersAndSaves() throws Exception {
		start("{feature: {kickAndBan: {kicking: true}}}");
		run("join Bob");
		plugin.getConfig().set("basic.password", "saved");
		server.stop();
		// 600 ticks are the 30 seconds of the kick message at 20 ticks a second; Bob staying
		// online shows the kick task was cancelled, and the uncancelled interact shows the
		// listeners are gone.
		server.getScheduler().tick(600);
		assertTrue(server.player("Bob").isOnline());
		assertFalse(run("interact Bob"));
		assertTrue(Files.readString(config()).contains("password: saved"));
	}

	@Test
	void joinLocksAndKicksWhoDoesNotLogIn() throws Exception {
		start("{feature: {kickAndBan: {kicking: true}}}");
		run("join Cid", "join Dee", "chat Dee changeme");
		Player cid = server.player("Cid"), dee = server.player("Dee");
		// The kick falls due exactly 600 ticks after the join: one tick short, Cid is still
		// online.
		server.getScheduler().tick(599);
		assertTrue(cid.isOnline());
		server.getScheduler().tick(1);
		assertFalse(cid.isOnline());
		// Dee logged in by chat, so she gets no kick; her msg2 arrived during these ticks.
		assertEquals(List.of(msg("msg1"), msg("msg2")), dee.messages);
		assertEquals(List.of(msg("msg1"), "You have to login within 30 seconds."), cid.messages);
	}

	@Test
	void chatLogsInWithThePassword() throws Exception {
		start("{feature: {Teleport: {teleportAfterLogin: true, X: 5}}}");
		Player eve = server.player("Eve");
		// The second changeme comes after login and is still cancelled, answered with msg4, while
		// ordinary chat afterwards passes.
		assertTrue(run("join Eve", "chat Eve wrong", "chat Eve changeme", "chat Eve changeme"));
		// Only the join's msg1 until a tick runs the chat replies.
		assertEquals(List.of(msg("msg1")), eve.messages);
		assertEquals(List.of(msg("msg1"), msg("msg3"), msg("msg2"), msg("msg4")), await(eve.messages, 4));
		assertEquals(5, eve.getLocation().getX());
		assertFalse(run("chat Eve hello"));
		// The rule false denies the permission to everyone, op or not.
		server.permissions.put("ServerPassword.login", "false");
		run("join Fay", "chat Fay changeme");
		assertEquals("You don't have permission to log in.", await(server.player("Fay").messages, 2).get(1));
	}

	@Test
	void tooManyWrongPasswordsBanUntilTheBanEnds() throws Exception {
		start("{feature: {kickAndBan: {banning: true, maxLoginFailures: 2, bannedTimeMinutes: 5}}}");
		Player gus = server.player("Gus");
		run("join Gus", "chat Gus wrong", "chat Gus wrong", "chat Gus changeme");
		await(gus.messages, 4);
		// Failures start over in this session: msg8, the ban, comes only after the third wrong
		// password, one past the limit of 2.
		run("quit Gus", "join Gus", "chat Gus wrong", "chat Gus wrong", "chat Gus wrong");
		assertEquals(List.of(msg("msg1"), msg("msg3"), msg("msg3"), msg("msg3"), msg("msg8")), await(gus.messages, 9).subList(4, 9));
		// During the ban even the right password is refused with msg5 and the unlock time.
		run("chat Gus changeme");
		assertEquals(msg("msg5"), await(gus.messages, 11).get(9));
		assertTrue(gus.messages.get(10).startsWith("Login unlocks at (UTC) "));
		run("quit Gus", "join Gus");
		assertEquals(msg("msg9"), gus.messages.get(11));
		// clock is a private field of the single instance; moving it six minutes ahead passes the
		// five-minute ban without waiting.
		Field clock = ServerPassword.class.getDeclaredField("clock");
		clock.setAccessible(true);
		clock.set(ServerPassword.getServerPassword(), Clock.offset(Clock.systemUTC(), Duration.ofMinutes(6)));
		run("chat Gus changeme");
		assertEquals(msg("msg2"), await(gus.messages, 13).get(12));
		// Restored because the instance, and so its clock, outlives this test.
		clock.set(ServerPassword.getServerPassword(), Clock.systemUTC());
	}

	@Test
	void lockedPlayerCannotAct() throws Exception {
		start("{basic: {cmdWhiteList: [/help]}, feature: {noMove: true}}");
		Player hal = server.player("Hal");
		String[] acts = { "interact Hal", "drop Hal", "pickup Hal", "damage Hal", "target Hal", "attack zombie Hal",
				"attack Hal zombie", "cmd Hal /spw" };
		run("join Hal");
		for (String act : acts) {
			assertTrue(run(act), act);
		}
		// Join sends one msg1, so three of the cancelled actions repeat it, four in all.
		assertEquals(4, hal.messages.stream().filter(msg("msg1")::equals).count());
		// The whitelisted /help also admits /helpme.
		assertFalse(run("cmd Hal /helpme"));
		// The Server moves Hal before calling the event, so noMove has to put him back for X to
		// stay 0.
		run("move Hal 5 0 0");
		assertEquals(0, hal.getLocation().getX());
		run("spw login changeme Hal");
		for (String act : acts) {
			assertFalse(run(act), act);
		}
		run("move Hal 5 0 0");
		assertEquals(5, hal.getLocation().getX());
	}

	@Test
	void multiWorldLocksOnlyProtectedWorlds() throws Exception {
		start("{feature: {multiWorld: {multiWorld: true, protectedWorldListByName: [world]}}}");
		// Joining in nether, which is not listed, leaves Ida free; moving into world locks her,
		// and neither step sends msg1.
		assertFalse(run("join Ida nether", "damage Ida"));
		assertTrue(run("world Ida world", "damage Ida"));
		assertEquals(List.of(), server.player("Ida").messages);
	}

	@Test
	void quitLogsOutAndJoiningAgainLocks() throws Exception {
		start("{}");
		run("join Jan", "spw login changeme Jan", "quit Jan");
		// Entry 0 is the version banner; the logout line is the third entry.
		assertEquals("ServerPassword: Player Jan logged out.", await(log, 3).get(2));
		assertTrue(run("join Jan", "damage Jan"));
	}

	@Test
	void passwordCommandSetsAndSavesThePassword() throws Exception {
		start("{}");
		run("spw password", "spw password letmein", "join Kay", "chat Kay letmein");
		assertEquals(List.of("The password couldn't be empty.", "Password set."), server.console.messages);
		assertTrue(Files.readString(config()).contains("password: letmein"));
		assertEquals(msg("msg2"), await(server.player("Kay").messages, 2).get(1));
		start("{basic: {encryptPassword: true}}");
		run("spw password changeme", "join Lea", "chat Lea changeme");
		// With encryptPassword the file holds a hex value instead of the typed text, yet chatting
		// the plain password still logs in.
		assertTrue(Files.readString(config()).contains("password: fa4870a85c886bd3710aaf392216081ee541501f"));
		assertEquals(msg("msg2"), await(server.player("Lea").messages, 2).get(1));
		start("{basic: {disableSetPw: true}}");
		run("spw password other");
		assertEquals(List.of("This command is disabled."), server.console.messages);
	}

	@Test
	void loginCommandLogsInAnotherPlayer() throws Exception {
		start("{}");
		run("join Max", "spw login wrong Max", "spw login changeme Nobody", "spw login changeme", "spw login changeme Max");
		// A wrong password and an unknown player give the same reply.
		String notFound = msg("msg3") + " Or player not found. Is the player online?";
		assertEquals(List.of(notFound, notFound, "Required parameter is missing.", "Max logged in successfully."),
				server.console.messages);
		assertFalse(run("damage Max"));
	}

	@Test
	void resetBanListClearsBansAndFailures() throws Exception {
		start("{feature: {kickAndBan: {banning: true, maxLoginFailures: 1}}}");
		Player ned = server.player("Ned");
		run("join Ned", "chat Ned wrong");
		await(ned.messages, 2);
		run("chat Ned wrong");
		await(ned.messages, 4);
		// After resetbanlist the old failures no longer count: with maxLoginFailures 1 they would
		// ban again, but one wrong now gives only msg3 and changeme then logs Ned in.
		run("spw resetbanlist", "chat Ned wrong");
		assertEquals(List.of(msg("msg7")), server.console.messages);
		assertTrue(log.contains(msg("msg7")));
		await(ned.messages, 5);
		run("chat Ned changeme");
		assertEquals(List.of(msg("msg3"), msg("msg2")), await(ned.messages, 6).subList(4, 6));
	}

	@Test
	void setLocationStoresAnAdminsPlace() throws Exception {
		start("{}");
		run("join Ola", "op Ola", "spw login changeme Ola", "move Ola 7 8 9", "cmd Ola /spw setlocation", "spw setlocation");
		// Index 2 follows the join's msg1 and the console login notice.
		assertEquals("LoginTeleport location set.", server.player("Ola").messages.get(2));
		assertEquals("This command couldn't be run from console.", server.console.messages.get(1));
		// The coordinates of the move are saved as doubles, nested in block-style YAML.
		assertTrue(Files.readString(config()).contains("X: 7.0\n    Y: 8.0\n    Z: 9.0"));
	}

	@Test
	void spwAloneOrUnknownShowsHelp() throws Exception {
		start("{}");
		run("spw", "spw what");
		List<String> console = server.console.messages;
		// Four help lines each: bare spw and an unknown subcommand print the same help.
		assertEquals(8, console.size());
		assertEquals(console.subList(0, 4), console.subList(4, 8));
	}

	@Test
	void onlyAdminsAndTheConsoleMayUseSpw() throws Exception {
		start("{}");
		run("join Pia", "spw login changeme Pia", "cmd Pia /spw");
		assertEquals("You don't have permission.", server.player("Pia").messages.get(2));
		run("op Pia", "cmd Pia /spw");
		// Once Pia is op, /spw adds the four help lines to the three earlier messages.
		assertEquals(7, server.player("Pia").messages.size());
	}
}
