/*
 * Works out where Appa lands at a structure, where the player stands after getting off and the
 * area in which the arrival counts, all as an Appa.Landing. Locations come from Plekken: main
 * buildings use a fixed offset from the player's arrival point, and other structures use the
 * arrival point itself. The chosen spot is then moved to a nearby free place if Appa would be
 * inside blocks.
 */
package nl.qualero.guhs.feature.einde2.reizen;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.appa.Appa;
import nl.qualero.guhs.feature.einde2.appa.AppaGuhEntity;
import nl.qualero.guhs.feature.einde2.appa.E2AppaFeature;

/**
 * Bepaalt waar Appa bij een structuur landt, waar de speler afstapt en binnen welk
 * gebied de aankomst geldt.
 */
public final class Landingen {

    /**
     * Offset from the player's arrival block in blocks, plus Appa's facing in degrees.
     */
    record Plek(double x, double y, double z, float yaw) {}

    /**
     * Appa's landplek per hoofdgebouw, ten opzichte van de aankomstplek van de speler,
     * met de kijkrichting van Appa.
     */
    static final Map<String, Plek> HOOFDGEBOUWEN = Map.of(
            "zuidelijke_luchttempel", new Plek(-5.0, 0, 3.5, 180f),
            "noordelijke_waterstam", new Plek(1.5, 0, 3.5, 180f),
            "ba_sing_guh", new Plek(-5.5, 0, 0.5, -90f),
            "vuurnatie_hoofdstad", new Plek(-5.0, 0, 4.5, 180f),
            "bikinibodem", new Plek(4.5, 0, 0.5, 90f),
            "schelpenstad", new Plek(0.5, 0, -3.5, 0f));

    /** Hoe ver rond de gebouwdoos het aankomstgebied reikt. */
    static final int AANKOMST_RAND = 72;

    private Landingen() {
    }

    /**
     * Returns null when the structure has no arrival point; the player spot and area can be null
     * inside the result.
     */
    @Nullable
    public static Appa.Landing van(ServerLevel guheinde, String structuur, boolean afstappen) {
        Vec3 aankomst = Plekken.aankomst(guheinde, structuur);
        if (aankomst == null) {
            return null;
        }
        BlockPos speler = Plekken.wereld(guheinde, structuur, "aankomst_speler");
        Plek plek = HOOFDGEBOUWEN.get(structuur);
        Vec3 appa;
        // NaN means no fixed facing, which is what every structure outside HOOFDGEBOUWEN gets.
        float yaw = Float.NaN;
        Vec3 spelerPlek = null;
        // For example, with the player block at (100, 64, 200) at ba_sing_guh, Appa lands at
        // (94.5, 64, 200.5) facing -90.
        if (plek != null && speler != null) {
            // Appa landt op een vaste afstand naast de aankomstplek van de speler.
            appa = new Vec3(speler.getX() + plek.x, speler.getY() + plek.y, speler.getZ() + plek.z);
            yaw = plek.yaw;
            // The player spot is the centre of the arrival block.
            spelerPlek = new Vec3(speler.getX() + 0.5, speler.getY(), speler.getZ() + 0.5);
        } else {
            appa = aankomst;
            if (speler != null) {
                spelerPlek = new Vec3(speler.getX() + 0.5, speler.getY(), speler.getZ() + 0.5);
            }
        }
        // The collision check happens after choosing the spot, so table offsets that end up in a
        // wall are also corrected.
        appa = vrij(guheinde, structuur, appa);

        BoundingBox doos = Plekken.doos(guheinde, structuur);
        // BoundingBox corners are inclusive block coordinates, hence the +1 on the max side;
        // height covers the whole world and 64 blocks more.
        AABB gebied = doos == null ? null
                : new AABB(doos.minX() - AANKOMST_RAND, guheinde.getMinY(),
                           doos.minZ() - AANKOMST_RAND,
                           doos.maxX() + 1 + AANKOMST_RAND, guheinde.getMaxY() + 64,
                           doos.maxZ() + 1 + AANKOMST_RAND);
        return new Appa.Landing(appa, yaw, spelerPlek, gebied, afstappen);
    }

    /** Staat Appa op de gekozen plek in een muur, dan zoekt dit binnen de aankomstzone
     * de dichtstbijzijnde vrije plek op dezelfde hoogte.
     */
    private static Vec3 vrij(ServerLevel level, String structuur, Vec3 at) {
        EntityType<AppaGuhEntity> type = E2AppaFeature.APPA_GUH.get();
        // An unloaded chunk, or a spot where Appa's spawn box already fits, keeps the original
        // position.
        if (!level.hasChunkAt(BlockPos.containing(at))
                || level.noCollision(type.getSpawnAABB(at.x, at.y, at.z))) {
            return at;
        }
        Plekken.Plek zone = Plekken.plek(structuur, "aankomst");
        BlockPos o = Plekken.oorsprong(level, structuur);
        if (zone == null || o == null) {
            return at;
        }
        BlockPos a = o.offset(zone.pos());
        // A zone without an end point is a single block, so the inset loops below then check
        // nothing.
        BlockPos b = o.offset(zone.tot() == null ? zone.pos() : zone.tot());
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        // The zone is scanned with a 2-block margin on every side; a zone from x 10 to 20 tests x
        // 12 to 18.
        for (int x = Math.min(a.getX(), b.getX()) + 2; x <= Math.max(a.getX(), b.getX()) - 2; x++) {
            for (int z = Math.min(a.getZ(), b.getZ()) + 2; z <= Math.max(a.getZ(), b.getZ()) - 2; z++) {
                Vec3 v = new Vec3(x + 0.5, at.y, z + 0.5);
                double d = v.distanceToSqr(at);
                // The strict comparison keeps the first of several equally close spots.
                if (d < bestD && level.noCollision(type.getSpawnAABB(v.x, v.y, v.z))) {
                    best = v;
                    bestD = d;
                }
            }
        }
        // If no free spot exists the original, colliding position is returned.
        return best != null ? best : at;
    }
}
