/*
 * Bukkit entry point that wires the password gate together. On enable it writes the default
 * config, hands plugin and config to the shared ServerPassword, registers both listener classes
 * and makes it the "spw" command executor. It then blocks every player already online, such as
 * after a reload. On disable it cancels scheduled tasks, unregisters listeners and saves the
 * config.
 */
package soldavex.bukkit.plugin.serverpassword;

import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

public class ServerPasswordPlugin extends JavaPlugin {
	
	private ServerPassword serverPassword;
	private Logger logger;

	@Override
	public void onEnable() {

		Server server = this.getServer();

		// Get Logger
		this.logger = server.getLogger();
		this.serverPassword = ServerPassword.getServerPassword();
		
		// Copies defaults from the plugin's bundled config into the live configuration so that
		// saveConfig writes any missing keys.
		getConfig().options().copyDefaults(true);
		saveConfig();

		this.serverPassword.setPlugin(this);
		// setConfig must come before updateConfig, which reads every cached setting from that
		// configuration.
		this.serverPassword.setConfig(this.getConfig());
		this.serverPassword.updateConfig();
		this.serverPassword.setLogger(this.logger);
		
		// Register Events
		ServerPasswordBasicEventListeners serverPasswordBasicEventListeners = new ServerPasswordBasicEventListeners();
		server.getPluginManager().registerEvents(serverPasswordBasicEventListeners, this);
		ServerPasswordEventListeners serverPasswordEventListeners = new ServerPasswordEventListeners();
		server.getPluginManager().registerEvents(serverPasswordEventListeners, this);
		// Activate this Class as CommandExecutor
		this.getCommand("spw").setExecutor(this.serverPassword);
		
		//Online Player first time check
		server.getOnlinePlayers().forEach(player -> this.serverPassword.playerEnterServer(player));
		
		this.logger.info("ServerPassword v1.1r - buildDate:2017-06-08 - author(nickname): ExampleDev");
	}

	/**
	 * Cancelling this plugin's tasks also drops pending kick timers and queued chat login checks.
	 */
	@Override
	public void onDisable() {
		// Stop tasks
		this.getServer().getScheduler().cancelTasks(this);
		HandlerList.unregisterAll(this);
		// Save config
		this.saveConfig();
	}
}
