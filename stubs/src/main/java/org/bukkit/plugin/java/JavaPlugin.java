package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Stand-in for the Bukkit API: a plug-in's main class, with its config.yml in its data folder. */
public abstract class JavaPlugin implements Plugin {
	private File configFile;
	private Map<String, Object> values;

	/** Called by the stand-in server when it loads the plug-in, before onEnable. */
	public void init(File dataFolder) {
		configFile = new File(dataFolder, "config.yml");
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	/**
	 * Unlike Bukkit, which uses the bundled config.yml as defaults for missing keys, this stub
	 * returns only the file's values.
	 */
	public ConfigurationSection getConfig() {
		if (values == null) {
			try (FileReader reader = new FileReader(configFile)) {
				values = new Yaml().load(reader);
			} catch (IOException e) {
				// No config.yml yet: the config starts empty.
			}
			if (values == null) {
				values = new LinkedHashMap<>();
			}
		}
		return new ConfigurationSection(values);
	}

	public void saveConfig() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		configFile.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(configFile)) {
			new Yaml(options).dump(values, writer);
		} catch (IOException e) {
			// Bukkit logs a failed save; this stub throws.
			throw new UncheckedIOException(e);
		}
	}

	public void saveDefaultConfig() {
		if (!configFile.exists()) {
			configFile.getParentFile().mkdirs();
			try (InputStream bundled = getClass().getResourceAsStream("/config.yml")) {
				Files.copy(bundled, configFile.toPath());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
