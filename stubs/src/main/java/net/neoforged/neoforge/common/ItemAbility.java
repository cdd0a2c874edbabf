// Stand-in for NeoForge's ItemAbility: only the members that the mod calls.
package net.neoforged.neoforge.common;

/** Something a tool can do, by name; one instance per name. */
public class ItemAbility {
    private static final java.util.Map<String, ItemAbility> ALLE = new java.util.concurrent.ConcurrentHashMap<>();
    private final String name;

    private ItemAbility(String name) {
        this.name = name;
    }

    public static ItemAbility get(String name) {
        return ALLE.computeIfAbsent(name, ItemAbility::new);
    }

    public String name() { return name; }
}
