// Stand-in for a Spigot server: loads the plugins in ./plugins by their plugin.yml, enables them, and reads
// console lines: "stop", "login <uuid> <ip>", a command line ending in a Tab for its completions, or a command.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs plugins in one process with no players, so getOnlinePlayers always gives an empty list and
 * getOnlineMode always gives true, where Spigot reports its connected players and its configured
 * online mode.
 */
public class SpigotServer implements Server, PluginManager, BukkitScheduler {

    /** The console has every permission and prints what it is sent. */
    public static final CommandSender CONSOLE = new CommandSender() {
        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            System.out.println(ChatColor.stripColor(message));
        }
    };

    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<Listener, Plugin> listeners = Collections.synchronizedMap(new LinkedHashMap<>());
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor(SpigotServer::daemon);
    private final ExecutorService asyncThreads = Executors.newCachedThreadPool(SpigotServer::daemon);

    public SpigotServer() {
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        SpigotServer server = new SpigotServer();
        File pluginsFolder = new File("plugins");
        pluginsFolder.mkdirs();
        File[] jars = pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"));
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                server.loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, SpigotServer.class.getClassLoader()), pluginsFolder);
            } catch (Exception e) {
                System.out.println("[SEVERE] Could not load " + jar + ": " + e);
            }
        }
        System.out.println("[INFO] Done. Type \"stop\" to end.");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
            try {
                if (line.endsWith("\t")) {
                    System.out.println(String.join(" ", server.tabComplete(CONSOLE, line.substring(0, line.length() - 1))));
                } else if (line.startsWith("login ")) {
                    String[] words = line.trim().split(" +");
                    System.out.println(server.login(UUID.fromString(words[1]), words[2]));
                } else if (!line.isBlank()) {
                    server.dispatchCommand(CONSOLE, line.trim());
                }
            } catch (Exception e) {
                System.out.println("[SEVERE] " + e);
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Loads the plugin whose plugin.yml the class loader holds, with the data folder pluginsFolder/name, and enables it. */
    public JavaPlugin loadPlugin(ClassLoader loader, File pluginsFolder) throws Exception {
        PluginDescriptionFile description;
        try (InputStream stream = loader.getResourceAsStream("plugin.yml")) {
            if (stream == null) {
                throw new IllegalArgumentException("no plugin.yml");
            }
            description = new PluginDescriptionFile(stream);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()), loader);
        plugins.add(plugin);
        plugin.getLogger().info("Enabling " + description.getName() + " v" + description.getVersion());
        plugin.setEnabled(true);
        return plugin;
    }

    /** Disables every enabled plugin, the last loaded first. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            disablePlugin(plugins.get(i));
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getName(), e);
        }
        // Only the plugin's listeners are dropped here, whereas Spigot's disablePlugin also
        // cancels the plugin's scheduled tasks, which in this stub keep running.
        listeners.values().removeIf(plugin::equals);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // No check that the plugin is enabled, unlike Spigot, which throws
        // IllegalPluginAccessException for a disabled one, and callEvent ignores priority and
        // ignoreCancelled, calling handlers in registration order.
        listeners.put(listener, plugin);
    }

    /** Hands the event to every @EventHandler method of the registered listeners that takes its type. */
    public void callEvent(Object event) throws Exception {
        List<Listener> registered;
        synchronized (listeners) {
            registered = new ArrayList<>(listeners.keySet());
        }
        for (Listener listener : registered) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }

    /** A player connecting: fires AsyncPlayerPreLoginEvent off the calling thread, then tells the result. */
    public String login(UUID uniqueId, String address) throws Exception {
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(InetAddress.getByName(address), uniqueId);
        asyncThreads.submit(() -> {
            callEvent(event);
            return null;
        }).get();
        if (event.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return "allowed";
        }
        return "kicked: " + ChatColor.stripColor(event.getKickMessage());
    }

    /** Runs a command line; a false return sends the command's usage. */
    public void dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = findCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command");
            return;
        }
        // The sender's permission for the command is not tested here, unlike Spigot, which checks
        // it before calling the executor.
        if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(command.getUsage().replace("<command>", words[0]));
        }
    }

    /** The completions of a command line's last word; a trailing space makes an empty last word. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = findCommand(words[0]);
        if (command == null || command.getTabCompleter() == null) {
            return Collections.emptyList();
        }
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private PluginCommand findCommand(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label.toLowerCase());
            if (plugin.isEnabled() && command != null) {
                return command;
            }
        }
        return null;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // The plugin argument is ignored and the returned task has nothing to cancel, whereas
        // Spigot rejects a disabled plugin with IllegalPluginAccessException and runs the task on
        // the next server tick.
        mainThread.execute(task);
        return new BukkitTask() {
        };
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        asyncThreads.execute(task);
        return new BukkitTask() {
        };
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.emptyList();
    }

    @Override
    public boolean getOnlineMode() {
        return true;
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public String getName() {
        return "Spigot stand-in";
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    }
}
