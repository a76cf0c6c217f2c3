/*
 * A Bukkit plugin that saves one spawn point to its config with /setspawn and teleports players
 * there with /spawn. The teleport can follow a per-second countdown (warmup) and be followed by a
 * per-second lockout (cooldown). Per-player state lives in UUID-keyed maps: the seconds left and
 * the repeating task for each phase, plus the position where a warmup began. /spawn fills these
 * maps and starts tasks that tick once a second and delete their own entries at zero. The move
 * listener reads the same maps to abort a running warmup.
 */
package co.uk.tordetix.spawn;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * The instance is registered as its own listener in onEnable, so the same object handles commands
 * and move events and shares the maps below between them.
 */
public class Spawn extends JavaPlugin implements Listener {

	/** String is a double check. */
	boolean isDouble(String str) {
		// Returns true for any text Double.parseDouble accepts, such as "1.5", "1e3" or "NaN", and
		// false when parsing throws NumberFormatException.
		try {
			Double.parseDouble(str);
		} catch (final NumberFormatException e) {
			return false;
		}
		return true;
	}

	@Override
	public void onEnable() { // WHEN THE SERVER STARTS UP LOAD THIS
		// Writes the bundled config.yml only if no config file exists yet, so the flags read later
		// (cooldown-enabled, wait-enabled, cancel-on-move and others) come from it on first start.
		saveDefaultConfig();
		// Without this registration onMove would never be called and movement could not abort a
		// warmup.
		Bukkit.getServer().getPluginManager().registerEvents(this, this);
	}

	@Override
	public void onDisable() {
	}

	/**
	 * Seconds of cooldown left per player; while a key is present /spawn is refused, so the entry
	 * must be removed when the count reaches zero.
	 */
	private HashMap<UUID, Integer> spawn_cooldown_time = new HashMap<>();
	/**
	 * Repeating cooldown task per player, added and removed together with its time entry.
	 */
	private HashMap<UUID, BukkitRunnable> spawn_cooldown_task = new HashMap<>();

	/**
	 * Seconds of warmup left per player, lowered by one on each run of the warmup task.
	 */
	private HashMap<UUID, Integer> spawn_warmup_time = new HashMap<>();
	/**
	 * The presence of a key here is what onMove treats as a warmup in progress.
	 */
	private HashMap<UUID, BukkitRunnable> spawn_warmup_task = new HashMap<>();

	/**
	 * Where the player stood when the warmup began, compared against current coordinates in
	 * non-strict move mode.
	 */
	private HashMap<UUID, Location> spawn_warmup_pos = new HashMap<>();

