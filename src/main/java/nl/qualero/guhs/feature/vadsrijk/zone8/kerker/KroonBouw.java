package nl.qualero.guhs.feature.vadsrijk.zone8.kerker;

import com.mojang.logging.LogUtils;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import nl.qualero.guhs.Guhs;

/// Kroonruine bouwen/controleren, apart van [Kroonruine].
///
/// [bouw] doet niets als de Kroon er al staat, tenzij opnieuw gevraagd.
public final class KroonBouw {

    /// Het sjabloon van de Kroonruine.
    public static final Identifier TEMPLATE = Guhs.id("vadsrijk/zone8/kroonruine");

    private KroonBouw() {}

    /** Staat de Kroon al? Kijkt of het markerblok ([Z8KerkerPlekken#MARKER]) er staat. */
    public static boolean gebouwd(ServerLevel sl) {
        sl.getChunk(Z8KerkerPlekken.MARKER); // laden: de marker-chunk forceren, dan de blokstaat lezen
        return sl.getBlockState(Z8KerkerPlekken.MARKER).is(Blocks.CHISELED_TUFF_BRICKS);
    }

    /** Plaatst de Kroon op [Z8KerkerPlekken#SJABLOON].
     *
     * @param opnieuw ook plaatsen als er al een staat
     * @return of er zo juist geplaatst is */
    public static boolean bouw(ServerLevel sl, boolean opnieuw) {
        // With opnieuw set, the marker check is skipped and the template is placed over whatever
        // stands there.
        if (!opnieuw && gebouwd(sl)) {
            return false;
        }
        Optional<StructureTemplate> t = sl.getStructureManager().get(TEMPLATE);
        // A missing template is only logged. gebouwd stays false, so every tick round tries again
        // and warns again.
        if (t.isEmpty()) {
            LogUtils.getLogger().warn(
                "Z8-KERKER: template {} missing", TEMPLATE);
            return false;
        }
        BlockPos hoek = Z8KerkerPlekken.SJABLOON;
        Vec3i maat = t.get().getSize();

        // alle chunks onder het sjabloon laden vóór het plaatsen
        for (int cx = hoek.getX() >> 4; cx <= (hoek.getX() + maat.getX()) >> 4; cx++) {
            for (int cz = hoek.getZ() >> 4; cz <= (hoek.getZ() + maat.getZ()) >> 4; cz++) {
                sl.getChunk(cx, cz);
            }
        }
        // BoundingBox is inclusive at both ends, hence the -1: a size of 10 starting at X 100
        // covers 100 to 109.
        BoundingBox doos = new BoundingBox(hoek.getX(), hoek.getY(), hoek.getZ(),
            hoek.getX() + maat.getX() - 1, hoek.getY() + maat.getY() - 1, hoek.getZ() + maat.getZ() - 1);
        StructurePlaceSettings s = new StructurePlaceSettings()
            .setBoundingBox(doos)
            .setIgnoreEntities(true)
            .setKnownShape(true);
        // Flag 2 sends the changes to clients without neighbour updates. The same corner serves as
        // both position and pivot.
        t.get().placeInWorld(sl, hoek, hoek, s, sl.getRandom(), 2);

        LogUtils.getLogger()
            .info("Z8-KERKER: De Kroonruine placed at {} ({})",
                hoek.toShortString(), maat.toShortString());
        return true;
    }
}
