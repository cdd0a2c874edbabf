/*
 * Decides what a player may do in a house: the role comes from owner and friends, entry follows
 * the door setting, and furnishing is allowed for the owner or for friends when enabled. plaatsen
 * and breken return a message key or null. The deco filter rejects pistons, TNT, falling blocks,
 * liquids and blocks whose block entity is a Container.
 */
package nl.qualero.guhs.feature.vadsrijk.huizen;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class Rechten {
    private Rechten() {}

    public enum Rol { EIGENAAR, VRIEND, BEZOEKER }

    /**
     * The owner is checked first, so an owner who is also in the friends map still counts as
     * owner.
     */
    public static Rol rol(HuizenData.Huis h, UUID speler) {
        if (h.eigenaar.equals(speler)) return Rol.EIGENAAR;
        return h.vrienden.containsKey(speler) ? Rol.VRIEND : Rol.BEZOEKER;
    }

    /** Naar binnen: eigenaar altijd; anderen volgens de deurinstelling. */
    public static boolean magBinnen(HuizenData.Huis h, UUID speler) {
        Rol r = rol(h, speler);
        // OPEN admits everyone, VRIENDEN admits friends, and any other door value admits only the
        // owner.
        return r == Rol.EIGENAAR || h.deur == HuizenData.Deur.OPEN
                || (h.deur == HuizenData.Deur.VRIENDEN && r == Rol.VRIEND);
    }

    public static boolean magInrichten(HuizenData.Huis h, UUID speler) {
        Rol r = rol(h, speler);
        return r == Rol.EIGENAAR || (r == Rol.VRIEND && h.vriendenInrichten);
    }

    // ---- deco-filter: géén puin/kwaad, géén opslag-containers ----

    public static boolean decoBlok(BlockState s) {
        Block b = s.getBlock();
        if (b instanceof PistonBaseBlock || b instanceof TntBlock
                || b instanceof FallingBlock || b instanceof LiquidBlock) return false;
        if (b instanceof EntityBlock eb) {
            // Builds a temporary block entity at ZERO only to test its type; a null result is not
            // a Container, so the block passes.
            BlockEntity be = eb.newBlockEntity(BlockPos.ZERO, s);
            return !(be instanceof Container);
        }
        return true;
    }

    public static boolean decoItem(ItemStack s) {
        // Items that do not place a block are never deco.
        return s.getItem() instanceof BlockItem bi && decoBlok(bi.getBlock().defaultBlockState());
    }

    /** Null = toegestaan, anders de reden-sleutel voor de boodschap. */
    public static @Nullable String plaatsen(@Nullable HuizenData.Huis h, WijkPlan.Kavel k, BlockPos pos,
                                            UUID speler, BlockState s) {
        if (h == null) return "vadsrijk.huizen.nee.niet_van_jou";
        // A friend without furnishing rights gets a separate message from strangers.
        if (!magInrichten(h, speler))
            return rol(h, speler) == Rol.VRIEND ? "vadsrijk.huizen.nee.vriend_mag_niet"
                    : "vadsrijk.huizen.nee.niet_van_jou";
        // Height must lie between 64 and 82 inclusive, on top of the fence check.
        if (!k.binnenHek(pos) || pos.getY() < 64 || pos.getY() > 82)
            return "vadsrijk.huizen.nee.buiten_kavel";
        if (!decoBlok(s)) return "vadsrijk.huizen.nee.blok";
        // Counts blocks already placed, so with maxDeco 40 and 40 placed the next one is refused.
        if (h.geplaatst.size() >= h.soort.maxDeco) return "vadsrijk.huizen.nee.vol";
        return null;
    }

    public static @Nullable String breken(@Nullable HuizenData.Huis h, BlockPos pos, UUID speler) {
        if (h == null || !magInrichten(h, speler))
            return "vadsrijk.huizen.nee.niet_van_jou";
        // Only positions recorded in geplaatst, as packed longs, may be broken; anything else
        // counts as part of the house itself.
        if (!h.geplaatst.contains(pos.asLong()))
            return "vadsrijk.huizen.nee.huis_zelf";
        return null;
    }
}
