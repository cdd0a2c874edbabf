/*
 * Runs the server-side cutscenes of zone 3 as per-tick scripts kept in one shared static list. The
 * server's tick call advances each script by one step with its own counter and drops it once it
 * returns true or throws. Each scene sends a camera path to nearby players through RijkScenes and
 * uses the matching ticks of its script to move figures and to play particles, sounds and chat
 * lines. The ending scene, on its last tick, starts the throne-hall scene for each eligible
 * viewer. The throne hall is built when its shared viewer count leaves zero and is restored
 * through Herstel when the count returns to zero.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.bazen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.bazen.Herstel;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.beleving.Beleving;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.piepvel.Piepvel;

/**
 * Server-gestuurde scènes van zone 3.
 */
public final class Z3Scenes {

    /**
     * Lengths in server ticks. Each scene's script returns true on its own length (ARM_TICKS,
     * EINDE_TICKS), except the throne hall, which ends five ticks after TROON_TICKS.
     */
    public static final int ARM_TICKS = 150;
    public static final int EINDE_TICKS = 440;
    public static final int TROON_TICKS = 400;

    /** Herstel-sleutel van de tijdelijk gebouwde troonzaal. */
    public static final String H_TROON = "z3_troonzaal";

    // ---- de scene-loop --------------------------------------------------------------

    private static final List<IntPredicate> LOOPT = new ArrayList<>();
    /** Spelers die nog in HET ene vaste troonzaal-lokaal zitten. */
    private static int troonKijkers;

    /**
     * Holds only static members and is never instantiated.
     */
    private Z3Scenes() {
    }

    /**
     * Een scène als {@code t → klaar?}-lus; {@code t} telt per server-tick op
     * vanaf 0.
     */
    public static void loop(IntPredicate t) {
        // The wrapper gives each scene its own counter, so the first call passes t = 0, the next t
        // = 1, and so on; the argument passed in by tick is ignored.
        LOOPT.add(new IntPredicate() {
            int i;

            @Override
            public boolean test(int ignored) {
                return t.test(i++);
            }
        });
    }

    /**
     * Must be called once per server tick. A scene that throws is dropped without running the
     * steps of its later ticks.
     */
    static void tick(MinecraftServer server) {
        // Iterates over a copy because scenes remove themselves here and may add new scenes during
        // the call, as the ending does when it starts the throne hall. A scene added this way
        // first runs on the next tick.
        for (IntPredicate t : new ArrayList<>(LOOPT)) {
            boolean klaar;
            try {
                klaar = t.test(0);
            } catch (RuntimeException e) {
                klaar = true; // een fout beëindigt de scène
            }
            if (klaar) {
                // The wrapper does not override equals, so removal matches this exact instance.
                LOOPT.remove(t);
            }
        }
    }

    /** Loopt er een scène? */
    public static boolean bezig() {
        // Also true while only throne-hall scripts are still running.
        return !LOOPT.isEmpty();
    }

    // ---- hulpjes -------------------------------------------------------------------

    /** Spelers binnen {@code r} blokken van {@code v} (spectators uitgezonderd). */
    private static List<ServerPlayer> rond(ServerLevel sl, Vec3 v, double r) {
        // Uses a strict 3D distance test. The list is a snapshot, so each scene keeps the viewers
        // it had when it started.
        List<ServerPlayer> l = new ArrayList<>();
        for (ServerPlayer p : sl.players()) {
            if (!p.isSpectator() && p.position().distanceTo(v) < r) {
                l.add(p);
            }
        }
        return l;
    }

    /**
     * Skips players who have been removed since the list was taken, such as players who left
     * mid-scene.
     */
    private static void zeg(List<ServerPlayer> l, Component c) {
        for (ServerPlayer p : l) {
            if (!p.isRemoved()) {
                p.sendSystemMessage(c);
            }
        }
    }

