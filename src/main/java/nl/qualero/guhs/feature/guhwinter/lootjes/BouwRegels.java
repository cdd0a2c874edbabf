package nl.qualero.guhs.feature.guhwinter.lootjes;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.GlowInkSacItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.HoneycombItem;
import net.minecraft.world.item.InkSacItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import nl.qualero.guhs.Guhs;

/**
 * De bouw-regels voor lootjes: gewone blokken en decor mogen, vloeistoffen, krachtbronnen en
 * blokken met een block-entity (behalve de decor-lijst) niet. Twee data-tags overschrijven de regels.
 */
public final class BouwRegels {
    /** Overschrijft alles: nooit toegestaan. */
    public static final TagKey<Block> VERBODEN = TagKey.create(Registries.BLOCK, Guhs.id("guhwinter_lootje_verboden"));
    /** Overschrijft de overige regels: altijd toegestaan. */
    public static final TagKey<Block> MAG = TagKey.create(Registries.BLOCK, Guhs.id("guhwinter_lootje_mag"));

    /**
     * Built on first use rather than when the class loads.
     */
    private static Set<BlockEntityType<?>> decor;

    private BouwRegels() {}

    private static Set<BlockEntityType<?>> decor() {
        if (decor == null) decor = Set.of(
                BlockEntityType.SIGN, BlockEntityType.HANGING_SIGN,
                BlockEntityType.SKULL, BlockEntityType.BANNER,
                BlockEntityType.BED, BlockEntityType.BELL);
        return decor;
    }

    public static boolean decorBe(BlockEntityType<?> type) {
        return decor().contains(type);
    }

    /** Mag dit blok gebouwd worden met vrij-hand-lootjes? */
    public static boolean magBlok(BlockState s) {
        // Air is checked before the forbidden tag, so removing a block is always allowed.
        if (s.isAir()) return true; // weghalen kan altijd
        if (s.is(VERBODEN)) return false;
        Block b = s.getBlock();
        // This comes before the MAG check, so the allow tag can never permit a SurpriseBlok.
        if (b instanceof SurpriseBlok) return false; // Guhs-uitdeelblokken nooit
        if (s.is(MAG)) return true; // de mag-tag overschrijft de overige regels (incl. vloeistof)
        // vloeistoffen (als blok of als vloeistof-staat zonder waterlogged)
        if (b instanceof LiquidBlock) return false;
        // Waterlogged blocks pass this check, and schoon later removes their water.
        if (!s.getFluidState().isEmpty() && !s.hasProperty(BlockStateProperties.WATERLOGGED))
            return false;
        // krachtbronnen (redstone-blok, hendel, …)
        if (s.isSignalSource()) return false;
        // blokken met een block-entity mogen alleen als ze in de decor-lijst staan
        if (b instanceof EntityBlock) {
            // isValid matches the state's block against each type, so any sign, skull or banner
            // variant counts as decor.
            for (BlockEntityType<?> t : decor()) if (t.isValid(s)) return true;
            return false;
        }
        // Anything not excluded above is allowed.
        return true;
    }

    /** Het goedgekeurde blok zonder water, of anders lucht. */
    public static BlockState schoon(BlockState s) {
        // A disallowed state becomes air, so callers place nothing instead.
        if (!magBlok(s)) return Blocks.AIR.defaultBlockState();
        // The waterlogged flag is cleared so that placing the block brings no water along.
        if (s.hasProperty(BlockStateProperties.WATERLOGGED)
                && s.getValue(BlockStateProperties.WATERLOGGED))
            s = s.setValue(BlockStateProperties.WATERLOGGED, false);
        return s;
    }

    /** Mag dit item op een blok gebruikt worden (lege hand, blok, bijl, schep, schoffel, schaar, verf, inktzak, honingraat)? */
    public static boolean magItemOpBlok(ItemStack stack) {
        Item i = stack.getItem();
        // An empty hand always counts as allowed.
        return stack.isEmpty()
                || i instanceof BlockItem
                || i instanceof AxeItem
                || i instanceof ShovelItem
                || i instanceof HoeItem
                || i instanceof ShearsItem
                || i instanceof DyeItem
                || i instanceof InkSacItem
                || i instanceof GlowInkSacItem
                || i instanceof HoneycombItem;
    }
}
