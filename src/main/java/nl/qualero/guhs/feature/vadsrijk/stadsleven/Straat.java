/*
 * Runs small street scenes, each a Groep subclass built by a static maak factory and then driven
 * by tick. Each factory takes candidate spots from Plekken.rond and uses the first one that lies
 * in the same Stad and passes its free-space checks. It then spawns its LevenGuh and LevenProp
 * members and registers them with lid. It returns null when the scene cannot be built. Each tick
 * advances the counter t and returns false to end the scene. Walking uses Groep.Loper: naar sets a
 * target, stap advances one tick, and beweegt reports whether it is still under way. Sound and
 * speech are gated by Babbels.iemandHoort and StadsLeven.bubbelsIn.
 */
package nl.qualero.guhs.feature.vadsrijk.stadsleven;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.emotes.Emote;

/**
 * De straatlevens voor {@link Groep}: een wandelaar met huisdier, een muzikant,
 * een ijscokar, een picknick, tikkertje en een terras. Alles blijft binnen de
 * stad waarin het begon.
 */
final class Straat {
    /**
     * Private, so this holder of static helpers and nested scene types is not instantiated from
     * outside.
     */
    private Straat() {}

    /**
     * Een willekeurige bestemming op de grond, tussen {@code min} en {@code max}
     * blokken van {@code van}, in dezelfde stad en loopbaar vanaf {@code van}.
     * Null als dat na zes pogingen niet lukt.
     */
    @Nullable
    static Vec3 doelBij(ServerLevel sl, Steden.Stad stad, Vec3 van, double min, double max,
            double maxStap, RandomSource r) {
        // Each attempt picks a random angle and a distance in [min, max). For example, min 6, max
        // 14 and a draw of 0.5 give d = 10.
        for (int poging = 0; poging < 6; poging++) {
            double a = r.nextDouble() * Math.PI * 2, d = min + r.nextDouble() * (max - min);
            double x = van.x + Math.cos(a) * d, z = van.z + Math.sin(a) * d;
            // Ground is searched near the start height; a NaN height counts as no ground, and the
            // attempt is skipped.
            double g = Plekken.grondY(sl, x, van.y, z);
            if (Double.isNaN(g)) continue;
            Vec3 n = new Vec3(x, g, z);
            // The target must stay in the starting city and be walkable from the start with
            // maxStap. The walker passes 1 here and the cart passes 0.55.
            if (Steden.op(n) != stad || !Plekken.loopbaar(sl, van, n, maxStap)) continue;
            return n;
        }
        // Callers treat null as "try again later" and set a short pause.
        return null;
    }

    /** Het punt op {@code afstand} blokken terug langs het gelopen spoor, gemeten vanaf het nieuwste punt. */
    static Vec3 achter(java.util.ArrayDeque<Vec3> spoor, Vec3 kop, double afstand) {
        // Copies the deque so the trail can be walked backwards, from the newest point at the end
        // to the oldest at the front.
        Vec3[] p = spoor.toArray(new Vec3[0]);
        double gehad = 0;
        // With an empty trail the head position is the answer; otherwise the start is the newest
        // point.
        Vec3 uit = p.length == 0 ? kop : p[p.length - 1];
        // Sums segment lengths in gehad until the next segment reaches afstand, then interpolates
        // inside that segment. Example on x with points 0, 1, 3 (3 newest) and afstand 2.2:
        // segment 3→1 adds 2, then segment 1→0 crosses 2.2 at fraction 0.2, giving x = 0.8.
        for (int j = p.length - 1; j > 0; j--) {
            double s = p[j].distanceTo(p[j - 1]);
            if (gehad + s >= afstand) return p[j].lerp(p[j - 1], (afstand - gehad) / s);
            gehad += s;
            uit = p[j - 1];
        }
        // If the whole trail is shorter than afstand, the oldest point is returned.
        return uit;
    }

    /** Voegt een punt aan het spoor toe als het ver genoeg van het vorige ligt; houdt hooguit 60 punten. */
    static void spoor(java.util.ArrayDeque<Vec3> spoor, Vec3 p) {
        // 0.04 is a squared distance, so a point is added only when it lies more than 0.2 blocks
        // from the last one. This keeps a standing Guh from filling the trail with copies.
        if (spoor.isEmpty() || spoor.peekLast().distanceToSqr(p) > 0.04) {
            spoor.addLast(p);
            // Drops the oldest point beyond 60. With spacing above 0.2, the trail still spans more
            // than 11.8 blocks, far beyond AFSTAND.
            if (spoor.size() > 60) spoor.removeFirst();
        }
    }
    /**
     * WANDELAAR — een Guh die door de stad wandelt met een huisdier dat haar
     * spoor volgt; keuze uit de lijst in {@link #HUISDIEREN}.
     */
    static final class Wandelaar extends Groep {
        /** {soort, textuur, model, stil-anim, loop-anim, factor}. */
        static final String[][] HUISDIEREN = {
            {"pieppiepmuisje", "textures/vadsrijk/vriendjes/muisje_roze.png", "pieppiepmuisje", "idle", "walk", "1.0"},
            {"pieppiepmuisje", "textures/entity/pieppiepmuisje.png", "pieppiepmuisje", "zit", "walk", "1.0"},
            {"guh_konijntje", "textures/entity/guh_konijntje_roze.png", "guh_konijntje", "idle", "walk", "0.8"},
            {"guh_konijntje", "textures/entity/guh_konijntje_wit.png", "guh_konijntje", "idle", "walk", "0.8"},
            {"blubguh", "textures/entity/blubguh/blauw_0_35.png", "blubguh", "idle", "walk", "0.5"},
            {"guh_eendje", "textures/entity/guh_eendje.png", "guh_eendje", "idle", "walk", "0.8"},
        };
        /** Gewenste afstand van het dier achter de Guh, en de kleinste afstand tot haar. */
        static final double AFSTAND = 2.2, MIN_AFSTAND = 1.2;

