/*
 * Builds the three zone-8 cutscenes through a small `Script` helper that keeps a running tick
 * cursor. `lijn` places a numbered line and moves the cursor on, while `knip`, `glij`, `geluid`
 * and shakes are placed relative to the cursor without moving it. `nu` records the cursor under a
 * moment name, and `klaar` stores those moments in `TIJDEN` so `tijd` can read them later. While
 * `lijst` is set, every camera point passes through `baan`, which turns track coordinates into
 * world axes. `registreer` builds the films once, and `pad` maps a film's camera points to world
 * positions around an anchor.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.beweging;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.verhaal.Cutscene;

/**
 * De cutscenes van de beweging-zone. Per film worden de tikken van benoemde momenten bewaard,
 * zodat regie elders erop kan aansluiten.
 */
public final class Z8Films {
    private Z8Films() {}

    public static final String PRE = "vr_z8_";
    public static final String SCHUIFT = PRE + "burcht_schuift";
    public static final String FINALE = PRE + "finale";
    public static final String TROON = PRE + "troonzaal8";

    // ---------------------------------------------------------------- wereld

    public static final net.minecraft.core.BlockPos DAS = new net.minecraft.core.BlockPos(5650, 76, -270);
    public static final net.minecraft.core.BlockPos LIJST = new net.minecraft.core.BlockPos(5114, 64, -351);
    /**
     * Maps film id to a map of moment name to tick; it is filled by `Script.klaar` during
     * `registreer`.
     */
    private static final java.util.Map<String, java.util.Map<String, Integer>> TIJDEN = new java.util.HashMap<>();

    /**
     * The slide plays `STAPPEN` steps spaced `STAP_TICKS` apart, so the steps span 7 × 22 = 154
     * ticks.
     */
    public static final int STAPPEN = 7;
    public static final int STAP_TICKS = 22;
    public static final double BAAN = 38.0;
    public static final double NAAST = 2.5;
    /**
     * Length of one ride in the finale; `rit` moves the cursor on by exactly this much.
     */
    public static final int RIT_TICKS = 72;
    /**
     * Track-coordinate v value where the two riders meet in the finale.
     */
    public static final double SAMEN = 4.5;
    public static final Vec3 STRENG = new Vec3(4.2, 0, 6.1);
    public static final Vec3 BURCHT = new Vec3(282, 6, -11);
    public static final double BURCHT_AANLOOP = 62;
    public static final float BAAN_YAW = -45F;

    /** Bouwt een cutscene op een lopende tijdlijn; elke lijn schuift de tijd op. */
    private static final class Script {
        /**
         * `tik` is the cursor, `lijnNr` numbers the lines "0", "1" and so on, and `lijst` switches
         * points to track coordinates.
         */
        final String id;
        final nl.qualero.guhs.feature.verhaal.Cutscene.Builder builder;
        final java.util.Map<String, Integer> tijden = new java.util.HashMap<>();
        int tik, lijnNr;
        boolean lijst;

        private Vec3 punt(double x, double y, double z) {
            return lijst ? baan(x, y, z) : new Vec3(x, y, z);
        }

        Script(String id) { this.id = id; builder = nl.qualero.guhs.feature.verhaal.Cutscene.maak(id); }

        /**
         * Places line `lijnNr` at the cursor, then advances by its length plus an 8-tick gap; for
         * example, at tik 40, lijn(70) adds line "0" at 40 and leaves the cursor at 118.
         */
        Script lijn(int ticks) {
            builder.lied(tik, String.valueOf(lijnNr++), ticks);
            tik += ticks + 8;
            return this;
        }

        /**
         * Records the current cursor; reusing a name overwrites the earlier tick.
         */
        Script nu(String moment) { tijden.put(moment, tik); return this; }

        Script wacht(int ticks) { tik += ticks; return this; }

        Script knip(double x, double y, double z, double kx, double ky, double kz) {
            builder.cameraKnip(tik, punt(x, y, z), punt(kx, ky, kz));
            return this;
        }

