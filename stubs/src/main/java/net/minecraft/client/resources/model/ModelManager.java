// Stand-in for Minecraft's ModelManager: only the members that the mod calls.
package net.minecraft.client.resources.model;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;

/** The client's baked models. The console host bakes none: the same empty set every time, and no standalone models. */
public class ModelManager {
    private final BlockStateModelSet blockStateModelSet = new BlockStateModelSet();

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModelSet;
    }

    /** The baked standalone model of this key; null, as none is baked here. */
    @Nullable
    public <T> T getStandaloneModel(StandaloneModelKey<T> key) {
        return null;
    }
}
