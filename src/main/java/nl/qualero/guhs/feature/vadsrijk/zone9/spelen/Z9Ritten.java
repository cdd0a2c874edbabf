/*
 * Registers click handlers for two block kinds and turns each click into a scripted ride or the
 * sneeze game. A cord click picks the nearest place from KOORDEN and dispatches to the ride for
 * it. Each ride builds a list of points, wraps it with an end point and facing in a Z9Rit, and
 * hands it to Z9Taak.start, whose boolean result decides whether the start message or sound
 * follows. The sneeze cross instead starts a Nies task that counts ticks and watches for a jump.
 * On a normal finish, vlieg turns the jump timing into an arced flight and records the distance as
 * a personal, board and daily score.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spelen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.SpelBlok;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Dag;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Plek;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Rit;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9SpelData;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Stop;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Taak;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.potje.Borden;

/**
 * Ritten over het terrein: roetsjbaan, kabel, katapult, wijzer, meetlint
 * en de niesbaan.
 */
public final class Z9Ritten {

    /**
     * Place names a cord click can match; z9_10_klim_top has no case of its own in koord and
     * reaches meetlint through the default branch.
     */
    static final List<String> KOORDEN = List.of(
            "z9_01_roetsj_op", "z9_01_roetsj_af",
            "z9_04_kabel_oost", "z9_05_katapult", "z9_05_wijzer", "z9_10_klim_top");

    /**
     * Longest sneeze distance: niesAfstand returns it for a jump within 4 ticks of the sneeze, and
     * vlieg divides by it to get the fraction of the way to the hay.
     */
    public static final int NIES_MAX = 32;

    /** Kortste afstand die een nies oplevert. */
    public static final int NIES_MIN = 6;

    private Z9Ritten() {
    }

    /**
     * Hooks the cord and sneeze-cross block kinds into SpelBlok.KLIKS; neither handler uses the
     * third lambda argument.
     */
    static void init() {
        SpelBlok.KLIKS.put(SpelBlok.Soort.KOORD, (p, pos, st) -> koord(p, pos));
        SpelBlok.KLIKS.put(SpelBlok.Soort.NIESKRUIS, (p, pos, st) -> nies(p));
    }

    // - De koorden ------------------------------------------------------

    static void koord(ServerPlayer p, BlockPos pos) {
        // Searches KOORDEN from the block's bottom centre, passing 8.0 as the limit; a null result
        // means the click matched no cord and is silently ignored.
        String id = Z9Plek.dichtst(Vec3.atBottomCenterOf(pos), 8.0, KOORDEN);
        if (id == null) {
            return;
        }
        switch (id) {
            case "z9_01_roetsj_op" -> roetsj(p, false);
            case "z9_01_roetsj_af" -> roetsj(p, true);
            case "z9_04_kabel_oost" -> kabel(p);
            case "z9_05_katapult" -> katapult(p);
            case "z9_05_wijzer" -> wijzer(p);
            default -> meetlint(p);
        }
    }

    // - Glijbaan + roetsjbaan -------------------------------------------

    /**
     * Omhoog kan pas na "z9_vl1_gered"; alleen de rit naar beneden telt
     * als gespeeld.
     */
    public static boolean roetsj(ServerPlayer p, boolean omhoog) {
        // Only the upward ride is gated by the story step; the downward ride can always start.
        if (omhoog && !Z9Dag.na(p, "z9_vl1_gered")) {
            Z9Taak.balk(p, "roetsj.nog");
            return false;
        }
        // Reversal happens on a copy, so the list returned by Z9Plek.roetsj keeps its original
        // order for the next downward ride.
        List<Vec3> pad = Z9Plek.roetsj();
        if (omhoog) {
            pad = new ArrayList<>(pad);
            Collections.reverse(pad);
        }
        // Names the end place of this direction; it supplies both the Z9Rit end point and the
        // facing.
        String naar = omhoog ? "z9_01_roetsj_op" : "z9_01_roetsj_af";
        boolean ok = Z9Taak.start(p, new Z9Rit("glijbaan", pad, omhoog ? 0.75 : 0.55,
                0, Z9Plek.nodig(naar), Z9Plek.yaw(naar), null)
                .spoor(ParticleTypes.CHERRY_LEAVES)
                .elkeTik(x -> {
                    // Plays a wool step every 12 game ticks, pitched lower going up (0.9) than
                    // going down (1.4).
                    if (x.level().getGameTime() % 12 == 0) {
                        Z9Taak.geluid(x, SoundEvents.WOOL_STEP, 0.6f, omhoog ? 0.9f : 1.4f);
                    }
                })
                .aangekomen(x -> {
                    if (!omhoog) {
                        Z9Dag.verhaal(x, "roetsj");
                        // Alleen naar beneden telt.
                        Z9Dag.gespeeld(x, "glijbaan");
                        Z9Taak.balk(x, "roetsj.klaar");
                    }
                }));
        // The start message is sent only when Z9Taak.start accepted the ride.
        if (ok) {
            Z9Taak.balk(p, omhoog ? "roetsj.op" : "roetsj.af");
        }
        return ok;
    }

