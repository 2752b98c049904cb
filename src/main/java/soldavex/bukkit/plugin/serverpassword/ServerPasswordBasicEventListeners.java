/*
 * Connects player lifecycle and chat events to the shared ServerPassword. A join blocks the player
 * and may start the 30-second kick timer, and a quit logs the logout. Chat from a player who is
 * not logged in is suppressed and treated as a password attempt.
 */
package soldavex.bukkit.plugin.serverpassword;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class ServerPasswordBasicEventListeners implements Listener {

	private ServerPassword serverPassword;

	public ServerPasswordBasicEventListeners() {
		this.serverPassword = ServerPassword.getServerPassword();
	}

	@EventHandler(priority = EventPriority.NORMAL)
	public void onLogout(PlayerQuitEvent event) {

		final Player player = event.getPlayer();

		// playerLogout runs on a separate thread, so the quit handler returns without waiting for
		// it.
		Thread t = new Thread() {
			public void run() {
				serverPassword.playerLogout(player);
			}
		};
		t.start();
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void onJoin(PlayerJoinEvent event) {
		final Player player = event.getPlayer();
		this.serverPassword.playerEnterServer(player);
		// The timer starts only if kicking is enabled and the player is not counted as logged in,
		// so in multi-world mode a join into an unprotected world starts no timer.
		if(this.serverPassword.isKickingActive()) {
			if(!this.serverPassword.isPlayerLoggedIn(player)) {
			this.serverPassword.startKickingTask(player);
			}
		}
		
	}

	@EventHandler(priority = EventPriority.LOWEST)
	public void onAsyncPlayerChatEvent(AsyncPlayerChatEvent event) {
		Player player = event.getPlayer();
		if (!serverPassword.isPlayerLoggedIn(player)) {
			final String password = event.getMessage();
			// Cancelling keeps the typed password out of public chat.
			event.setCancelled(true);
			Runnable task = new Runnable() {
				public void run() {
					serverPassword.checkedPlayerLogin(password, player);
				}
			};
			// Chat events arrive off the main server thread, so the login check is handed to the
			// scheduler with zero delay to run on the main thread, where it sends messages and may
			// teleport.
			player.getServer().getScheduler().scheduleSyncDelayedTask(serverPassword.getPlugin(), task, 0);
		}
		return;
	}
}
