// Stand-in for the Bukkit server's Player: a name, an operator flag and a place, online or not.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerQuitEvent;

public class Player extends CommandSender implements Entity {

	public boolean online, op;
	private final Server server;
	private Location location;

	public Player(Server server, String name, Location location) {
		super(name);
		this.server = server;
		this.location = location;
	}

	public UUID getUniqueId() {
		return UUID.nameUUIDFromBytes(getName().getBytes());
	}

	public String getDisplayName() {
		return getName();
	}

	public Server getServer() {
		return server;
	}

	/** As plugin.yml's default for it; an undeclared one is for operators. */
	public boolean hasPermission(String permission) {
		String rule = server.permissions.getOrDefault(permission, "op");
		return rule.equals("true") || rule.equals(op ? "op" : "not op");
	}

	public Location getLocation() {
		return location;
	}

	public World getWorld() {
		return location.getWorld();
	}

	public boolean teleport(Location location) {
		this.location = location;
		return true;
	}

	public boolean isOnline() {
		return online;
	}

	public void kickPlayer(String reason) {
		sendMessage(reason);
		online = false;
		server.getPluginManager().callEvent(new PlayerQuitEvent(this));
	}
}
