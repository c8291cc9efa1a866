// Stand-in for the server API: a command that a plug-in declares in its plugin.yml.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class Command {
    private JavaPlugin executor;
    private JavaPlugin completer;

    public void setExecutor(JavaPlugin executor) {
        this.executor = executor;
    }

    public void setTabCompleter(JavaPlugin completer) {
        this.completer = completer;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        // With no executor this returns false, while Bukkit's PluginCommand calls its owning
        // plug-in.
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
