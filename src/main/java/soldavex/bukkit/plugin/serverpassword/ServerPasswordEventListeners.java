/*
 * Stops players whom isPlayerLoggedIn reports as not logged in from acting in the world. It
 * cancels interacting, dropping and picking up items, being targeted by creatures, dealing or
 * taking damage, and running commands outside the whitelist. Movement is undone by teleporting
 * back, but only when "feature.noMove" is set. Interacting, dropping and blocked commands also
 * resend the login prompt msg1.
 */
package soldavex.bukkit.plugin.serverpassword;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;

public class ServerPasswordEventListeners implements Listener {

	private ServerPassword serverPassword;

	public ServerPasswordEventListeners() {
		this.serverPassword = ServerPassword.getServerPassword();
	}

	@EventHandler(priority = EventPriority.NORMAL)
	public void onPlayerInteractEvent(PlayerInteractEvent event) {

		// Events already cancelled elsewhere are left alone, so they trigger no prompt.
		if (!event.isCancelled() && (event.getPlayer() != null) && !serverPassword.isPlayerLoggedIn(event.getPlayer())) {
			event.setCancelled(true);
			serverPassword.playerPerformUnallowedAction(event.getPlayer());
		}
	}

	@EventHandler
	public void onPlayerDropItem(PlayerDropItemEvent event) {
		if (!event.isCancelled() && (event.getPlayer() != null) && !serverPassword.isPlayerLoggedIn(event.getPlayer())) {
			event.setCancelled(true);
			serverPassword.playerPerformUnallowedAction(event.getPlayer());
		}
	}

	@EventHandler
	public void onPlayerPickupItem(PlayerPickupItemEvent event) {
		if (!event.isCancelled() && (event.getPlayer() != null) && !serverPassword.isPlayerLoggedIn(event.getPlayer())) {
			event.setCancelled(true);
		}
	}

	@EventHandler // prevent Creature attack
	public void onEntityTarget(EntityTargetEvent event) {
		Entity ent = event.getTarget();
		// Only targeting of players is of interest; other targets pass unchanged.
		if (!(ent instanceof Player)) {
			return;
		}
		Player player = (Player) event.getTarget();
		if (!serverPassword.isPlayerLoggedIn(player)) {
			event.setCancelled(true);
		}
	}

	@EventHandler
	public void onEntityDamage(EntityDamageEvent event) {
		Entity entity = event.getEntity();
		if (!(entity instanceof Player)) {
			return;
		}
		Player player = (Player) event.getEntity();
		if (!serverPassword.isPlayerLoggedIn(player)) {
			event.setCancelled(true);
		}
	}

	@EventHandler
	public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
		// Cancels if either side is a player who is not logged in, so such a player can neither be
		// hit nor hit others.
		Entity defender = event.getEntity();
		Entity damager = event.getDamager();

		if (defender instanceof Player) {
			Player player = (Player) event.getEntity();
			if (!serverPassword.isPlayerLoggedIn(player)) {
				event.setCancelled(true);
				return;
			}
		}
		if (damager instanceof Player) {
			Player player = (Player) event.getDamager();
			if (!serverPassword.isPlayerLoggedIn(player)) {
				event.setCancelled(true);
				return;
			}
		}
	}

	@EventHandler(priority = EventPriority.LOWEST)
	public void onMove(PlayerMoveEvent e) {
		Player p = e.getPlayer();
		// Movement is undone by teleporting back to the starting position instead of cancelling
		// the event.
		if (serverPassword.isMovementBlocked() && !serverPassword.isPlayerLoggedIn(p)) {
			p.teleport(e.getFrom());
		}
	}

	@EventHandler(priority = EventPriority.LOWEST)
	public void onPlayerCommandPreprocessEvent(PlayerCommandPreprocessEvent event) {
		if (!serverPassword.isPlayerLoggedIn(event.getPlayer())) {
			boolean cancel = true;
			List<String> whiteList = serverPassword.getWhiteList();
			// Matches by prefix against the full message, which starts with the slash; an entry
			// "/spw" allows "/spw login" and any command beginning with those characters.
			for (String string : whiteList) {
				if (event.getMessage().startsWith(string)) {
					cancel = false;
					break;
				}
			}
			if (cancel) {
				event.setCancelled(true);
				serverPassword.playerPerformUnallowedAction(event.getPlayer());
			}
		} else {
			return;
		}
	}
}