    // - De kabelbaan ---------------------------------------------------

    public static boolean kabel(ServerPlayer p) {
        Vec3 oost = Z9Plek.nodig("z9_04_kabel_oost");
        Vec3 west = Z9Plek.nodig("z9_04_kabel_west");
        // Tussen de uiteinden loopt het pad 0,8 hoger, 2,5 blok van elk eind af.
        Vec3 schuif = west.subtract(oost).normalize().scale(2.5);
        // Example: east at (0,0,0) and west at (10,0,0) give schuif (2.5,0,0) and the points
        // (0,0,0), (2.5,0.8,0), (7.5,0.8,0), (10,0,0).
        List<Vec3> pad = List.of(
                oost,
                oost.add(schuif).add(0, 0.8, 0),
                west.subtract(schuif).add(0, 0.8, 0),
                west);
        // Unlike the other rides, the cable has no story gate, and it ends at the west end.
        boolean ok = Z9Taak.start(p, new Z9Rit("kabel", pad, 0.5, 0,
                west, Z9Plek.yaw("z9_04_kabel_west"), null));
        if (ok) {
            Z9Taak.geluid(p, SoundEvents.CHAIN_STEP, 0.8f, 1.2f);
            Z9Taak.balk(p, "kabel");
        }
        return ok;
    }

    // - De katapult ---------------------------------------------------

    public static boolean katapult(ServerPlayer p) {
        // The catapult stays closed until the story step z9_gc1_past has been reached.
        if (!Z9Dag.na(p, "z9_gc1_past")) {
            Z9Taak.balk(p, "katapult.nog");
            return false;
        }
        Vec3 voet = Z9Plek.nodig("z9_05_katapult");
        Vec3 bordes = Z9Plek.nodig("z9_05_bordes");
        // The path is an arc from the catapult foot to the landing built by Z9Rit.boog; the game
        // counts as played only on arrival.
        boolean ok = Z9Taak.start(p, new Z9Rit("katapult", Z9Rit.boog(voet, bordes, 12.0), 1.1,
                0, bordes, Z9Plek.yaw("z9_05_bordes"), null)
                .spoor(ParticleTypes.END_ROD)
                .aangekomen(x -> {
                    Z9Dag.gespeeld(x, "bal");
                    Z9Taak.balk(x, "katapult.klaar");
                }));
        if (ok) {
            // Passing null as the player makes the level play the jump sound to every nearby
            // player, the rider included.
            Z9Taak.level(p).playSound(null, p.blockPosition(), SoundEvents.SLIME_JUMP, SoundSource.PLAYERS, 1.0f, 0.7f);
            Z9Taak.balk(p, "katapult");
        }
        return ok;
    }

    // - De wijzer -----------------------------------------------------

    public static boolean wijzer(ServerPlayer p) {
        // The clock hand stays closed until the story step z9_gc2_twaalf has been reached.
        if (!Z9Dag.na(p, "z9_gc2_twaalf")) {
            Z9Taak.balk(p, "wijzer.nog");
            return false;
        }
        Vec3 baas = Z9Plek.nodig("anker_z9_05_wijzer");
        Vec3 eind = Z9Plek.nodig("z9_05_wijzer");
        // Punt van de wijzer, vanaf de spil gerekend.
        Vec3 voor = baas.add(-2.0, 1.5, 0.9);
        // Unlike the other rides, this passes a one-point path, 0.0 and 6000 as the numeric
        // arguments, and eind as the last argument where the others pass null.
        boolean ok = Z9Taak.start(p, new Z9Rit("wijzer", List.of(voor), 0.0, 6000,
                eind, 180.0f, eind)
                .elkeTik(x -> {
                    // Elke seconde een tik, om en om hoog en laag.
                    if (x.level().getGameTime() % 20 == 0) {
                        // Example: at game time 40 the pitch is 1.0, at 60 it is 1.2, at 80 it is
                        // 1.0 again.
                        Z9Taak.geluid(x, SoundEvents.NOTE_BLOCK_HAT.value(), 0.5f,
                                x.level().getGameTime() % 40 == 0 ? 1.0f : 1.2f);
                    }
                })
                .vroeg(x -> Z9Taak.balk(x, "wijzer.los")));
        if (ok) {
            Z9Taak.balk(p, "wijzer");
            // Here the game counts as played as soon as the ride starts, not on arrival as with
            // the catapult.
            Z9Dag.gespeeld(p, "bal");
        }
        return ok;
    }

