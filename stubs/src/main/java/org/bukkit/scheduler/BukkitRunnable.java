package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Stand-in for the Bukkit API: a task that the server's scheduler runs, counted in ticks. */
public abstract class BukkitRunnable implements Runnable {
	/**
	 * Unlike Bukkit, a second schedule or an early cancel here never throws.
	 */
	public void runTaskTimer(Plugin plugin, long delay, long period) {
		Bukkit.getServer().schedule(this, delay, period);
	}

	public void cancel() {
		Bukkit.getServer().cancel(this);
	}
}
