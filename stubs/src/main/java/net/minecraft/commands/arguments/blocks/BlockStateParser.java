// Stand-in for Minecraft's BlockStateParser: only the members that the mod calls.
package net.minecraft.commands.arguments.blocks;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Reads a block state as commands write it: {@code namespace:id[property=value,...]}. */
public class BlockStateParser {
    /** The parsed state and the properties that were named. */
    public record BlockResult(BlockState blockState, Map<Property<?>, Comparable<?>> properties, net.minecraft.nbt.CompoundTag nbt) {
    }

    public static BlockResult parseForBlock(Registry<Block> blocks, String input, boolean allowNbt) throws CommandSyntaxException {
        String s = input.strip();
        int open = s.indexOf('[');
        String idText = open < 0 ? s : s.substring(0, open);
        Identifier id = Identifier.tryParse(idText);
        if (id == null || !blocks.containsKey(id)) {
            throw CommandSyntaxException.at(new StringReader(input), 0, "Unknown block type '" + idText + "'");
        }
        Block block = blocks.getValue(id);
        BlockState state = block.defaultBlockState();
        Map<Property<?>, Comparable<?>> named = new LinkedHashMap<>();
        if (open >= 0) {
            int close = s.indexOf(']', open);
            if (close < 0) throw CommandSyntaxException.at(new StringReader(input), s.length(), "Expected end of properties");
            String body = s.substring(open + 1, close).strip();
            if (!body.isEmpty()) {
                for (String pair : body.split(",")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair.strip() : pair.substring(0, eq).strip();
                    Property<?> p = block.getStateDefinition().getProperty(key);
                    if (p == null || eq < 0) {
                        throw CommandSyntaxException.at(new StringReader(input), open, "Block " + id + " does not have property '" + key + "'");
                    }
                    // A property named twice keeps its last value here, where Minecraft rejects it
                    // as set more than once.
                    state = set(state, p, pair.substring(eq + 1).strip(), input, named);
                }
            }
        }
        // allowNbt is ignored and nbt is always null; Minecraft reads block entity data in braces
        // when it is allowed.
        return new BlockResult(state, named, null);
    }

    private static <T extends Comparable<T>> BlockState set(BlockState state, Property<T> p, String value, String input,
            Map<Property<?>, Comparable<?>> named) throws CommandSyntaxException {
        var v = p.getValue(value);
        if (v.isEmpty()) {
            throw CommandSyntaxException.at(new StringReader(input), 0, "Invalid value '" + value + "' for property '" + p.getName() + "'");
        }
        named.put(p, v.get());
        return state.setValue(p, v.get());
    }
}