        /**
         * Adds a camera key `ticks` after the cursor, so the camera moves from the previous key to
         * this one; the cursor does not move.
         */
        Script glij(int ticks, double x, double y, double z, double kx, double ky, double kz) {
            builder.camera(tik + ticks, punt(x, y, z), punt(kx, ky, kz));
            return this;
        }

        /**
         * `na` may be negative to reach back into the previous line; the result is clamped at tick
         * 0.
         */
        Script geluid(int na, net.minecraft.sounds.SoundEvent s, float volume, float toon) {
            builder.geluid(Math.max(0, tik + na), () -> s, volume, toon);
            return this;
        }

        /** Een harpnoot per vijf tikken; toon 18 klinkt op toonhoogte 1. */
        Script pling(int... tonen) {
            for (int i = 0; i < tonen.length; i++) {
                geluid(i * 5, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_HARP.value(), 0.8F,
                        (float) Math.pow(2, (tonen[i] - 18) / 12.0));
            }
            return this;
        }

        Script piep(int na) {
            return geluid(na, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BIT.value(), 0.7F, 1.6F);
        }

        /**
         * Stores this film's moments under its id before registering the builder.
         */
        nl.qualero.guhs.feature.verhaal.Cutscene klaar() {
            // Sluit af met een zwart beeld over het einde heen.
            builder.duur(tik + 12).zwart(tik - 6, tik + 12);
            TIJDEN.put(id, tijden);
            return builder.registreer();
        }
    }

    /** De tik van een moment in een film, 0 als het onbekend is. */
    public static int tijd(String film, String moment) {
        // An unknown film and an unknown moment both give 0, which looks the same as a moment at
        // tick 0.
        return TIJDEN.getOrDefault(film, java.util.Map.of()).getOrDefault(moment, 0);
    }

    /** Draait baancoördinaten (u, v) 45 graden naar de wereldassen. */
    public static Vec3 baan(double u, double y, double v) {
        // Example: u=1, v=0 gives (0.707, y, 0.707), and u=v gives x=0.
        double wortel = Math.sqrt(0.5);
        return new Vec3((u - v) * wortel, y, (u + v) * wortel);
    }

    static void registreer() {
        // If the finale is already registered, returns without building any film.
        if (nl.qualero.guhs.feature.verhaal.Cutscene.van(FINALE) != null) return;
        schuift();
        finale();
        troon();
    }

    private static void schuift() {
        Script s = new Script(SCHUIFT);
        s.builder.zwart(0, 34).cameraOntwijkt();
        // Cuts at tick 0 and waits 40; the glide then ends at tick 190 while the lines run on.
        s.knip(-150, 22, 6, -35, 26, 0).wacht(40).glij(150, -128, 16, 4, -35, 26, 0);
        s.lijn(70);
        s.lijn(95);
        s.knip(-72, 8, 22, -36, 8, 6).glij(90, -70, 7, 20, -36, 9, 4)
                .geluid(6, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.8F, 1.2F);
        s.nu("rok").lijn(80);
        s.knip(-132, 12, 10, -35, 24, 0).nu("schuif");
        // Per stap een piep, een zuiger en een schok.
        for (int i = 0; i < STAPPEN; i++) {
            s.piep(i * STAP_TICKS).geluid(i * STAP_TICKS + 4, net.minecraft.sounds.SoundEvents.PISTON_EXTEND, 0.5F, 0.5F);
            s.builder.schud(s.tik + i * STAP_TICKS + 4, 0.35F, 5);
        }
        s.lijn(80).wacht(66);
        s.nu("gras").knip(-84, 6, 24, -42, 5, 14).lijn(100);
        s.knip(-150, 14, 8, -35, 24, 0).glij(90, -166, 18, 10, -35, 24, 0).lijn(95);
        s.klaar();
    }

