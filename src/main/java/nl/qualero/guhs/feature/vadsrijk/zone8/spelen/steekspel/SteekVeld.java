package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.steekspel;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;

/**
 * Ligging van de steekbaan in de wereld: het midden en de rijrichting.
 */
public record SteekVeld(Vec3 midden, Vec3 richting) {
    /**
     * Een vast testveld, of {@code null} om de plekken uit de wereld te gebruiken.
     */
    @Nullable
    public static SteekVeld TEST;

    public static SteekVeld nu() {
        if (TEST != null) {
            return TEST;
        }
        // Without TEST, the two named world places must exist.
        BlockPos w = nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken.plek("z8_lijstbaan_w");
        BlockPos o = nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken.plek("z8_lijstbaan_o");
        return van(Vec3.atBottomCenterOf(w), Vec3.atBottomCenterOf(o));
    }

    /** Het veld tussen twee startplekken, die elk zijdelings van de baanlijn liggen. */
    public static SteekVeld van(Vec3 a, Vec3 b) {
        Vec3 mid = a.add(b).scale(0.5);
        Vec3 d = b.subtract(a);
        /* Corrigeer voor de zijdelingse verschuiving van de startplekken. */
        double hoek = Math.atan2(d.z, d.x) - Math.atan2(2 * 2.6, 2 * SteekRit.HALF);
        // The field height is the lower of the two start places.
        return new SteekVeld(new Vec3(mid.x, Math.min(a.y, b.y), mid.z),
                new Vec3(Math.cos(hoek), 0, Math.sin(hoek)));
    }

    private Vec3 zij() {
        // Richting turned a quarter turn in the horizontal plane.
        return new Vec3(richting.z, 0, -richting.x);
    }

    /** Startplek van een ruiter aan een van beide kanten; {@code om} verwisselt de uiteinden. */
    public Vec3 start(boolean west, boolean om) {
        // With om false, west starts at +HALF and east at −HALF along richting. west is also
        // always moved −ZIJ sideways.
        double langs = (west ? +1 : -1) * (om ? -1 : 1) * SteekRit.HALF;
        return midden.add(richting.scale(langs)).add(zij().scale(west ? -SteekRit.ZIJ : SteekRit.ZIJ));
    }

    /** Rijrichting van een ruiter. */
    public Vec3 heen(boolean west, boolean om) {
        // Always points opposite the start offset, so each rider heads through the middle.
        return richting.scale((west ? -1 : +1) * (om ? -1 : 1));
    }

    /** Yaw in graden voor kijkrichting {@code d}. */
    public static float yaw(Vec3 d) {
        // Minecraft yaw: 0 faces +z, and angles grow toward −x.
        return (float) Math.toDegrees(Math.atan2(-d.x, d.z));
    }

    /** Wachtplek naast de baan voor wachtende {@code i}. */
    public Vec3 wachtplek(int i) {
        // Alternates 8 and 9 blocks to the west rider's side, 1.6 blocks apart along the track.
        // For example, i = 0, 1, 2 sit at (−8, −6), (−9, −4.4) and (−8, −2.8).
        return midden.add(zij().scale(-8 - i % 2)).add(richting.scale(-6 + i * 1.6));
    }
}
