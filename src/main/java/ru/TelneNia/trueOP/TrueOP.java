/*
 * Enforces a configured list of operator accounts on a Bukkit server, with an optional per-player
 * IP lock and per-player password. config.yml is parsed into three in-memory collections keyed by
 * lowercase player name. On each join the player is logged, then checked against the IP lock,
 * which bans the IP and kicks on a mismatch, and only then granted or stripped of operator status.
 * The trueop command lets listed players save an IP lock or password and verify a password for the
 * current session, while reload re-reads the config and reapplies operator status to everyone
 * online. Join and detection records are appended to two YAML files in the data folder.
 */
package ru.TelneNia.trueOP;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class TrueOP extends JavaPlugin implements Listener {

    /**
     * Lowercased names from allowed-op-players with blank entries skipped, so every lookup must
     * lowercase with Locale.ROOT as well.
     */
    private final Set<String> allowedOps = new HashSet<>();
    /**
     * Lowercased name to expected IP text; only values that are non-blank after trimming are kept,
     * so having a key means a lock applies.
     */
    private final Map<String, String> ipLocks = new LinkedHashMap<>();
    /**
     * Lowercased name to raw password text; blank values are dropped, so having a key is what
     * makes a password required.
     */
    private final Map<String, String> passwords = new LinkedHashMap<>();
    /**
     * UUIDs that entered the correct password this session; cleared on join but not on reload.
     */
    private final Set<UUID> passwordVerified = new HashSet<>();
    /**
     * Set to null when initialisation fails, which makes the matching log method skip writing.
     */
    private Path joinLogFile;
    private Path banLogFile;
    /**
     * Stays null until loadTextConfig runs; getText then returns its fallback.
     */
    private YamlConfiguration textConfig;

    @Override
    public void onEnable() {
        try {
            // The data folder must exist before any file is written; on failure the plugin
            // disables itself and returns before registering anything.
            Files.createDirectories(getDataFolder().toPath());
        } catch (IOException e) {
            getLogger().severe("Could not create plugin data folder: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        saveDefaultConfig();
        // With replace set to false an edited copy is kept; the exception means the jar lacks the
        // resource, so a minimal file with only ban-message is written instead.
        try {
            saveResource("text_config.yml", false);
        } catch (IllegalArgumentException e) {
            getLogger().warning("text_config.yml is missing from the plugin jar; creating a default file.");
            writeDefaultTextConfig();
        }
        try {
            reloadAllowedOps();
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to load config.yml", e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Log files and texts are prepared before events are registered, so the first join already
        // finds them.
        initializeLogFile();
        initializeBanLogFile();
        loadTextConfig();

        getServer().getPluginManager().registerEvents(this, this);

        // getCommand returns null when plugin.yml does not declare the command; this class serves
        // as both executor and tab completer.
        if (getCommand("trueop") != null) {
            getCommand("trueop").setExecutor(this);
            getCommand("trueop").setTabCompleter(this);
        } else {
            getLogger().warning("Command trueop is not defined in plugin.yml");
        }

        getLogger().info("TrueOP enabled. Allowed OP count: " + allowedOps.size());
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Clearing verification first forces the password to be entered again on every login.
        passwordVerified.remove(player.getUniqueId());
        logJoin(player);
        // A kicked player skips the op check, but logJoin has already recorded the visit.
        if (handleIpProtection(player)) {
            return;
        }
        applyOpState(player);
    }

    /**
     * Re-reads config.yml from disk and rebuilds all three collections from scratch, so names
     * removed from the file lose their access, lock and password.
     */
    private void reloadAllowedOps() {
        reloadConfig();
        allowedOps.clear();
        ipLocks.clear();
        passwords.clear();
        List<String> names = getConfig().getStringList("allowed-op-players");
        for (String name : names) {
            if (name == null || name.isBlank()) {
                continue;
            }
            allowedOps.add(name.toLowerCase(Locale.ROOT));
        }
        ConfigurationSection ipSection = getConfig().getConfigurationSection("security.ip-lock");
        if (ipSection != null) {
            for (String name : ipSection.getKeys(false)) {
                // The IP is trimmed but the password below is not; both keys are lowercased, so
                // "ABC" and "abc" collide and the later key wins.
                String ip = ipSection.getString(name, "").trim();
                if (!ip.isEmpty()) {
                    ipLocks.put(name.toLowerCase(Locale.ROOT), ip);
                }
            }
        }
        ConfigurationSection passwordSection = getConfig().getConfigurationSection("security.passwords");
        if (passwordSection != null) {
            for (String name : passwordSection.getKeys(false)) {
                String pass = passwordSection.getString(name, "");
                if (pass.isBlank()) {
                    continue;
                }
                passwords.put(name.toLowerCase(Locale.ROOT), pass);
            }
        }
    }

    private void loadTextConfig() {
        Path textConfigPath = getDataFolder().toPath().resolve("text_config.yml");
        // Recreates the file if it was deleted after enable.
        if (Files.notExists(textConfigPath)) {
            writeDefaultTextConfig();
        }
        textConfig = YamlConfiguration.loadConfiguration(textConfigPath.toFile());
    }

    private void writeDefaultTextConfig() {
        Path path = getDataFolder().toPath().resolve("text_config.yml");
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("ban-message", "&cYou are banned by TrueOP IP protection.");
        try {
            Files.createDirectories(path.getParent());
            yaml.save(path.toFile());
        } catch (IOException e) {
            getLogger().severe("Could not write default text_config.yml: " + e.getMessage());
        }
    }

    /**
     * Creates log.yml with an empty joins list only when absent; an existing file is left
     * untouched.
     */
    private void initializeLogFile() {
        try {
            Files.createDirectories(getDataFolder().toPath());
            joinLogFile = getDataFolder().toPath().resolve("log.yml");
            if (Files.notExists(joinLogFile)) {
                Files.createFile(joinLogFile);
                YamlConfiguration yaml = new YamlConfiguration();
                yaml.set("joins", new ArrayList<>());
                yaml.save(joinLogFile.toFile());
            }
        } catch (IOException e) {
            getLogger().severe("Failed to initialize log file: " + e.getMessage());
            joinLogFile = null;
        }
    }

    /**
     * Same pattern as the join log, for ban_log.yml with a detections list.
     */
    private void initializeBanLogFile() {
        try {
            Files.createDirectories(getDataFolder().toPath());
            banLogFile = getDataFolder().toPath().resolve("ban_log.yml");
            if (Files.notExists(banLogFile)) {
                Files.createFile(banLogFile);
                YamlConfiguration yaml = new YamlConfiguration();
                yaml.set("detections", new ArrayList<>());
                yaml.save(banLogFile.toFile());
            }
        } catch (IOException e) {
            getLogger().severe("Failed to initialize ban log file: " + e.getMessage());
            banLogFile = null;
        }
    }

    /**
     * Grants op when the player is listed and either has no password or is verified; revokes and
     * logs when the player is op but unlisted or still owes a password. For example, a listed
     * player with a password who is op but unverified is logged and deopped, while the same player
     * without op is left as is.
     */
    private void applyOpState(Player player) {
        String nameKey = player.getName().toLowerCase(Locale.ROOT);
        boolean shouldHaveOp = allowedOps.contains(nameKey);
        boolean currentlyOp = player.isOp();
        boolean needsPassword = passwords.containsKey(nameKey);
        boolean isVerified = passwordVerified.contains(player.getUniqueId());

        if (shouldHaveOp && (!needsPassword || isVerified) && !currentlyOp) {
            player.setOp(true);
            return;
        }

        if ((!shouldHaveOp || (needsPassword && !isVerified)) && currentlyOp) {
            logUnauthorizedOp(player);
            player.setOp(false);
        }
    }

    /**
     * Returns true only when the player was banned and kicked; players with no lock pass
     * untouched. The match is an exact string comparison with the host address.
     */
    private boolean handleIpProtection(Player player) {
        String nameKey = player.getName().toLowerCase(Locale.ROOT);
        String expectedIp = ipLocks.get(nameKey);
        if (expectedIp == null || expectedIp.isBlank()) {
            return false;
        }

        String currentIp = getPlayerIp(player);
        if (expectedIp.equals(currentIp)) {
            return false;
        }

        logUnauthorizedOp(player);
        // The console ban targets the current IP, not the account; the kick text comes from
        // text_config.yml with & turned into colour codes.
        getServer().dispatchCommand(getServer().getConsoleSender(), "ban-ip " + currentIp + " TrueOP IP protection");
        player.kickPlayer(colorize(getText("ban-message", "&cAccess denied by TrueOP security.")));
        return true;
    }

    /**
     * Records only the first join per UUID, re-reading the whole file and scanning every entry on
     * each join.
     */
    private void logJoin(Player player) {
        if (joinLogFile == null) {
            return;
        }
        String ip = getPlayerIp(player);

        try {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(joinLogFile.toFile());
            // Copied into a mutable list because the result is appended to before saving.
            List<Map<?, ?>> joins = new ArrayList<>(yaml.getMapList("joins"));
            String uuid = player.getUniqueId().toString();

            for (Map<?, ?> joinEntry : joins) {
                Object existingUuid = joinEntry.get("uuid");
                if (existingUuid != null && uuid.equals(existingUuid.toString())) {
                    return; // Don't duplicate joins for same player.
                }
            }

            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", player.getName());
            entry.put("uuid", uuid);
            entry.put("ip", ip);
            joins.add(entry);
            yaml.set("joins", joins);
            yaml.save(joinLogFile.toFile());
        } catch (IOException e) {
            getLogger().warning("Failed to write join log for " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Unlike joins, every call appends a new record, so repeated revocations produce repeated
     * entries.
     */
    private void logUnauthorizedOp(Player player) {
        if (banLogFile == null) {
            return;
        }
        try {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(banLogFile.toFile());
            List<Map<?, ?>> detections = new ArrayList<>(yaml.getMapList("detections"));

            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", player.getName());
            entry.put("uuid", player.getUniqueId().toString());
            entry.put("ip", getPlayerIp(player));
            detections.add(entry);

            yaml.set("detections", detections);
            yaml.save(banLogFile.toFile());
        } catch (IOException e) {
            getLogger().warning("Failed to write ban log for " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Returns "unknown" when no address is available; that text is then what gets compared, logged
     * and banned.
     */
    private String getPlayerIp(Player player) {
        InetSocketAddress address = player.getAddress();
        if (address == null || address.getAddress() == null) {
            return "unknown";
        }
        return address.getAddress().getHostAddress();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("trueop.reload")) {
                sender.sendMessage("No permission.");
                return true;
            }
            reloadAllowedOps();
            // Reapplies op status to everyone online so config edits take effect at once; verified
            // UUIDs are kept, so verified players stay op if still listed.
            for (Player onlinePlayer : getServer().getOnlinePlayers()) {
                applyOpState(onlinePlayer);
            }
            sender.sendMessage("TrueOP config reloaded.");
            return true;
        }

        if (sender instanceof Player player) {
            String playerNameKey = player.getName().toLowerCase(Locale.ROOT);
            // Every remaining subcommand, including the usage text, requires the sender to be on
            // the allowed list.
            if (!allowedOps.contains(playerNameKey)) {
                player.sendMessage("You are not in the allowed OP list.");
                return true;
            }

            if (args.length == 2 && args[0].equalsIgnoreCase("add") && args[1].equalsIgnoreCase("ip")) {
                // When a password exists, the IP lock can only be changed after verifying this
                // session.
                if (passwords.containsKey(playerNameKey) && !passwordVerified.contains(player.getUniqueId())) {
                    player.sendMessage("Enter your current password with /" + label + " passw <password> first.");
                    return true;
                }
                String currentIp = getPlayerIp(player);
                // Stored under the name as typed; saving then reloading makes reloadAllowedOps
                // pick it up lowercased.
                getConfig().set("security.ip-lock." + player.getName(), currentIp);
                saveConfig();
                reloadAllowedOps();
                player.sendMessage("Your IP lock has been saved: " + currentIp);
                return true;
            }

            if (args.length == 3 && args[0].equalsIgnoreCase("add") && args[1].equalsIgnoreCase("passw")) {
                String existingPassword = passwords.get(playerNameKey);
                // A first password can be set without verification, but replacing one requires it.
                // applyOpState is not called here, so the new requirement affects op status at the
                // next join, reload or verification.
                if (existingPassword != null && !existingPassword.isBlank()
                        && !passwordVerified.contains(player.getUniqueId())) {
                    player.sendMessage("Enter your current password with /" + label + " passw <password> first.");
                    return true;
                }
                String password = args[2];
                getConfig().set("security.passwords." + player.getName(), password);
                saveConfig();
                reloadAllowedOps();
                player.sendMessage("Your password has been saved.");
                return true;
            }

            if (args.length == 2 && args[0].equalsIgnoreCase("passw")) {
                String savedPassword = passwords.get(playerNameKey);
                if (savedPassword == null || savedPassword.isBlank()) {
                    player.sendMessage("Password protection is not enabled for your account.");
                    return true;
                }
                // MessageDigest.isEqual compares the UTF-8 bytes of both strings, and any length
                // difference fails.
                if (!MessageDigest.isEqual(savedPassword.getBytes(StandardCharsets.UTF_8),
                        args[1].getBytes(StandardCharsets.UTF_8))) {
                    player.sendMessage("Wrong password.");
                    return true;
                }
                // Marking the UUID verified before applyOpState is what lets the grant branch
                // fire.
                passwordVerified.add(player.getUniqueId());
                applyOpState(player);
                player.sendMessage("Password accepted. OP access restored.");
                return true;
            }

            // Any unmatched argument pattern from a listed player falls through to this usage
            // list.
            sender.sendMessage("Usage: /" + label + " reload");
            sender.sendMessage("Usage: /" + label + " add ip");
            sender.sendMessage("Usage: /" + label + " add passw <password>");
            sender.sendMessage("Usage: /" + label + " passw <password>");
            return true;
        }

        // Non-player senders can only use reload.
        sender.sendMessage("Only players can use this subcommand.");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Options are filtered by case-insensitive prefix; for example "P" yields only "passw",
        // and an empty argument yields all three.
        if (args.length == 1) {
            List<String> options = List.of("reload", "add", "passw");
            String input = args[0].toLowerCase(Locale.ROOT);
            List<String> result = new ArrayList<>();
            for (String option : options) {
                if (option.startsWith(input)) {
                    result.add(option);
                }
            }
            return result;
        }

        // Second-level suggestions are only offered after "add".
        if (args.length == 2 && args[0].equalsIgnoreCase("add")) {
            List<String> options = List.of("ip", "passw");
            String input = args[1].toLowerCase(Locale.ROOT);
            List<String> result = new ArrayList<>();
            for (String option : options) {
                if (option.startsWith(input)) {
                    result.add(option);
                }
            }
            return result;
        }

        // An empty list rather than null offers no suggestions instead of the server's default
        // player names.
        return List.of();
    }

    private String getText(String key, String fallback) {
        if (textConfig == null) {
            return fallback;
        }
        return textConfig.getString(key, fallback);
    }

    /**
     * Every &, even a literal one, becomes the section sign used by legacy colour codes.
     */
    private String colorize(String input) {
        return input.replace("&", "§");
    }

    @Override
    public void onDisable() {
        getLogger().info("TrueOP disabled.");
    }
}
