// Stand-in for Minecraft's WoodType: only the members that the mod calls.
package net.minecraft.world.level.block.state.properties;

public record WoodType(String name, BlockSetType setType) {
    private static final java.util.Map<String, WoodType> TYPES = new java.util.LinkedHashMap<>();

    public static final WoodType OAK = register(new WoodType("oak", BlockSetType.OAK));
    public static final WoodType SPRUCE = register(new WoodType("spruce", BlockSetType.SPRUCE));

    /** Adds a wood type, known by its name from then on. */
    public static WoodType register(WoodType type) {
        TYPES.put(type.name(), type);
        return type;
    }

    public static java.util.stream.Stream<WoodType> values() {
        return TYPES.values().stream();
    }
}
