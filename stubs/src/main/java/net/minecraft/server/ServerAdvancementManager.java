// Stand-in for Minecraft's ServerAdvancementManager: only the members that the mod calls.
package net.minecraft.server;

/** The advancements the server knows, by id. */
public class ServerAdvancementManager {
    private final java.util.Map<net.minecraft.resources.Identifier, net.minecraft.advancements.AdvancementHolder> advancements =
            new java.util.LinkedHashMap<>();

    public net.minecraft.advancements.AdvancementHolder get(net.minecraft.resources.Identifier id) {
        return advancements.get(id);
    }

    public java.util.Collection<net.minecraft.advancements.AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }

    /** Makes an advancement known. */
    public void add(net.minecraft.advancements.AdvancementHolder holder) {
        advancements.put(holder.id(), holder);
    }
}
