/*
 * Gates players behind one shared server password. Each joining player goes into a blocked set.
 * They leave it only when they type the matching password in chat or an admin logs them in with
 * "spw login". The password is compared as a SHA-1 hex string when "basic.encryptPassword" is on.
 * One shared instance from getServerPassword holds the blocked set, failure counts, ban start
 * times and the config. The plugin must call setPlugin, setConfig and updateConfig before
 * listeners or commands use it. Wrong passwords count toward a timed ban when banning is enabled,
 * and a ban is lifted the next time isPlayerBanned sees it has expired.
 */
package soldavex.bukkit.plugin.serverpassword;

import com.google.common.base.Charsets;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class ServerPassword implements CommandExecutor {

	private JavaPlugin plugin;

	private Server server;
	/**
	 * Created on first use; the plugin and both listener classes fetch it through
	 * getServerPassword, so they all share the same maps and settings.
	 */
	private static ServerPassword serverPassword;
	/**
	 * Stored form of the password, either SHA-1 hex or plain text depending on encryption,
	 * compared against string2HashString of the typed input.
	 */
	private String validPasswordHash;
	private int bannedTimeMinutes;
	/**
	 * A ban starts when the failure count exceeds this value; with 3, failures one to three only
	 * count and the fourth bans.
	 */
	private int maxLogonAttempt;
	private Logger logger;
	private FileConfiguration config;
	private boolean disableSetPw;
	/**
	 * When true, players in worlds not named in protectedWorldList count as logged in.
	 */
	private boolean multiWorld = false;
	/**
	 * Source of ban start times and of the current time when checking expiry.
	 */
	private Clock clock;

	/**
	 * This Set contains all Players which are not Logged in. So only this player
	 * will be remove from "block-set" after successful login..
	 */
	private Set<UUID> blockedPlayerSet = new HashSet<UUID>();

	/**
	 * If the player fails to login, its failure count is saved in this
	 * Map, keyed by the player's UUID.
	 */
	private Map<UUID, Integer> logonAttemptMap = new HashMap<UUID, Integer>();

	/**
	 * @Key: UUID of the player who failed to login more than defined times.
	 * @Value: Instant timeStamp of current system when the ban started.
	 */
	private Map<UUID, Instant> bannedForTimeMap = new HashMap<UUID, Instant>();

	private Map<UUID, Runnable> kickingMap = new HashMap<UUID, Runnable>();

	/**
	 * This List contains all worlds which are protected.
	 */
	private List<String> protectedWorldList;

	/**
	 * Private so that the single shared instance can only come from getServerPassword.
	 */
	private ServerPassword() {
		this.clock = Clock.systemUTC();
	}

	public void setConfig(FileConfiguration config) {
		this.config = config;
	}

	public void setPlugin(JavaPlugin plugin) {
		this.plugin = plugin;
		this.server = plugin.getServer();
	}

	public JavaPlugin getPlugin() {
		return plugin;
	}

	/**
	 * Only these six values are cached in fields; the switches such as banning, kicking and
	 * teleport read the config on every call instead.
	 */
	public void updateConfig() {
		if (this.config != null) {
			this.validPasswordHash = this.config.getString("basic.password");
			this.bannedTimeMinutes = this.config.getInt("feature.kickAndBan.bannedTimeMinutes");
			this.disableSetPw = this.config.getBoolean("basic.disableSetPw");
			this.maxLogonAttempt = this.config.getInt("feature.kickAndBan.maxLoginFailures");
			this.protectedWorldList = this.config.getStringList("feature.multiWorld.protectedWorldListByName");
			this.multiWorld = this.config.getBoolean("feature.multiWorld.multiWorld");
		} else {
			logger.warning("Configuration not set.");
		}
	}

	public static ServerPassword getServerPassword() {
		if (serverPassword == null) {
			serverPassword = new ServerPassword();
		}
		return serverPassword;
	}

	/**
	 * Returns the lowercase hex SHA-1 of the UTF-8 bytes when encryption is on, or the input
	 * unchanged when it is off. The stored password must be in the same form for comparisons to
	 * match.
	 */
	private String string2HashString(String inputString) {
		if (enablePasswordEncryption()) {
			HashFunction hashFunction = Hashing.sha1();
			HashCode hashCode = hashFunction.hashString(inputString, Charsets.UTF_8);
			return hashCode.toString();
		} else {
			return inputString;
		}
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		boolean getAccess = false;

		if (sender instanceof Player) {
			Player player = (Player) sender;
			if (player.hasPermission("ServerPassword.admin")) {
				getAccess = true;
			}
		}

		if (sender instanceof ConsoleCommandSender) {
			getAccess = true;
		}

		if (getAccess) {
			if (cmd.getName().equalsIgnoreCase("spw")) {
				String subCommand;
				try {
					// A missing subcommand becomes " ", which falls through to the help text.
					subCommand = args[0];
				} catch (ArrayIndexOutOfBoundsException e) {
					subCommand = " ";
				}
				switch (subCommand) {
				case "password":
					if (!disableSetPw) {
						try {
							// Hashes args[1], keeps it in memory and in "basic.password", then
							// saves the file; a missing args[1] is caught below.
							validPasswordHash = string2HashString(args[1]);
							sender.sendMessage("Password set.");
							config.set("basic.password", validPasswordHash);
							plugin.saveConfig();
							return true;
						} catch (ArrayIndexOutOfBoundsException e) {
							sender.sendMessage("The password couldn't be empty.");
							logger.info(e.getMessage());
							return true;
						}
					} else {
						sender.sendMessage("This command is disabled.");
						return true;
					}
				case "login":
					try {
						String password = args[1];
						// Expects "login <password> <playername>", where the name must equal an
						// online player's display name exactly.
						Player player = getOnlinePlayerByName(args[2]);
						if (string2HashString(password).equals(validPasswordHash) && (player != null)) {
							playerLogin(player);
							player.sendMessage("You have been logged in by " + sender.getName());
							sender.sendMessage(player.getName() + " logged in successfully.");
							return true;
						} else {
							// Wrong password and unknown player get the same reply.
							sender.sendMessage(getMsg("msg3") + " Or player not found. Is the player online?");
							return true;
						}
					} catch (ArrayIndexOutOfBoundsException e) {
						sender.sendMessage("Required parameter is missing.");
						return true;
					}
				case "resetbanlist":
					// Clears failure counts and bans but not the blocked set, so affected players
					// still have to log in.
					this.logonAttemptMap.clear();
					this.bannedForTimeMap.clear();
					sender.sendMessage(getMsg("msg7"));
					logger.info(getMsg("msg7"));
					return true;
				case "setlocation":
					if (sender instanceof Player) {
						Player player = (Player) sender;
						setTeleportLocation(player.getLocation());
						sender.sendMessage("LoginTeleport location set.");
						return true;
					} else {
						sender.sendMessage("This command couldn't be run from console.");
						return true;
					}

				case " ":
				default:
					sender.sendMessage("spw password [password] - Sets the password.");
					sender.sendMessage(
							"spw login [password] [playername] - Login another player, who is connected to the server.");
					sender.sendMessage("spw resetbanlist - Clears the list of players, who have been banned for login failures.");
					sender.sendMessage("spw setlocation - (inGame use only) Sets your current location as the login teleport location.");
					return true;
				}
			}
		} else {
			sender.sendMessage("You don't have permission.");
			return false;
		}
		// Reached when an authorised sender used a command other than spw.
		return false;
	}

	/**
	 * Shared by chat login and admin login: unblocks the player, clears their failure count and
	 * any ban, then teleports them if enabled.
	 */
	private void playerLogin(final Player player) {
		this.blockedPlayerSet.remove(player.getUniqueId());
		this.logonAttemptMap.remove(player.getUniqueId());
		this.logger.info("ServerPassword: Player " + player.getDisplayName() + " accepted.");
		if (bannedForTimeMap.containsKey(player.getUniqueId())) {
			bannedForTimeMap.remove(player.getUniqueId());
		}
		if (isTeleportActive()) {
			player.teleport(getTeleportLocation());
		}

	}

	public void startKickingTask(final Player player) {
		Runnable task = new Runnable() {
			public void run() {
				if (player.isOnline()&&!isPlayerLoggedIn(player)) {
					player.kickPlayer("You have to login within 30 seconds.");
				}
			}
		};
		// 30 * 20 = 600 ticks, which is 30 seconds at 20 ticks per second. The task kicks only if
		// the player is still online and not logged in when it fires.
		player.getServer().getScheduler().scheduleSyncDelayedTask(plugin, task, 30 * 20);
	}

	/**
	 * Checks run in order: permission, then ban, then already logged in, then password. A wrong
	 * password is counted only when banning is active.
	 */
	public void checkedPlayerLogin(final String password, final Player player) {
		if (player.hasPermission("ServerPassword.login")) {
			if (!isPlayerBanned(player)) {
				if (!this.isPlayerLoggedIn(player)) {
					if (string2HashString(password).equals(validPasswordHash)) {
						playerLogin(player);
						player.sendMessage(getMsg("msg2"));
					} else {
						player.sendMessage(getMsg("msg3"));
						if (isBanningActive()) {
							failedLogonAttempt(player);
						}
					}
				} else {
					player.sendMessage(getMsg("msg4"));
				}
			} else {
				player.sendMessage(getMsg("msg5"));
				if (bannedForTimeMap.containsKey(player.getUniqueId())) {
					// Unlock time is ban start plus bannedTimeMinutes; a ban started at 12:00 with
					// 10 minutes shows 12:10.
					player.sendMessage("Login unlocks at (UTC) "
							+ bannedForTimeMap.get(player.getUniqueId()).plus(bannedTimeMinutes, ChronoUnit.MINUTES));
				}
			}
		} else {
			player.sendMessage("You don't have permission to log in.");
		}

	}

	/**
	 * 
	 * @param player
	 * @return true if player has logged in.
	 */
	public boolean isPlayerLoggedIn(Player player) {
		// In multi-world mode, leaving the protected worlds counts as logged in even while the
		// UUID stays in the blocked set. Entering a protected world blocks the player again.
		if(this.multiWorld) {
			if (!this.protectedWorldList.contains(player.getWorld().getName())) {
				return true;
			}			
		}
		if (!this.blockedPlayerSet.contains(player.getUniqueId())) {
			return true;
		}
		return false;
	}

	/**
	 * Leaves the blocked set untouched; playerEnterServer adds the player again on every join
	 * anyway.
	 */
	public void playerLogout(Player player) {
		kickingMap.remove(player.getUniqueId());
		this.logger.info("ServerPassword: Player " + player.getDisplayName() + " logged out.");
	}

	/**
	 * Both branches block the player; only the greeting differs (msg9 when banned, msg1
	 * otherwise), and greetings are skipped in multi-world mode.
	 */
	public void playerEnterServer(Player player) {
		if (isPlayerBanned(player)) {
			this.blockedPlayerSet.add(player.getUniqueId());
			if(!this.multiWorld) {
				player.sendMessage(getMsg("msg9"));
			}
		} else {
			this.blockedPlayerSet.add(player.getUniqueId());
			if(!this.multiWorld) {
				player.sendMessage(getMsg("msg1"));				
			}
		}
	}

	/**
	 * Counts failures per UUID: the first failure stores 1, and each later one adds 1 and bans
	 * once the count exceeds maxLogonAttempt.
	 */
	private void failedLogonAttempt(Player player) {
		if (this.logonAttemptMap.containsKey(player.getUniqueId())) {
			int currentAttemptCount = this.logonAttemptMap.get(player.getUniqueId());
			this.logonAttemptMap.replace(player.getUniqueId(), currentAttemptCount + 1);

			if (this.logonAttemptMap.get(player.getUniqueId()) > this.maxLogonAttempt) {
				banPlayer(player);
			}
		} else {
			this.logonAttemptMap.putIfAbsent(player.getUniqueId(), 1);
		}
	}

	private void banPlayer(Player player) {
		if (isBanningActive()) {
			Instant bannedSince = Instant.now(clock);
			// putIfAbsent keeps the first ban start, so further failures during a ban do not
			// extend it.
			bannedForTimeMap.putIfAbsent(player.getUniqueId(), bannedSince);
			player.sendMessage(getMsg("msg8"));
		}
	}

	public boolean isPlayerBanned(Player player) {
		if (bannedForTimeMap.containsKey(player.getUniqueId())) {
			Instant bannedSince = bannedForTimeMap.get(player.getUniqueId());
			// Expiry uses a strict isAfter. A 10-minute ban from 12:00 still holds at exactly
			// 12:10 and lifts after that, and the failure count resets with it.
			if (Instant.now(this.clock).isAfter(bannedSince.plus(bannedTimeMinutes, ChronoUnit.MINUTES))) {
				this.bannedForTimeMap.remove(player.getUniqueId());
				this.logonAttemptMap.remove(player.getUniqueId());
				this.logger.info("ServerPassword: " + player.getDisplayName() + "'s ban expired.");
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}

	}

	/**
	 * Returns the first online player whose display name matches case-sensitively, or null.
	 */
	private Player getOnlinePlayerByName(String playerName) {
		Player foundPlayer = null;
		// Get all players LIVE from server.
		for (Player player : this.server.getOnlinePlayers()) {
			if (player.getDisplayName().equals(playerName)) {
				foundPlayer = player;
				break;
			}
		}
		return foundPlayer;
	}

	/**
	 * Rebuilt from the config on each call, with the world resolved by the stored name.
	 */
	private Location getTeleportLocation() {
		return new Location(server.getWorld(config.getString("feature.Teleport.world")),
				config.getDouble("feature.Teleport.X"), config.getDouble("feature.Teleport.Y"),
				config.getDouble("feature.Teleport.Z"));

	}

	private void setTeleportLocation(Location location) {
		// Stores only world name and coordinates, not facing, then saves the file immediately.
		this.config.set("feature.Teleport.world", location.getWorld().getName());
		this.config.set("feature.Teleport.X", location.getX());
		this.config.set("feature.Teleport.Y", location.getY());
		this.config.set("feature.Teleport.Z", location.getZ());
		this.plugin.saveConfig();
	}

	public void playerPerformUnallowedAction(Player player) {
		player.sendMessage(getMsg("msg1"));
	}

	public boolean isBanningActive() {
		return this.config.getBoolean("feature.kickAndBan.banning", false);
	}

	public boolean isTeleportActive() {
		return this.config.getBoolean("feature.Teleport.teleportAfterLogin", false);
	}

	public boolean enablePasswordEncryption() {
		return this.config.getBoolean("basic.encryptPassword");
	}

	public boolean isKickingActive() {
		return this.config.getBoolean("feature.kickAndBan.kicking", false);
	}

	public String getMsg(String id) {
		return this.config.getString("locale." + id);
	}

	/**
	 * Entries are compared as prefixes of the full command message by the command listener.
	 */
	public List<String> getWhiteList() {
		return this.config.getStringList("basic.cmdWhiteList");
	}

	public boolean isMovementBlocked() {
		return this.config.getBoolean("feature.noMove");
	}
}
