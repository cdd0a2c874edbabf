package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.schieten;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Vliegmodel van de valk: hij vliegt naar het punt waar je kijkt, draait per tik ten hoogste
 * {@link #BOCHT} graden, gaat trager in scherpe bochten, duikt op de knop en staat even stil om te
 * eten. Daarnaast de banen van de ballonnen en de plek van de snackkramen.
 */
public final class ValkVlucht {

    /** Vaarstand: blokken per tik. */
    public static final double SNEL = 0.5D;
    /** Duiksnelheid in blokken per tik. */
    public static final double DUIK = 1.0D;
    /** Meest scherpe bocht per tik, in graden. */
    public static final double BOCHT = 6D;
    /** Hoe ver de valk horizontaal van het platform mag, in blokken. */
    public static final double BOX = 24.0D;
    /** Laagste vlieghoogte boven het platform (met een blok speling). */
    public static final double LAAG = 3.0D;
    /** Hoogste vlieghoogte boven het platform (met twee blokken speling). */
    public static final double HOOG = 17.0D;
    /** Afstand waarbinnen een ballon gevangen wordt. */
    public static final double VANG = 1.2D;
    /** Hoe ver voor je blik het doelpunt ligt. */
    public static final double KIJK = 28.0D;

    /** Ticks dat een duik duurt. */
    public static final int DUIK_TICKS = 18;
    /** Ticks vanaf het begin van een duik voor je opnieuw kunt duiken. */
    public static final int DUIK_WACHT = 60;
    /** Ticks dat een snack duurt. In die tijd staat de valk stil. */
    public static final int EET = 60;
    /** Aantal ballonnen bij één deelnemer. */
    public static final int BALLONNEN = 7;

    /** Waar de vlieger nu is. */
    public Vec3 pos;
    /** Genormaliseerde vliegrichting. */
    public Vec3 richting = new Vec3(0, 0, -1);

    private int duik;
    private int wacht;
    private int eet;

    public ValkVlucht(final Vec3 start) {
        this.pos = start;
    }

    public boolean eet() {
        return eet > 0;
    }

    public boolean duikt() {
        return duik > 0;
    }

    /** Zet een duik in als de wachttijd voorbij is en de valk niet eet. */
    public boolean startDuik() {
        // The cooldown starts with the dive, so after the 18 dive ticks there are 42 more before
        // the next dive.
        if (wacht > 0 || eet > 0) return false;
        duik = DUIK_TICKS;
        wacht = DUIK_WACHT;
        return true;
    }

    /** Begin met eten; een lopende duik stopt. */
    public void smul() {
        eet = EET;
        // Eating cancels a dive but leaves the cooldown running.
        duik = 0;
    }

    /**
     * Eén tik: draai ten hoogste {@link #BOCHT} graden richting <em>doel</em> en vlieg door, binnen
     * de grenzen rond het platform. Tijdens het eten blijft de valk staan.
     */
    public void stap(final Vec3 doel, final Vec3 platform) {
        // The cooldown also counts down while the falcon is eating.
        wacht = Math.max(0, wacht - 1);

        if (eet > 0) {
            eet--;
            return; // stil tot hij uitgegeten is
        }

        final Vec3 naar = doel.subtract(pos);
        double scherp = 0;
        // Within 0.1 block of the target the heading is kept and scherp stays 0, so the falcon
        // flies at full speed.
        if (naar.lengthSqr() > 1.0E-2) {
            final Vec3 wil = naar.normalize();
            // hoek tussen huidige richting en doel; bepaalt ook de vaart
            scherp = Math.toDegrees(Math.acos(Mth.clamp(richting.dot(wil), -1.0D, 1.0D)));
            // te scherp: draai BOCHT graden in het vlak van richting en doel
            Vec3 r = wil;
            if (Math.toDegrees(Math.acos(Mth.clamp(richting.dot(wil), -1.0D, 1.0D))) > BOCHT) {
                // This is the part of the target direction perpendicular to the current heading.
                // When the target is straight ahead or behind it vanishes, and a horizontal
                // perpendicular is used instead.
                final Vec3 dwars = wil.subtract(richting.scale(richting.dot(wil)));
                final Vec3 stuur = dwars.lengthSqr() < 1.0E-6 ? new Vec3(-richting.z, 0, richting.x)
                        .add(0, 1.0E-4, 0) : dwars;
                final double hoek = Math.toRadians(BOCHT);
                // Turns exactly BOCHT degrees: cos(6°) times the heading plus sin(6°) times the
                // unit perpendicular.
                r = richting.scale(Math.cos(hoek)).add(stuur.normalize().scale(Math.sin(hoek)));
            }
            richting = r.normalize();
        }
        // boven 20 graden zakt de vaart, bij 90 graden en meer tot 40 procent
        double vaart = SNEL * (1.0D - 0.6D * Mth.clamp((scherp - 20.0D) / 70.0D, 0.0D, 1.0D));
        // A dive sets the speed to 1.0 regardless of the turn. Without a dive, a 55-degree turn
        // gives 0.5 × (1 − 0.6 × 0.5) = 0.35 blocks per tick.
        if (duik > 0) {
            duik--;
            vaart = DUIK;
        }

        Vec3 n = pos.add(richting.scale(vaart));

        // horizontaal binnen BOX van het platform, verticaal tussen LAAG en HOOG
        final double dx = n.x - platform.x;
        final double dz = n.z - platform.z;
        final double r2 = Math.sqrt(dx * dx + dz * dz);
        // This is a circle of radius 24 around the platform, not a square. The position is pulled
        // back along its own radius.
        if (r2 > BOX) {
            n = new Vec3(platform.x + dx / r2 * BOX, n.y, platform.z + dz / r2 * BOX);
        }
        // The resulting height bounds are platform.y + 2 to platform.y + 19.
        pos = new Vec3(n.x, Mth.clamp(n.y, platform.y + LAAG - 1, platform.y + HOOG + 2), n.z);
    }

    /** Deterministische ruis in [0, 1) uit zaad, ballon, beurt en kanaal. */
    private static double ruis(final long seed, final int i, final int beurt, final int kanaal) {
        long h = seed * 31L + i * 7919L + beurt * 104729L + kanaal * 1299709L;
        h ^= h >>> 29;
        h *= 6364136223846793005L;
        h ^= h >>> 32;
        // Bits 12 to 31 of the hash give 20 bits, which become a value in [0, 1) in steps of
        // 1/1048576.
        return (h >>> 12 & 0xfffff) / (double) 0x100000;
    }

    /** Is ballon <em>i</em> in deze <em>beurt</em> goud? (ongeveer 14 procent) */
    public static boolean goud(final long seed, final int i, final int beurt) {
        return ruis(seed, i, beurt, 9) < 0.14D;
    }

    /** Positie van ballon <em>i</em> op <em>t</em> ticks na het begin van zijn beurt. */
    public static Vec3 ballon(final long seed, final int i, final int beurt, final double t,
                              final Vec3 platform) {
        final double hoek = ruis(seed, i, beurt, 1) * Math.PI * 2;
        final double straal = 6.0D + ruis(seed, i, beurt, 2) * 16.0D;   // 6-22
        final double hoogte = 4.0D + ruis(seed, i, beurt, 3) * 10.0D;
        final double fase = ruis(seed, i, beurt, 4) * 6.0D;
        // The orbit turns 0.0015 rad per tick, about 4189 ticks per lap. The height bobs ±1.2 with
        // a period of about 163 ticks, on a base height of 4 to 14.
        return platform.add(
                straal * Math.cos(hoek + t * 0.0015D),
                hoogte + Math.sin(t / 26.0D + fase) * 1.2D,
                straal * Math.sin(hoek + t * 0.0015D));
    }

    /** Waar snackkraam <em>k</em> staat. */
    public static Vec3 kraam(final int k, final Vec3 platform) {
        // Stand 0 sits at (14, 2.5, −9) from the platform and stand 1 at (−13, 2.5, 10).
        return platform.add(k == 0 ? 14 : -13, 2.5, k == 0 ? -9 : 10);
    }
}