	@Override
	public boolean onCommand(final CommandSender sender, Command cmd, String commandLabel, String[] args) {
		// Every path returns true, so Bukkit never prints the command's usage text.
		if (cmd.getName().equalsIgnoreCase("setspawn")) {
			if (!(sender instanceof Player)) {
				sender.sendMessage(ChatColor.RED + "The console can't execute this command");
				return true;
			} else {
				Player player = (Player) sender;
				if (!player.hasPermission("sspawn.set")) {
					player.sendMessage(ChatColor.RED + "You do not have permission to use this command");
					return true;
				} else {
					// A fixed locale keeps the decimal point that Double.parseDouble reads.
					DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
					getConfig().set("spawn.location.world", player.getLocation().getWorld().getName());
					// Each value goes through two-decimal rounding, e.g. x = 12.3456 is formatted
					// as "12.35" and parsed back, so the config stores 12.35.
					getConfig().set("spawn.location.x", Double.parseDouble(df.format(player.getLocation().getX())));
					getConfig().set("spawn.location.y", Double.parseDouble(df.format(player.getLocation().getY())));
					getConfig().set("spawn.location.z", Double.parseDouble(df.format(player.getLocation().getZ())));
					getConfig().set("spawn.location.yaw", Double.parseDouble(df.format(player.getLocation().getYaw())));
					getConfig().set("spawn.location.pitch",
							Double.parseDouble(df.format(player.getLocation().getPitch())));
					saveConfig();
					// The message formats the live location again with the same pattern, so it
					// shows the same rounded numbers that were saved.
					player.sendMessage(ChatColor.GREEN + "Set spawn location to " + df.format(player.getLocation().getX())
							+ "," + df.format(player.getLocation().getY()) + "," + df.format(player.getLocation().getZ())
							+ " " + df.format(player.getLocation().getYaw()) + " "
							+ df.format(player.getLocation().getPitch()));
					return true;
				}
			}
		}
		if (cmd.getName().equalsIgnoreCase("spawn")) { // If the player typed /spawn then do the following...
			if (!(sender instanceof Player)) {
				sender.sendMessage(ChatColor.RED + "The console can't execute this command");
				return true;
			} else {
				final Player player = (Player) sender;
				if (!player.hasPermission("sspawn.tp")) {
					player.sendMessage(ChatColor.RED + "You do not have permission to use this command");
					return true;
				} else {
					// The cooldown check runs before the spawn-set check; e.g. with cooldown-time
					// 30 and 12 seconds remaining, the player is told 12 seconds are left.
					if (getConfig().getBoolean("cooldown-enabled")) {
						if (spawn_cooldown_time.containsKey(player.getUniqueId())) {
							player.sendMessage(ChatColor.RED + "You haven't waited the "
									+ getConfig().getInt("cooldown-time")
									+ " seconds you have to wait to use this command again, there is still "
									+ spawn_cooldown_time.get(player.getUniqueId()) + " seconds left!");
							return true;
						}
					}
					if (getConfig().getConfigurationSection("spawn") != null) { // If spawn section exists...
						// Kept as a local because inside the anonymous runnables 'this' refers to
						// the runnable, not the plugin.
						Plugin plugin = this;
						// The branch order decides the mode: warmup then cooldown, cooldown only,
						// warmup only, or an immediate teleport. This first branch applies only
						// when the player holds neither bypass permission.
						if (getConfig().getBoolean("cooldown-enabled") && getConfig().getBoolean("wait-enabled")
								&& !player.hasPermission("sspawn.bypass.cooldown")
								&& !player.hasPermission("sspawn.bypass.warmup")) {
							// A /spawn during a running warmup restarts it, so the earlier timer stops.
							if (spawn_warmup_task.containsKey(player.getUniqueId())) {
								spawn_warmup_task.get(player.getUniqueId()).cancel();
							}
							// Stored so non-strict onMove can tell whether the player's position
							// has changed since the countdown started.
							spawn_warmup_pos.put(player.getUniqueId(), player.getLocation());
							// With wait-time 3 the player sees "3..", then "2.." and "1.." on the
							// next two runs, and the third run reaches 0 and teleports, about
							// three seconds after the command.
							spawn_warmup_time.put(player.getUniqueId(), getConfig().getInt("wait-time"));
							player.sendMessage(ChatColor.GREEN
									+ Integer.toString(spawn_warmup_time.get(player.getUniqueId())) + "..");
							// The task is stored before it is scheduled so that onMove can find
							// and cancel it from the first tick.
							spawn_warmup_task.put(player.getUniqueId(), new BukkitRunnable() {
								@Override
								public void run() {
									spawn_warmup_time.put(player.getUniqueId(),
											spawn_warmup_time.get(player.getUniqueId()) - 1);
									if (spawn_warmup_time.get(player.getUniqueId()) == 0) {
										// Removing these entries first means onMove no longer sees
										// a warmup once the teleport begins.
										spawn_warmup_time.remove(player.getUniqueId());
										spawn_warmup_task.remove(player.getUniqueId());
										player.sendMessage(ChatColor.GREEN + "Teleporting...");
										// Yaw and pitch are stored as doubles and narrowed back to
										// Float for the Location constructor.
										player.teleport(new Location(
												Bukkit.getWorld(getConfig().getString("spawn.location.world")),
												getConfig().getDouble("spawn.location.x"),
												getConfig().getDouble("spawn.location.y"),
												getConfig().getDouble("spawn.location.z"),
												new Float(getConfig().getDouble("spawn.location.yaw")),
												new Float(getConfig().getDouble("spawn.location.pitch"))));
										// The cooldown starts only when the teleport actually
										// happens, so a warmup cancelled by movement leaves no
										// cooldown behind.
										spawn_cooldown_time.put(player.getUniqueId(),
												getConfig().getInt("cooldown-time"));
										spawn_cooldown_task.put(player.getUniqueId(), new BukkitRunnable() {
											@Override
											public void run() {
												spawn_cooldown_time.put(player.getUniqueId(),
														spawn_cooldown_time.get(player.getUniqueId()) - 1);
												if (spawn_cooldown_time.get(player.getUniqueId()) == 0) {
													spawn_cooldown_time.remove(player.getUniqueId());
													spawn_cooldown_task.remove(player.getUniqueId());
													player.sendMessage(ChatColor.GREEN
															+ "You can use /spawn again now!");
													this.cancel();
												}
											}
										});
										// The first run comes after 20 ticks and then every 20
										// ticks, one second at the normal tick rate; with
										// cooldown-time 5 the entry is gone after five runs.
										spawn_cooldown_task.get(player.getUniqueId()).runTaskTimer(plugin, 20L, 20L);
										// Stops this warmup timer; otherwise its next run would
										// read the removed time entry and fail when unboxing null.
										this.cancel();
									} else {
										player.sendMessage(ChatColor.GREEN
												+ Integer.toString(spawn_warmup_time.get(player.getUniqueId())) + "..");
									}
								}
							});
							spawn_warmup_task.get(player.getUniqueId()).runTaskTimer(plugin, 20L, 20L);
							return true;
						} else if (getConfig().getBoolean("cooldown-enabled")
								&& !player.hasPermission("sspawn.bypass.cooldown")) {
							// Cooldown-only mode: teleports at once and then blocks further use
							// for cooldown-time seconds.
							player.sendMessage(ChatColor.GREEN + "Teleporting...");
							player.teleport(
									new Location(
											Bukkit.getWorld(getConfig().getString("spawn.location.world")),
											getConfig().getDouble("spawn.location.x"),
											getConfig().getDouble("spawn.location.y"),
											getConfig().getDouble("spawn.location.z"),
											new Float(getConfig().getDouble("spawn.location.yaw")),
											new Float(getConfig().getDouble("spawn.location.pitch"))));
							spawn_cooldown_time.put(player.getUniqueId(), getConfig().getInt("cooldown-time"));
							spawn_cooldown_task.put(player.getUniqueId(), new BukkitRunnable() {
								@Override
								public void run() {
									spawn_cooldown_time.put(player.getUniqueId(),
											spawn_cooldown_time.get(player.getUniqueId()) - 1);
									if (spawn_cooldown_time.get(player.getUniqueId()) == 0) {
										spawn_cooldown_time.remove(player.getUniqueId());
										spawn_cooldown_task.remove(player.getUniqueId());
										player.sendMessage(ChatColor.GREEN + "You can use /spawn again now!");
										this.cancel();
									}
								}
							});
							spawn_cooldown_task.get(player.getUniqueId()).runTaskTimer(plugin, 20L, 20L);
							return true;
						} else if (getConfig().getBoolean("wait-enabled")
								&& !player.hasPermission("sspawn.bypass.warmup")) {
							// A /spawn during a running warmup restarts it, so the earlier timer stops.
							if (spawn_warmup_task.containsKey(player.getUniqueId())) {
								spawn_warmup_task.get(player.getUniqueId()).cancel();
							}
							spawn_warmup_pos.put(player.getUniqueId(), player.getLocation());
							spawn_warmup_time.put(player.getUniqueId(), getConfig().getInt("wait-time"));
							player.sendMessage(ChatColor.GREEN
									+ Integer.toString(spawn_warmup_time.get(player.getUniqueId())) + "..");
							spawn_warmup_task.put(player.getUniqueId(), new BukkitRunnable() {
								@Override
								public void run() {
									spawn_warmup_time.put(player.getUniqueId(),
											spawn_warmup_time.get(player.getUniqueId()) - 1);
									if (spawn_warmup_time.get(player.getUniqueId()) == 0) {
										spawn_warmup_time.remove(player.getUniqueId());
										spawn_warmup_task.remove(player.getUniqueId());
										player.sendMessage(ChatColor.GREEN + "Teleporting...");
										player.teleport(new Location(
												Bukkit.getWorld(getConfig().getString("spawn.location.world")),
												getConfig().getDouble("spawn.location.x"),
												getConfig().getDouble("spawn.location.y"),
												getConfig().getDouble("spawn.location.z"),
												new Float(getConfig().getDouble("spawn.location.yaw")),
												new Float(getConfig().getDouble("spawn.location.pitch"))));
										this.cancel();
									} else {
										player.sendMessage(ChatColor.GREEN
												+ Integer.toString(spawn_warmup_time.get(player.getUniqueId())) + "..");
									}
								}
							});
							spawn_warmup_task.get(player.getUniqueId()).runTaskTimer(plugin, 20L, 20L);
							return true;
						} else {
							// Reached when neither feature applies to this player, for example
							// when both are disabled or the player holds the matching bypass
							// permission.
							player.sendMessage(ChatColor.GREEN + "Teleporting...");
							player.teleport(
									new Location(Bukkit.getWorld(getConfig().getString("spawn.location.world")),
											getConfig().getDouble("spawn.location.x"),
											getConfig().getDouble("spawn.location.y"),
											getConfig().getDouble("spawn.location.z"),
											new Float(getConfig().getDouble("spawn.location.yaw")),
											new Float(getConfig().getDouble("spawn.location.pitch"))));
							return true;
						}

					} else {
						// Shown when the config has no spawn section, i.e. before /setspawn has
						// run.
						player.sendMessage(ChatColor.RED + "Spawn has not been set yet!");
					}
					return true;
				}
			}
		}
		// Commands other than setspawn and spawn also return true.
		return true;
	}

