// Stand-in for Bukkit's JavaPlugin; the example server calls init.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private File configFile;
    private FileConfiguration config;

    public final void init(Server server, File dataFolder, Map<?, ?> description) {
        this.server = server;
        configFile = new File(dataFolder, "config.yml");
        ((Map<?, ?>) description.get("commands")).keySet().forEach(name -> commands.put((String) name, new PluginCommand()));
    }

    public void onEnable() {}
    public Server getServer() { return server; }
    /**
     * Bukkit returns a PluginLogger instead.
     */
    public Logger getLogger() { return Logger.getLogger(getClass().getSimpleName()); }
    public PluginCommand getCommand(String name) { return commands.get(name); }

    /**
     * Also loads the config, whereas Bukkit's version only copies the file.
     */
    public void saveDefaultConfig() {
        try {
            configFile.getParentFile().mkdirs();
            if (!configFile.exists()) Files.copy(getClass().getResourceAsStream("/config.yml"), configFile.toPath());
            config = new FileConfiguration(new Yaml().load(Files.readString(configFile.toPath())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Null before saveDefaultConfig runs, whereas Bukkit loads it on the first call.
     */
    public FileConfiguration getConfig() { return config; }
}
