// Stand-in for Bukkit's Material.
package org.bukkit;

public enum Material {
    AIR, STONE, DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, NETHERITE_INGOT, DIAMOND_SWORD
}
