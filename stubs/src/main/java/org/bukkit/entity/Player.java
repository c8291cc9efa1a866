// Stand-in for the server API: an online player. His op state is the server's.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final InetSocketAddress address;

    public Player(Server server, String name, InetSocketAddress address) {
        this.server = server;
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    /** As in offline mode: one name, one uuid. */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public boolean isOp() {
        return server.getOperators().contains(name.toLowerCase(Locale.ROOT));
    }

    public void setOp(boolean op) {
        server.getOperators().remove(name.toLowerCase(Locale.ROOT));
        if (op) {
            server.getOperators().add(name.toLowerCase(Locale.ROOT));
        }
    }

    public void kickPlayer(String message) {
        // No kick or quit event is fired, unlike Bukkit.
        server.getOnlinePlayers().remove(this);
        server.print(name + " was kicked: " + message);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    /** Ops hold every permission. */
    @Override
    public boolean hasPermission(String permission) {
        // A non-op holds none, not even permissions that Bukkit grants everyone by default.
        return isOp();
    }
}