        /**
         * The walking Guh; midden, the walking target and the pet's trail all derive from her
         * position.
         */
        final LevenGuh guh;
        /** Het huisdier dat achter de Guh aan loopt. */
        final LevenProp dier;
        /**
         * The chosen HUISDIEREN row. Tick reads index 0 for the species, 3 for the idle animation
         * and 4 for the walk animation.
         */
        final String[] soort;
        /**
         * Moves the Guh at 0.062 per tick toward targets from doelBij.
         */
        final Groep.Loper loper;
        /** Recent gelopen punten van de Guh, oudste eerst. */
        final java.util.ArrayDeque<Vec3> spoor = new java.util.ArrayDeque<>();
        /**
         * Ticks left to stand still before the next choice; the starting 20 delays the first
         * action.
         */
        int pauze = 20;
        /** Ticks dat het aaien nog duurt. */
        int aaien;

        /**
         * Both entities go through lid, so the group owns them as members.
         */
        private Wandelaar(Steden.Stad stad, LevenGuh guh, LevenProp dier, String[] soort) {
            super(StadsLeven.nieuweSleutel("wandelaar"), Groep.Soort.WANDELAAR, stad);
            this.guh = lid(guh);
            this.dier = lid(dier);
            this.soort = soort;
            // The Loper starts where the Guh already stands, so the first step does not jump.
            loper = new Groep.Loper(guh.position(), 0.062);
            // het spoor begint bij het dier en loopt naar de Guh
            spoor.addLast(dier.position());
            spoor.addLast(guh.position());
        }

        /** Kiest een huisdier; een muisje alleen met de kans die de stad daarvoor geeft. */
        static String[] huisdier(Steden.Stad stad, RandomSource r) {
            // Rejection sampling: draws a random row and keeps it unless it is a mouse whose roll
            // against stad.muizen() fails. Non-mouse rows are accepted at once, so the loop ends
            // even when muizen is 0.
            for (String[] h = HUISDIEREN[r.nextInt(HUISDIEREN.length)];; h = HUISDIEREN[r.nextInt(HUISDIEREN.length)]) {
                if (!h[0].equals("pieppiepmuisje") || r.nextDouble() < stad.muizen()) return h;
            }
        }

        /** Een loopbaar punt op {@link #AFSTAND} naast {@code m} voor het dier; anders vlak ernaast. */
        static Vec3 naast(ServerLevel sl, Vec3 m) {
            // Tries east, west, south and north at AFSTAND. A spot is accepted only with ground
            // within one block of m's height and a walk from m using step 1.
            for (double[] o : new double[][] {{AFSTAND, 0}, {-AFSTAND, 0}, {0, AFSTAND}, {0, -AFSTAND}}) {
                Vec3 n = new Vec3(m.x + o[0], m.y, m.z + o[1]);
                double g = Plekken.grondY(sl, n.x, m.y, n.z);
                if (!Double.isNaN(g) && Math.abs(g - m.y) <= 1 && Plekken.loopbaar(sl, m, new Vec3(n.x, g, n.z), 1))
                    return new Vec3(n.x, g, n.z);
            }
            // Fallback 0.8 blocks along x at m's height, without a ground check.
            return m.add(0.8, 0, 0);
        }

        @Nullable
        static Wandelaar maak(ServerLevel sl, Steden.Stad stad, Vec3 bij, RandomSource r) {
            // Uses the first ground spot that lies in this city and has 2 blocks free.
            for (Plekken.Plek p : Plekken.rond(sl, bij, 14, Groep.Soort.WANDELAAR.zicht - 8, Plekken.Soort.GROND, r)) {
                Vec3 m = p.midden();
                if (Steden.op(m) != stad || !StadsLeven.vrij(m, 2)) continue;
                String[] s = huisdier(stad, r);
                LevenGuh g = StadsLeven.maakGuh(sl, m, r.nextFloat() * 360, r, false, stad);
                // A failed Guh ends the attempt instead of moving on to the next spot.
                if (g == null) return null;
                // Column 5 of the row is parsed as the float passed to LevenProp.maak; the pet
                // starts next to m via naast.
                LevenProp d = LevenProp.maak(sl, naast(sl, m), 0, s[0], s[1], s[2], s[3], Float.parseFloat(s[5]), false);
                // Removes the already made Guh, so a failed pet leaves no lone walker behind.
                if (d == null) { StadsLeven.weg(g); return null; }
                return new Wandelaar(stad, g, d, s);
            }
            return null;
        }

        @Override Vec3 midden() { return guh.position(); }

        /**
         * Returns the same line for any LevenGuh passed in.
         */
        @Override @Nullable String klikRegel(LevenGuh g) { return "wandel"; }