    private static void finale() {
        Script s = new Script(FINALE);
        s.builder.zwart(0, 24).cameraOntwijkt();
        // Eerste deel in baancoördinaten.
        s.lijst = true;
        s.knip(-6, 16, 40, 0, 2, 0).glij(150, 10, 11, 30, 0, 2, 0).wacht(24).lijn(60);
        s.geluid(0, net.minecraft.sounds.SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(0).value(), 0.7F, 1.3F)
                .geluid(20, net.minecraft.sounds.SoundEvents.VILLAGER_CELEBRATE, 1.0F, 1.1F).lijn(105);
        rit(s, 1);
        s.knip(30, 3, 7.5, 38, 2.2, 2.5).pling(12, 16, 19, 24, 19).lijn(85);
        // The wood sound comes after `lijn` has moved the cursor, so −20 places it 78 ticks into
        // the 90-tick line.
        s.knip(-30, 3.2, -8.5, -38, 2.6, -2.5).nu("bluf1").lijn(90)
                .geluid(-20, net.minecraft.sounds.SoundEvents.WOOD_BREAK, 0.8F, 1.4F);
        rit(s, 2);
        s.knip(-30, 3, 7.5, -38, 2.2, 2.5).pling(14, 17, 21, 26, 21).lijn(75);
        s.knip(30, 3.2, -8.5, 38, 2.8, -2.5).nu("bluf2").lijn(90)
                .geluid(-30, net.minecraft.sounds.SoundEvents.WOOD_BREAK, 0.8F, 1.2F)
                .geluid(-16, net.minecraft.sounds.SoundEvents.WOOD_BREAK, 0.8F, 1.1F);
        rit(s, 3);
        s.knip(30, 3, 7.5, 38, 2.2, 2.5).pling(16, 19, 23, 28, 24, 28).lijn(75);
        s.knip(-31, 3.2, -7.5, -38, 2.8, -2.5).nu("bluf3")
                .geluid(30, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.6F, 1.9F).lijn(110);
        s.nu("samen").knip(0, 3.4, 13.5, 0, 2.4, SAMEN).lijn(80);
        s.nu("pop").geluid(0, net.minecraft.sounds.SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 1.0F, 1.0F)
                .geluid(2, net.minecraft.sounds.SoundEvents.CHICKEN_EGG, 1.0F, 0.6F);
        s.builder.schud(s.tik, 1.2F, 12);
        // The poof particles go through `baan` directly, because `deeltjes` does not use the
        // script's `punt` conversion.
        s.builder.deeltjes(s.tik, net.minecraft.core.particles.ParticleTypes.POOF, baan(2.2, 3.6, SAMEN), 40, 0.6);
        s.glij(50, 2.0, 5.0, 17.5, 1.0, 22, 0.5).lijn(36);
        s.knip(5.4, 2.6, 9.3, 2.2, 2.4, SAMEN).geluid(0, net.minecraft.sounds.SoundEvents.ANVIL_LAND, 0.4F, 1.6F).lijn(85);
        s.glij(200, 4.6, 2.5, SAMEN + 4.0, 2.2, 2.4, SAMEN).geluid(0, net.minecraft.sounds.SoundEvents.FIRE_EXTINGUISH, 0.5F, 0.6F).lijn(85);
        s.lijn(60).lijn(105);
        s.knip(STRENG.x + 2.4, 1.1, STRENG.z + 2.6, STRENG.x, 0.6, STRENG.z).lijn(60).lijn(45).lijn(50);
        // Vanaf hier wereldcoördinaten rond de burcht.
        s.lijst = false;
        double bv = BURCHT.x, bh = BURCHT.y, bn = BURCHT.z;
        s.nu("wielen").knip(126, bh + 7, 63, bv - 8, bh + 28, bn).geluid(0, net.minecraft.sounds.SoundEvents.RAVAGER_ROAR, 0.8F, 0.7F);
        s.glij(200, 138, bh + 6, 52, bv - 14, bh + 28, bn);
        s.nu("rijdt");
        // Eleven thuds 12 ticks apart span 120 ticks; they overlap the following lines, which move
        // the cursor 55 + 8 + 80 + 8 = 151 ticks.
        for (int i = 0; i < 11; i++) {
            s.geluid(i * 12, net.minecraft.sounds.SoundEvents.PISTON_CONTRACT, 0.8F, 0.5F);
            s.builder.schud(s.tik + i * 12, 0.7F, 8);
        }
        s.lijn(55).lijn(80);
        s.nu("rem").geluid(0, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BIT.value(), 1.0F, 1.9F)
                .geluid(3, net.minecraft.sounds.SoundEvents.ANVIL_PLACE, 0.5F, 0.6F);
        s.builder.schud(s.tik, 1.4F, 14);
        s.wacht(24).knip(206, bh + 2, 34, bv - 40, bh + 10, bn + 8).lijn(110);
        s.knip(150, bh + 12, 60, bv, bh + 28, bn).nu("terug");
        // Six beeps spaced `STAP_TICKS` apart, starting at the "terug" moment.
        for (int i = 0; i < 6; i++) s.piep(i * STAP_TICKS);
        s.lijn(80).wacht(40);
        s.klaar();
    }

