// Stand-in for a Minecraft server with a Vault economy, to start the plug-in and type at it.
package server;

import java.io.File;
import java.util.*;
import java.util.function.Consumer;

import net.milkbowl.vault.economy.*;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class ExampleServer {
    final class OnlinePlayer implements Player, PlayerInventory {
        private final String name;
        private final List<ItemStack> rest = new ArrayList<>();
        private ItemStack hand;
        private long cents;

        OnlinePlayer(String name) { this.name = name; }
        /**
         * Hashes the bare name, whereas offline-mode servers hash "OfflinePlayer:" plus the name.
         */
        public UUID getUniqueId() { return UUID.nameUUIDFromBytes(name.getBytes()); }
        public PlayerInventory getInventory() { return this; }
        public void sendMessage(String message) { say(message); }
        public ItemStack getItemInMainHand() { return hand == null ? new ItemStack(Material.AIR, 0) : hand; }
        public void setItemInMainHand(ItemStack item) { hand = item; }
        /**
         * Never full and never merges stacks, whereas Bukkit merges and returns what didn't fit.
         */
        public HashMap<Integer, ItemStack> addItem(ItemStack... items) { rest.addAll(List.of(items)); return new HashMap<>(); }
    }

    public final JavaPlugin plugin;
    private final Consumer<String> out;
    private final Map<String, OnlinePlayer> players = new HashMap<>();
    private OnlinePlayer player;

    private final Economy economy = new Economy() {
        public boolean has(OfflinePlayer p, double amount) { return ((OnlinePlayer) p).cents >= Math.round(amount * 100); }
        public EconomyResponse withdrawPlayer(OfflinePlayer p, double amount) {
            return has(p, amount) ? depositPlayer(p, -amount) : new EconomyResponse(0, 0, EconomyResponse.ResponseType.FAILURE, null);
        }
        public EconomyResponse depositPlayer(OfflinePlayer p, double amount) {
            ((OnlinePlayer) p).cents += Math.round(amount * 100);
            return new EconomyResponse(amount, 0, EconomyResponse.ResponseType.SUCCESS, null);
        }
    };

    public ExampleServer(File dataFolder, Consumer<String> out) throws Exception {
        this.out = out;
        Map<?, ?> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        ServicesManager services = new ServicesManager() {
            // Hands back the economy for Economy.class with no registration, whereas Bukkit
            // returns the highest-priority registered provider.
            public <T> T load(Class<T> service) { return service.isInstance(economy) ? service.cast(economy) : null; }
        };
        plugin.init(() -> services, dataFolder, description);
        plugin.onEnable();
        run("as Steve");
    }

    private void say(String message) { out.accept(message.replaceAll("§.", "")); }

    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "as" -> player = players.computeIfAbsent(words[1], OnlinePlayer::new);
                case "give" -> economy.depositPlayer(player, Double.parseDouble(words[1]));
                case "hold" -> player.hand =
                        new ItemStack(Material.valueOf(words[1].toUpperCase(Locale.ROOT)), Integer.parseInt(words[2]));
                case "tab" -> dispatch(player, line.replaceFirst("^\\s*tab\\s+/?", ""), true);
                default -> dispatch(line.startsWith("/") ? player : this::say, line.trim().replaceFirst("^/", ""), false);
            }
        } catch (RuntimeException e) {
            out.accept("Bad input: " + e);
        }
        out.accept(String.format(Locale.ROOT, "[%s] balance=$%.2f hand=%s inventory=%s", player.name,
                player.cents / 100.0, player.getItemInMainHand(), player.rest));
    }

    private void dispatch(CommandSender sender, String text, boolean tab) {
        String[] parts = text.split(" ", tab ? -1 : 0);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = plugin.getCommand(parts[0]);
        // When executing, the boolean result is ignored, whereas Bukkit sends the usage message,
        // if any, on false.
        if (command == null) out.accept("Unknown command.");
        else if (!tab) command.getExecutor().onCommand(sender, command, parts[0], args);
        else out.accept(String.join(", ", command.getTabCompleter().onTabComplete(sender, command, parts[0], args).stream()
                .filter(s -> s.startsWith(parts[parts.length - 1])).toList()));
    }

    public static void main(String[] args) throws Exception {
        ExampleServer server = new ExampleServer(new File("plugins/EmeraldStandard"), System.out::println);
        for (Scanner in = new Scanner(System.in); in.hasNextLine(); ) server.run(in.nextLine());
    }
}
