// Stand-in for the Bukkit server, not the server itself: loads a plug-in and plays the server's part from console lines.
package org.bukkit;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

@SuppressWarnings("unchecked")
public class Server {

	public final Map<String, String> permissions = new HashMap<>();
	public final Map<String, PluginCommand> commands = new HashMap<>();
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final Map<String, World> worlds = new HashMap<>();
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final Logger logger = Logger.getAnonymousLogger();
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	public final ConsoleCommandSender console = new ConsoleCommandSender();
	private final File pluginsFolder;

	public Server(File pluginsFolder) {
		this.pluginsFolder = pluginsFolder;
	}

	/** Reads plugin.yml, creates the main class with its data folder and enables it. */
	public JavaPlugin load(ClassLoader loader) throws ReflectiveOperationException {
		Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
		((Map<String, Object>) description.get("commands")).keySet().forEach(name -> commands.put(name, new PluginCommand(name)));
		((Map<String, Map<String, Object>>) description.get("permissions"))
				.forEach((name, permission) -> permissions.put(name, String.valueOf(permission.get("default"))));
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
		plugin.init(this, new File(pluginsFolder, (String) description.get("name")), loader);
		plugins.add(plugin);
		plugin.onEnable();
		return plugin;
	}

	public void stop() {
		// Only onDisable runs here; Bukkit also unregisters a disabled plug-in's listeners and
		// cancels its tasks, so here the plug-in has to do both itself.
		plugins.forEach(JavaPlugin::onDisable);
		plugins.clear();
	}

	public Logger getLogger() {
		return logger;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public Collection<Player> getOnlinePlayers() {
		return players.values().stream().filter(Player::isOnline).toList();
	}

	public World getWorld(String name) {
		return worlds.get(name);
	}

	private Location place(String world) {
		return new Location(worlds.computeIfAbsent(world, World::new), 0, 0, 0);
	}

	public Player player(String name) {
		return players.computeIfAbsent(name, key -> new Player(this, key, place("world")));
	}

	public boolean dispatch(CommandSender sender, String line) {
		String[] words = line.split(" ");
		PluginCommand command = commands.get(words[0]);
		if (command == null) {
			sender.sendMessage("Unknown command.");
			return false;
		}
		return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	/** Runs a console line as a command of the console, or a player's action as its event: true when cancelled. */
	public boolean handle(String line) {
		String[] words = line.split(" ", 3);
		if (commands.containsKey(words[0]) || words.length < 2) {
			dispatch(console, line);
			return false;
		}
		Player player = words[0].equals("join") ? player(words[1]) : players.get(words[1]);
		String rest = words.length > 2 ? words[2] : "";
		Event event;
		switch (words[0]) {
		case "join" -> {
			player.online = true;
			if (!rest.isEmpty()) {
				player.teleport(place(rest));
			}
			event = new PlayerJoinEvent(player);
		}
		case "quit" -> {
			player.online = false;
			event = new PlayerQuitEvent(player);
		}
		case "chat" -> event = new AsyncPlayerChatEvent(player, rest);
		case "cmd" -> event = new PlayerCommandPreprocessEvent(player, rest);
		// The player is moved before the event is called, so cancelling does not move him back,
		// unlike Bukkit, where a cancelled move returns the player to the from location.
		case "move" -> {
			Location from = player.getLocation();
			double[] to = Arrays.stream(rest.split(" ")).mapToDouble(Double::parseDouble).toArray();
			player.teleport(new Location(from.getWorld(), to[0], to[1], to[2]));
			event = new PlayerMoveEvent(player, from);
		}
		case "interact" -> event = new PlayerInteractEvent(player);
		case "drop" -> event = new PlayerDropItemEvent(player);
		case "pickup" -> event = new PlayerPickupItemEvent(player);
		case "damage" -> event = new EntityDamageEvent(player);
		case "attack" -> event = new EntityDamageByEntityEvent(entity(words[1]), entity(rest));
		case "target" -> event = new EntityTargetEvent(new Entity() {
		}, player);
		case "op" -> {
			player.op = true;
			return false;
		}
		case "world" -> {
			player.teleport(place(rest));
			return false;
		}
		default -> {
			System.out.println("Unknown line: " + line);
			return false;
		}
		}
		pluginManager.callEvent(event);
		System.out.println(words[0] + (event.isCancelled() ? ": cancelled" : ": done"));
		// Chat is broadcast on the calling thread after the handlers, with the raw text rather
		// than the event's message or format, unlike Bukkit's asynchronous chat.
		if (!event.isCancelled() && words[0].equals("chat")) {
			getOnlinePlayers().forEach(other -> other.sendMessage("<" + player.getName() + "> " + rest));
		}
		if (!event.isCancelled() && words[0].equals("cmd")) {
			dispatch(player, rest.substring(1));
		}
		return event.isCancelled();
	}

	private Entity entity(String word) {
		return players.containsKey(word) ? players.get(word) : new Entity() {
		};
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("plugins"));
		server.load(new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() }, Server.class.getClassLoader()));
		ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
		ticker.scheduleAtFixedRate(() -> {
			synchronized (server) {
				server.scheduler.tick(1);
			}
		}, 50, 50, TimeUnit.MILLISECONDS);
		Scanner in = new Scanner(System.in);
		for (String line; in.hasNextLine() && !(line = in.nextLine()).equals("stop");) {
			synchronized (server) {
				try {
					server.handle(line);
				} catch (RuntimeException e) {
					System.out.println(e);
				}
			}
		}
		synchronized (server) {
			server.stop();
		}
		ticker.shutdown();
	}
}
