package nl.qualero.guhs.feature.vadsrijk.geluid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;

/**
 * Geluidsbronnen in de wereld: welk soort bron staat waar.
 */
public final class WereldBron {

    private WereldBron() {}

    /** De bron-soorten. */
    public static final List<String> SOORTEN = List.of("fontein", "bijen", "smidse", "markt", "windgong", "kampvuur", "kraak");

    /** Het geluids-id zonder voorvoegsel. */
    public static String id(String soort) { return "vr.wereld." + soort; }

    /**
     * Welk soort bron dit blok is, of {@code null} als het geen bron is.
     *
     * <p>Alleen uit de bloktoestand. Water telt als fontein als het valt, eronder niet meer valt,
     * en er minder dan vier vallende blokken boven elkaar staan.</p>
     */
    @Nullable
    public static String soortOp(BlockGetter level, BlockPos pos) {
        BlockState b = level.getBlockState(pos);
        // The first matching check wins, so a bell is a windgong here before the name check is
        // reached.
        if (b.is(Blocks.BEEHIVE) || b.is(Blocks.BEE_NEST)) return "bijen";
        if (b.is(BlockTags.ANVIL) || b.is(Blocks.SMITHING_TABLE)) return "smidse";
        if (b.is(Blocks.BELL)) return "windgong";
        if (b.getBlock() instanceof CampfireBlock && b.getValue(CampfireBlock.LIT)) return "kampvuur";
        FluidState f = b.getFluidState();
        // Only the bottom block of a fall counts, meaning falling water whose block below is not
        // falling. This way a fall gives one source, not one per block.
        if (!f.isEmpty() && f.is(FluidTags.WATER) && valt(f) && !valt(level.getFluidState(pos.below()))) {
            // de onderkant van een val: tel hoe hoog die is
            int h = 1;
            while (h < 4 && valt(level.getFluidState(pos.above(h)))) h++;
            return h < 4 ? "fontein" : null;
        }
        // elk blok waarvan de registernaam "windgong" bevat; de uitkomst wordt per blok bewaard
        if (!b.isAir() && WINDGONG.computeIfAbsent(b.getBlock(),
                k -> BuiltInRegistries.BLOCK.getKey(k).getPath().contains("windgong"))) {
            return "windgong";
        }
        return null;
    }

    private static final java.util.Map<net.minecraft.world.level.block.Block, Boolean> WINDGONG =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Vallend, niet-bron water. */
    private static boolean valt(FluidState f) {
        // The property is checked before getValue, because getValue on a state without that
        // property throws.
        return !f.isEmpty() && f.is(FluidTags.WATER)
                && !f.isSource()
                && f.hasProperty(FlowingFluid.FALLING)
                && f.getValue(FlowingFluid.FALLING);
    }

    /** Een bron op een vaste plek. */
    public record Punt(BlockPos pos, String soort) {}

    private static List<Punt> vast;

    /**
     * De vaste bronnen: de gondelstations van zone 2 en de liften van zone 3, eenmalig opgebouwd.
     */
    public static List<Punt> vastePunten() {
        // The list is built on the first call only. Every later call returns the same list.
        if (vast == null) {
            List<Punt> l = new ArrayList<>();
            try {
                l.add(new Punt(Z2WereldPlekken.GONDEL_DAL, "kraak"));
                l.add(new Punt(Z2WereldPlekken.GONDEL_BERG, "kraak"));
                for (Z3WereldPlekken.Lift lift : Z3WereldPlekken.LIFTEN) {
                    l.add(new Punt(lift.boven(), "kraak"));
                    l.add(new Punt(lift.onder(), "kraak"));
                }
            } catch (Throwable ignore) {
                /* laden de plekken van Z2/Z3 niet, dan blijft wat er al in de lijst staat. */
            }
            vast = java.util.List.copyOf(l);
        }
        return vast;
    }
}
