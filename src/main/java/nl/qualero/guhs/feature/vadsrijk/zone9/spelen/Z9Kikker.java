/*
 * Wires up two clicks: the net starts a catching game played over several rounds, and the bell
 * starts a timed jump effect. Vang is a Z9Taak whose stap spawns three falling balls per round
 * after a short wait. stap then lowers them, and a click (klik) or landing ends the round through
 * ruim; stap returns true once RONDES rounds are played and cleared, and klaar scores the game.
 * The jump effect adds transient attribute modifiers under fixed ids and removes them again when
 * it ends.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spelen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Ids;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.SpelBlok;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Dag;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Ding;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Effect;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Plek;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Stop;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Taak;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Vraag;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9WereldPlekken;

/**
 * Kikker: vangdebal (KI1) en de kusbel.
 *
 *   SCHEPNET  vangdebal: drie ballen vallen naast elkaar — de goede giechelt.
 *             Klik die voor hij in het water plonst.
 *   KUSBEL    een kus → 60 s kikkersprong: hoger springen en veilig vallen,
 *             alleen zolang je in het rijk en binnen 10 blokken van het sprookje bent.
 */
public final class Z9Kikker {
    private Z9Kikker() {
    }

    /** 5 rondes — 3 raak is genoeg. */
    public static final int RONDES = 5;
    /**
     * Hits needed for success out of RONDES rounds: with 5 rounds, 3 correct clicks pass.
     */
    public static final int NODIG = 3;
    /** de sprong: 60 s. */
    public static final int SPRONG_TICKS = 60 * 20;
    /**
     * Fixed modifier ids: mod removes by id before adding, so a second kiss replaces the modifiers
     * rather than stacking them.
     */
    private static final Identifier SPRONG = Guhs.id("z9_kikkersprong");
    private static final Identifier VAL = Guhs.id("z9_kikkerval");

    static void init() {
        SpelBlok.KLIKS.put(SpelBlok.Soort.SCHEPNET, (p, pos, st) -> vang(p));
        SpelBlok.KLIKS.put(SpelBlok.Soort.KUSBEL, (p, pos, st) -> kus(p));
    }

    /** Kusbel: geeft de kikkersprong en een verhaaltje van de kikker. */
    public static boolean kus(ServerPlayer p) {
        // Until Z9Dag.na holds for the id stored under "kikker" in Z9Ids.LAATSTE, the bell only
        // shows a hint and returns false.
        if (!Z9Dag.na(p, Z9Ids.LAATSTE.get("kikker"))) {
            Z9Taak.balk(p, "kus.nog");
            return false;
        }
        // een ZOENGELUID + hartjes
        Z9Taak.geluid(p, SoundEvents.NOTE_BLOCK_CHIME,
                0.8f, 1.8f);
        // Hearts appear one block in front of the eyes, along the look direction.
        Z9Taak.vonk(p, ParticleTypes.HEART,
                p.getEyePosition().add(p.getLookAngle()), 5, 0.4, 0);
        sprong(p);
        // The story key ends in the value Z9Dag.vandaag gives for "kus" with bound 7.
        Z9Vraag.vertel(p, Z9Vraag.npc("z9_kikkerblub"), List.of(
                "vadsrijk.z9spelen.kus." + Z9Dag.vandaag("kus", 7)));
        return true;
    }

    /** start de sprong; die stopt buiten het rijk of ver van het kikkersprookje. */
    public static void sprong(ServerPlayer p) {
        // Effect "kikker" lasts SPRONG_TICKS (60 * 20 = 1200 ticks); aan switches the modifiers
        // on, mag decides whether it may continue, uit switches them off.
        Z9Effect.start(p, new Z9Effect("kikker", Z9Kikker.SPRONG_TICKS, true) {
            @Override
            protected void aan(ServerPlayer x) {
                Z9Kikker.zet(x, true);
                Z9Taak.balk(x, "kus.sprong");
            }

            @Override
            protected boolean mag(ServerPlayer x) {
                Z9WereldPlekken.Sprookje s = Z9WereldPlekken.SPROOKJES.get(
                        Z9Ids.SPROOKJES.indexOf("kikker"));
                // Only horizontal position (x, z) is checked against the fairy tale, within 10
                // blocks, and only while inside the realm.
                return Z9Taak.inRijk(x.level())
                        && s.bevat(x.getX(), x.getZ(), 10.0);
            }

            @Override
            protected void uit(ServerPlayer x, Z9Stop r) {
                Z9Kikker.zet(x, false);
                Z9Taak.zacht(x, 100);
                Z9Taak.balk(x, "kus.over");
            }
        });
    }

