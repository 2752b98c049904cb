// Stand-in for the Bukkit server's Entity: a creature, or a player.
package org.bukkit.entity;

public interface Entity {
}