        /**
         * Order per tick: end of petting, then walking or pausing, then the pet follows the trail.
         * It only returns true.
         */
        @Override boolean tick(ServerLevel sl) {
            t++;
            RandomSource r = sl.getRandom();

            // aaien voorbij: de emote stoppen
            if (aaien > 0 && --aaien == 0) guh.houd(null);

            // When a step ends the walk, a new pause of 30 to 99 ticks starts.
            if (loper.beweegt()) {
                guh.stap(loper.stap(sl));
                if (!loper.beweegt()) pauze = 30 + r.nextInt(70);
            } else if (--pauze <= 0) {
                // soms het dier aaien, anders een nieuw doel zoeken
                if (r.nextInt(4) == 0) {
                    // The pause of 40 outlasts the 32 petting ticks, so the emote is cleared
                    // before the next choice.
                    pauze = 40; aaien = 32;
                    // Yaw from atan2(-dx, dz). A pet straight toward +x gives atan2(-1, 0) = -90
                    // degrees.
                    guh.kijk((float) Math.toDegrees(Math.atan2(-(dier.getX() - guh.getX()), dier.getZ() - guh.getZ())));
                    guh.houd(Emote.AAIEN);
                    // A single heart 0.6 above the pet.
                    sl.sendParticles(ParticleTypes.HEART, dier.getX(), dier.getY() + 0.6, dier.getZ(), 1, 0.1, 0.1, 0.1, 0.0);
                } else {
                    // New target 6 to 14 blocks away with step 1; on failure the Guh waits 20
                    // ticks and tries again.
                    Vec3 n = Straat.doelBij(sl, stad, loper.pos, 6, 14, 1, r);
                    if (n != null) loper.naar(n);
                    else pauze = 20;
                }
            }

            // het dier volgt het spoor op AFSTAND; ligt dat punt te dicht bij de
            // Guh, dan blijft het op MIN_AFSTAND aan de kant waar het al staat
            Straat.spoor(spoor, guh.position());
            // Target point for the pet, 2.2 blocks back along the Guh's trail.
            Vec3 p = Straat.achter(spoor, guh.position(), AFSTAND);
            double hx = p.x - guh.getX(), hz = p.z - guh.getZ();
            // Compares squared distances, so no root is needed. Too close means the pet is held at
            // 1.2 blocks on its current side.
            if (hx * hx + hz * hz < MIN_AFSTAND * MIN_AFSTAND) {
                double dx = dier.getX() - guh.getX(), dz = dier.getZ() - guh.getZ();
                double l = Math.sqrt(dx * dx + dz * dz);
                // If the pet stands exactly on the Guh, the direction falls back to +x.
                if (l < 1e-3) { dx = 1; dz = 0; l = 1; }
                double nx = guh.getX() + dx / l * MIN_AFSTAND, nz = guh.getZ() + dz / l * MIN_AFSTAND;
                double g = Plekken.grondY(sl, nx, dier.getY(), nz);
                // Without ground, or with a height change above 1, the pet stays where it is.
                p = Double.isNaN(g) || Math.abs(g - dier.getY()) > 1 ? dier.position() : new Vec3(nx, g, nz);
            }
            // 0.0009 is 0.03 blocks squared; smaller moves count as standing, so the idle
            // animation plays.
            boolean loopt = p.distanceToSqr(dier.position()) > 0.0009;
            // huppelende dieren en de blubguh springen op en neer tijdens het lopen
            Vec3 zet = (soort[4].equals("hop") || soort[0].equals("blubguh")) && loopt
                    ? p.add(0, Math.abs(Math.sin(t * 0.35)) * 0.25, 0) : p;
            // For the blubguh the bounce |sin(t·0.35)|·0.25 peaks at 0.25 blocks and repeats about
            // every 9 ticks. It is only applied while moving.
            if (loopt) dier.zet(zet);
            // Switches between the row's walk and idle animations each tick.
            dier.anim(loopt ? soort[4] : soort[3]);
            return true;
        }
    }

    /** MUZIKANT — een Guh met ukelele speelt een deuntje, en soms komt er een danser bij. */
    static final class Muzikant extends Groep {
        /** Het deuntje in halve tonen (12 = toonhoogte 1.0); -1 is een rust. */
        static final int[] DEUNTJE = {12, 14, 16, 19, 16, 14, 12, -1, 9, 12, 14, 12, 9, 7, 9, -1,
                12, 14, 16, 19, 21, 19, 16, 14, 12, 14, 12, 9, 12, -1, -1, -1};
        final LevenGuh guh;
        /**
         * Null while there is no dancer; at most one exists at a time.
         */
        @Nullable LevenGuh danser;
        /**
         * Step index into DEUNTJE; it only grows when a step is played and wraps through the
         * modulo.
         */
        int noot;

        private Muzikant(Steden.Stad stad, LevenGuh guh) {
            // vaste sleutel: één muzikant per stad
            super("muzikant:" + stad.id(), Groep.Soort.MUZIKANT, stad);
            this.guh = lid(guh);
        }

