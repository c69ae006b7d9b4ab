// Stand-in for the Spigot API's org.bukkit.scheduler.BukkitTask: a task handed to the scheduler.
package org.bukkit.scheduler;

public interface BukkitTask {
}
