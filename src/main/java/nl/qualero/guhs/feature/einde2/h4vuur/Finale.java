package nl.qualero.guhs.feature.einde2.h4vuur;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.einde2.geestspel.GeestToegang;
import nl.qualero.guhs.feature.einde2.geestwezens.Fang;
import nl.qualero.guhs.feature.einde2.verhaal.Richting;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.VerhaalSync;

/**
 * Hoofdstuk 4: de <b>finale</b>. De tocht naar de top in de geestenwereld met Fang, de nacht op de
 * Leeuwschildpad, de vloot, de agni kai, het duel, de kroning en de aftiteling. {@link #regie}
 * start per stap van de finale de bijbehorende scène.
 */
final class Finale {

    // Kandidaat-namen van plekken in de geestenwereld; de eerste die bestaat wordt gebruikt.
    static final String[] OPSTAP = {"fang_opstap", "plek_fang_pad", "fang_pad"};
    /**
     * Used only when the fang_vlucht place has no points. The order gives the priority.
     */
    static final String[] LANDING = {"top_landing", "fang_landing", "plek_top_voorgangers"};

    private Finale() {
    }

    /**
     * Regie van de finalestappen: start de scène van de huidige stap zodra de speler op de juiste
     * plek is.
     */
    static void regie(ServerPlayer p, int stap) {
        // Only steps 1 to 6 act here, and every other value falls through. Step 0, the climb to
        // the top, runs through naarDeTop and inGeestenwereld instead.
        switch (stap) {
            case 1: {
                nacht(p);
                break;
            }
            case 2: {
                // Bij de kade: eerst de vlootscène, of meteen de vloot als die scène al gezien is.
                if (Plek.in(p, "kade") || Plek.bij(p, "leeuwschildpad_kade", 6)) {
                    // A scene already seen is skipped, so a return to the quay starts the fleet
                    // straight away.
                    if (Cutscenes.gezien(p, Scenes.VLOOT_PLAN.id())) {
                        Luchtvloot.start(p);
                    } else {
                        E2H4Vuur.speel(p, Scenes.VLOOT_PLAN, "leeuwschildpad_kade", Luchtvloot::start);
                    }
                }
                break;
            }
            case 3: {
                if (Plek.in(p, "agni_kai_plein") || Plek.in(p, "kroning")) {
                    E2Audio.moment(p, "agni_kai");
                    // If the capital has no agni_kai_midden place, the scene anchors on
                    // kroning_zuka instead.
                    String anker = Plekken.plek("vuurnatie_hoofdstad", "agni_kai_midden") != null
                            ? "agni_kai_midden" : "kroning_zuka";
                    E2H4Vuur.speel(p, Scenes.AGNI_KAI, anker, q -> {
                        E2Audio.stopMoment(q, 40);
                        // The duel follows only when verder accepts the advance from step 3.
                        if (E2H4Vuur.FINALE.verder(q, 3)) {
                            E2H4Vuur.zeg(q, "duel.naar");
                            duel(q); // na de agni kai begint direct het duel
                        }
                    });
                }
                break;
            }
            case 4: {
                if (Plek.in(p, "duel_arena")) {
                    duel(p);
                } else if (Plek.bij(p, "trap_arena", 6) || Plek.bij(p, "rustpunt_8", 6)) {
                    duel(p);
                }
                break;
            }
            case 5: {
                if (Plek.in(p, "kroning")) {
                    kroning(p);
                }
                break;
            }
            case 6: {
                if (Plek.in(p, "kroning")) {
                    aftiteling(p);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    // ---------- Naar de Top ----------

    /**
     * Start de finale: zet de witte-lotusvlag, stuurt de speler naar de opstapplek in de
     * geestenwereld en plant daarna de vlucht met Fang.
     */
    static void naarDeTop(ServerPlayer p) {
        // The flag is set before the sync so the client sees it. inGeestenwereld also requires
        // this flag before it shows the beacon.
        E2H4Vuur.FINALE.vlag(p, "witte_lotus", true);
        VerhaalSync.sync(p);
        E2H4Vuur.zeg(p, "finale.mediteer");
        String opstap = eerste(OPSTAP);
        // Without a boarding place, or when sending fails, Fang is not scheduled, but the
        // white-lotus flag stays set.
        if (opstap == null || !GeestToegang.stuur(p, opstap)) {
            E2H4Vuur.zeg(p, "finale.geen_geest");
            return;
        }
        Later.plan(p, 40, Finale::fang);
    }

    /** De eerste naam uit de lijst die als plek in de geestenwereld bestaat, of {@code null}. */
    @javax.annotation.Nullable
    static String eerste(String[] namen) {
        for (String n : namen) {
            if (Plekken.plek("geestenwereld", n) != null) {
                return n;
            }
        }
        return null;
    }

    /** De vlucht met Fang naar de top; daarna volgt {@link #top}. */
    static void fang(ServerPlayer p) {
        // The player may have left the spirit world during the 40-tick delay.
        if (!Geestenwereld.in(p)) {
            return;
        }
        Plekken.Plek pad = Plekken.plek("geestenwereld", "fang_vlucht");
        java.util.List<Vec3> punten = pad == null ? java.util.List.of()
                : pad.punten().stream().map(q -> Vec3.atBottomCenterOf(Geestenwereld.OORSPRONG.offset(q))).toList();
        if (punten.isEmpty()) {
            // Geen vluchtpad: vlieg rechtstreeks naar de landingsplek.
            String landing = eerste(LANDING);
            BlockPos l = landing == null ? null : Geestenwereld.wereld(landing);
            punten = l == null ? java.util.List.of() : java.util.List.of(Vec3.atBottomCenterOf(l));
        }
        // When vlieg returns false, the top scene starts at once instead of after the 40-tick
        // delay.
        if (!Fang.vlieg(p, punten, q -> Later.plan(q, 40, Finale::top))) {
            top(p);
        }
    }

    /**
     * De cutscene op de top in de geestenwereld; daarna keert de speler terug.
     */
    static void top(ServerPlayer p) {
        BlockPos anker = Geestenwereld.wereld(Scenes.TOP_ANKER);
        // The scene plays only while the finale is still at step 0. Once verder moves past 0,
        // later calls from Fang or the delay do nothing.
        if (anker == null || !Geestenwereld.in(p) || E2H4Vuur.FINALE.stap(p) != 0) {
            return;
        }
        Cutscenes.speel(p, Scenes.TOP, anker, Rotation.NONE, q -> {
            if (E2H4Vuur.FINALE.verder(q, 0)) {
                Geestenwereld.terug(q);
                E2H4Vuur.zeg(q, "finale.terug");
            }
        });
    }

    /**
     * In de geestenwereld: een baken bij de opstapplek en, zodra de speler dichtbij komt, de
     * vlucht met Fang.
     */
    static void inGeestenwereld(ServerPlayer p) {
        // The beacon and the flight apply only at step 0 with the white-lotus flag set. While Fang
        // is flying, repeated calls do not start a second flight.
        if (E2H4Vuur.FINALE == null || E2H4Vuur.FINALE.stap(p) != 0
                || !E2H4Vuur.FINALE.vlag(p, "witte_lotus") || Fang.vliegt(p)) {
            return;
        }
        String opstap = eerste(OPSTAP);
        BlockPos b = opstap == null ? null : Geestenwereld.wereld(opstap);
        if (b == null) {
            return;
        }
        Vec3 plek = Vec3.atBottomCenterOf(b);
        if (plek.distanceToSqr(p.position()) < 36) {
            fang(p);          // dichtbij (minder dan 6 blokken) → de vlucht begint
        } else {
            // Only this player receives the particles: 6 end-rod particles centred 5 blocks above
            // the spot, spread mostly upward.
            p.level().sendParticles(p, ParticleTypes.END_ROD, true, true,
                    plek.x, plek.y + 5.0, plek.z, 6, 0.1, 2.6, 0.1, 0.0);
            // This holds on ticks 0–9 of every 600-tick window, which is 30 seconds at 20 ticks
            // per second.
            if (p.tickCount % 600 < 10) {   // af en toe een hint welke kant Fang op is
                p.sendSystemMessage(Component.literal("➜ ").withStyle(ChatFormatting.GOLD)
                        .append(Component.translatable("quest.guhs.einde2_h4_vuur.finale.fang_wacht",
                                Richting.van(p.position(), plek))
                                .withStyle(ChatFormatting.YELLOW)));
            }
        }
    }

    // ---------- De nacht op de Leeuwschildpad ----------

    /** De speler slaapt in en wordt naar de kade gebracht, waarna de Leeuwschildpad-scène volgt. */
    private static void nacht(ServerPlayer p) {
        E2H4Vuur.balk(p, "schildpad.slaap");
        // Blindness lasts 110 ticks, which covers the 60-tick wait plus the 30-tick wait before
        // schildpad removes it.
        p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 110, 0, false, false, false));
        Later.plan(p, 60, q -> {
            // The player may have moved on or left the capital during the wait. In that case the
            // blindness is removed here so it does not linger.
            if (E2H4Vuur.FINALE.stap(q) == 1 && Plek.inHoofdstad(q)) {
                Plek.breng(q, "leeuwschildpad_kade", 180f);
                Later.plan(q, 30, Finale::schildpad);
            } else {
                q.removeEffect(MobEffects.BLINDNESS);
            }
        });
    }

    private static void schildpad(ServerPlayer q) {
        q.removeEffect(MobEffects.BLINDNESS);
        if (E2H4Vuur.FINALE.stap(q) != 1 || !Plek.inHoofdstad(q)) {
            return;
        }
        // This remembers whether this call showed the layer, so it is removed on failure only when
        // it was added here.
        boolean laag = Lagen.toon(q);
        if (!E2H4Vuur.speel(q, Scenes.LEEUWSCHILDPAD, "leeuwschildpad_rug", r -> {
            Lagen.weg(r);
            if (E2H4Vuur.FINALE.verder(r, 1)) {
                Plek.breng(r, "leeuwschildpad_kade", 180f);
                E2H4Vuur.zeg(r, "schildpad.wakker");
            }
        }) && laag) {
            Lagen.weg(q);             // scène kon niet starten → laag weer weghalen
        }
    }

    // ---------- Het duel ----------

    /** Start het duel, zo nodig eerst met de openingsscène. */
    static void duel(ServerPlayer p) {
        if (Duel.actief(p)) {
            return;                               // het duel loopt al
        }
        // Duel.actief above keeps a second start from happening while the opening scene or the
        // duel runs.
        if (Cutscenes.gezien(p, Scenes.DUEL_BEGIN.id())) {
            Duel.start(p);
        } else {
            Plek.breng(p, "duel_speler", 0f);
            if (!E2H4Vuur.speel(p, Scenes.DUEL_BEGIN, "duel_speler", Duel::start)) {
                Duel.start(p);       // scène kon niet starten → gewoon starten
            }
        }
    }

    // ---------- De kroning ----------

    /** De kroningsscène, daarna eenmalig de knipoogscène en dan de aftiteling. */
    private static void kroning(ServerPlayer p) {
        E2Audio.moment(p, "kroning");
        E2H4Vuur.speel(p, Scenes.KRONING, "kroning_zuka", q -> {
            E2Audio.stopMoment(q, 40);
            if (!E2H4Vuur.FINALE.verder(q, 5)) {
                return;
            }
            // The check short-circuits: a seen scene is never passed to speel.
            if (Cutscenes.gezien(q, Scenes.KNIPOOG_SJOKKEL.id())
                    || !E2H4Vuur.speel(q, Scenes.KNIPOOG_SJOKKEL, "knipoog_sjokkel_finish", Finale::aftiteling)) {
                aftiteling(q);   // al gezien, of scène kon niet starten → direct door
            }
        });
    }

    // ---------- De aftiteling ----------

    /** De aftiteling; afgelopen rondt de laatste finalestap af. */
    static void aftiteling(ServerPlayer p) {
        // Both regie step 6 and the coronation callback reach this point. This check keeps the
        // credits from playing at any other step.
        if (E2H4Vuur.FINALE.stap(p) != 6) {
            return;
        }
        E2Audio.moment(p, "aftiteling");
        E2H4Vuur.speel(p, Scenes.AFTITELING, "kroning_zuka", q -> {
            E2Audio.stopMoment(q, 60);
            E2H4Vuur.FINALE.verder(q, 6);
        });
    }
}
