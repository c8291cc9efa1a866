// Stand-in for the server API: enables and disables the plug-in and hands events to its listeners.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private JavaPlugin enabled;

    public void enablePlugin(JavaPlugin plugin) {
        enabled = plugin;
        plugin.onEnable();
    }

    public boolean isPluginEnabled(JavaPlugin plugin) {
        return plugin == enabled;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are scanned, while Bukkit also registers private handlers.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.put(method, listener);
            }
        }
    }

    public void callEvent(Object event) {
        handlers.forEach((method, listener) -> {
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(listener, event);
                } catch (ReflectiveOperationException e) {
                    // A handler's exception reaches the caller, while Bukkit logs it and goes on.
                    throw new IllegalStateException(e.getCause());
                }
            }
        });
    }

    /** Drops the listeners: the host loads one plug-in. */
    public void disablePlugin(JavaPlugin plugin) {
        if (plugin != enabled) {
            return;
        }
        enabled = null;
        handlers.clear();
        plugin.onDisable();
    }
}
