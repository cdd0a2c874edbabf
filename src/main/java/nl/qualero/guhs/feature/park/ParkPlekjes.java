package nl.qualero.guhs.feature.park;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.wereld.Bescherming;

/**
 * Bescherming van het knabbelpark: alleen blokken uit {@link #VRIJ} en wat een geregistreerde
 * uitzondering toestaat mogen spelers daar veranderen.
 */
public final class ParkPlekjes {

    public static final String POOL = "guhs:knabbelpark/plekjes";
    public static final String INGANG = "guhs:park_plek";
    public static final String ZIJ = "guhs:park_zij";
    public static final String PAD = "guhs:park_pad";

    /** Blokken die spelers in het park wel mogen veranderen. */
    public static final TagKey<Block> VRIJ = TagKey.create(Registries.BLOCK, Guhs.id("knabbelpark/vrij"));

    /**
     * Copy-on-write lets features register while a check is iterating the list.
     */
    private static final List<BiPredicate<ServerPlayer, BlockPos>> UITZONDERINGEN = new CopyOnWriteArrayList<>();

    private ParkPlekjes() {}

    /** Laat een feature alsnog veranderingen in het park toestaan. */
    public static void magVeranderen(BiPredicate<ServerPlayer, BlockPos> mag) {
        // A single predicate returning true is enough to allow the change.
        UITZONDERINGEN.add(mag);
    }

    static void bescherm() {
        Bescherming.registreer("knabbelpark", 3);
        // This tests the block currently at pos.
        Bescherming.uitzondering("knabbelpark", (p, pos) -> p.level().getBlockState(pos).is(VRIJ));
        // The list is read at every check, so exceptions added after bescherm still apply.
        Bescherming.uitzondering("knabbelpark", (p, pos) -> {
            for (var u : UITZONDERINGEN) if (u.test(p, pos)) return true;
            return false;
        });
    }
}
