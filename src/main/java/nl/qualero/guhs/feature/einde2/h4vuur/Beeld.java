package nl.qualero.guhs.feature.einde2.h4vuur;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;

/**
 * Het Guhvatarbeeld: het persoonlijke beeldje als item, en het beeld op het
 * voetstuk in de zuidelijke luchttempel na de finale.
 */
public final class Beeld {
    /** Naam van de voetstuk-plek in de luchttempel. */
    static final String VOETSTUK = "voetstuk_leeg";

    private Beeld() {}

    /** Het persoonlijke beeldje van {@code p}, met zijn profiel. */
    public static ItemStack item(ServerPlayer p) {
        // Carries the player's own game profile in the PROFILE component.
        ItemStack stack = new ItemStack(E2H4VuurFeature.BEELD_ITEM.get());
        stack.set(DataComponents.PROFILE, ResolvableProfile.createResolved(p.getGameProfile()));
        return stack;
    }

    /** Zet het beeld (met spiegel, naar het zuiden) op het voetstuk zodra de
     *  finale af is en de speler dichtbij staat. */
    static void vul(ServerPlayer p, Map<BlockPos, BlockState> gewenst) {
        // Only adds the statue to gewenst. It does nothing without the level, FINALE or a finished
        // finale.
        ServerLevel g = Plek.guheinde(p);
        if (g == null || E2H4Vuur.FINALE == null || !E2Verhaal.finaleKlaar(p)) return;
        BlockPos o = Plekken.oorsprong(g, "zuidelijke_luchttempel");
        Plekken.Plek v = Plekken.plek("zuidelijke_luchttempel", VOETSTUK);
        if (o == null || v == null) return;
        // One block above the pedestal spot, so the statue stands on it.
        BlockPos op = o.offset(v.pos()).above();
        // Alleen bij het voetstuk, en alleen als de plek erboven leeg is.
        if (!Schijn.dichtbij(p, op)) return;
        // Once the statue or any other block is there, nothing is added again.
        if (!g.getBlockState(op).isAir()) return;
        gewenst.put(op, E2H4VuurFeature.BEELD.get().defaultBlockState()
                .setValue(GuhvatarBeeldBlock.SPIEGEL, true)
                .setValue(GuhvatarBeeldBlock.FACING, Direction.SOUTH));
    }
}