    // - Het meetlint ---------------------------------------------------

    public static boolean meetlint(ServerPlayer p) {
        Vec3 top = Z9Plek.nodig("z9_10_klim_top");
        Vec3 voet = Z9Plek.nodig("z9_10_klim_eind");
        // Eerst op hoogte langs z, dan naar het eind.
        Vec3 hoek = new Vec3(top.x, top.y, voet.z);
        // Small lifts of 0.3 and 0.2 keep the points above the blocks; the start result is
        // returned directly, without any message.
        return Z9Taak.start(p, new Z9Rit("meetlint",
                List.of(top.add(0, 0.3, 0), hoek.add(0, 0.3, 0), voet.add(0, 0.2, 0)),
                0.5, 0, voet, Z9Plek.yaw("z9_10_klim_eind"), null));
    }

    // - De nies-baan ----------------------------------------------------

    /**
     * Afstand van de nies: hoe verder de sprong van de hatsjoe af zit, hoe
     * korter, maar nooit minder dan {@link #NIES_MIN}.
     */
    public static int niesAfstand(int ernaast) {
        // Example: an offset of 0 to ±4 ticks gives 32; 10 gives 32 - 6*2 = 20; from 17 on the
        // formula drops to 6 or below, so NIES_MIN applies. An early jump gives a negative offset
        // and is treated the same as a late one.
        return Math.max(NIES_MIN, NIES_MAX - Math.max(0, Math.abs(ernaast) - 4) * 2);
    }

    public static boolean nies(ServerPlayer p) {
        if (!Z9Dag.na(p, "z9_bi2_wolf")) {
            Z9Taak.balk(p, "nies.nog");
            return false;
        }
        // The player must be within 3.0 of the cross, otherwise the game is refused with a hint.
        if (!Z9Plek.bij(p.position(), "z9_03_kruis", 3.0)) {
            Z9Taak.balk(p, "nies.kruis");
            return false;
        }
        return Z9Taak.start(p, new Nies());
    }

    /**
     * The sneeze game runs as a Z9Taak: stap is called with the inherited tick counter tik until
     * it returns true, and then klaar gets the stop reason.
     */
    static final class Nies extends Z9Taak {

        /**
         * Tick of the sneeze, drawn in begin.
         */
        private int hatsjoe;

        /** Tik waarop gesprongen is, -1 zolang er niet gesprongen is. */
        private int sprong = -1;

        Nies() {
            super("niesbaan", Z9Plek.nodig("z9_03_kruis"), 5.0);
        }

        @Override
        protected void begin(ServerPlayer p) {
            // De hatsjoe valt ergens tussen tik 62 en 101.
            hatsjoe = 62 + p.getRandom().nextInt(40);
            zeg(p, "nies.uitleg");
        }

        int hatsjoe() {
            return hatsjoe;
        }

        void spring() {
            // Only the first jump after tick 44 is kept. An earlier jump is not remembered, so a
            // later one still counts.
            if (sprong < 0 && tik > 44) { // pas na de tweede haaa
                sprong = tik;
            }
        }

