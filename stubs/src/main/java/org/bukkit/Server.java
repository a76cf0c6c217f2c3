package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Minecraft server: loads the plug-in that plugin.yml names, runs its tasks at 20 ticks a
 * second, and takes console lines (join, NAME /COMMAND, /COMMAND, move, wait) from standard input.
 */
public class Server {
	private final PrintStream out;
	private final World world = new World("world");
	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, Player> players = new HashMap<>();
	private final Map<BukkitRunnable, long[]> tasks = new LinkedHashMap<>();
	private final Map<?, ?> commands;
	private final JavaPlugin plugin;
	private long ticks;

	public Server(File folder, PrintStream out) throws ReflectiveOperationException {
		this.out = out;
		Bukkit.setServer(this);
		Map<?, ?> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
		commands = (Map<?, ?>) description.get("commands");
		// Unlike Bukkit, which loads every plug-in jar in the plugins folder, this stub creates
		// only the main class named in plugin.yml on the class path.
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(new File(folder, "plugins/" + description.get("name")));
		plugin.onEnable();
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."), System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			server.line(line);
		}
		server.plugin.onDisable();
	}

	/** Runs one console line. */
	public void line(String line) throws ReflectiveOperationException {
		String[] words = line.trim().split("\\s+");
		if (words[0].equals("join")) {
			players.put(words[1], new Player(this, words[1], Arrays.asList(words).subList(2, words.length),
					new Location(world, 0, 64, 0, 0, 0)));
		} else if (words[0].equals("move")) {
			Player player = players.get(words[1]);
			Location from = player.getLocation();
			player.teleport(new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
					Double.parseDouble(words[4]), words.length > 5 ? Float.parseFloat(words[5]) : from.getYaw(),
					words.length > 6 ? Float.parseFloat(words[6]) : from.getPitch()));
			pluginManager.callEvent(new PlayerMoveEvent(player));
		} else if (words[0].equals("wait")) {
			for (long tick = Math.round(Double.parseDouble(words[1]) * 20); tick > 0; tick--) {
				tick();
			}
		} else if (words[0].startsWith("/")) {
			command(message -> print("[CONSOLE] " + message), words, 0);
		} else if (players.containsKey(words[0]) && words.length > 1) {
			command(players.get(words[0]), words, 1);
		} else {
			print("Unknown line: " + line);
		}
	}

	private void command(CommandSender sender, String[] words, int at) {
		String name = words[at].substring(1);
		if (commands.containsKey(name)) {
			// The result of onCommand is dropped here, whereas Bukkit sends the command's usage
			// from plugin.yml when it returns false.
			plugin.onCommand(sender, new Command(name), name, Arrays.copyOfRange(words, at + 1, words.length));
		} else {
			print("Unknown command: " + name);
		}
	}

	private void tick() {
		ticks++;
		for (Map.Entry<BukkitRunnable, long[]> task : new ArrayList<>(tasks.entrySet())) {
			if (tasks.containsKey(task.getKey()) && task.getValue()[0] <= ticks) {
				task.getValue()[0] += task.getValue()[1];
				task.getKey().run();
			}
		}
	}

	public void schedule(BukkitRunnable task, long delay, long period) {
		tasks.put(task, new long[] { ticks + delay, period });
	}

	public void cancel(BukkitRunnable task) {
		tasks.remove(task);
	}

	/** Prints a line on the console, without colour codes. */
	public void print(String line) {
		out.println(line.replaceAll("\u00a7.", ""));
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public World getWorld(String name) {
		return world.getName().equals(name) ? world : null;
	}
}
