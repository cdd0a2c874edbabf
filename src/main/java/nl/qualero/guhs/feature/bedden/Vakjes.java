package nl.qualero.guhs.feature.bedden;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.piep.PieppiepmuisjeEntity;
import nl.qualero.guhs.feature.piep.PoepschillyEntity;
import nl.qualero.guhs.registry.ModEntities;

/**
 * De vakjes-LAAG: blokken met slaapplekken melden per blok hun vakjes aan ([zet]),
 * en dieren zoeken er het dichtstbijzijnde vrije vakje van hun soort ([zoek]).
 *
 * Coördinaten zijn lokaal in het blok, in cellen -- ze draaien mee met z'n FACING.
 */
public final class Vakjes {

    private Vakjes() {
    }

    /** sleutel in de persistent data waaronder een dier z'n vakje bewaart. */
    public static final String VAKJE = "guhs_bedden_vakje";

    public enum Soort {
        /** guhs. */
        GUH,
        /** Blubs. */
        BLUB,
        /** piep-muisjes. */
        MUIS,
        /** poep-schillies. */
        SCHILLY
    }

    /**
     * Een slaap-vakje. `u` loopt over de breedte, `v` is de hoogte boven het anker,
     * `w` loopt over de diepte, in cellen. `soort` is wie er ligt.
     */
    public record Vakje(double u, double v, double w, Soort soort) {
    }

    /**
     * De vakjes van een blok. `sx`/`sy`/`sz` is z'n afmeting in cellen.
     */
    public record Def(int sx, int sy, int sz, List<Vakje> vakjes) {
    }

    /** Een gevonden vakje: `sleutel` is anker plus vakje-index, `yaw` de kijkrichting van het liggen. */
    public record Plek(String sleutel, Vec3 pos, float yaw) {
    }

    /** de vakjes per blok. */
    private static final Map<Block, Def> DEFS = new HashMap<>();

    /**
     * One Def per block; registering again replaces the earlier one. Registered blocks must have
     * HorizontalDirectionalBlock.FACING, because zoek reads it.
     */
    public static void zet(Block block, Def def) {
        DEFS.put(block, def);
    }

    /**
     * null for a block that was never registered.
     */
    public static Def def(Block block) {
        return DEFS.get(block);
    }

    /** Het SOORT dat hier hoort te liggen, of `null` als deze laag niet voor hem geldt. */
    public static Soort soort(Entity e) {
        if (e instanceof BlubGuhEntity) return Soort.BLUB;
        if (e instanceof PieppiepmuisjeEntity) return Soort.MUIS;
        if (e instanceof PoepschillyEntity) return Soort.SCHILLY;
        // Only the GUH entity type itself counts. A GuhEntity of another type not matched above
        // gets null.
        if (e instanceof GuhEntity && e.getType() == ModEntities.GUH.get()) return Soort.GUH;
        return null;
    }

    /**
     * Draai een lokale offset `(a, b)` naar blok-offsets `(x, z)` voor FACING.
     */
    static double[] draai(Direction f, double a, double b) {
        // NORTH stays as is, SOUTH turns half round, EAST and WEST a quarter. (1, -1) becomes (-1,
        // 1) for SOUTH, (1, 1) for EAST, (-1, -1) for WEST.
        return switch (f) {
            case SOUTH -> new double[]{-a, -b};
            case WEST -> new double[]{b, -a};
            case EAST -> new double[]{-b, a};
            default -> new double[]{a, b}; // NORTH
        };
    }

    /** De wereld-blokpositie van CEL `(lx, ly, lz)` in het rooster. */
    public static BlockPos cel(BlockPos anker, Direction f, int sz, int lx, int ly, int lz) {
        // The offset counts from the anchor at lz = sz-1. NORTH, sz 2, cell (4, 0, 0): draai gives
        // (4, -1), so 4 east and 1 north. Inputs are whole numbers, so the rounding is exact.
        double[] d = draai(f, lx, lz - (sz - 1));
        return anker.offset((int) Math.round(d[0]), ly, (int) Math.round(d[1]));
    }