	@EventHandler
	public void onMove(PlayerMoveEvent e) {
		Player player = e.getPlayer();
		// Players with this permission keep their warmup however they move.
		if (!player.hasPermission("sspawn.bypass.movement")) {
			if (getConfig().getBoolean("cancel-on-move")) {
				// Strict mode cancels on any move event, which Bukkit also fires when the player
				// only turns their head.
				if (getConfig().getBoolean("strict-on-move")) {
					if (spawn_warmup_task.containsKey(player.getUniqueId())) {
						spawn_warmup_pos.remove(player.getUniqueId());
						player.sendMessage(ChatColor.RED + "Teleportation cancelled, as you have moved!");
						// The task is fetched and cancelled before its map entry is removed, since
						// the lookup needs the key.
						spawn_warmup_task.get(player.getUniqueId()).cancel();
						spawn_warmup_task.remove(player.getUniqueId());
						spawn_warmup_time.remove(player.getUniqueId());
					}
				} else {
					if (spawn_warmup_task.containsKey(player.getUniqueId())) {
						if (spawn_warmup_pos.containsKey(player.getUniqueId())) {
							// Only position changes cancel; looking around does not
							if (spawn_warmup_pos.get(player.getUniqueId()).getX() != player.getLocation().getX()
									|| spawn_warmup_pos.get(player.getUniqueId()).getY() != player.getLocation()
											.getY()
									|| spawn_warmup_pos.get(player.getUniqueId()).getZ() != player.getLocation()
											.getZ()) {
								spawn_warmup_pos.remove(player.getUniqueId());
								player.sendMessage(ChatColor.RED + "Teleportation cancelled, as you have moved!");
								spawn_warmup_task.get(player.getUniqueId()).cancel();
								spawn_warmup_task.remove(player.getUniqueId());
								spawn_warmup_time.remove(player.getUniqueId());
							}
						}
					}
				}
			}
		}
	}
}
