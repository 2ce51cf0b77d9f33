// Stand-in for the Bukkit/Paper server API, no part of the plug-in.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;

public class ServicesManager {

    private record Registration(Class<?> service, Object provider, ServicePriority priority) {
    }

    private final List<Registration> registrations = new ArrayList<>();

    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        registrations.add(new Registration(service, provider, priority));
    }

    /** The provider with the highest priority; the earliest of equals; null when none. */
    public synchronized <T> T load(Class<T> service) {
        Registration best = null;
        for (Registration r : registrations) {
            if (r.service == service && (best == null || r.priority.compareTo(best.priority) > 0)) best = r;
        }
        return best == null ? null : service.cast(best.provider);
    }

    public synchronized void unregister(Object provider) {
        registrations.removeIf(r -> r.provider == provider);
    }
}
