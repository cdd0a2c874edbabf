/*
 * Base for client-side figures: each subclass builds cached block meshes in bouw and draws them in
 * teken from a shared Staat snapshot. zorg runs bouw again whenever the block-state model set
 * object changes, so teken can rely on meshes matching the current models. Staat carries the
 * placement and animation values, and wereld maps body coordinates to world positions for
 * particles and sounds. The palette constants, colour helpers, smoothstep, hash and range check
 * are shared by all subclasses.
 */
package nl.qualero.guhs.feature.vadsrijk.contra.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.contra.ContraBlokEntity;
import nl.qualero.guhs.feature.vadsrijk.contra.ContraSoort;
import nl.qualero.guhs.feature.vadsrijk.contra.Voxels;

import org.joml.Vector3f;

/**
 * Een figuur: gecachete blokmeshes plus teken-code die uit {@link Staat} werkt.
 */
abstract class Model {

    /** Gecachet; de meshes worden her-gebouwd als de modelset vernieuwd is. */
    private Object set;

    /**
     * Compares by reference, so bouw runs on the first call (set starts null) and again only when
     * the manager hands back a different set object; call it before teken so the meshes exist.
     */
    final void zorg() {
        Object s = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
        if (s != set) {
            set = s;
            bouw();
        }
    }

    /**
     * Invoked from zorg; it must reassign every mesh field, since the old meshes belong to the
     * previous model set.
     */
    abstract void bouw();

    /** Teken in lichaam-coördinaten. */
    abstract void teken(Tekenaar t, Staat s);

    /** Client-tick voor deeltjes en geluid. */
    void tik(Staat s, ClientLevel level) {}

    /** Alles wat de teken-code van het figuur gebruikt. */
    static final class Staat {
        ContraSoort soort;
        Direction facing = Direction.SOUTH;
        BlockPos pos = BlockPos.ZERO;
        float t;
        float dag;
        float fase;
        int licht;
        float afstand;
        final int[] vulling = new int[5];
        /** Kijkpunt van de speler relatief aan de figuur-basis. */
        final Vector3f kijk = new Vector3f();
        ContraBlokEntity be;
        boolean stil;

        /**
         * Negated so body rotation follows facing: SOUTH gives 0, WEST (toYRot 90) gives -90.
         */
        float yaw() {
            return -facing.toYRot();
        }

        /** Lichaam-coördinaat → wereld. */
        Vec3 wereld(float x, float y, float z) {
            // Rotates (x, z) by yaw about the block centre and leaves y unrotated. With facing
            // WEST, a = -π/2, c = 0 and s = -1, so body (1, 0, 0) lands at (pos.x + 0.5, pos.y,
            // pos.z + 1.5).
            double a = Math.toRadians(yaw());
            double c = Math.cos(a), s = Math.sin(a);
            return new Vec3(pos.getX() + 0.5 + x * c + z * s, pos.getY() + y, pos.getZ() + 0.5 - x * s + z * c);
        }
    }

    // Palet.
    static final BlockState CU = Blocks.WAXED_CUT_COPPER.defaultBlockState();
    static final BlockState CUB = Blocks.WAXED_COPPER_BLOCK.defaultBlockState();
    static final BlockState CUO = Blocks.WAXED_OXIDIZED_CUT_COPPER.defaultBlockState();
    static final BlockState CUOB = Blocks.WAXED_OXIDIZED_COPPER.defaultBlockState();
    static final BlockState CUW = Blocks.WAXED_WEATHERED_CUT_COPPER.defaultBlockState();
    static final BlockState ROOSTER = Blocks.WAXED_COPPER_GRATE.defaultBlockState();
    static final BlockState GOUD = Blocks.GOLD_BLOCK.defaultBlockState();
    static final BlockState GEEL = Blocks.YELLOW_CONCRETE.defaultBlockState();
    static final BlockState ROZE = Blocks.PINK_WOOL.defaultBlockState();
    static final BlockState ROZE_BETON = Blocks.PINK_CONCRETE.defaultBlockState();
    static final BlockState MAGENTA = Blocks.MAGENTA_CONCRETE.defaultBlockState();
    static final BlockState ZWART = Blocks.BLACK_CONCRETE.defaultBlockState();
    static final BlockState WIT = Blocks.WHITE_CONCRETE.defaultBlockState();
    static final BlockState WOL = Blocks.WHITE_WOOL.defaultBlockState();
    static final BlockState GLAS = Blocks.GLASS.defaultBlockState();
    static final BlockState ROZE_GLAS = Blocks.PINK_STAINED_GLASS.defaultBlockState();
    static final BlockState IJS = Blocks.PACKED_ICE.defaultBlockState();
    static final BlockState OOG = Blocks.OCHRE_FROGLIGHT.defaultBlockState();
    static final BlockState PAREL = Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState();
    static final BlockState LANTAARN = Blocks.LANTERN.defaultBlockState();
    static final BlockState EIK = Blocks.OAK_PLANKS.defaultBlockState();
    static final BlockState DONKER = Blocks.DARK_OAK_PLANKS.defaultBlockState();
    static final BlockState BLAUW_GLAS = Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
    static final BlockState TERRA = Blocks.ORANGE_TERRACOTTA.defaultBlockState();
    static final BlockState GROEN = Blocks.LIME_CONCRETE.defaultBlockState();

    /** De merk-kleur. */
    static final int VADS = 0xFFFF5FC8;
    static final int VADS_ZACHT = 0x90FF7AD2;
    static final int VADS_WIT = 0xFFFFD8F2;
    static final int VADS_SCHEMER = 0x40FF6EC8;

    /**
     * Only alpha is scaled, clamped to 0..255. VADS at 0.70 gives 255 × 0.7 = 178.5, truncated to
     * 178; a pct above 1 saturates at 255.
     */
    static int alfa(int kleur, float pct) {
        return ARGB.color(Math.max(0, Math.min(255, (int) (ARGB.alpha(kleur) * pct))),
                ARGB.red(kleur), ARGB.green(kleur), ARGB.blue(kleur));
    }

    static Voxels vox() {
        return new Voxels();
    }

    /** Smoothstep. */
    static float zacht(float x) {
        // Input is clamped first, so values outside [0, 1] return 0 or 1; zacht(0.5) = 0.25 × 2 =
        // 0.5.
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }

    /** Deterministische hash naar [0,1). */
    static float hash(int i) {
        // Multiplications wrap on int overflow, and the xor-shifts fold high bits down; equal
        // inputs always give equal outputs.
        int h = i * 0x9E3779B1;
        h ^= h >>> 15;
        h *= 0x85EBCA77;
        h ^= h >>> 13;
        // Keeps the low 24 bits and divides by 2^24, so the result is at least 0 and strictly
        // below 1.
        return (h & 0xFFFFFF) / 16777216f;
    }

    /** Is de speler in dit level binnen het bereik van de figuur? */
    static boolean dichtbij(Staat s, ClientLevel level, double bereik) {
        LocalPlayer p = Minecraft.getInstance().player;
        // Compares squared distances, avoiding a square root; false without a player or in another
        // level, measured from the block centre at base height.
        return p != null && p.level() == level && s.wereld(0, 0, 0).distanceToSqr(p.position()) < bereik * bereik;
    }
}
