// Stand-in for the Spigot API's org.bukkit.entity.Player: the stand-in server has no players online.
package org.bukkit.entity;

public interface Player {
}
