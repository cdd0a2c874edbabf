package nl.qualero.guhs.feature.vadsrijk.ritme.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.material.FogType;
import net.neoforged.neoforge.client.event.ViewportEvent;

import nl.qualero.guhs.feature.vadsrijk.ritme.Rooster;
import nl.qualero.guhs.feature.vadsrijk.ritme.WeerKlok;
import nl.qualero.guhs.world.GuhTime;

/**
 * Het zichtbare weer van het Vadsrijk: deeltjes per zone rond de speler (sneeuw, bloesem, regen met
 * lampiongloed, wolkenslierten, zandwervels), vuurvliegjes 's nachts in de steden, en een menging van de
 * fog-kleur en zichtafstand voor mist, gloed en regen. Alles geschaald met {@link RitmeConfig} en de sfeer-stand.
 */
final class WeerBeeld {

    private WeerBeeld() {}

    /** Server-forceer per weereffect: tijdstip waarop geforceerd werd (gametime). */
    private static final java.util.Map<String, Long> FORCE = new java.util.HashMap<>();

    /** Forceer van dag/nacht vanaf de server: null = volgens het rooster, anders de gekozen kant. */
    static volatile Boolean nachtForceer;

    /** Verwerkt een forceer-bericht van de server. */
    static void forceer(net.minecraft.client.multiplayer.ClientLevel l, String wat) {
        switch (wat) {
            case "nacht" -> nachtForceer = Boolean.TRUE;
            case "dag" -> nachtForceer = Boolean.FALSE;
            case "auto" -> nachtForceer = null;
            case "weer:stop" -> FORCE.clear();
            // Messages without the "weer:" prefix that match no case are ignored.
            default -> { if (wat.startsWith("weer:")) FORCE.put(wat.substring(5), l.getGameTime()); }
        }
    }

    /** Wist alle forceringen en gladgestreken sterktes. */
    static void wis() {
        FORCE.clear();
        nachtForceer = null;
        regen = gloed = mist = 0;
    }

    private static final RandomSource R = RandomSource.create();
    private static final DustParticleOptions ZAND = new DustParticleOptions(0xE8C27A, 1.3f);
    private static final DustParticleOptions ZAND2 = new DustParticleOptions(0xD9A55E, 0.9f);
    private static final DustParticleOptions GLOED = new DustParticleOptions(0xFFB070, 0.8f);
    private static final DustParticleOptions GLOED2 = new DustParticleOptions(0xFF8AB8, 0.7f);

    /** Gladgestreken sterktes voor de kleur-/afstand-laag. */
    private static float mist, gloed, regen;

    /** Gametime waarop het regengeluid weer mag klinken. */
    private static long volgendRegengeluid;

    private static float wervelHoek;

    private static float force(net.minecraft.client.multiplayer.ClientLevel l, String wat, long start, long duur, long ramp) {
        // An unforced effect returns 0, so the Math.max in the callers leaves the scheduled value
        // unchanged.
        Long t = FORCE.get(wat); if (t == null) return 0;
        return nl.qualero.guhs.feature.vadsrijk.wereld.sfeer.SfeerKlok
                .venster(l.getGameTime() - t, start, duur, ramp);
    }

    static float bui(net.minecraft.client.multiplayer.ClientLevel l, int zone) {
        // A forced bui can only raise the scheduled strength and never lower it.
        return Math.max(WeerKlok.bui(GuhTime.day(l), GuhTime.timeOfDay(l), zone),
                force(l, "bui", 0, 1400, 100));
    }

    static float regenboog(net.minecraft.client.multiplayer.ClientLevel l, int zone) {
        // A rainbow exists only in zones 2 to 4. The bui ramp starting at 1200 makes a forced bui
        // end with a bow.
        if (zone < 2 || zone > 4) return 0;
        // Een geforceerde bui brengt tegen het einde z'n boog mee.
        return Math.max(WeerKlok.regenboog(GuhTime.day(l), GuhTime.timeOfDay(l), zone),
                Math.max(force(l, "bui", 1200, 1400, 200),
                        force(l, "regenboog", 0, 1400, 100)));
    }

    static float gloed(net.minecraft.client.multiplayer.ClientLevel l, int zone) {
        // A forced gloed only counts in zone 4; other zones use the schedule alone.
        return Math.max(WeerKlok.gloed(GuhTime.timeOfDay(l), zone),
                zone == 4 ? force(l, "gloed", 0, 2400, 200) : 0);
    }