    /** Eén rit: camera, hoefslagen, de treffer met vonken. Rit 2 heeft een vast shot. */
    private static void rit(Script s, int n) {
        // Odd rides (1 and 3) take the moving shot from −20 to 16, and ride 2 keeps a fixed
        // camera.
        boolean heen = n % 2 == 1;
        s.nu("rit" + n);
        if (n == 2) {
            s.knip(0, 2.2, 14, 0, 2.2, 0);
        } else {
            s.knip(heen ? -20 : 20, 3.4, 15, 0, 2.4, 0)
                    .glij(RIT_TICKS - 6, heen ? 16 : -16, 3, 13, 0, 2.4, 0);
        }
        // Twelve hoof beats every 6 ticks fill ticks 0 to 66 of the 72-tick ride.
        for (int i = 0; i < 12; i++) {
            s.geluid(i * 6, net.minecraft.sounds.SoundEvents.HORSE_GALLOP, 0.5F, 1.0F);
        }
        s.geluid(35, net.minecraft.sounds.SoundEvents.SHIELD_BLOCK.value(), 0.7F, 1.8F)
                .geluid(48, net.minecraft.sounds.SoundEvents.VILLAGER_CELEBRATE, 0.8F, 1.1F);
        // The sparks fall at tick 35 together with the shield hit; the origin on the axis is the
        // same point in track and world coordinates.
        s.builder.deeltjes(s.tik + 35, net.minecraft.core.particles.ParticleTypes.CRIT, new Vec3(0, 2.6, 0), 12, 0.3);
        s.wacht(RIT_TICKS);
    }

    private static void troon() {
        Script s = new Script(TROON);

        s.builder.zwart(0, 20);
        s.knip(0.2, 2.6, 4.2, 1.8, 2, 0.4)
                .glij(190, -0.6, 2.4, 3.2, 1.9, 1.9, 0.4).wacht(14);
        s.nu("tik").lijn(60).lijn(60).lijn(100);
        s.knip(0, 3.2, 8.4, 0, 1.4, 4).nu("vlag").glij(160, 0, 2.4, 6.6, 0, 1.2, 4.2).lijn(70).lijn(90);
        s.knip(-2.5, 2, 5.6, -5.5, 5, -3).nu("duim").glij(220, -2.2, 2.2, 5.2, -5.5, 5.6, -3).lijn(70).lijn(100).lijn(50).lijn(60);
        s.knip(0.4, 1.9, 5.6, 0, 1.15, 4.2).glij(90, 0.3, 1.7, 5, 0, 1.15, 4.2)
                .wacht(40).lijn(60);
        s.klaar();
    }

    /** Het camerapad van een scène in wereldcoördinaten rond een anker, zonder rotatie. */
    static List<Vec3> pad(Cutscene s, BlockPos anker) {
        // Each camera point is placed around the anchor with no rotation through
        // `Cutscene.wereld`.
        List<Vec3> l = new ArrayList<>();
        for (Cutscene.CameraPunt p : s.camera()) l.add(Cutscene.wereld(anker, Rotation.NONE, p.pos()));
        return l;
    }
}
