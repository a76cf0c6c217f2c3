package org.bukkit;

/** Stand-in for the Bukkit API: a colour code, added to a message as a string. */
public enum ChatColor {
	GREEN('a'), RED('c');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
