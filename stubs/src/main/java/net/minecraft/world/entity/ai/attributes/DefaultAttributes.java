// Stand-in for Minecraft's DefaultAttributes: the attributes each kind of entity starts with,
// filled from EntityAttributeCreationEvent when the host fires it.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;

public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    public static AttributeSupplier getSupplier(EntityType<?> type) {
        // the game's own player has its attributes without any creation event
        if (type == EntityType.PLAYER) SUPPLIERS.computeIfAbsent(type, t -> net.minecraft.world.entity.player.Player.createAttributes().build());
        // Types never put here give null, unlike Minecraft, whose table holds every vanilla living
        // entity from the start.
        return SUPPLIERS.get(type);
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return getSupplier(type) != null;
    }

    /** The stand-in's own: what the creation event puts in. */
    public static void put(EntityType<?> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