    static float mist(net.minecraft.client.multiplayer.ClientLevel l) {
        return Math.max(WeerKlok.mist(GuhTime.day(l), GuhTime.timeOfDay(l)),
                force(l, "mist", 0, 2400, 200));
    }

    static boolean nacht(net.minecraft.client.multiplayer.ClientLevel l) {
        // The volatile field is read once so that the null check and the returned value come from
        // the same read.
        Boolean f = nachtForceer;
        return f != null ? f : Rooster.nachtOp(GuhTime.timeOfDay(l));
    }

    /** Sterkte van de boog waar de speler nú staat, voor de shader. */
    static double boogNu() {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return 0;
        int z = nl.qualero.guhs.feature.vadsrijk.ritme.Steden.zone(mc.player.getX(), mc.player.getY(), mc.player.getZ());
        // Dividing by 0.7 makes the default settings (70, VOL) a factor of 1. The floor keeps the
        // bow visible when weather is turned down. Examples: sterkte 0.315 gives 0.45, sterkte 0
        // gives 0.35, sterkte 1 gives about 1.43.
        return regenboog(mc.level, z) * Math.max(0.35f, RitmeConfig.sterkte() / 0.7f);
    }

    static void tick(net.minecraft.client.Minecraft mc) {
        var l = mc.level; var p = mc.player;
        if (l == null || p == null) return;
        float sterkte = RitmeConfig.sterkte();
        int zone = nl.qualero.guhs.feature.vadsrijk.ritme.Steden.zone(p.getX(), p.getY(), p.getZ());
        float bui = bui(l, zone);
        float gl = gloed(l, zone);
        float ml = mist(l);
        // Kleur- en afstandslaag glijden geleidelijk mee.
        mist += (ml * sterkte - mist) * 0.05f;
        gloed += (gl * sterkte - gloed) * 0.05f;
        // Regen targets 0 outside zone 4, so the grey tint fades out after leaving it.
        regen += ((zone == 4 ? bui : 0) * sterkte - regen) * 0.05f;
        // Bij sterkte 0 geen deeltjes.
        if (sterkte <= 0.001f) return;

        switch (zone) {
            case 2 -> vallen(l, p, bui * sterkte, 14, "sneeuw");
            case 3 -> vallen(l, p, bui * sterkte, 10, "bloesem");
            case 4 -> {
                vallen(l, p, bui * sterkte, 16, "regen");
                // Zacht regengeluid, hooguit eens per 18 ticks.
                if (bui > 0.05f && l.getGameTime() >= volgendRegengeluid) {
                    volgendRegengeluid = l.getGameTime() + 18;
                    l.playLocalSound(p.getX(), p.getY() + 4, p.getZ(), SoundEvents.WEATHER_RAIN,
                            SoundSource.WEATHER, 0.12f * bui, 1.25f, false);
                }
                if (gl > 0.01f) gloedMotjes(l, p, gl * sterkte);
            }
            case 5 -> wolken(l, p, (0.3f + 0.7f * bui) * sterkte);               // lichte slierten, óók zonder bui
            case 6 -> zand(l, p, bui * sterkte);
            // Zone 1 and any zone outside 1 to 6 get no zone particles.
            case 1 -> {}
        }
        // Fireflies do not depend on the zone, only on night, the setting, and standing in a city.
        if (nacht(l) && RitmeConfig.vuurvliegjes()
                && nl.qualero.guhs.feature.vadsrijk.ritme.Steden.op(p.getX(), p.getY(), p.getZ()) != null)
            vuurvliegjes(l, p, sterkte);
    }