    /**
     * Een punt IN het blok: `u` over de breedte, `v` de hoogte boven het anker,
     * `w` over de diepte. `u` en `w` bepalen in welke cel het valt.
     */
    public static Vec3 punt(BlockPos anker, Direction f, int sz, double u, double v, double w) {
        // floor picks the cell, also for negative u or w, and the remainder becomes an offset from
        // the cell centre. NORTH, sz 2, u 1.25, w 0.5: cell (1, 0, 0), 0.25 west of its centre and
        // on its z centre.
        int lx = (int) Math.floor(u);
        int lz = (int) Math.floor(w);
        BlockPos c = cel(anker, f, sz, lx, 0, lz);
        double[] o = draai(f, u - lx - 0.5, w - lz - 0.5);
        // Height counts from the anchor's Y, not the cell's.
        return new Vec3(c.getX() + 0.5 + o[0], anker.getY() + v, c.getZ() + 0.5 + o[1]);
    }

    /** Het ankerblok bij deze positie. Familiebed: met `alleenAnker` alleen als dit z'n
     *  ANKER [0,0,sz-1] zelf is, anders `null`. Ander blok: de positie zelf. */
    static BlockPos anker(BlockState s, BlockPos pos, Def def, boolean alleenAnker) {
        if (s.getBlock() instanceof FamilieBedBlock fb) {
            int[] l = fb.lokaal(s);
            // With alleenAnker every cell but the anchor is skipped, so a bench met at many cells
            // in one scan gives its vakjes once. def.sz() must equal the shape's sz for this
            // check.
            if (alleenAnker && (l[0] != 0 || l[1] != 0 || l[2] != def.sz() - 1)) return null;
            return fb.anker(s, pos);
        }
        return pos; // geen meerdelig blok: het blok is z'n eigen anker
    }

    /**
     * Het DICHTSTBIJZIJNDE onbezette vakje van deze soort, binnen `bereik`
     * (en 3 blokken omhoog en omlaag).
     */
    public static Optional<Plek> zoek(ServerLevel level, Mob mob, Soort soort, int bereik) {
        BlockPos hier = mob.blockPosition();
        Plek best = null;
        double bestD = Double.MAX_VALUE;
        // The box is (2*bereik+1)² columns of 7 blocks; bereik 8 means 2023 block reads.
        // betweenClosed reuses one mutable position, so nothing keeps p past this iteration.
        for (BlockPos p : BlockPos.betweenClosed(hier.offset(-bereik, -3, -bereik), hier.offset(bereik, 3, bereik))) {
            BlockState s = level.getBlockState(p);
            Def def = DEFS.get(s.getBlock());
            if (def == null) continue;
            BlockPos anker = anker(s, p, def, true);
            if (anker == null) continue;
            Direction f = s.getValue(HorizontalDirectionalBlock.FACING);
            for (int i = 0; i < def.vakjes().size(); i++) {
                Vakje v = def.vakjes().get(i);
                if (v.soort() != soort) continue;
                // The key is the anchor's packed position plus the vakje index. Reordering a Def's
                // vakjes moves existing claims to other spots.
                String sleutel = anker.asLong() + ":" + i;
                Vec3 pos = punt(anker, f, def.sz(), v.u(), v.v(), v.w());
                double d = pos.distanceToSqr(mob.position());
                // Distance is checked first, so the entity query in bezet only runs for spots
                // closer than the best so far. On equal distance the first spot found stays.
                if (d < bestD && !bezet(level, mob, sleutel, pos)) {
                    best = new Plek(sleutel, pos, f.toYRot());
                    bestD = d;
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /** een ANDER dier dat dit vakje als het zijne opgeeft. */
    static boolean bezet(ServerLevel level, Mob mob, String sleutel, Vec3 pos) {
        // Only mobs within 24 blocks of the spot count as holders. The asking mob is ignored, so
        // the vakje it already holds stays free for it.
        return !level.getEntitiesOfClass(Mob.class, new AABB(pos, pos).inflate(24),
                m -> m != mob && sleutel.equals(m.getPersistentData().getStringOr(VAKJE, ""))).isEmpty();
    }

    /** Staat er op het anker van deze sleutel nog een aangemeld blok ([zet])? */
    static boolean bestaat(ServerLevel level, String sleutel) {
        // A key without ':' is no vakje. Only the block at the anchor is checked, not whether the
        // index still exists in its Def.
        int dp = sleutel.indexOf(':');
        if (dp < 0) return false;
        BlockPos anker = BlockPos.of(Long.parseLong(sleutel.substring(0, dp)));
        return DEFS.containsKey(level.getBlockState(anker).getBlock());
    }
}