        @Override
        protected boolean stap(ServerPlayer p) {
            // Breathing cues at ticks 18 and 42, the second one lower.
            if (tik == 18 || tik == 42) {
                balk(p, tik == 18 ? "nies.haa" : "nies.haaa");
                geluid(p, SoundEvents.PLAYER_BREATH, 1.0f, tik == 18 ? 0.8f : 0.6f);
            }
            // Polled every tick from the last client input, so a held jump only records the tick
            // of the first qualifying press.
            if (p.getLastClientInput().jump()) {
                spring();
            }
            // Sneeze effects: a gold bold bar text, a soft high-pitched explosion and 25 cloud
            // particles around midden.
            if (tik == hatsjoe) {
                balk(p, Component.translatable("vadsrijk.z9spelen.nies.hatsjoe")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
                level(p).playSound(null, p.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.PLAYERS, 0.5f, 1.6f);
                level(p).sendParticles(ParticleTypes.CLOUD,
                        midden.x, midden.y + 1.0, midden.z, 25, 0.8, 0.6, 0.8, 0.15);
            }
            // Klaar 26 tikken na de hatsjoe, of meteen na de hatsjoe als er gesprongen is.
            return tik >= hatsjoe + 26 || (sprong >= 0 && tik > hatsjoe);
        }

        @Override
        protected void klaar(ServerPlayer p, Z9Stop reden) {
            // Only a normal finish launches the player; any other stop reason ends the game with
            // no flight and no score.
            if (reden != Z9Stop.KLAAR) {
                return;
            }
            // No jump gives NIES_MIN. Example: hatsjoe 80 and a jump at 85 give an offset of 5 and
            // a distance of 32 - 1*2 = 30.
            vlieg(p, sprong < 0 ? NIES_MIN : niesAfstand(sprong - hatsjoe));
        }
    }

    /**
     * Laat de speler van het kruis richting het hooi vliegen, en legt de
     * afstand vast als eigen record, op het bord en als dagrecord.
     */
    static void vlieg(ServerPlayer p, int afstand) {
        Vec3 kruis = Z9Plek.nodig("z9_03_kruis");
        Vec3 hooi = Z9Plek.nodig("z9_03_hooi_top");
        // Horizontal vector from the cross to the hay; its y is 0, so a missed landing point stays
        // at the cross's height.
        Vec3 dichtbij = new Vec3(hooi.x - kruis.x, 0, hooi.z - kruis.z);
        double vol = dichtbij.length();
        // Deel van de weg naar het hooi; dichter dan 5,5 blok telt als raak.
        double f = Math.min(1.0, afstand / (double) NIES_MAX);
        // Example: with vol 20, distance 28 gives f 0.875 and leaves 2.5 blocks, a hit that lands
        // on the hay top. Distance 6 gives f 0.1875 and leaves 16.25, so the landing is 3.75
        // blocks along the way.
        boolean raak = vol * (1 - f) < 5.5;
        Vec3 waar = raak ? hooi : kruis.add(dichtbij.scale(f));

        // Z9Rit.boog gets 4 plus 0.3 per block of distance, so 5.8 at NIES_MIN and 13.6 at
        // NIES_MAX.
        boolean ok = Z9Taak.start(p, new Z9Rit("niesbaan", Z9Rit.boog(kruis, waar, 4 + afstand * 0.3),
                1.0, 0, waar, kijk(dichtbij), null)
                .spoor(ParticleTypes.CLOUD)
                .aangekomen(x -> {
                    ServerLevel sl = Z9Taak.level(x);
                    sl.playSound(null, x.blockPosition(), SoundEvents.GRASS_BREAK,
                            SoundSource.PLAYERS, 1.0f, 0.8f);
                    Z9Dag.gespeeld(x, "niesbaan");
                    Z9Dag.gelukt(x, "niesbaan");
                    Borden.zet(x, "niesbaan", afstand);
                    // Personal best check; its result only picks the message when no daily record
                    // was set.
                    boolean best = Z9Dag.record(x, "niesbaan", afstand, false);
                    Z9SpelData data = Z9SpelData.get(sl.getServer());
                    // zet returns whether this score became the daily record for today, stored
                    // under the player's profile name.
                    boolean dagrecord = data.zet("niesbaan", Z9Dag.dag(), x.getGameProfile().name(), afstand);
                    Z9Taak.zeg(x, raak ? "nies.hooi" : "nies.gras", afstand);
                    if (dagrecord) {
                        Z9Taak.zeg(x, "nies.dagrecord", afstand);
                    } else {
                        // Without a daily record, the message shows the current daily holder and
                        // score from the same store.
                        Z9Taak.zeg(x, best ? "nies.best" : "nies.stand",
                                data.naam("niesbaan", Z9Dag.dag()), data.score("niesbaan", Z9Dag.dag()));
                    }
                }));
        // If the flight cannot start, nothing is recorded, because all scoring happens in the
        // arrival callback.
        if (!ok) {
            Z9Taak.balk(p, "nu_niet");
        }
    }

    private static float kijk(Vec3 dichtbij) {
        // Converts the direction to a yaw where 0 faces +z: (0,0,1) gives 0 and (-1,0,0) gives 90.
        return (float) Math.toDegrees(Math.atan2(-dichtbij.x, dichtbij.z));
    }
}
