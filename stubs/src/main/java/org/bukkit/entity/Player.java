package org.bukkit.entity;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

/** Stand-in for the Bukkit API: a player who holds exactly the permissions given at join. */
public class Player implements CommandSender {
	private final Server server;
	private final String name;
	private final Collection<String> permissions;
	private Location location;

	public Player(Server server, String name, Collection<String> permissions, Location location) {
		this.server = server;
		this.name = name;
		this.permissions = permissions;
		this.location = location;
	}

	@Override
	public void sendMessage(String message) {
		server.print("[" + name + "] " + message);
	}

	public boolean hasPermission(String permission) {
		return permissions.contains(permission);
	}

	public Location getLocation() {
		return location;
	}

	public UUID getUniqueId() {
		return UUID.nameUUIDFromBytes(name.getBytes());
	}

	/**
	 * Unlike Bukkit's teleport, which returns a boolean, this one returns nothing and prints the
	 * new location.
	 */
	public void teleport(Location location) {
		this.location = location;
		server.print(name + " is at " + location);
	}
}
