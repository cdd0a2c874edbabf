// Stand-in for NeoForge's SoundAction: a named kind of sound a fluid can make.
package net.neoforged.neoforge.common;

public record SoundAction(String name) {
    private static final java.util.Map<String, SoundAction> ACTIONS = new java.util.concurrent.ConcurrentHashMap<>();

    public static SoundAction get(String name) {
        return ACTIONS.computeIfAbsent(name, SoundAction::new);
    }
}