    /**
     * Renders as a gold speaker name and colon followed by the white line. Both keys are
     * translatable, so the client resolves the text.
     */
    private static Component spreker(String wie, String key) {
        return Component.translatable(wie).withStyle(ChatFormatting.GOLD)
                .append(Component.literal(": ").withStyle(ChatFormatting.GOLD))
                .append(Component.translatable(key).withStyle(ChatFormatting.WHITE));
    }

    // ---- F1 — de arm-bouw -------------------------------------------------------

    private static final DustParticleOptions MIST =
            new DustParticleOptions(0x8A8A9A, 3.5f);
    /**
     * A darker and larger dust than MIST, used as a cloud at the hole itself.
     */
    private static final DustParticleOptions MIST_DONKER =
            new DustParticleOptions(0x5A5A66, 4.0f);

    /**
     * F1: twee mika's lopen naar Piepvel en verdwijnen samen met hem door het
     * kwastgat.
     */
    public static void armFlash(ServerLevel sl, Piepvel g, List<Z3Figurant> muizen) {
        // All positions are fixed at the call, so the whole scene is anchored to where Piepvel
        // stood at the start.
        Vec3 piep = g.position();
        Vec3 richting = Z3BazenPlekken.PIEP_KWASTGAT_RICHTING;
        Vec3 gat = Vec3.atCenterOf(Z3BazenPlekken.PIEP_KWASTGAT);
        // Turns the direction 90 degrees in the horizontal plane, giving a sideways axis for the
        // camera offsets and for placing the two figures left and right.
        Vec3 zijw = new Vec3(-richting.z, 0, richting.x).normalize();

        // The 40-block viewer set is fixed for the whole scene and receives the chat, shakes and
        // moments.
        List<ServerPlayer> kijkers = rond(sl, piep, 40);
        for (ServerPlayer p : kijkers) {
            // The camera scene plays only when adding the key reports it as new. Players who saw
            // it before still get the chat and screen shake.
            if (Spelers.data(p).gezien.add("z3:f1_arm")) {
                RijkScenes.speel(p, RijkScene.maak("z3_f1_arm", ARM_TICKS)
                        .camera(0, piep.add(zijw.scale(5)).add(0, 1.8, 0),
                                piep.add(0, 1, 0))
                        .camera(45, piep.add(zijw.scale(7)).add(0, 2.5, 0)
                                        .subtract(richting.scale(2)),
                                piep.add(0, 1.5, 0).add(richting.scale(4)))
                        .camera(95, piep.add(zijw.scale(9)).add(0, 3, 0)
                                        .subtract(richting.scale(3)),
                                piep.add(0, 2, 0).add(richting.scale(6)))
                        .camera(150, piep.add(zijw.scale(10)).add(0, 5, 0), gat)
                        .titel("vadsrijk.z3bazen.f1.titel",
                                "vadsrijk.z3bazen.f1.onder", 115, 35, 0x8A8A9A)
                        .bouw());
            }
        }

        // An array lets the lambda fill in the figures at t = 50.
        Z3Figurant[] mika = new Z3Figurant[2];
        // The start points lie 1.2 blocks to either side of the hole centre and 3 blocks below it.
        Vec3[] start = {
                gat.add(zijw.scale(1.2)).add(0, -3, 0),
                gat.add(zijw.scale(-1.2)).add(0, -3, 0)};

        loop(t -> {
            // bazenmist waaiert van het gat naar Piepvel en weer terug
            if (t >= 40 && t <= 125) {
                // f rises from 0 to 1 over ticks 40 to 88, then falls back over ticks 88 to 125.
                // For example t = 64 gives 0.5, t = 88 gives 1, and t = 125 gives 1 - 37/37 = 0.
                // The clamp on the next line keeps lerp between hole and Piepvel.
                double f = t <= 88 ? (t - 40) / 48.0 : 1.0 - ((t - 88) / 37.0);
                Vec3 kop = gat.lerp(piep.add(0, 1, 0), Math.max(0, Math.min(1, f)));
                sl.sendParticles(MIST, kop.x, kop.y, kop.z, 18, 2.2, 1.2, 2.2, 0.01);
                sl.sendParticles(MIST_DONKER, gat.x, gat.y, gat.z, 10, 1.5, 1.5, 1.5, 0.01);
                // Smoke goes out on every third tick only, to thin it out.
                if (t % 3 == 0) {
                    sl.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,
                            kop.x, kop.y - 0.5, kop.z, 2, 1.5, 0.3, 1.5, 0.005);
                }
            }
            if (t == 30) {
                zeg(kijkers, spreker("vadsrijk.z3bazen.piepvel",
                        "vadsrijk.z3bazen.pv.mijn_cape"));
            }
            if (t == 40) {
                sl.playSound(null, piep.x, piep.y, piep.z,
                        SoundEvents.ELYTRA_FLYING, SoundSource.AMBIENT, 1.5f, 0.4f);
                sl.playSound(null, piep.x, piep.y, piep.z,
                        SoundEvents.POWDER_SNOW_STEP, SoundSource.AMBIENT, 2f, 0.5f);
                for (ServerPlayer p : kijkers) {
                    Beleving.schud(p, 0.5f, 20);
                }
            }
            // twee mika's komen uit het gat en lopen naar Piepvel
            if (t == 50) {
                // maak may return null, so every later use of a figure is null-checked.
                for (int i = 0; i < 2; i++) {
                    mika[i] = Z3Figurant.maak(sl, start[i], 0, "mika",
                            "textures/vadsrijk/z3bazen/matroos.png", "guh",
                            "animation.guh.walk", 1);
                    if (mika[i] != null) {
                        mika[i].doel = piep.add(zijw.scale(i == 0 ? 0.9 : -0.9));
                        mika[i].snelheid = 0.35;
                    }
                }
                sl.playSound(null, piep.x, piep.y, piep.z,
                        SoundEvents.WARDEN_EMERGE, SoundSource.AMBIENT, 1.2f, 1.6f);
            }
            // By t = 76 the figures should have reached their targets, so they switch to the idle
            // animation.
            if (t == 76) {
                for (Z3Figurant m : mika) {
                    if (m != null) {
                        m.anim("animation.guh.idle");
                    }
                }
                zeg(kijkers, spreker("vadsrijk.z3bazen.piepvel",
                        "vadsrijk.z3bazen.f1.uitleggen"));
            }
            // Piepvel wordt met de mika's het gat in getrokken
            if (t > 88 && t <= 118) {
                // Over ticks 89 to 118, f runs from 1/30 to 1. Piepvel moves in a straight line
                // from his start to 2 blocks below the hole centre; at t = 103, f is 0.5 and he is
                // halfway. The figures are placed beside him on each tick.
                double f = (t - 88) / 30.0;
                Vec3 v = piep.lerp(gat.add(0, -2, 0), f);
                if (!g.isRemoved()) {
                    g.setPos(v.x, v.y, v.z);
                }
                for (int i = 0; i < 2; i++) {
                    if (mika[i] != null) {
                        mika[i].doel = null; // geen doel meer: direct verplaatst
                        mika[i].anim("animation.guh.walk");
                        mika[i].zet(v.add(zijw.scale(i == 0 ? 0.9 : -0.9)));
                    }
                }
            }
            if (t == 105) {
                zeg(kijkers, Component.translatable("vadsrijk.z3bazen.f1.floep")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
                sl.playSound(null, piep.x, piep.y, piep.z,
                        SoundEvents.CHICKEN_EGG, SoundSource.AMBIENT, 2f, 0.5f);
            }
            // Two ticks after the drag ends, everything is discarded, so nothing stays visible
            // below the hole.
            if (t == 120) {
                for (Z3Figurant m : mika) {
                    if (m != null) {
                        m.discard();
                    }
                }
                if (!g.isRemoved()) {
                    g.discard();
                }
                zeg(kijkers, Component.translatable("vadsrijk.z3bazen.f1.stilte")
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            }
            // The scene finishes on the same tick the camera path ends.
            if (t == ARM_TICKS) {
                for (ServerPlayer p : kijkers) {
                    Z3BazenApi.moment(p, "piepvel_weg");
                }
                return true;
            }
            return false;
        });
    }

    // ---- het vahoegnir-einde -----------------------------------------------------

    /**
     * Vahoegnir wordt opgevrolijkt, haar ei komt uit en zij vliegt weg naar het
     * hoogvads. Buiten de herinnering volgt daarna eenmalig de troonzaal.
     */
    public static void vahoegnirEinde(ServerLevel sl, Vahoegnir d,
                                      @Nullable ServerPlayer laatste) {
        // The nest, egg spot and directions are taken once. Only the chest point is recomputed
        // each tick from the dragon's current position.
        Vec3 nest = d.zMidden();
        Vec3 ei = d.eiPlek();
        List<ServerPlayer> kijkers = rond(sl, nest, 45);
        // The flag is copied at the start so that the throne-hall decision at the end uses the
        // value from when the scene began.
        boolean herinnering = d.herinnering;
        // naarHoog keeps its vertical part. Cameras use its horizontal part through multiply(1, 0,
        // 1), but the beam and the flight follow the full direction.
        Vec3 naarHoog = Z3BazenPlekken.HOOGVADS.subtract(d.position()).normalize();
        Vec3 zij = new Vec3(-naarHoog.z, 0, naarHoog.x).normalize();

        // Unlike the arm scene there is no once-only check, so every viewer gets the camera path
        // each time the ending runs.
        for (ServerPlayer p : kijkers) {
            RijkScenes.speel(p, RijkScene.maak("z3_vahoegnir_einde", EINDE_TICKS)
                    .camera(0, d.position().add(zij.scale(10)).add(0, 4, 0),
                            d.position().add(0, 3, 0))
                    .camera(80, d.position().add(zij.scale(8)).add(0, 5, 0),
                            d.position().add(0, 3, 0))
                    .camera(110, ei.add(zij.scale(3.5)).add(0, 1.6, 0),
                            ei.add(0, 0.6, 0))
                    .camera(200, ei.add(zij.scale(3)).add(0, 1.4, 0),
                            ei.add(0, 0.5, 0))
                    // op naar het hoogvads
                    .camera(240, d.position().subtract(naarHoog.multiply(1, 0, 1).scale(10))
                                    .add(0, 7, 0),
                            d.position().add(naarHoog.scale(40)).add(0, 10, 0))
                    .camera(330, d.position().subtract(naarHoog.multiply(1, 0, 1).scale(12))
                                    .add(0, 9, 0),
                            d.position().add(naarHoog.scale(120)).add(0, 30, 0))
                    .camera(EINDE_TICKS,
                            d.position().subtract(naarHoog.multiply(1, 0, 1).scale(14))
                                    .add(0, 12, 0),
                            Z3BazenPlekken.HOOGVADS)
                    .titel("vadsrijk.z3bazen.vn.einde.titel",
                            "vadsrijk.z3bazen.vn.einde.onder", 330, 100, 0xFF8AD0)
                    .bouw());
        }

        Z3Figurant[] jong = new Z3Figurant[1];
        // The flight path is measured from this starting point, not from the dragon's position on
        // each tick.
        Vec3 start = d.position();

        loop(t -> {
            Vec3 borst = d.position().add(0, 3, 0);
            // stralen van alle kijkers naar de borst
            if (t == 0 || t == 30) {
                for (ServerPlayer p : kijkers) {
                    Vec3 a = p.position().add(0, 1.2, 0);
                    // Draws a dust line from each viewer's chest height to the dragon's chest,
                    // with a point every twentieth of the way.
                    for (double s = 0; s <= 1; s += 0.05) {
                        Vec3 v = a.lerp(borst, s);
                        sl.sendParticles(new DustParticleOptions(0xFF5FC8, 1.6f),
                                v.x, v.y, v.z, 1, 0, 0, 0, 0);
                    }
                }
                d.zetSplinters(t == 0 ? 4 : 5);
                sl.sendParticles(ParticleTypes.END_ROD, borst.x, borst.y, borst.z,
                        60, 0.6, 0.6, 0.6, 0.2);
                sl.playSound(null, borst.x, borst.y, borst.z,
                        SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.NEUTRAL, 3f,
                        t == 0 ? 1f : 1.4f);
            }
            // as en bloesemblaadjes rond de borst
            if (t >= 30 && t < 90 && t % 3 == 0) {
                // Fires on every third tick from 30 to 87, which makes 20 bursts.
                sl.sendParticles(ParticleTypes.WHITE_ASH, borst.x, borst.y, borst.z,
                        30, 3, 2, 3, 0.2);
                sl.sendParticles(new DustParticleOptions(0x2A2A30, 2f),
                        borst.x, borst.y, borst.z, 10, 3, 2, 3, 0.1);
                sl.sendParticles(ParticleTypes.CHERRY_LEAVES, borst.x, borst.y, borst.z,
                        6, 3, 2, 3, 0.05);
            }
            if (t == 40) {
                // de laatste speler, anders de eerste kijker
                ServerPlayer wie = laatste != null && !laatste.isRemoved()
                        ? laatste
                        : kijkers.isEmpty() ? null : kijkers.get(0);
                // wie is null when the last player is missing or removed and there are no viewers.
                d.opgevrolijkt(wie);
                for (ServerPlayer p : kijkers) {
                    Z3BazenApi.moment(p, "vahoegnir_opgevrolijkt");
                }
            }
            // The egg is looked up again on each use, because it can be gone by then.
            if (t == 100 && d.ei() != null) {
                d.ei().anim("1:uitkomen");
                sl.playSound(null, ei.x, ei.y, ei.z,
                        SoundEvents.TURTLE_EGG_CRACK, SoundSource.NEUTRAL, 2f, 0.8f);
            }
            if (t == 140) {
                sl.playSound(null, ei.x, ei.y, ei.z,
                        SoundEvents.TURTLE_EGG_HATCH, SoundSource.NEUTRAL, 2f, 1.2f);
                // maak may return null. Later steps check jong[0] before using it.
                jong[0] = Z3Figurant.maak(sl, ei.add(0, 0.3, 0), 0,
                        "vadsrijk/wezens/vahoegje",
                        "textures/vadsrijk/z3bazen/vahoegje.png",
                        "vr_huisdier_vahoegje", "idle", 0.45f);
                sl.sendParticles(new DustParticleOptions(0xFF5FC8, 1.4f),
                        ei.x, ei.y + 0.6, ei.z, 30, 0.4, 0.3, 0.4, 0);
            }
            // het eerste niesje
            if (t == 158) {
                sl.sendParticles(ParticleTypes.SNEEZE, ei.x, ei.y + 0.6, ei.z,
                        15, 0.1, 0.05, 0.1, 0.05);
                sl.playSound(null, ei.x, ei.y, ei.z,
                        SoundEvents.PANDA_SNEEZE, SoundSource.NEUTRAL, 1.5f, 1.8f);
                // The egg model is removed right after the first sneeze, 18 ticks after the
                // hatchling appears.
                if (d.ei() != null) {
                    d.ei().discard();
                }
            }
            if (t == 170) {
                sl.playSound(null, borst.x, borst.y, borst.z,
                        SoundEvents.ENDER_DRAGON_AMBIENT, SoundSource.NEUTRAL, 2f, 1.9f);
                for (ServerPlayer p : kijkers) {
                    Beleving.schud(p, 0.4f, 30);
                    Z3BazenApi.moment(p, "vahoegje");
                }
                // The target is the first viewer's position at t = 170 only; the hatchling does
                // not follow that player afterwards.
                if (jong[0] != null && !kijkers.isEmpty()) {
                    jong[0].anim("hop");
                    jong[0].snelheid = 0.08;
                    jong[0].doel = kijkers.get(0).position(); // naar de eerste kijker
                }
            }
            // de straal naar het hoogvads
            if (t == 230) {
                // Converts the direction to Minecraft yaw, where 0 faces +Z. For example naarHoog
                // = (1, 0, 0) gives atan2(-1, 0), which is -90 degrees, facing +X.
                d.setYRot((float) Math.toDegrees(Math.atan2(-naarHoog.x, naarHoog.z)));
                d.setYBodyRot(d.getYRot());
                sl.playSound(null, borst.x, borst.y, borst.z,
                        SoundEvents.ENDER_DRAGON_GROWL, SoundSource.NEUTRAL, 3f, 1.3f);
            }
            // The beam starts 4 blocks up and 3 blocks ahead horizontally, and is drawn on every
            // third tick from 240 to 327.
            if (t >= 240 && t < 330 && t % 3 == 0) {
                Vec3 kop = d.position().add(0, 4, 0)
                        .add(naarHoog.multiply(1, 0, 1).normalize().scale(3));
                // The beam grows 6 blocks per tick up to 320 blocks. At t = 270 it is 180 blocks,
                // and it reaches the cap from t = 294, with a dust point every 2.2 blocks.
                double len = Math.min(320, (t - 240) * 6);
                for (double s = 2; s < len; s += 2.2) {
                    Vec3 v = kop.add(naarHoog.scale(s));
                    sl.sendParticles(new DustParticleOptions(0xFF8AD0, 3.2f),
                            v.x, v.y, v.z, 1, 0.2, 0.2, 0.2, 0);
                }
                sl.sendParticles(ParticleTypes.END_ROD, kop.x, kop.y, kop.z,
                        6, 0.3, 0.3, 0.3, 0.05);
            }
            if (t == 300) {
                for (ServerPlayer p : kijkers) {
                    p.sendSystemMessage(Component.translatable(
                                    "vadsrijk.z3bazen.vn.hoogvads")
                            .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
                    Z3BazenApi.moment(p, "hoogvads");
                }
            }
            // zij vliegt weg naar het hoogvads
            if (t > 330 && t <= 420 && !d.isRemoved()) {
                // Over ticks 331 to 420, f runs to 1. Distance along naarHoog grows as f squared
                // times 160, and height grows as f times 30. At t = 375, f is 0.5, giving 40
                // blocks out and 15 up; at t = 420 it is 160 out and 30 up.
                double f = (t - 330) / 90.0;
                Vec3 v = start.add(naarHoog.scale(f * f * 160)).add(0, f * 30, 0);
                d.setPos(v.x, v.y, v.z);
                // One wing-flap sound every ten ticks.
                if (t % 10 == 0) {
                    sl.playSound(null, v.x, v.y, v.z,
                            SoundEvents.ENDER_DRAGON_FLAP, SoundSource.NEUTRAL, 3f, 1.1f);
                }
            }
            // The dragon and the hatchling are discarded together, 20 ticks before the scene ends.
            if (t == 420) {
                if (!d.isRemoved()) {
                    d.discard();
                }
                if (jong[0] != null) {
                    sl.sendParticles(ParticleTypes.HEART, jong[0].getX(),
                            jong[0].getY() + 0.5, jong[0].getZ(), 5, 0.3, 0.3, 0.3, 0);
                    jong[0].discard();
                }
            }
            if (t == EINDE_TICKS) {
                // daarna de troonzaal: eenmalig per speler en niet in de herinnering
                for (ServerPlayer p : kijkers) {
                    // Because of short-circuiting, the once-only key is recorded only for present
                    // players outside the memory replay, so a replay does not use up the throne
                    // hall.
                    if (!p.isRemoved() && !herinnering
                            && Spelers.data(p).gezien.add("z3:f2_troonzaal")) {
                        troonzaal(sl, p);
                    }
                }
                return true;
            }
            return false;
        });
    }

    // ---- F2 — de troonzaal -------------------------------------------------------

    /** De plek van de troonzaal, ten opzichte van het nestcentrum. */
    public static BlockPos troonPlek() {
        // A fixed spot 26 blocks above and 60 blocks toward -Z from the nest centre.
        return Z3BazenPlekken.NEST_CENTRUM.offset(0, 26, -60);
    }

    /** Bouwt de zaal via {@link Herstel}, zodat hij later terug kan. */
    private static void bouwTroonzaal(ServerLevel sl, BlockPos c) {
        // Fills a 13 by 13 footprint from one layer below c up to six above: a floor at y -1, a
        // cap of tiles at y 6, concrete on the outer ring, and air inside. Every write goes
        // through Herstel under H_TROON.
        BlockState vloer = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        BlockState muur = Blocks.GRAY_CONCRETE.defaultBlockState();
        BlockState rand = Blocks.DEEPSLATE_TILES.defaultBlockState();
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                for (int y = -1; y <= 6; y++) {
                    BlockPos b = c.offset(x, y, z);
                    boolean wand = Math.abs(x) == 6 || Math.abs(z) == 6;
                    BlockState s = y == -1 ? vloer
                            : y == 6 ? rand : wand ? muur : Blocks.AIR.defaultBlockState();
                    if (sl.getBlockState(b).isAir()) { // alleen lucht vervangen
                        Herstel.zet(sl, H_TROON, b, s);
                    }
                }
            }
        }
        // The furnishings are set without the air check, so they overwrite whatever is there. The
        // backrest at z -6 replaces a wall block.
        Herstel.zet(sl, H_TROON, c.offset(0, 0, -5), Blocks.POLISHED_BLACKSTONE.defaultBlockState());
        Herstel.zet(sl, H_TROON, c.offset(0, 1, -5), Blocks.POLISHED_BLACKSTONE_STAIRS.defaultBlockState());
        Herstel.zet(sl, H_TROON, c.offset(0, 2, -6), Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        Herstel.zet(sl, H_TROON, c.offset(-1, 1, -5), Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState());
        Herstel.zet(sl, H_TROON, c.offset(1, 1, -5), Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState());
        Herstel.zet(sl, H_TROON, c.offset(4, 0, 0), Blocks.CARTOGRAPHY_TABLE.defaultBlockState());
        Herstel.zet(sl, H_TROON, c.offset(-5, 1, -3), Blocks.SOUL_LANTERN.defaultBlockState());
        Herstel.zet(sl, H_TROON, c.offset(5, 1, -3), Blocks.SOUL_LANTERN.defaultBlockState());
    }

    /**
     * F2: de speler ziet de troonzaal met Piepvel zonder cape en Krabbel. De
     * zaal wordt gebouwd bij de eerste kijker en hersteld als de laatste klaar
     * is.
     */
    public static void troonzaal(ServerLevel sl, ServerPlayer p) {
        // Post-increment: only the call that finds the count at zero builds the hall. With two
        // viewers, the first builds it (0 to 1) and the second just plays (1 to 2).
        BlockPos c = troonPlek();
        if (troonKijkers++ == 0) {
            bouwTroonzaal(sl, c);
        }
        // m is the bottom centre of c, and the throne stands 5 blocks toward -Z from it.
        Vec3 m = Vec3.atBottomCenterOf(c);
        Vec3 troon = m.add(0, 0, -5);

        // This figure faces yaw 180 and has its cape part hidden. It and Krabbel may be null and
        // are checked before cleanup.
        Z3Figurant graaf = Z3Figurant.maak(sl, m.add(0, 0, -2), 180, "vr_z3_baas_piepvel",
                "textures/vadsrijk/z3bazen/piepvel.png", "vr_z3_baas_piepvel",
                "idle", 1.8f);
        if (graaf != null) {
            graaf.verberg("cape");
        }
        Z3Figurant krabbel = Z3Figurant.maak(sl, m.add(2.5, 0, -1.5), 120, "mika",
                "textures/vadsrijk/z3bazen/krabbel.png", "guh",
                "animation.guh.idle", 0.8f);
        Z3Figurant hand = null;
        // Night vision lasts 20 ticks longer than the scene, with ambient and visible both false.
        p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, TROON_TICKS + 20, 0, false, false));

