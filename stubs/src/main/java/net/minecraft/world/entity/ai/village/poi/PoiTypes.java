// Stand-in for Minecraft's PoiTypes: only the members that the mod calls.
package net.minecraft.world.entity.ai.village.poi;

public class PoiTypes {
    /** The registered kind of point of interest that this block state is, if any. */
    public static java.util.Optional<net.minecraft.core.Holder<PoiType>> forState(net.minecraft.world.level.block.state.BlockState state) {
        return net.minecraft.core.registries.BuiltInRegistries.POINT_OF_INTEREST_TYPE.stream()
                .filter(t -> t.is(state)).findFirst()
                .map(net.minecraft.core.registries.BuiltInRegistries.POINT_OF_INTEREST_TYPE::wrapAsHolder);
    }

    public static final net.minecraft.resources.ResourceKey<PoiType> SHEPHERD =
            net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.POINT_OF_INTEREST_TYPE,
                    net.minecraft.resources.Identifier.withDefaultNamespace("shepherd"));
}