        @Nullable
        static Muzikant maak(ServerLevel sl, Steden.Stad stad, Vec3 bij, RandomSource r) {
            // The fixed key makes a second musician in the same city return null here.
            if (StadsLeven.heeft("muzikant:" + stad.id())) return null;
            for (Plekken.Plek p : Plekken.rond(sl, bij, 10, Groep.Soort.MUZIKANT.zicht - 12, Plekken.Soort.GROND, r)) {
                Vec3 m = p.midden();
                // Needs 4 blocks free and a flat 5 by 5 square from open with radius 2.
                if (Steden.op(m) != stad || !StadsLeven.vrij(m, 4) || !open(sl, p.pos(), 2)) continue;
                LevenGuh g = StadsLeven.maakGuh(sl, m, r.nextFloat() * 360, r, false, stad);
                // A failed Guh ends the attempt instead of trying the next spot.
                if (g == null) return null;
                g.wear(r.nextBoolean() ? GuhClothes.KERMIS_HOED : GuhClothes.STRAW_HAT);
                g.houd(Emote.UKELELE);
                return new Muzikant(stad, g);
            }
            return null;
        }

        @Override Vec3 midden() { return guh.position(); }

        /**
         * Only the musician answers a click; the dancer gets null.
         */
        @Override @Nullable String klikRegel(LevenGuh g) { return g == guh ? "muziek" : null; }

        /**
         * Reapplies the ukulele emote each tick, and only returns true.
         */
        @Override boolean tick(ServerLevel sl) {
            t++;
            RandomSource r = sl.getRandom();
            guh.houd(Emote.UKELELE);

            // One step every 5 ticks, only while someone can hear, so the tune pauses rather than
            // skips. The 32 steps take 160 ticks per round.
            if (t % 5 == 0 && Babbels.iemandHoort(sl, guh.position())) {
                int n = DEUNTJE[noot++ % DEUNTJE.length];
                if (n >= 0) {
                    // Pitch is 2^((n-12)/12): n = 12 gives 1.0, 19 gives about 1.50, 7 about 0.75
                    // and 21 about 1.68.
                    float pitch = (float) Math.pow(2, (n - 12) / 12.0);
                    // noot is already incremented, so the bell sounds on steps 0, 4, 8 and so on,
                    // and the harp on the rest.
                    sl.playSound(null, guh.getX(), guh.getY() + 0.5, guh.getZ(),
                            noot % 4 == 1 ? SoundEvents.NOTE_BLOCK_BELL.value() : SoundEvents.NOTE_BLOCK_HARP.value(),
                            SoundSource.RECORDS, 0.16f, pitch);
                    // With a count of 0, the x offset n/24 is passed as the particle's value; n =
                    // 12 gives 0.5.
                    sl.sendParticles(ParticleTypes.NOTE, guh.getX() + (r.nextDouble() - 0.5) * 0.6, guh.getY() + 1.1,
                            guh.getZ() + (r.nextDouble() - 0.5) * 0.6, 0, n / 24.0, 0, 0, 1);
                }
            }

            // af en toe danst er een Guh mee
            if (t % 200 == 0 && danser == null && r.nextInt(2) == 0) {
                // Yaw in radians plus a quarter turn gives (-sin yaw, cos yaw), the facing
                // direction, so the dancer stands 2.2 blocks in front.
                Vec3 v = new Vec3(Math.cos(guh.getYRot() * ((float) Math.PI / 180f) + Math.PI / 2), 0, Math.sin(guh.getYRot() * ((float) Math.PI / 180f) + Math.PI / 2));
                Vec3 plek = guh.position().add(v.scale(2.2));
                double g = Plekken.grondY(sl, plek.x, guh.getY(), plek.z);
                if (!Double.isNaN(g) && StadsLeven.vrij(new Vec3(plek.x, g, plek.z), 1)) {
                    // The fifth argument of maakGuh is true with a chance of one in three.
                    danser = lid(StadsLeven.maakGuh(sl, new Vec3(plek.x, g, plek.z), 0, r, r.nextInt(3) == 0, stad));
                    if (danser != null) {
                        // Turns the dancer toward the musician with the same atan2 yaw formula.
                        danser.kijk((float) Math.toDegrees(Math.atan2(-(guh.getX() - plek.x), guh.getZ() - plek.z)));
                        danser.houd(Emote.DANSEN);
                    }
                }
            }
            // At each multiple of 600 a present dancer is dropped from leden and removed.
            if (danser != null && t % 600 == 0) {
                leden.remove(danser);
                StadsLeven.weg(danser);
                danser = null;
            }

            // Speech at t = 120, 520, 920 and so on.
            if (t % 400 == 120) Babbels.praat(sl, this, List.of(guh), Babbels.regel("muziek", 4, r), 70);
            return true;
        }

