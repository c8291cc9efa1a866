// Stand-in for the server API: a player or the console, which holds every permission.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    default boolean hasPermission(String permission) {
        return true;
    }
}