    /** tijdelijke attributes: een hogere sprong en ECHT niet stuk vallen. */
    private static void zet(ServerPlayer p, boolean aan) {
        // Both are ADD_VALUE modifiers: +0.35 jump strength and +16 blocks of safe fall distance.
        mod(p.getAttribute(Attributes.JUMP_STRENGTH),
                SPRONG, aan, 0.35);
        mod(p.getAttribute(Attributes.SAFE_FALL_DISTANCE),
                VAL, aan, 16.0);
    }

    static void mod(AttributeInstance a, Identifier id,
                    boolean aan, double hoeveel) {
        // An entity without the attribute is skipped silently.
        if (a == null) {
            return;
        }
        // Removing first lets one call both switch off and re-apply; with aan false nothing is
        // added back.
        a.removeModifier(id);
        if (aan) {
            a.addOrUpdateTransientModifier(new AttributeModifier(id, hoeveel,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /** De schepnetklik: het spel. */
    public static boolean vang(ServerPlayer p) {
        // The click result is whatever Z9Taak.start returns for a new game.
        if (!Z9Dag.vanaf(p, "z9_ki1_bal")) {
            Z9Taak.balk(p, "vang.nog");
            return false;
        }
        return Z9Taak.start(p, new Vang());
    }

    /** waar de ballen vallen — drie banen naast elkaar, 1,9 blok voor de speler in de kijkrichting. */
    static List<Vec3> banen(Vec3 voet, float yaw) {
        // Yaw becomes a forward vector (-sin, 0, cos) and zij is that rotated a quarter turn; yaw
        // 0 gives voor (0,0,1), zij (1,0,0), so lanes at feet + (-1.3,0,1.9), (0,0,1.9),
        // (1.3,0,1.9).
        double a = Math.toRadians(yaw);
        Vec3 voor = new Vec3(-Math.sin(a), 0, Math.cos(a));
        Vec3 zij = new Vec3(voor.z, 0, -voor.x);
        List<Vec3> l = new ArrayList<>();
        for (int k = -1; k <= 1; k++) {
            l.add(voet.add(voor.scale(1.9)).add(zij.scale(k * 1.3)));
        }
        return l;
    }

    /**
     * Per-game state: ronde counts rounds begun, goed counts hits, wacht is the countdown between
     * rounds, giechel is the index of the correct ball and valTik the ticks into the current fall.
     */
    static final class Vang extends Z9Taak {
        private final List<Z9Ding> ballen = new ArrayList<>();
        private List<Vec3> banen = List.of();
        int ronde, goed;
        /** ticks tot de volgende ronde begint. */
        int wacht = 30;
        private int giechel;
        // valtijd in ticks en starthoogte van de ballen
        private static final int VAL = 70;
        private static final int HOOG = 9;
        private int valTik;

        Vang() {
            super("vangdebal", Z9Plek.nodig("z9_08_vangplek"), 9.0);
        }

        @Override
        protected void begin(ServerPlayer p) {
            zeg(p, "vang.uitleg", NODIG, RONDES);
        }

        /** luister-hulp: wie giechelt, is de goede. */
        Z9Ding goedeBal() {
            // Between rounds the list is empty and this gives null.
            return ballen.isEmpty() ? null : ballen.get(giechel);
        }

        List<Z9Ding> ballen() {
            return ballen;
        }

        private void nieuw(ServerPlayer p) {
            // ronde rises when balls spawn, so it counts rounds begun; stap ends the game once it
            // reaches RONDES with no balls left.
            ronde++;
            valTik = 0;
            banen = Z9Kikker.banen(p.position(),
                    Z9Plek.yaw("z9_08_vangplek"));
            // de goede bal wordt willekeurig gekozen — die giechelt
            giechel = p.getRandom().nextInt(3);
            // Each ball starts HOOG (9) blocks above its lane; nr copies k for the lambda, and the
            // handler reacts only to this player.
            for (int k = 0; k < 3; k++) {
                int nr = k;
                Z9Ding b = Z9Ding.maak(level(p), Z9Ding.Soort.BAL, 0xFFD24A,
                        banen.get(k).add(0, HOOG, 0), 0, x -> x == p);
                if (b != null) {
                    // 110 is more than VAL (70), the length of the fall.
                    b.leven = 110;
                    b.opKlik = (x, d) -> {
                        if (x == p) {
                            klik(p, nr);
                        }
                    };
                    ballen.add(b);
                }
            }
            // Fewer than three means maak returned null for at least one lane; the round cannot
            // run with a missing lane.
            if (ballen.size() < 3) {
                throw new IllegalStateException("no balls");
            }
        }

        void klik(ServerPlayer p, int nr) {
            // After ruim the list is empty, so any further click in the same round is ignored.
            if (ballen.isEmpty()) {
                return;
            }
            // The first click decides the round: correct or not, ruim ends it.
            if (nr == giechel) {
                goed++;
                Z9Taak.geluid(p, SoundEvents.EXPERIENCE_ORB_PICKUP,
                        0.8f, 1.4f);
                Z9Taak.vonk(p, ParticleTypes.HEART,
                        ballen.get(nr).position().add(0, 0.6, 0), 6, 0.4, 0);
                // The bar shows hits so far and the current round number.
                Z9Taak.balk(p, "vang.raak", goed, ronde);
            } else {
                Z9Taak.geluid(p, SoundEvents.SLIME_JUMP,
                        0.8f, 0.7f);
                Z9Taak.balk(p, "vang.mis");
            }
            ruim();
        }

        private void ruim() {
            // An empty list is what stap reads as "between rounds".
            ballen.forEach(Entity::discard);
            ballen.clear();
            // korte pauze voor de volgende ronde
            wacht = 25;
        }

        @Override
        protected boolean stap(ServerPlayer p) {
            // Between rounds wacht counts down (30 before the first, 25 after each) and then nieuw
            // spawns the next three balls.
            if (ballen.isEmpty()) {
                if (ronde >= RONDES) {
                    return true;
                }
                if (--wacht <= 0) {
                    nieuw(p);
                }
                return false;
            }
            // de ballen zakken van HOOG naar de grond in VAL ticks
            valTik++;
            // Linear fall: at valTik 35, h = 9 * (1 - 35/70) = 4.5; at 70 it is 0, and the +0.2
            // below keeps the ball just above the ground.
            double h = HOOG * (1 - valTik / (double) VAL);
            for (int k = 0; k < ballen.size(); k++) {
                Z9Ding b = ballen.get(k);
                // de goede GIECHELT — kort wiebelend, een verrader
                double wiebel = k == giechel
                        ? Math.sin(valTik * 0.9) * 0.12 : 0;
                b.zet(banen.get(k).add(wiebel, Math.max(0, h) + 0.2, 0));
                // The correct ball spins faster, 14 per tick against 5.
                b.rol(b.rol() + (k == giechel ? 14 : 5));
            }
            // elke 9 ticks een noot en een geluidje bij de goede bal
            if (valTik % 9 == 0) {
                // Fires at valTik 9, 18, … 63, seven times per full 70-tick fall.
                Vec3 v = ballen.get(giechel).position();
                Z9Taak.vonk(p, ParticleTypes.NOTE,
                        v.add(0, 1.2, 0), 1, 0.1, 1);
                Z9Taak.geluid(p, SoundEvents.NOTE_BLOCK_BIT,
                        0.5f, 1.5f + p.getRandom().nextFloat() * 0.4f);
            }
            // Landing without a click counts as a miss: goed stays the same.
            if (valTik >= VAL) {
                // neergekomen zonder klik: plons, deze ronde is mis
                Z9Taak.geluid(p, SoundEvents.PLAYER_SPLASH, 0.5f, 1.2f);
                Z9Taak.balk(p, "vang.plons");
                ruim();
            }
            return false;
        }

        @Override
        protected void klaar(ServerPlayer p, Z9Stop r) {
            // Balls are removed for every stop reason, but scoring only happens for KLAAR.
            ballen.forEach(Entity::discard);
            ballen.clear();
            if (r != Z9Stop.KLAAR) {
                return;
            }
            Z9Dag.gespeeld(p, "vangdebal");
            boolean ok = goed >= NODIG;
            // During the quest, a score below NODIG still counts as success when Z9Dag.mislukt
            // returns true, with a help line instead.
            if (!ok && Questlog.actief(p, "z9_ki1_bal")
                    && Z9Dag.mislukt(p, "vangdebal")) {
                ok = true;
                zeg(p, "vang.hulp");
            }
            if (ok) {
                Z9Dag.gelukt(p, "vangdebal");
                Z9Dag.verhaal(p, "ballen");
                Z9Taak.geluid(p, SoundEvents.PLAYER_LEVELUP, 0.6f, 1.4f);
            }
            // The final message gives hits out of RONDES, e.g. 2 of 5 leads to "vang.opnieuw"
            // unless the quest help applied.
            zeg(p, ok ? "vang.klaar" : "vang.opnieuw", goed, RONDES);
        }
    }
}
