package nl.qualero.guhs.feature.vadsrijk.kern;

import net.minecraft.ChatFormatting;

import nl.qualero.guhs.feature.vadsrijk.indeling.Continent;
import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

/**
 * Mob-/damagekloof op spelerniveau.
 */
public final class LevelKloof {

    /** Marge in levels waarbinnen geen straf geldt. */
    public static final int VRIJ = 3;
    /** Schadefactor per level boven de marge. */
    public static final double PER_LEVEL = 0.90;

    /** Drempels geel/oranje/rood t.o.v. mob-level. */
    public static final int ORANJE = 4;
    public static final int ROOD = 8;

    /** Buiten zones en continent geldt de kloof pas vanaf dit mob-level. */
    static final int CONTINENT_LEVEL = 62;

    public static final String TIP = "vadsrijk.kern.tip.levelkloof";

    private LevelKloof() {
    }

    /**
     * Schaalfactor op schade tegen een mob: 1,0 binnen de marge, daarboven [PER_LEVEL] per extra level.
     */
    public static double factor(int spelerLevel, int mobLevel) {
        // Only levels beyond the VRIJ margin count. A level 10 player against a level 15 mob gives
        // rest 2, so the factor is 0.9² = 0.81. Equal or lower mobs give 1.0.
        int rest = mobLevel - spelerLevel - VRIJ;
        return rest <= 0 ? 1.0 : Math.pow(PER_LEVEL, rest);
    }

    public static boolean geldt(VadsrijkMob mob) {
        // Inside a zone or on the continent, the result is Continent.op alone, so a zone off the
        // continent is exempt. Elsewhere, only mobs from CONTINENT_LEVEL up count.
        return VadsrijkZones.zoneVan(mob.getX(), mob.getY(), mob.getZ()) != null || Continent.op(mob)
                ? Continent.op(mob)
                : mob.mobLevel() >= CONTINENT_LEVEL;
    }

    /** Kleur voor spelerwaarschuwingen. */
    public static ChatFormatting kleur(int spelerLevel, int mobLevel) {
        // Uses the raw gap without the VRIJ margin: 4 levels above is gold, 8 or more is red, and
        // anything less, including weaker mobs, is yellow.
        int rest = mobLevel - spelerLevel;
        return rest >= ROOD ? ChatFormatting.RED
                : rest >= ORANJE ? ChatFormatting.GOLD
                : ChatFormatting.YELLOW;
    }
}