        /** Of minstens 85% van het vierkant rond {@code p} grond op vrijwel dezelfde hoogte heeft. */
        static boolean open(ServerLevel sl, BlockPos p, int r) {
            // Counts all (2r+1)² cells. r = 1 needs 8 of 9, r = 2 needs 22 of 25, and r = 3 needs
            // 42 of 49.
            int n = 0, goed = 0;
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                n++;
                double g = Plekken.grondY(sl, p.getX() + dx + 0.5, p.getY(), p.getZ() + dz + 0.5);
                // A cell counts when its ground lies within 0.6 of p's height.
                if (!Double.isNaN(g) && Math.abs(g - p.getY()) < 0.6) goed++;
            }
            return goed >= n * 0.85;
        }
    }

    /** KAR — een ijscokar die overdag door de stad rijdt en belt als hij stilstaat; in een koude stad roept hij soep. */
    static final class Kar extends Groep {
        final LevenProp kar;
        /**
         * The cart moves at 0.05 per tick, slower than the walker.
         */
        final Groep.Loper loper;
        /**
         * pauze counts standing ticks; roep counts the ticks the sign stays visible.
         */
        int pauze = 60, roep;

        private Kar(Steden.Stad stad, LevenProp kar) {
            // A fixed key per city, checked by heeft in maak.
            super("kar:" + stad.id(), Groep.Soort.KAR, stad);
            this.kar = lid(kar);
            loper = new Groep.Loper(kar.position(), 0.05);
        }

        @Nullable
        static Kar maak(ServerLevel sl, Steden.Stad stad, Vec3 bij, RandomSource r) {
            // één kar per stad
            if (StadsLeven.heeft("kar:" + stad.id())) return null;
            // 's nachts rijdt de kar niet uit
            if (StadsLeven.nacht(sl)) return null;
            // Needs 3 blocks free and a flat 3 by 3 square.
            for (Plekken.Plek p : Plekken.rond(sl, bij, 16, Groep.Soort.KAR.zicht - 10, Plekken.Soort.GROND, r)) {
                Vec3 m = p.midden();
                if (Steden.op(m) != stad || !StadsLeven.vrij(m, 3)
                        || !Muzikant.open(sl, p.pos(), 1)) continue;
                LevenProp k = LevenProp.maak(sl, m, r.nextFloat() * 360, "ijscoguh",
                        "textures/entity/ijscoguh.png", "ijscoguh", "animation.ijscoguh.idle", 0.7f, true);
                // Null when the prop could not be made.
                return k == null ? null : new Kar(stad, k);
            }
            return null;
        }

        @Override Vec3 midden() { return kar.position(); }

        @Override boolean tick(ServerLevel sl) {
            t++;
            RandomSource r = sl.getRandom();
            // 's nachts verdwijnt de kar zodra niemand hem hoort
            if (StadsLeven.nacht(sl) && t % 100 == 0 && !Babbels.iemandHoort(sl, kar.position())) return false;

            // het bord weer weg na het roepen
            if (roep > 0 && --roep == 0) {
                // Hides the name and then clears it once roep reaches 0.
                kar.setCustomNameVisible(false);
                kar.setCustomName(null);
            }

            if (loper.beweegt()) {
                kar.zet(loper.stap(sl));
                // On arrival the cart stands 140 to 299 ticks and rings only if someone hears.
                if (!loper.beweegt()) {
                    pauze = 140 + r.nextInt(160);
                    if (Babbels.iemandHoort(sl, kar.position())) {
                        // Two bell tones at pitches 1.5 and 1.78.
                        sl.playSound(null, kar.getX(), kar.getY() + 1, kar.getZ(),
                                SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.NEUTRAL, 0.35f, 1.5f);
                        sl.playSound(null, kar.getX(), kar.getY() + 1, kar.getZ(),
                                SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.NEUTRAL, 0.30f, 1.78f);
                        // een bord boven de kar met wat hij verkoopt
                        if (StadsLeven.bubbelsIn(stad) < 3) {
                            // Soup in a cold city, ice cream otherwise. Only shown while the city
                            // has fewer than 3 bubbles.
                            kar.setCustomName(Babbels.bubbel(stad.koud()
                                    ? Babbels.regel("kar.soep", 3, r) : Babbels.regel("kar.ijs", 3, r)));
                            kar.setCustomNameVisible(true);
                            // Keeps the sign up for 80 ticks.
                            roep = 80;
                        }
                    }
                }
            } else if (--pauze <= 0) {
                // Targets 8 to 16 blocks away with step 0.55, stricter than the walker's 1; on
                // failure it retries after 30 ticks.
                Vec3 n = Straat.doelBij(sl, stad, loper.pos, 8, 16, 0.55, r);
                if (n != null) loper.naar(n);
                else pauze = 30;
            }
            return true;
        }
    }

    /** PICKNICK — een kleed op het gras met Guhs eromheen. */
    static final class Picknick extends Groep {
        /**
         * The seated Guhs only; leden also holds the blanket.
         */
        final List<LevenGuh> guhs = new ArrayList<>();
        final Vec3 m;
        /**
         * Ticks until the eating emote ends; 0 means nobody is eating.
         */
        int eten;

        private Picknick(Steden.Stad stad, Vec3 m) {
            super(StadsLeven.nieuweSleutel("picknick"), Groep.Soort.PICKNICK, stad);
            this.m = m;
        }

        @Nullable
        static Picknick maak(ServerLevel sl, Steden.Stad stad, Vec3 bij, RandomSource r) {
            // No picnic is started at night or in rain.
            if (StadsLeven.nacht(sl) || StadsLeven.regen(sl)) return null;
            for (Plekken.Plek p : Plekken.rond(sl, bij, 12, Groep.Soort.PICKNICK.zicht - 8, Plekken.Soort.GRAS, r)) {
                Vec3 m = p.midden();
                // Needs 4 blocks free and a flat 5 by 5 square of grass.
                if (Steden.op(m) != stad || !StadsLeven.vrij(m, 4) || !Muzikant.open(sl, p.pos(), 2)) continue;
                Picknick pk = new Picknick(stad, m);
                // The blanket turns in steps of 90 degrees and sits 0.01 up.
                LevenProp kleed = LevenProp.maak(sl, m.add(0, 0.01, 0), r.nextInt(4) * 90,
                        "vadsrijk/stadsleven/sl_kleed", "textures/vadsrijk/stadsleven/sl_kleed.png",
                        "vadsrijk/stadsleven/sl_kleed", "", 1f, true);
                pk.lid(kleed);
                // Two or three guests.
                int n = 2 + r.nextInt(2);
                for (int i = 0; i < n; i++) {
                    // Evenly spaced with up to 0.4 rad of jitter. For n = 3 the base angles are 0,
                    // 2.09 and 4.19 rad, at radius 1.05.
                    double a = Math.PI * 2 * i / n + r.nextDouble() * 0.4;
                    // zittend in een kring rond het kleed, met het gezicht naar het midden
                    Vec3 z = m.add(Math.cos(a) * 1.05, 0.05, Math.sin(a) * 1.05);
                    // Only the third guest, when there is one, gets true as the fifth argument.
                    LevenGuh g = StadsLeven.maakGuh(sl, z, 0, r, i == 2, stad);
                    if (g != null) {
                        g.zit(true);
                        // Turns each guest toward the blanket's centre.
                        g.kijk((float) Math.toDegrees(Math.atan2(-(m.x - z.x), m.z - z.z)));
                        pk.guhs.add(pk.lid(g));
                    }
                }
                // Without guests the whole group, blanket included, is removed.
                if (pk.guhs.isEmpty()) { pk.weg(); return null; }
                // Lasts 150 to 299 seconds, so 3000 to 5980 ticks.
                pk.duur = 20 * (150 + r.nextInt(150));
                return pk;
            }
            return null;
        }

        @Override Vec3 midden() { return m; }

        @Override @Nullable String klikRegel(LevenGuh g) { return "picknick"; }

        @Override boolean tick(ServerLevel sl) {
            t++;
            RandomSource r = sl.getRandom();
            // na de duur, 's nachts of bij regen stoppen, maar pas als niemand het hoort
            if ((duur > 0 && t > duur || StadsLeven.nacht(sl) || StadsLeven.regen(sl)) && !Babbels.iemandHoort(sl, m))
                return false;

            // klaar met eten
            if (eten > 0 && --eten == 0) for (LevenGuh g : guhs) g.houd(null);

            // af en toe zit er eentje iets lekkers te eten
            if (t % 160 == 40 && eten == 0 && r.nextInt(2) == 0) {
                // maak only returns a picnic with at least one guest, so guhs is never empty here.
                LevenGuh g = guhs.get(r.nextInt(guhs.size()));
                g.houd(Emote.SMAKKEN);
                eten = 72;
            }

            // Every 90 ticks: a picnic line with a chance of one in three, otherwise general chat.
            if (t % 90 == 0) {
                Babbels.praat(sl, this, guhs, r.nextInt(3) == 0
                        ? Babbels.regel("picknick", 5, r) : Babbels.kletsregel(stad, r), 70);
            }
            return true;
        }
    }

    /** TIKKERTJE — kleine Guhs rennen over een veldje, de tikker zit de dichtstbijzijnde achterna. */
    static final class Tikkertje extends Groep {
        /** Hoe ver ze van het midden mogen wegrennen. */
        static final double VELD = 4.5;
        /**
         * Parallel lists: index i in kids and lopers is the same child.
         */
        final List<LevenGuh> kids = new ArrayList<>();
        final List<Groep.Loper> lopers = new ArrayList<>();
        final Vec3 m;
        /**
         * tikker indexes both lists. During wacht the tagger stands still and no tag can happen.
         */
        int tikker, wacht = 40;

        private Tikkertje(Steden.Stad stad, Vec3 m) {
            super(StadsLeven.nieuweSleutel("tikkertje"), Groep.Soort.TIKKERTJE, stad);
            this.m = m;
        }

        @Nullable
        static Tikkertje maak(ServerLevel sl, Steden.Stad stad, Vec3 bij, RandomSource r) {
            if (StadsLeven.nacht(sl) || StadsLeven.regen(sl)) return null;
            // The field is grass or bare ground with equal chance.
            for (Plekken.Plek p : Plekken.rond(sl, bij, 12, Groep.Soort.TIKKERTJE.zicht - 8,
                    r.nextBoolean() ? Plekken.Soort.GRAS : Plekken.Soort.GROND, r)) {
                Vec3 m = p.midden();
                // Needs 5 blocks free and a flat 7 by 7 square.
                if (Steden.op(m) != stad || !StadsLeven.vrij(m, 5) || !Muzikant.open(sl, p.pos(), 3)) continue;
                Tikkertje tk = new Tikkertje(stad, m);
                for (int i = 0; i < 3; i++) {
                    // Angles 0, 2.1 and 4.2 rad, about 120 degrees apart, at radius 2.
                    double a = i * 2.1;
                    Vec3 z = m.add(Math.cos(a) * 2.0, 0, Math.sin(a) * 2.0);
                    // geen grond daar: dan in het midden beginnen
                    double g0 = Plekken.grondY(sl, z.x, m.y, z.z);
                    z = Double.isNaN(g0) ? m : new Vec3(z.x, g0, z.z);
                    LevenGuh k = StadsLeven.maakGuh(sl, z, 0, r, true, stad);
                    if (k != null) {
                        tk.kids.add(tk.lid(k));
                        // A Loper is added only for a child that was made, which keeps the lists
                        // aligned.
                        tk.lopers.add(new Groep.Loper(z, 0.15));
                    }
                }
                // Fewer than two children cannot play, so the group is removed.
                if (tk.kids.size() < 2) { tk.weg(); return null; }
                // Lasts 120 to 239 seconds.
                tk.duur = 20 * (120 + r.nextInt(120));
                return tk;
            }
            return null;
        }

        @Override Vec3 midden() { return m; }

        @Override @Nullable String klikRegel(LevenGuh g) { return "kind"; }

        @Override boolean tick(ServerLevel sl) {
            t++;
            RandomSource r = sl.getRandom();
            // na de duur, 's nachts of bij regen stoppen, maar pas als niemand het hoort
            if ((duur > 0 && t > duur || StadsLeven.nacht(sl) || StadsLeven.regen(sl)) && !Babbels.iemandHoort(sl, m))
                return false;

            // The tagger is taken before the loop, so a tag later this tick does not change who is
            // chased.
            Groep.Loper jager = lopers.get(tikker);
            for (int i = 0; i < kids.size(); i++) {
                Groep.Loper l = lopers.get(i);
                LevenGuh k = kids.get(i);

                // Only the tagger waits; the others keep fleeing.
                if (i == tikker && wacht > 0) { wacht--; continue; } // even op adem

                // Retargets when stopped, and also once per 10 ticks on each child's own tick t %
                // 10 == i, so targets stay fresh.
                if (!l.beweegt() || t % 10 == i) {
                    Vec3 doel;
                    if (i == tikker) {
                        // naar de dichtstbijzijnde ander
                        Groep.Loper prooi = null;
                        // The tagger's own index gets 1e9 and is never chosen. With no others,
                        // prooi stays null and the centre is the target.
                        double best = 1e9;
                        for (int j = 0; j < lopers.size(); j++) {
                            double d = j == i ? 1e9 : lopers.get(j).pos.distanceToSqr(l.pos);
                            if (d < best) { best = d; prooi = lopers.get(j); }
                        }
                        doel = prooi == null ? m : prooi.pos;
                        // The tagger at 0.155 is slightly faster than runners at 0.13, so it can
                        // catch up.
                        l.snelheid = 0.155;
                    } else {
                        // weg van de tikker, met een beetje speling
                        Vec3 weg = l.pos.subtract(jager.pos).multiply(1, 0, 1);
                        // Exactly on the tagger there is no direction, so a random one is used.
                        if (weg.lengthSqr() < 0.001) weg = new Vec3(r.nextDouble() - 0.5, 0, r.nextDouble() - 0.5);
                        // Flees 2.5 blocks away plus up to 0.5 jitter on each axis.
                        Vec3 d = weg.normalize().scale(2.5).add(r.nextDouble() - 0.5, 0, r.nextDouble() - 0.5);
                        doel = l.pos.add(d);
                        // buiten het VELD: terug naar binnen, met een zijstap zodat ze blijven bewegen
                        Vec3 vanM = doel.subtract(m).multiply(1, 0, 1);
                        // Beyond VELD the target is set to radius 3.7 plus a 1.5 sidestep.
                        // Example: a target 6 blocks east of m becomes 3.7 east and 1.5 south.
                        if (vanM.length() > VELD) {
                            doel = m.add(vanM.normalize().scale(VELD - 0.8))
                                    .add(new Vec3(-vanM.z, 0, vanM.x).normalize().scale(1.5));
                        }
                        l.snelheid = 0.13;
                    }
                    double g = Plekken.grondY(sl, doel.x, l.pos.y, doel.z);
                    // Without ground the child heads for the centre instead.
                    l.naar(Double.isNaN(g) ? m : new Vec3(doel.x, g, doel.z));
                }
                // Every child except the resting tagger steps each tick.
                k.stap(l.stap(sl));
            }

            // heeft de tikker iemand te pakken? dan wordt die de nieuwe tikker
            for (int j = 0; j < lopers.size(); j++) {
                if (j == tikker || wacht != 0) continue;
                // 0.36 is 0.6 squared, the catch distance.
                if (lopers.get(j).pos.distanceToSqr(jager.pos) < 0.36) {
                    LevenGuh tikte = kids.get(tikker);
                    // The caught child becomes tagger and rests 40 ticks before chasing.
                    tikker = j;
                    wacht = 40;
                    if (Babbels.iemandHoort(sl, m)) {
                        sl.playSound(null, tikte.getX(), tikte.getY(), tikte.getZ(),
                                Beestjes.geluid("creche.babygiechel"),
                                SoundSource.NEUTRAL, 0.35f, 1 + r.nextFloat() * 0.3f);
                        // A bubble only while the city has fewer than 3 and the old tagger is not
                        // already talking.
                        if (StadsLeven.bubbelsIn(stad) < 3 && !tikte.praat()) tikte.zeg(Babbels.bubbel(Component.translatable("vadsrijk.stadsleven.tikkie")), 50);
                    }
                    // At most one tag per tick.
                    break;
                }
            }
            return true;
        }
    }

    /** TERRAS — Guhs samen op zitplekken, of anders staand in een kletsgroepje. */
    static final class Terras extends Groep {
        final List<LevenGuh> guhs = new ArrayList<>();
        final Vec3 m;
        /**
         * True for the seated group, false for the standing chat group; it decides which gestures
         * tick uses.
         */
        final boolean zitten;
        /**
         * A shared timer: when it runs out, every Guh's emote is cleared.
         */
        int eten;

        private Terras(String sleutel, Steden.Stad stad, Vec3 m, boolean zitten) {
            super(sleutel, Groep.Soort.TERRAS, stad);
            this.m = m;
            this.zitten = zitten;
        }

        @Nullable
        static Terras maak(ServerLevel sl, Steden.Stad stad, Vec3 bij, RandomSource r) {
            // Seat spots first, with a small search distance of 4.
            List<Plekken.Plek> zitten = Plekken.rond(sl, bij, 4, Groep.Soort.TERRAS.zicht - 6, Plekken.Soort.ZIT, r);
            for (Plekken.Plek p : zitten) {
                // The key comes from the seat's block position, so one seat cannot start two
                // groups.
                String sleutel = "terras@" + p.pos().toShortString();
                if (Steden.op(p.midden()) != stad || StadsLeven.heeft(sleutel) || !StadsLeven.vrij(p.midden(), 1.2)) continue;
                List<Plekken.Plek> cluster = new ArrayList<>();
                // Seats within 3 blocks (squared 9), within 1 block in height and with 0.6 free
                // form the cluster.
                for (Plekken.Plek q : zitten) if (q.pos().distSqr(p.pos()) <= 9 && Math.abs(q.pos().getY() - p.pos().getY()) <= 1
                            && StadsLeven.vrij(q.midden(), 0.6)) cluster.add(q);
                    if (cluster.size() < 2) continue; // minstens twee zitplekken bij elkaar
                    // Two to four Guhs, but no more than there are seats.
                    int n = Math.min(cluster.size(), 2 + r.nextInt(3));
                    Vec3 m = Vec3.ZERO;
                    Terras tr = new Terras(sleutel, stad, p.midden(), true);
                    for (int i = 0; i < n; i++) {
                        Plekken.Plek q = cluster.get(i);
                        // Sits at the block centre, 0.3 above the seat block, facing the seat's
                        // yaw.
                        Vec3 z = new Vec3(q.pos().getX() + 0.5, q.pos().getY() + 0.3, q.pos().getZ() + 0.5);
                        LevenGuh g = StadsLeven.maakGuh(sl, z, q.yaw(), r, false, stad);
                        if (g == null) continue;
                        g.zit(true);
                        g.kijk(q.yaw());
                        tr.guhs.add(tr.lid(g));
                        m = m.add(z);
                    }
                    // Fewer than two seated Guhs removes the group, and the next seat is tried.
                    if (tr.guhs.size() < 2) { tr.weg(); continue; }
                    return tr;
            }
            // geen zitplekken: dan een staand kletsgroepje
            for (Plekken.Plek p : Plekken.rond(sl, bij, 10, Groep.Soort.TERRAS.zicht - 8, Plekken.Soort.GROND, r)) {
                // Reached only when no seat cluster worked.
                Vec3 m = p.midden();
                // Needs 3 blocks free and a flat 3 by 3 square.
                if (Steden.op(m) != stad || !StadsLeven.vrij(m, 3) || !Muzikant.open(sl, p.pos(), 1)) continue;
                Terras tr = new Terras(StadsLeven.nieuweSleutel("kletsen"), stad, m, false);
                // Two or three Guhs, evenly spaced at radius 0.9 around m.
                int n = 2 + r.nextInt(2);
                for (int i = 0; i < n; i++) {
                    double a = Math.PI * 2 * i / n;
                    Vec3 z = m.add(Math.cos(a) * 0.9, 0, Math.sin(a) * 0.9);
                    double g = Plekken.grondY(sl, z.x, m.y, z.z);
                    if (Double.isNaN(g)) continue;
                    z = new Vec3(z.x, g, z.z);
                    LevenGuh gh = StadsLeven.maakGuh(sl, z, 0, r, false, stad);
                    if (gh == null) continue;
                    // Each Guh faces the centre with the same atan2 yaw.
                    gh.kijk((float) Math.toDegrees(Math.atan2(-(m.x - z.x), m.z - z.z)));
                    tr.guhs.add(tr.lid(gh));
                }
                // Unlike the seated branch, a failure here ends the search with null.
                if (tr.guhs.size() < 2) { tr.weg(); return null; }
                return tr;
            }
            return null;
        }

        @Override Vec3 midden() { return m; }

        @Override @Nullable String klikRegel(LevenGuh g) { return "klets"; }

        /**
         * Has no end condition of its own and only returns true.
         */
        @Override boolean tick(ServerLevel sl) {
            t++;
            RandomSource r = sl.getRandom();
            if (eten > 0 && --eten == 0) for (LevenGuh g : guhs) g.houd(null);

            // Seated groups may start eating at t % 140 == 70, with a chance of one in three.
            if (zitten && t % 140 == 70 && eten == 0 && r.nextInt(3) == 0) {
                guhs.get(r.nextInt(guhs.size())).houd(Emote.SMAKKEN);
                eten = 72;
            }
            // staand groepje: af en toe een gebaar
            if (!zitten && t % 220 == 100 && eten == 0 && r.nextInt(3) == 0) {
                // Standing groups make a gesture instead, and reuse eten as a 40 tick timer.
                guhs.get(r.nextInt(guhs.size())).houd(r.nextBoolean() ? Emote.HARTJES : Emote.VAHOEG);
                eten = 40;
            }

            // Chat every 60 ticks.
            if (t % 60 == 0) Babbels.praat(sl, this, guhs, Babbels.kletsregel(stad, r), 80);
            return true;
        }
    }
}