    /**
     * Vallende deeltjes (sneeuw, bloesem of regen) in een straal om de speler, 6 tot 13 blokken boven
     * de speler en nooit onder de grond.
     */
    private static void vallen(net.minecraft.client.multiplayer.ClientLevel l, LocalPlayer p, float sterkte, int max, String soort) {
        // Example: max 16 at strength 0.3 gives round(4.8) = 5 drops per tick. A strength near 0
        // gives none.
        int n = Math.round(max * sterkte);
        for (int i = 0; i < n; i++) {
            double x = p.getX() + R.nextGaussian() * 11;
            double z = p.getZ() + R.nextGaussian() * 11;
            int top = l.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                    net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(z));
            // Startpunt boven de speler, maar minstens net boven de hoogste blokkerende laag.
            double y = Math.max(p.getY() + 6 + R.nextDouble() * 7, top + 0.5);
            if (y - p.getY() > 24) continue;                          // te hoog boven de speler: overslaan
            switch (soort) {
                case "sneeuw" ->
                        l.addParticle(ParticleTypes.SNOWFLAKE, x, y, z, R.nextGaussian() * 0.02,
                                -0.06 - R.nextDouble() * 0.04, R.nextGaussian() * 0.02);
                case "bloesem" ->
                        l.addParticle(R.nextInt(6) == 0 ? ParticleTypes.SPORE_BLOSSOM_AIR : ParticleTypes.CHERRY_LEAVES,
                                x, y, z, 0, 0, 0);
                default ->
                        l.addParticle(ParticleTypes.FALLING_WATER, x, y, z, 0, 0, 0);
            }
        }
    }

    /** Warme gloed-deeltjes in een straal om de speler, met af en toe een end-rod-vonk. */
    private static void gloedMotjes(net.minecraft.client.multiplayer.ClientLevel l, LocalPlayer p, float sterkte) {
        // At most 4 motes per tick, at strength 1.
        int n = Math.round(4 * sterkte);
        for (int i = 0; i < n; i++) {
            double x = p.getX() + R.nextGaussian() * 9;
            double z = p.getZ() + R.nextGaussian() * 9;
            double y = p.getY() + R.nextDouble() * 4;
            l.addParticle(R.nextBoolean() ? GLOED : GLOED2, x, y, z, 0, 0.02, 0);
            if (R.nextInt(14) == 0) l.addParticle(ParticleTypes.END_ROD, x, y, z, 0, 0.01, 0);
        }
    }

    /**
     * Een korte, lage sliert van {@link ParticleTypes#CLOUD} op 10 tot 24 blokken van de speler, die
     * langzaam wegdrijft.
     */
    private static void wolken(net.minecraft.client.multiplayer.ClientLevel l, LocalPlayer p, float sterkte) {
        // Spawn chance per tick is sterkte * 0.8. In zone 5, at default strength without a bui,
        // that is 0.3 * 0.7 * 0.8 ≈ 0.17.
        if (R.nextFloat() > sterkte * 0.8f) return;
        // The sliert starts on a ring between 10 and 24 blocks from the player.
        double a = R.nextDouble() * Math.PI * 2, r = 10 + R.nextDouble() * 14;
        double x = p.getX() + Math.cos(a) * r, z = p.getZ() + Math.sin(a) * r;
        double y = p.getY() - 4 + R.nextDouble() * 10;
        // Four puffs 0.6 blocks apart along x form the sliert.
        for (int i = 0; i < 4; i++)
            l.addParticle(ParticleTypes.CLOUD, x + i * 0.6, y + R.nextGaussian() * 0.15,
                    z + R.nextGaussian() * 0.3, 0.06, 0, 0.01);
    }

    /**
     * Losse zandkorrels rond de speler en een zandwervel die om de speler heen trekt, gezet op de
     * motion-blocking-hoogte. Bij sterkte 0 geen wervel.
     */
    private static void zand(net.minecraft.client.multiplayer.ClientLevel l, LocalPlayer p, float sterkte) {
        // Losse korrels hangen alleen af van de config-sterkte, niet van de bui.
        if (R.nextFloat() < 0.25f * RitmeConfig.sterkte())
            l.addParticle(ZAND2, p.getX() + R.nextGaussian() * 10,
                    p.getY() + R.nextDouble() * 2, p.getZ() + R.nextGaussian() * 10, 0.05, 0, 0);
        if (sterkte <= 0.01f) return;
        // The angle only advances on ticks when a wervel is drawn.
        wervelHoek += 0.35f;
        double t = l.getGameTime() * 0.01;
        // Different frequencies on x and z make the centre wander within 7 blocks of the player. t
        // grows 0.01 per tick, so one cos cycle takes about 628 ticks.
        double cx = p.getX() + Math.cos(t) * 7, cz = p.getZ() + Math.sin(t * 1.3) * 7;
        // Geen wervel als de bodem daar te ver boven of onder de speler ligt.
        int top = l.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                net.minecraft.util.Mth.floor(cx), net.minecraft.util.Mth.floor(cz));
        if (Math.abs(top - p.getY()) > 12) return;
        int n = Math.round(8 * sterkte);
        for (int i = 0; i < n; i++) {
            double h = R.nextDouble() * 3.5;
            // Spiraal die met de hoogte breder wordt.
            double hoek = wervelHoek + h * 2.2 + i * 0.8;
            // The radius grows from 0.5 at the ground to 0.5 + 3.5 * 0.45 ≈ 2.08 at the top.
            double r = 0.5 + h * 0.45;
            l.addParticle(i % 3 == 0 ? ZAND2 : ZAND, cx + Math.cos(hoek) * r, (double) top + h, cz + Math.sin(hoek) * r,
                    -Math.sin(hoek) * 0.1, 0.02, Math.cos(hoek) * 0.1);  // draait mee rond
        }
    }

    /**
     * Vuurvliegjes in een straal om de speler: dicht bij de bodem als die in de buurt ligt, anders rond
     * de hoogte van de speler.
     */
    private static void vuurvliegjes(net.minecraft.client.multiplayer.ClientLevel l, LocalPlayer p, float sterkte) {
        // The 0.3 floor keeps a minimum spawn chance of 0.18 per tick for low but nonzero
        // strength. Strength 0 never gets here because tick returns first.
        if (R.nextFloat() > 0.6f * Math.max(0.3f, sterkte)) return;
        double x = p.getX() + R.nextGaussian() * 10, z = p.getZ() + R.nextGaussian() * 10;
        BlockPos b = BlockPos.containing(x, p.getY() + 3, z);
        // NO_LEAVES gives the top of blocking blocks without leaves, so fireflies can settle below
        // tree crowns.
        int top = l.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                b.getX(), b.getZ());
        // The ground is used only within 6 blocks of the player's height; otherwise fireflies
        // hover around the player.
        double y = Math.abs(top - p.getY()) < 6 ? top + 0.4 + R.nextDouble() * 2.2
                : p.getY() + 0.5 + R.nextDouble() * 2;
        l.addParticle(ParticleTypes.FIREFLY, x, y, z, 0, 0, 0);
    }

    /** Mengt de fog-kleur richting gloed, regen en mist; alleen in de open lucht. */
    static void kleur(ViewportEvent.ComputeFogColor e) {
        // Underwater, in lava or in powder snow, the fog colour is left unchanged.
        if (e.getCamera().getFluidInCamera() != FogType.ATMOSPHERIC
                && e.getCamera().getFluidInCamera() != FogType.NONE) return;
        // The layers are applied in order gloed, regen, mist, each blending from the previous
        // result, so mist (up to t = 0.6) has the last word.
        if (gloed > 0.005f) {
            float t = gloed * 0.45f;
            e.setRed(Mth.lerp(t, e.getRed(), 1.0f));
            e.setGreen(Mth.lerp(t, e.getGreen(), 0.62f));
            e.setBlue(Mth.lerp(t, e.getBlue(), 0.55f));
        }
        if (regen > 0.005f) {                                                  // bij regen valt de wereld een tintje grijzer
            float t = regen * 0.3f;
            e.setRed(Mth.lerp(t, e.getRed(), 0.78f));
            e.setGreen(Mth.lerp(t, e.getGreen(), 0.74f));
            e.setBlue(Mth.lerp(t, e.getBlue(), 0.82f));
        }
        if (mist > 0.005f) {
            float t = mist * 0.6f;
            e.setRed(Mth.lerp(t, e.getRed(), 0.9f));
            e.setGreen(Mth.lerp(t, e.getGreen(), 0.9f));
            e.setBlue(Mth.lerp(t, e.getBlue(), 0.94f));
        }
    }

    /**
     * Verkort het zicht: mist krimpt de verte tot een derde, de gloed tot driekwart, regen tot vier vijfden.
     * Alleen voor atmosferische fog.
     */
    static void afstand(ViewportEvent.RenderFog e) {
        if (e.getType() != FogType.ATMOSPHERIC) return;
        float f = 1f;
        // The factors multiply. With all three at full strength the distance becomes 0.32 * 0.75 *
        // 0.8 ≈ 0.19 of normal. Mist at 0.5 alone gives 0.66.
        f *= Mth.lerp(mist, 1f, 0.32f);
        f *= Mth.lerp(gloed, 1f, 0.75f);
        f *= Mth.lerp(regen, 1f, 0.8f);
        // The near plane is scaled too, so the fog start moves in together with the far edge. Near
        // 1 the event is left unchanged.
        if (f < 0.999f) { e.setFarPlaneDistance(e.getFarPlaneDistance() * f); e.setNearPlaneDistance(e.getNearPlaneDistance() * f); }
    }
}
