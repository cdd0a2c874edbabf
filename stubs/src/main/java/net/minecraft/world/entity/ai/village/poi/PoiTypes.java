// Stand-in for Minecraft's PoiTypes: only the members that the mod calls.
package net.minecraft.world.entity.ai.village.poi;

public class PoiTypes {
    public static final net.minecraft.resources.ResourceKey<PoiType> SHEPHERD =
            net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.POINT_OF_INTEREST_TYPE,
                    net.minecraft.resources.Identifier.withDefaultNamespace("shepherd"));
}
