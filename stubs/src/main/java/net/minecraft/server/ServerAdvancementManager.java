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

    /**
     * Loads the data packs' advancements, as the game does when the server starts: each
     * {@code data/<namespace>/advancement/<path>.json} is the advancement {@code <namespace>:<path>}
     * with the criteria named in its {@code criteria}.
     */
    public void load(net.minecraft.server.packs.resources.ResourceManager resources) {
        // Only each file's criterion names are read; unlike the game, parents, display, rewards
        // and requirements are dropped.
        for (var file : resources.jsonFiles("advancement").entrySet()) {
            add(new net.minecraft.advancements.AdvancementHolder(file.getKey(),
                    java.util.List.copyOf(file.getValue().getAsJsonObject().getAsJsonObject("criteria").keySet())));
        }
    }
}
