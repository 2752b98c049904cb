// Stand-in for the Bukkit server's JavaPlugin: a plug-in's main class, its server, data folder and config.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

public class JavaPlugin {

	private Server server;
	private File dataFolder;
	private ClassLoader loader;
	private FileConfiguration config;

	public void init(Server server, File dataFolder, ClassLoader loader) {
		this.server = server;
		this.dataFolder = dataFolder;
		this.loader = loader;
	}

	public Server getServer() {
		return server;
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			config = new FileConfiguration(new File(dataFolder, "config.yml"), loader.getResourceAsStream("config.yml"));
		}
		return config;
	}

	/**
	 * Write failures throw here; Bukkit's saveConfig logs them instead.
	 */
	public void saveConfig() {
		getConfig().save();
	}

	public PluginCommand getCommand(String name) {
		return server.commands.get(name);
	}

	public void onEnable() {
	}

	public void onDisable() {
	}
}