        RijkScene scene = RijkScene.maak("z3_f2_troonzaal", TROON_TICKS)
                .camera(0, m.add(0, 2.2, 4.5), m.add(0, 0.8, -2))
                .camera(90, m.add(1, 1.8, 2.5), m.add(0, 0.8, -2))
                .camera(140, m.add(3.5, 1.6, 0.5), m.add(2.5, 0.6, -1.5))
                .camera(200, troon.add(2.5, 2, 2.5), troon.add(1.2, 1.4, 0))
                .camera(270, troon.add(1.5, 1.8, 1.5), troon.add(1.2, 1.4, 0))
                .camera(320, m.add(3, 2.5, 2), m.add(4, 1, 0))
                .camera(400, m.add(0, 3.5, 5), m.add(0, 1, -5))
                .titel("vadsrijk.z3bazen.f2.titel", "vadsrijk.z3bazen.f2.onder",
                        330, 70, 0x8A8A9A)
                .bouw();
        RijkScenes.speel(p, scene);

        // Every chat line of this scene goes to this one player only.
        List<ServerPlayer> een = List.of(p);
        loop(t -> {
            switch (t) {
                case 40 -> zeg(een, Component.translatable("vadsrijk.z3bazen.f2.rillen")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
                case 110 -> zeg(een, spreker("vadsrijk.z3bazen.krabbel",
                        "vadsrijk.z3bazen.f2.rapport1"));
                case 160 -> zeg(een, spreker("vadsrijk.z3bazen.krabbel",
                        "vadsrijk.z3bazen.f2.rapport2"));
                case 200 -> {
                    zeg(een, Component.translatable("vadsrijk.z3bazen.f2.tik")
                            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
                    // This particle overload sends only to player p.
                    sl.sendParticles(p, MIST, true, false, troon.x, troon.y + 1.5, troon.z,
                            30, 1.2, 0.8, 1.2, 0.005);
                    Z3Vast.geluid(p, SoundEvents.NOTE_BLOCK_HAT.value(), 1f, 0.5f);
                }
                case 270 -> zeg(een, spreker("vadsrijk.z3bazen.keizer",
                        "vadsrijk.z3bazen.f2.reik"));
                default -> {
                }
            }
            // Plays a hat note every six ticks from 200 to 254. The pitch is 0.5 + (t % 30) / 60,
            // so t = 204 gives 0.9 and t = 210 gives 0.5.
            if (t >= 200 && t < 260 && t % 6 == 0) {
                Z3Vast.geluid(p, SoundEvents.NOTE_BLOCK_HAT.value(), 0.8f, 0.5f + (t % 30) / 60f);
            }
            // Cleanup runs five ticks after the camera path ends.
            if (t == TROON_TICKS + 5) {
                for (Z3Figurant f : new Z3Figurant[]{graaf, krabbel, hand}) {
                    if (f != null) {
                        f.discard();
                    }
                }
                // The clamp keeps the shared count from going below zero. Only the viewer who
                // brings it to zero restores the hall.
                if (--troonKijkers <= 0) { // laatste kijker weg: de zaal wordt hersteld
                    troonKijkers = 0;
                    Herstel.terug(sl, H_TROON);
                }
                // The moment is sent after the figures are removed and, if this was the last
                // viewer, after the hall is restored.
                Z3BazenApi.moment(p, "troonzaal_klaar");
                return true;
            }
            return false;
        });
    }
}
