package nl.qualero.guhs.feature.vadsrijk.npc;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NpcVloer {

    public interface Wereld {
        boolean botst(BlockPos p);

        boolean licht(BlockPos p);
    }

    public static Wereld van(ServerLevel sl) {
        return new Wereld() {
            @Override
            public boolean botst(BlockPos p) {
                return !sl.getBlockState(p).getCollisionShape(sl, p).isEmpty();
            }

            @Override
            public boolean licht(BlockPos p) {
                // Uses no sky darkening, so any block or sky light above zero counts.
                return sl.getRawBrightness(p, 0) > 0;
            }
        };
    }

    public static final int OMHOOG = 24;

    private NpcVloer() {
    }

    public static boolean staan(Wereld wereld, BlockPos b) {
        // Needs a solid block below and free space for both feet and head.
        return wereld.botst(b.below()) && !wereld.botst(b) && !wereld.botst(b.above());
    }

    public static boolean geblokt(Wereld wereld, BlockPos b) {
        return wereld.botst(b) || wereld.botst(b.above());
    }

    // Is pos geblokt: zoek een verlichte staanplek in ringen (r=1,2).
    // Anders via kolom, en bij blokkade recht omhoog; lukt niets, geef pos terug.
    public static BlockPos staanPlek(Wereld wereld, BlockPos pos) {
        if (staan(wereld, pos)) return pos;
        boolean geblokt = geblokt(wereld, pos);
        // Rings are searched only when pos itself is blocked. A free but unsupported pos goes
        // straight to the column search.
        for (int r = 1; geblokt && r <= 2; r++) {
            BlockPos beste = null;
            double bd = Double.MAX_VALUE;
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    // Only cells exactly r away in Chebyshev distance form the ring: 8 cells for
                    // r=1 and 16 for r=2, all at the height of pos.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    BlockPos b = pos.offset(dx, 0, dz);
                    double dd = dx * dx + dz * dz;
                    // The nearest cell by squared distance wins, so in ring 1 a side cell (1)
                    // beats a corner (2). On a tie the first one found stays. Candidates must also
                    // be lit.
                    if (dd < bd && staan(wereld, b) && wereld.licht(b)) {
                        beste = b;
                        bd = dd;
                    }
                }
            if (beste != null) return beste;
        }
        BlockPos kolomPlek = kolom(wereld, pos);
        if (kolomPlek != null) return kolomPlek;
        // Climbing skips the light check, so it is used only for blocked positions. If everything
        // fails, pos is returned even when it cannot be stood on.
        if (geblokt) {
            BlockPos op = omhoog(wereld, pos, OMHOOG);
            if (op != null) return op;
        }
        return pos;
    }

    // Zoek verticaal: eerst tot 4 omlaag, dan tot 12 omhoog en verder omlaag.
    @Nullable
    public static BlockPos kolom(Wereld wereld, BlockPos pos) {
        // This early return skips the light check that the other candidates need.
        if (staan(wereld, pos)) return pos;
        for (int d = 1; d <= 4; d++) {
            BlockPos b = pos.below(d);
            if (staan(wereld, b) && wereld.licht(b)) return b;
        }
        // For d up to 4 only upward is tried, because those downward cells were just checked. From
        // d=5 on, down is tried before up.
        for (int d = 1; d <= 12; d++)
            for (int richting : new int[] { -1, 1 }) {
                if (richting < 0 && d <= 4) continue;
                BlockPos b = pos.above(richting * d);
                if (staan(wereld, b) && wereld.licht(b)) return b;
            }
        return null;
    }

    // Eerste staanplek vanaf pos recht omhoog, tot max blokken.
    @Nullable
    public static BlockPos omhoog(Wereld wereld, BlockPos pos, int max) {
        // d starts at 0, so pos itself counts and max=24 tests 25 cells. No light is needed.
        for (int d = 0; d <= max; d++) {
            BlockPos b = pos.above(d);
            if (staan(wereld, b)) return b;
        }
        return null;
    }

    // Overlapt een smalle kern van de entity met blok-collisies?
    public static boolean vast(Entity e) {
        double hoogte = Math.max(0.3, e.getBbHeight());
        // A 0.3-wide core, inset 0.05 at feet and head, so resting on a floor or touching a
        // ceiling does not count. A height of 1.8 spans y+0.05 to y+1.75. The 0.3 minimum keeps
        // the box from inverting.
        AABB kern = new AABB(
                e.getX() - 0.15, e.getY() + 0.05, e.getZ() - 0.15,
                e.getX() + 0.15, e.getY() + hoogte - 0.05, e.getZ() + 0.15);
        for (VoxelShape s : e.level().getBlockCollisions(null, kern))
            if (!s.isEmpty()) return true;
        return false;
    }

    // Minder dan 3 blokken boven de onderkant van de wereld?
    public static boolean onderDeKaart(Entity e) {
        return e.getY() < e.level().getMinY() + 3;
    }

    // Zit de entity vast, zet hem op de eerste staanplek erboven. Geef true als hij verplaatst is.
    public static boolean bevrijd(Entity e) {
        if (!(e.level() instanceof ServerLevel sl) || !vast(e)) return false;
        BlockPos op = omhoog(van(sl), e.blockPosition(), OMHOOG);
        if (op == null) return false;
        e.snapTo(op.getX() + 0.5, op.getY(), op.getZ() + 0.5, e.getYRot(), e.getXRot());
        e.setDeltaMovement(Vec3.ZERO);
        // Velocity and fall distance are cleared so the move carries no old motion or fall
        // distance.
        e.resetFallDistance();
        return true;
    }

    // Staanplek op de x/z van voorkeur (y gelijk, +1 of -1); anders de positie van de speler.
    public static Vec3 vrijBij(ServerLevel sl, Vec3 speler, Vec3 voorkeur) {
        Wereld wereld = van(sl);
        BlockPos b = BlockPos.containing(voorkeur);
        for (int dy : new int[] { 0, 1, -1 }) {
            BlockPos kandidaat = b.above(dy);
            if (staan(wereld, kandidaat))
                return new Vec3(voorkeur.x, kandidaat.getY(), voorkeur.z);
        }
        return speler;
    }
}
