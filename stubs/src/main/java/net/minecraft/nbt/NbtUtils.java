// Stand-in for Minecraft's NbtUtils: only the members that the mod calls.
package net.minecraft.nbt;

import java.util.Optional;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Block states and data versions as tags. */
public final class NbtUtils {
    /** The data version this stand-in writes. */
    public static final int DATA_VERSION = 4440;

    private NbtUtils() {}

    /** {Name: "namespace:block", Properties: {name: value, ...}}. */
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag t = new CompoundTag();
        t.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getProperties().isEmpty()) {
            CompoundTag p = new CompoundTag();
            for (Property<?> prop : state.getProperties()) p.putString(prop.getName(), prop.getNameUnchecked(state.getValue(prop)));
            t.put("Properties", p);
        }
        return t;
    }

    /** The state from {@link #writeBlockState}; air for an unknown block, defaults for unknown values. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        Identifier id = Identifier.tryParse(tag.getStringOr("Name", ""));
        if (id == null) return Blocks.AIR.defaultBlockState();
        Optional<? extends net.minecraft.core.Holder<Block>> h = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (h.isEmpty()) return Blocks.AIR.defaultBlockState();
        BlockState state = h.get().value().defaultBlockState();
        CompoundTag props = tag.getCompoundOrEmpty("Properties");
        for (String name : props.keySet()) {
            for (Property<?> prop : state.getProperties()) {
                if (prop.getName().equals(name)) state = set(state, prop, props.getStringOr(name, ""));
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState set(BlockState state, Property<T> prop, String value) {
        return prop.getValue(value).map(v -> state.setValue(prop, v)).orElse(state);
    }

    public static CompoundTag addCurrentDataVersion(CompoundTag tag) {
        // The version written is this stub's fixed constant, not the running game's data version.
        tag.putInt("DataVersion", DATA_VERSION);
        return tag;
    }

    public static int getDataVersion(CompoundTag tag, int fallback) {
        return tag.getIntOr("DataVersion", fallback);
    }
}
