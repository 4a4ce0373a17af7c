// Stand-in for Bukkit's Player.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/**
 * Bukkit's Player declares more.
 */
public interface Player extends CommandSender, OfflinePlayer {
    PlayerInventory getInventory();
}
