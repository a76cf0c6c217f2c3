package org.bukkit;

/** Stand-in for the Bukkit API: the static way to the running server. */
public final class Bukkit {
	private static Server server;

	public static void setServer(Server server) {
		// Each call replaces the server; Bukkit throws on a second call.
		Bukkit.server = server;
	}

	public static Server getServer() {
		return server;
	}

	public static World getWorld(String name) {
		return server.getWorld(name);
	}
}
