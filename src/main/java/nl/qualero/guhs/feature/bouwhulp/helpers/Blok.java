package nl.qualero.guhs.feature.bouwhulp.helpers;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Hulpjes voor blokstaten: een blok uit zijn naam lezen, eigenschappen
 * zetten en hekjes met hun buren verbinden.
 */
final class Blok {

    private Blok() {}

    /** Een blok uit zijn naam; bij een naam die niet bestaat, het reserveblok. */
    static BlockState van(String id) {
        return van(id, Blocks.OAK_PLANKS);
    }

    static BlockState van(String id, Block anders) {
        // A name without a namespace gets "minecraft:", so "stone" becomes "minecraft:stone".
        Optional<Block> b = BuiltInRegistries.BLOCK.getOptional(
                Identifier.parse(id.contains(":") ? id : "minecraft:" + id));
        // An unknown name gives the default state of the fallback block.
        return b.map(Block::defaultBlockState).orElse(anders.defaultBlockState());
    }

    /** Een eigenschap zetten, voor zover dit blok hem heeft. */
    static BlockState met(BlockState s, String naam, String waarde) {
        // If the block has no property by this name, the state comes back unchanged.
        Property<?> p = s.getBlock().getStateDefinition().getProperty(naam);
        return p == null ? s : zet(s, p, waarde);
    }

    private static <T extends Comparable<T>> BlockState zet(BlockState s, Property<T> p, String w) {
        // A value the property cannot parse also leaves the state unchanged.
        return p.getValue(w).map(v -> s.setValue(p, v)).orElse(s);
    }

    /** Laat dit blok naar [d] kijken, voor zover zijn vorm dat kent. */
    static BlockState kant(BlockState s, Direction d) {
        // HORIZONTAL_FACING only accepts horizontal directions, so up or down falls through to
        // FACING. If the block lacks FACING, it stays unchanged.
        if (s.hasProperty(BlockStateProperties.HORIZONTAL_FACING) && d.getAxis().isHorizontal())
            return s.setValue(BlockStateProperties.HORIZONTAL_FACING, d);
        if (s.hasProperty(BlockStateProperties.FACING))
            return s.setValue(BlockStateProperties.FACING, d);
        return s;
    }

    /** Langs welke as dit blok staat, voorzover dat te kiezen is. */
    static BlockState as(BlockState s, Direction.Axis a) {
        // AXIS takes any axis. HORIZONTAL_AXIS only takes X or Z, so Y is ignored there.
        if (s.hasProperty(BlockStateProperties.AXIS))
            return s.setValue(BlockStateProperties.AXIS, a);
        if (s.hasProperty(BlockStateProperties.HORIZONTAL_AXIS) && a.isHorizontal())
            return s.setValue(BlockStateProperties.HORIZONTAL_AXIS, a);
        return s;
    }

    /** Een blad dat niet vergaat. */
    static BlockState blad(String id) {
        // Persistent leaves do not decay when no log is near.
        return met(van(id, Blocks.OAK_LEAVES), "persistent", "true");
    }

    /** Een kussen in de verfkleur; valt terug op wit tapijt. */
    static BlockState kussen(DyeColor c) {
        return van("guhs:" + c.getName() + "_kussen", Blocks.WHITE_CARPET);
    }

    static BlockState zitzak(DyeColor c) {
        return van("guhs:" + c.getName() + "_zitzak", Blocks.WHITE_WOOL);
    }

    static BlockState lampion(DyeColor c) {
        // Only these colours get their own lantern; every other colour, white included, becomes
        // "roze".
        String naam = switch (c) {
            case YELLOW, ORANGE -> "geel";
            case LIME, GREEN -> "mint";
            case LIGHT_BLUE, CYAN -> "mint";
            default -> "roze";
        };
        BlockState s = van("guhs:lampion_" + naam, Blocks.LANTERN);
        return met(s, "hanging", "false");
    }

    /**
     * Zet de verbindingen van hekjes en ruiten naar hun buren binnen de kaart:
     * naar hetzelfde blok, een hekpoort of een vast blok dat geen blad is.
     */
    static void verbind(Map<BlockPos, BlockState> m) {
        for (Map.Entry<BlockPos, BlockState> e : m.entrySet()) {
            BlockState s = e.getValue();
            // Vines and multiface blocks also carry NORTH and EAST, but for them these mean
            // attached faces, so they are skipped.
            if (!s.hasProperty(BlockStateProperties.NORTH)
                    || !s.hasProperty(BlockStateProperties.EAST)
                    || s.getBlock() instanceof VineBlock
                    || s.getBlock() instanceof MultifaceBlock) continue;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // Only neighbours in this map count; blocks already in the world never make a
                // connection.
                BlockState n = m.get(e.getKey().relative(d));
                // Leaves are solid but do not count as a connection.
                boolean ja = n != null && (n.getBlock() == s.getBlock()
                        || n.getBlock() instanceof FenceGateBlock
                        || (n.isSolid() && !(n.getBlock() instanceof LeavesBlock)));
                Property<?> p = switch (d) {
                    case NORTH -> BlockStateProperties.NORTH;
                    case EAST -> BlockStateProperties.EAST;
                    case SOUTH -> BlockStateProperties.SOUTH;
                    default -> BlockStateProperties.WEST;
                };
                if (s.hasProperty(p)) s = zet(s, p, String.valueOf(ja));
            }
            // Only values are replaced, not keys, so writing through the entry while iterating is
            // allowed. Changing connections does not change block type or solidity, so neighbours
            // checked later see the same answer.
            e.setValue(s);
        }
    }
}
