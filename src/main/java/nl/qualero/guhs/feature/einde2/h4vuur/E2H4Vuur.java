/*
 * Runs two per-player story lines, VUUR with twelve steps and FINALE with seven, which start after
 * the guhvatar_aarde line. register must run first: it builds both lines and hooks their
 * step-change callbacks, NPC roles, dialogue answer handlers and event-bus listeners, and until
 * then VUUR and FINALE are null. Every player tick advances the running minigames. Every tenth
 * tick regie then picks the handler for the current step, unless a scene, talk, Later plan or game
 * is busy. Step handlers play cutscenes anchored at named blocks and advance the line in their
 * completion callbacks, while logout, respawn and leaving the guheinde dimension stop running
 * games.
 */
package nl.qualero.guhs.feature.einde2.h4vuur;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Bewoners;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.einde2.reizen.E2Reizen;
import nl.qualero.guhs.feature.einde2.reizen.E2Team;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.gids.GidsFeature;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.kleding.KledingUnlocks;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Doel;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.feature.verhaal.Verteller;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.world.GuhTime;

/**
 * Het vuurhoofdstuk van einde 2 in de vuurnatie-hoofdstad.
 *
 * <p>Twee lijnen: {@link #VUUR} (12 stappen) en {@link #FINALE} (7 stappen).
 */
public final class E2H4Vuur {

    /** Stappen van {@link #VUUR}. */
    public static final int V_AANKOMST = 0, V_SCHOOL = 1, V_DANS = 2, V_EENDJES = 3,
        V_ZWARTE_ZON = 4, V_GEVANGENIS = 5, V_KAMP = 6, V_GOEDMAKEN = 7, V_ROTSBLOK = 8,
        V_DRAKENDANS = 9, V_TONEEL = 10, V_TENT = 11, V_STAPPEN = 12;

    /** Stappen van {@link #FINALE}. */
    public static final int F_TOP = 0, F_SCHILDPAD = 1, F_VLOOT = 2, F_AGNI_KAI = 3,
        F_DUEL = 4, F_KRONING = 5, F_AFTITELING = 6, F_STAPPEN = 7;

    /** Namen van alle stappen: eerst die van {@link #VUUR}, dan die van {@link #FINALE}, dan "klaar". */
    public static final java.util.List<String> STAPNAMEN = java.util.List.of(
        "aankomst", "school", "dansfeest", "eendjes", "zwarte_zon", "gevangenis", "kamp",
        "goedmaken", "kokend_rotsblok", "drakendans", "toneel", "tent",
        "top", "leeuwschildpad", "luchtvloot", "agni_kai", "duel", "kroning", "aftiteling", "klaar");

    /** Gebeurtenis-vlaggen (binnen {@link #VUUR}). */
    static final String V_TOPH = "toph", V_KATARA = "katara", V_BINNEN = "binnen";

    public static final String KAART = "einde2_h4_vuur";
    /**
     * Tag that eigen puts on per-player temporary entities; opBinnen uses it to refuse such
     * entities when a chunk reloads them from disk.
     */
    static final String TIJDELIJK = "guhs_einde2_h4_vuur_tijdelijk";

    /**
     * Key in the player's saved quest data holding the day number of the bakery's last treat;
     * wisEigen removes it.
     */
    static final String TRAKTATIE = "guhs_einde2_h4_vuur_traktatie_dag";

    /**
     * Prefix for chat, title and NPC line translation keys, so zeg(p, "dans.uitnodiging") looks up
     * Q + "dans.uitnodiging".
     */
    static final String Q = "quest.guhs.einde2_h4_vuur.";
    /**
     * Prefix for interface keys such as reward labels, speaker names and dialogue option labels.
     */
    static final String G = "gui.guhs.einde2_h4_vuur.";

    /**
     * Both fields stay null until register assigns them, so no other method here may run before
     * register.
     */
    public static Verhaallijn VUUR;
    public static Verhaallijn FINALE;

    static final String FINALE_START = "einde2_h4_vuur_finale";

    private E2H4Vuur() {}

    static void register() {
        // stappen(12) matches V_STAPPEN, and every key sleutelVuur can return besides a plain step
        // number is listed in extraSleutels. The reward lambda reads the VUUR field when it is
        // called, not while this chain is built.
        VUUR = Verhaallijn.maak("guhvatar_vuur", "guheinde").stappen(12).na("guhvatar_aarde")
            .icoon("guhs:einde2_bouw_vuur_embleem").doelregel(true)
            .sleutel(E2H4Vuur::sleutelVuur).extraSleutels("7_katara", "8_binnen")
            .beloningen(p -> List.of(
                Verhaallijn.beloning("guhs:einde2_bouw_vuur_embleem",
                    G + "beloning.vermomming", VUUR.klaar(p)),
                Verhaallijn.beloning("guhs:kaas_knabbels", G + "beloning.knabbels", VUUR.klaar(p))))
            .doel((p, stap) -> doel())
            .registreer();
        // Built the same way as VUUR, with seven steps matching F_STAPPEN; "0_geest" is the one
        // non-numeric key sleutelFinale can return.
        FINALE = Verhaallijn.maak("guhvatar_finale", "guheinde").stappen(7).na("guhvatar_vuur")
            .icoon("guhs:guhvatar_beeld").doelregel(true)
            .sleutel(E2H4Vuur::sleutelFinale).extraSleutels("0_geest")
            .beloningen(p -> List.of(
                Verhaallijn.beloning("guhs:guhvatar_beeld", FINALE.klaar(p)),
                Verhaallijn.beloning("minecraft:name_tag",
                    G + "beloning.titel", FINALE.klaar(p)),
                Verhaallijn.beloning("guhs:einde2_bouw_vuur_portret_mikai",
                    G + "beloning.litteken", FINALE.klaar(p))))
            .doel((p, stap) -> doel())
            .registreer();

        // The id "einde2_h4_vuur" is the one aankomst shows through Verteller.toon and wisEigen
        // clears with Verteller.vergeet.
        Verteller.registreer("einde2_h4_vuur", 5, "guhvatar_vuur");
        Scenes.registreer();
        H4Hints.registreer();

        // Runs on each VUUR step change. Once the new step reaches V_STAPPEN (12), the line is
        // finished and vuurKlaar hands out rewards and points to the finale.
        VUUR.opStap((p, oud, nieuw) -> {
            Look.sync(p);
            Zicht.kijkOpnieuw(p);
            H4Hints.gestart(p, "guhvatar_vuur", nieuw);
            if (nieuw >= V_STAPPEN) vuurKlaar(p);
        });
        // Unlike the VUUR callback this one does not call Look.sync; it calls finaleKlaar once the
        // step reaches F_STAPPEN (7).
        FINALE.opStap((p, oud, nieuw) -> {
            Zicht.kijkOpnieuw(p);
            H4Hints.gestart(p, "guhvatar_finale", nieuw);
            if (nieuw >= F_STAPPEN) finaleKlaar(p);
        });
        // bijMaken limits which capital residents a player sees, depending on the step they are
        // at.
        Bewoners.BIJ_MAKEN.add(E2H4Vuur::bijMaken);

        // MIROH and BAKKER are static fields declared further down; they are already set because
        // static initialisers run when the class loads, before register can be called.
        NpcRollen.zet(GuhNpcEntity.Kind.OOM_MIROH_LOTUS, "vuurnatie_hoofdstad/miroh_tent", MIROH);
        NpcRollen.zet(GuhNpcEntity.Kind.VUURNATIE_BURGER_MIKA, "vuurnatie_hoofdstad/bakker", BAKKER);

        // Each dialogue id here must match the id passed to Praat.scene; MIROH opens
        // "einde2_h4_vuur_finale", which routes option picks to antwoordMiroh.
        Praat.luister("einde2_h4_vuur_toph", Goedmaken::antwoordToph);
        Praat.luister("einde2_h4_vuur_katara", Goedmaken::antwoordKatara);
        Praat.luister("einde2_h4_vuur_finale", E2H4Vuur::antwoordMiroh);

        Schijn.registreer(Oplichten::vul);

        // opTick drives both the minigames and regie, and opBinnen blocks temporary entities from
        // reloading. opWeg, opRespawn and opDimensie are the cleanup hooks.
        NeoForge.EVENT_BUS.addListener(E2H4Vuur::opTick);
        NeoForge.EVENT_BUS.addListener(E2H4Vuur::opKlik);
        NeoForge.EVENT_BUS.addListener(E2H4Vuur::opWeg);
        NeoForge.EVENT_BUS.addListener(E2H4Vuur::opRespawn);
        NeoForge.EVENT_BUS.addListener(E2H4Vuur::opDimensie);
        NeoForge.EVENT_BUS.addListener(E2H4Vuur::opBinnen);
        NeoForge.EVENT_BUS.addListener(E2H4VuurCommando::register);
        NeoForge.EVENT_BUS.addListener(Look::opVolgen);
        NeoForge.EVENT_BUS.addListener(Look::opLogin);
        NeoForge.EVENT_BUS.addListener(Look::opDimensie);
    }

    private static Doel doel() {
        // Both lines share this goal: the vuurnatie_hoofdstad structure in the GUHEINDE dimension.
        return Doel.structuur(GuheindeFeature.GUHEINDE, "vuurnatie_hoofdstad",
            Component.translatable("structure.guhs.vuurnatie_hoofdstad"));
    }

    // ---- sleutels ---------------------------------------------------------------------------

    private static String sleutelVuur(ServerPlayer p, int stap) {
        // Alternate keys let the same step show different text. Step 7 (V_GOEDMAKEN) with flag
        // "toph" gives "7_katara", step 8 (V_ROTSBLOK) with flag "binnen" gives "8_binnen", and
        // any other case gives the number, e.g. step 3 gives "3".
        if (stap == 7 && VUUR.vlag(p, V_TOPH)) return "7_katara";
        if (stap == 8 && VUUR.vlag(p, V_BINNEN)) return "8_binnen";
        return String.valueOf(stap);
    }

    private static String sleutelFinale(ServerPlayer p, int stap) {
        // Only step 0 can change key, and only when the "witte_lotus" flag is set; otherwise it is
        // the step number as text.
        return stap == F_TOP && FINALE.vlag(p, "witte_lotus") ? "0_geest" : String.valueOf(stap);
    }

    /** Open zodra de aardelijn klaar is, of als die lijn niet bestaat. */
    static boolean vuurOpen(ServerPlayer p) {
        // A missing aarde line counts as open, so this chapter still works when that line is not
        // registered.
        return E2Verhaal.lijn("guhvatar_aarde") == null || E2Verhaal.klaar(p, "guhvatar_aarde");
    }

    /** Er draait nu een scène, gesprek of spel — dan heeft geen hint of hoofdstuk het woord. */
    static boolean bezig(ServerPlayer p) {
        // Covers cutscenes, talks, scheduled Later actions and all five minigames. regie and
        // opKlik both bail out while any of them is true.
        return Cutscenes.bezig(p) || Praat.bezig(p) || Later.gepland(p)
            || Dansfeest.actief(p) || Drakendans.actief(p) || Rotsblok.actief(p)
            || Luchtvloot.actief(p) || Duel.actief(p);
    }

    /** Vermomd van de school tot en met de zwarte zon. */
    public static boolean vermomd(ServerPlayer p) {
        int s = VUUR.stap(p);
        // True for steps 1 to 4 inclusive, and only while the chapter is open; from step 5
        // (V_GEVANGENIS) on the player is no longer disguised.
        return s >= V_SCHOOL && s <= V_ZWARTE_ZON && vuurOpen(p);
    }

    // ---- de tik ------------------------------------------------------------------------------

    private static void opTick(PlayerTickEvent.Post event) {
        // Spectators are skipped completely, so their minigames and Later plans do not advance
        // either.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.isSpectator()) return;
        // The scheduled actions and minigames tick on every tick, before the throttle below, so
        // their timing stays exact.
        Later.tick(p);
        Dansfeest.tick(p);
        Drakendans.tick(p);
        Rotsblok.tick(p);
        Luchtvloot.tick(p);
        Duel.tick(p);
        // Runs regie once every ten ticks per player, staggered by entity id so players do not all
        // run in the same tick. Example: id 13 at tickCount 7 gives 20, and 20 % 10 == 0, so regie
        // runs.
        if ((p.tickCount + p.getId()) % 10 != 0) return;
        regie(p);
    }

    /** Kiest wat er voor de speler nu moet gebeuren in de hoofdstad of de geestenwereld. */
    public static void regie(ServerPlayer p) {
        // The busy check comes before the spirit-world branch, so a running scene also blocks
        // Finale.inGeestenwereld.
        if (bezig(p) || !p.isAlive()) return;
        if (Geestenwereld.in(p)) {
            Finale.inGeestenwereld(p);
            return;
        }
        // Needs the guheinde level, a position inside the capital and an open chapter. The finale
        // is only directed from here after every VUUR step is done.
        if (Plek.guheinde(p) == null || !Plek.inHoofdstad(p) || !vuurOpen(p)) return;
        if (!VUUR.klaar(p)) {
            H4Hints.nader(p, VUUR);
            // bezig is checked again after nader, so the step handler does not run if something
            // became busy in between.
            if (!bezig(p)) hoofdstuk(p, VUUR.stap(p));
        } else if (!FINALE.klaar(p)) {
            H4Hints.nader(p, FINALE);
            if (!bezig(p)) Finale.regie(p, FINALE.stap(p));
        }
    }

    private static void hoofdstuk(ServerPlayer p, int stap) {
        // One case per VUUR step; V_STAPPEN and anything higher fall to default and do nothing.
        switch (stap) {
            case V_AANKOMST -> aankomst(p);
            case V_SCHOOL -> {
                // If the anchor block is missing, speel returns false and nothing happens, so the
                // step waits until the anchor exists.
                if (Plek.in(p, "school"))
                    speel(p, Scenes.SCHOOL, "schoolbank_speler", q -> VUUR.verder(q, V_SCHOOL));
            }
            case V_DANS -> {
                // The dance game starts on the floor itself; in the cave the invitation is sent
                // only once, guarded by the "dansgrot_hint" flag.
                if (Plek.in(p, "dansvloer")) Dansfeest.start(p);
                else if (Plek.in(p, "dansgrot") && VUUR.eenmalig(p, "dansgrot_hint"))
                    zeg(p, "dans.uitnodiging");
            }
            case V_EENDJES -> {
                // The pond scene plays once, in the palace garden or within 10 blocks of the
                // bread, and only shows the click hint. The step itself advances in opKlik. Once
                // the scene has been seen, a player within 16 blocks gets particles marking the
                // bread instead, e.g. at 12 blocks.
                var brood = Plek.blok(p, "brood");
                if (brood != null && (Plek.in(p, "paleistuin") || Plek.bij(p, "brood", 10.0))
                    && !Cutscenes.gezien(p, Scenes.VIJVER.id())) {
                    speel(p, Scenes.VIJVER, "brood", q -> balk(q, "eendjes.klik"));
                } else if (brood != null && Plek.bij(p, "brood", 16.0)) {
                    // Deeltjes wijzen het brood aan.
                    Schijn.deeltjes(p, net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
                        Vec3.atCenterOf(brood).add(0, 0.7, 0), 4, 0.3, 0.0);
                    Schijn.deeltjes(p, net.minecraft.core.particles.ParticleTypes.END_ROD,
                        Vec3.atCenterOf(brood).add(0, 1.6, 0), 2, 0.1, 0.02);
                }
            }
            case V_ZWARTE_ZON -> {
                if (Plek.in(p, "invasie_strand")) zwarteZon(p);
            }
            // Unlike most steps the prison handler has no zone check; it relies on distances to
            // named blocks.
            case V_GEVANGENIS -> gevangenis(p);
            case V_KAMP -> {
                if (Plek.in(p, "kamp"))
                    speel(p, Scenes.KAMP, "appa_kamp", q -> VUUR.verder(q, V_KAMP));
            }
            case V_GOEDMAKEN -> {
                if (Plek.in(p, "kamp")) Goedmaken.praat(p);
            }
            case V_ROTSBLOK -> {
                // The plan scene plays only in the camp, while the "binnen" flag is unset and the
                // scene is unseen. In every other case, including after the scene, Rotsblok.regie
                // takes over.
                if (!VUUR.vlag(p, V_BINNEN) && Plek.in(p, "kamp")
                    && !Cutscenes.gezien(p, Scenes.ROTSBLOK_PLAN.id())) rotsblokPlan(p);
                else Rotsblok.regie(p);
            }
            case V_DRAKENDANS -> {
                // The dance starts right away if the scene was already seen, and otherwise after
                // it. Near the ruin statue, within 8 blocks, a one-off hint is sent instead.
                if (Plek.in(p, "drakendans")) {
                    if (Cutscenes.gezien(p, Scenes.ZONNEKRIJGERS.id())) Drakendans.start(p);
                    else speel(p, Scenes.ZONNEKRIJGERS, "trap_boven", Drakendans::start);
                } else if (Plek.in(p, "zonnekrijger_ruine") && Plek.bij(p, "zonnekrijger", 8.0)
                    && VUUR.eenmalig(p, "zonnekrijger")) zeg(p, "drakendans.zonnekrijger");
            }
            case V_TONEEL -> {
                // Counts as at the play when inside the theater or within 6 blocks of the audience
                // anchor. A player who saw the play but has not finished resumes at lotusTegel.
                if (Plek.in(p, "theater") || Plek.bij(p, "publiek_speler", 6.0)) {
                    if (Cutscenes.gezien(p, Scenes.TONEEL.id())) lotusTegel(p);
                    else speel(p, Scenes.TONEEL, "publiek_speler", E2H4Vuur::lotusTegel);
                }
            }
            case V_TENT -> {
                if (Plek.in(p, "lotus_tent")) {
                    // The audio moment starts before the scene and is stopped in its completion
                    // callback, right before the step advances.
                    E2Audio.moment(p, "tent");
                    speel(p, Scenes.TENT, "verzoening_zuka", q -> {
                        E2Audio.stopMoment(q, 40);
                        VUUR.verder(q, V_TENT);
                    });
                }
            }
            default -> {}
        }
    }

    // ---- de stappen één voor één ------------------------------------------------------------

    private static void aankomst(ServerPlayer p) {
        // Waits until the player is in the arrival zone or camp and E2Reizen no longer reports a
        // landing. The chain is narrator, then AANKOMST, then plan, PLAN and finally naPlan.
        if ((!Plek.in(p, "aankomst") && !Plek.in(p, "kamp")) || E2Reizen.landtNog(p)) return;
        Verteller.toon(p, "einde2_h4_vuur",
            q -> speel(q, Scenes.AANKOMST, "aankomst_speler", E2H4Vuur::plan));
    }

    private static void plan(ServerPlayer p) {
        // If PLAN cannot play because its anchor is missing, naPlan runs directly so the step
        // still advances.
        if (!speel(p, Scenes.PLAN, "aankomst_speler", E2H4Vuur::naPlan)) naPlan(p);
    }

    private static void naPlan(ServerPlayer p) {
        // The team placement and message only follow when verder reports that it moved the line on
        // from V_AANKOMST.
        if (VUUR.verder(p, V_AANKOMST)) {
            E2Team.zetInStructuur(p, "vuurnatie_hoofdstad");
            zeg(p, "aankomst.vermomd");
        }
    }

    static void rotsblokPlan(ServerPlayer p) {
        // Called from outside hoofdstuk as well, so it repeats the checks: it does nothing after
        // the step has changed, once "binnen" is set or while any cutscene runs.
        if (VUUR.stap(p) != V_ROTSBLOK || VUUR.vlag(p, V_BINNEN) || Cutscenes.bezig(p)) return;
        speel(p, Scenes.ROTSBLOK_PLAN, "appa_kamp", q -> zeg(q, "goedmaken.sokka"));
    }

    private static void lotusTegel(ServerPlayer p) {
        // Same fallback as plan: if the lotus-tile scene cannot play, naToneel advances the step
        // directly.
        if (!speel(p, Scenes.LOTUS_TEGEL, "publiek_speler", E2H4Vuur::naToneel)) naToneel(p);
    }

    private static void naToneel(ServerPlayer p) {
        if (VUUR.verder(p, V_TONEEL)) zeg(p, "toneel.daarna");
    }

    private static void zwarteZon(ServerPlayer p) {
        // The player is first moved to rustpunt_2 in the guheinde level, facing yaw 180, and the
        // scene is scheduled afterwards; without the standing spot or the level nothing happens.
        var poort = Plek.staan(p, "rustpunt_2");
        ServerLevel g = Plek.guheinde(p);
        if (poort == null || g == null) return;
        Plek.breng(p, g, poort, 180f);
        // Een seconde wachten na het verplaatsen, dan pas de scène.
        Later.plan(p, 20, q -> {
            E2Audio.moment(q, "zwarte_zon");
            speel(q, Scenes.ZWARTE_ZON, "rustpunt_2", r -> {
                E2Audio.stopMoment(r, 40);
                if (VUUR.verder(r, V_ZWARTE_ZON)) {
                    // After the scene the player is moved on to rustpunt_4 for the prison step,
                    // but only if the step actually advanced.
                    Plek.breng(r, "rustpunt_4", 180f);
                    zeg(r, "gevangenis.volg");
                    Look.sync(r);
                }
            });
        });
    }

    private static void gevangenis(ServerPlayer p) {
        // The cell is checked first, within 8 blocks. Only away from it does coming within 3
        // blocks of the bunker entrance send the player back to rustpunt_4 with a hint.
        if (Plek.bij(p, "miroh_cel", 8.0)) {
            speel(p, Scenes.GEVANGENIS, "miroh_cel", q -> {
                if (VUUR.verder(q, V_GEVANGENIS)) {
                    Plek.breng(q, "rustpunt_1", 0f);
                    zeg(q, "kamp.vlucht");
                }
            });
        } else if (Plek.bij(p, "bunker_ingang", 3.0)) {
            Plek.breng(p, "rustpunt_4", 180f);
            zeg(p, "gevangenis.deur");
        }
    }

    // ---- de paleisvijver: de eendjes voeren -------------------------------------------------

    /** Rechtermuisklik op het brood bij de vijver voert de eendjes. */
    private static void opKlik(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock event) {
        // Only the server side acts, so the advance and the effects happen once.
        if (!(event.getEntity() instanceof ServerPlayer p) || event.getLevel().isClientSide()) return;
        if (VUUR.stap(p) != V_EENDJES || bezig(p)) return;
        var brood = Plek.blok(p, "brood");
        // The click counts on the bread block or a face-adjacent one. One block above gives
        // Manhattan distance 1 and passes; the diagonal (1,0,1) gives 2 and is ignored.
        if (brood == null || brood.distManhattan(event.getPos()) > 1) return;
        net.minecraft.server.level.ServerLevel level = p.level();
        // Midden boven de vijver, of bij het brood als de vijver niet bekend is.
        Vec3 vijver = Plek.midden(p, "paleisvijver");
        Vec3 waar = vijver != null ? vijver.add(0, 1.2, 0) : Vec3.atCenterOf(brood);
        Schijn.deeltjes(p, net.minecraft.core.particles.ParticleTypes.HEART,
            waar, 10, 1.5, 0.0);
        Schijn.deeltjes(p, net.minecraft.core.particles.ParticleTypes.SPLASH,
            waar, 30, 1.8, 0.1);
        Schijn.geluid(p, net.minecraft.sounds.SoundEvents.GENERIC_SPLASH, BlockPos.containing(waar), 0.8f, 1.4f);
        // The step change and messages are queued on the server executor, so they run after this
        // event has been handled rather than inside it.
        level.getServer().execute(() -> {
            if (VUUR.verder(p, V_EENDJES)) {
                zeg(p, "eendjes.gevoerd");
                zeg(p, "eendjes.zwarte_zon");
            }
        });
        // Cancelling stops the block's normal right-click use.
        event.setCanceled(true);
    }

    // ---- de bewoners -------------------------------------------------------------------------

    private static void bijMaken(net.minecraft.world.entity.Entity e, String plek) {
        if (!plek.startsWith("vuurnatie_hoofdstad/")) return;
        // Strips "vuurnatie_hoofdstad/" so "vuurnatie_hoofdstad/suki" becomes "suki". Each
        // resident gets a line and a step range for Zicht.alleenBij; 99 as the upper bound lies
        // above every VUUR step.
        switch (plek.substring("vuurnatie_hoofdstad".length() + 1)) {
            case "mikai" -> Zicht.alleenBij(e, "guhvatar_finale", F_TOP, F_AFTITELING);
            case "kamer_zuka" -> Zicht.alleenBij(e, "guhvatar_vuur", V_AANKOMST, V_DRAKENDANS);
            case "suki" -> Zicht.alleenBij(e, "guhvatar_vuur", V_AANKOMST, V_ROTSBLOK);
            case "miroh_tent", "bumi", "pakguh_lotus", "piandao" ->
                Zicht.alleenBij(e, "guhvatar_vuur", V_TONEEL, 99);
            default -> {}
        }
    }

    /** Miroh in zijn tent: biedt de finale aan zodra het vuurhoofdstuk klaar is. */
    private static final NpcRole MIROH = new NpcRole() {
        // With VUUR done and FINALE at step 0, the offer opens with option 1 (meditate) and option
        // 2 (later). After the finale one of three tea lines (0 to 2) is picked at random. Every
        // other case, including FINALE steps 1 to 6, gives the comet line.
        @Override public void talk(GuhNpcEntity npc, ServerPlayer p) {
            npc.speel("praat");
            if (VUUR.klaar(p) && FINALE.stap(p) == F_TOP) {
                Praat.scene(p, "einde2_h4_vuur_finale", java.util.List.of(
                    new Praat.Regel(npc, "", Q + "finale.miroh.1"),
                    new Praat.Regel(null, G + "naam.aang", Q + "finale.aang.1"),
                    new Praat.Regel(npc, "", Q + "finale.miroh.2")),
                    new Praat.Optie(1, G + "optie.mediteer"), new Praat.Optie(2, G + "optie.straks"));
            } else if (FINALE.klaar(p)) {
                GuhQuests.say(p, npc, Q + "miroh.thee." + p.getRandom().nextInt(3));
            } else {
                GuhQuests.say(p, npc, Q + "miroh.komeet");
            }
        }
    };

    // ---- antwoorden ---------------------------------------------------------------------------

    /** Optie 1 bij Miroh start de finale op de top. */
    private static void antwoordMiroh(ServerPlayer p, @Nullable net.minecraft.world.entity.Entity spreker, int optie) {
        // The checks are repeated because the answer arrives after the talk opened; any option
        // other than 1 does nothing here.
        if (optie != 1 || !VUUR.klaar(p) || FINALE.stap(p) != F_TOP) return;
        Praat.sluit(p);
        Finale.naarDeTop(p);
    }

    /** De bakker: na de finale eens per dag een traktatie. */
    private static final NpcRole BAKKER = new NpcRole() {
        @Override public void talk(GuhNpcEntity npc, ServerPlayer p) {
            npc.speel("groet");
            // Before the finale the line depends on progress: "spannend" from step 4
            // (V_ZWARTE_ZON) on, "vuurvlokken" before it.
            if (!E2Verhaal.finaleKlaar(p)) {
                GuhQuests.say(p, npc, Q + "bakker." + (VUUR.stap(p) >= V_ZWARTE_ZON ? "spannend" : "vuurvlokken"));
                return;
            }
            // Day number from the overworld day time: e.g. 50000 / 24000 gives day 2. floorDiv
            // keeps negative times on the lower day.
            long dag = Math.floorDiv(GuhTime.dayTime(p.level().getServer().overworld()), 24000L);
            // -1 is returned when nothing was stored yet, so a first visit never matches and
            // always gets the treat.
            if (GuhQuests.saved(p).getLongOr(TRAKTATIE, -1L) == dag) {
                GuhQuests.say(p, npc, Q + "bakker.morgen");
                return;
            }
            // The day is stored before the gifts are given.
            GuhQuests.saved(p).putLong(TRAKTATIE, dag);
            GuhQuests.say(p, npc, Q + "bakker.feest");
            Minigames.give(p, new ItemStack(ModItems.KAAS_KNABBELS.get(), 6));
            Minigames.give(p, new ItemStack(Items.FIREWORK_ROCKET, 3));
            p.level().sendParticles(net.minecraft.core.particles.ParticleTypes.FIREWORK, npc.getX(), npc.getY() + 2.2, npc.getZ(),
                30, 0.6, 0.6, 0.6, 0.05);
        }
    };

    // ---- kant-en-klaar -----------------------------------------------------------------------

    private static void vuurKlaar(ServerPlayer p) {
        // The "beloning" flag makes the outfit, 24 snacks and message one-time, while the finale
        // hint repeats each time the line reaches its end.
        if (VUUR.eenmalig(p, "beloning")) {
            KledingUnlocks.ontgrendel(p, GuhClothes.VUURNATIE_VERMOMMING);
            Minigames.give(p, new ItemStack(ModItems.KAAS_KNABBELS.get(), 24));
            p.sendSystemMessage(Component.translatable(Q + "beloning.vuur").withStyle(ChatFormatting.GOLD));
        }
        p.sendSystemMessage(Component.translatable(Q + "hint.finale").withStyle(ChatFormatting.GOLD));
        // After 60 ticks the finale hint is shown only if the finale is still unstarted at step 0.
        StapHint.later(p, 60, q -> {
            if (!FINALE.klaar(q) && FINALE.stap(q) == F_TOP) StapHint.toon(q, "guhvatar_finale");
        });
    }

    private static void finaleKlaar(ServerPlayer p) {
        // One-time rewards as in vuurKlaar; the guide entry and the follow-up message are sent on
        // every call.
        if (FINALE.eenmalig(p, "beloning")) {
            KledingUnlocks.ontgrendel(p, GuhClothes.ZUKA_LITTEKEN);
            Minigames.give(p, Beeld.item(p));
            Minigames.give(p, new ItemStack(ModItems.KAAS_KNABBELS.get(), 64));
            p.sendSystemMessage(Component.translatable(Q + "beloning.finale").withStyle(ChatFormatting.GOLD));
        }
        GidsFeature.grant(p, "guheinde/einde2_h4_vuur_guhvatar");
        p.sendSystemMessage(Component.translatable(Q + "hint.daarna").withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    // ---- gereedschap voor alle hoofdstukken ---------------------------------------------------

    /** Speelt een scène als het anker in deze speelwereld staat — anders false. */
    static boolean speel(ServerPlayer p, Cutscene s, String anker, @Nullable Consumer<ServerPlayer> daarna) {
        // False when the anchor is missing or Cutscenes.speel refuses. Callers such as plan and
        // lotusTegel then run the follow-up themselves.
        BlockPos a = Plek.blok(p, anker);
        return a != null && Cutscenes.speel(p, s, a, Rotation.NONE, daarna);
    }

    static void zeg(ServerPlayer p, String key, Object... args) {
        p.sendSystemMessage(Component.translatable(Q + key, args).withStyle(ChatFormatting.GOLD));
    }

    static void titel(ServerPlayer p, String key, @Nullable String sub, Object... args) {
        // Sends nothing when the player has no connection. Timings are fade-in 8, stay 50 and
        // fade-out 14 ticks, and the subtitle goes out before the title that displays it.
        if (p.connection == null) return;
        p.connection.send(new ClientboundSetTitlesAnimationPacket(8, 50, 14));
        // A null sub clears the subtitle with an empty component; args are applied to the subtitle
        // only, not the title.
        p.connection.send(new ClientboundSetSubtitleTextPacket(sub == null
            ? Component.empty() : Component.translatable(Q + sub, args).withStyle(ChatFormatting.YELLOW)));
        p.connection.send(new ClientboundSetTitleTextPacket(Component.translatable(Q + key).withStyle(ChatFormatting.GOLD)));
    }

    static void balk(ServerPlayer p, String key, Object... args) {
        // Shows the text above the hotbar instead of in chat.
        p.sendOverlayMessage(Component.translatable(Q + key, args).withStyle(ChatFormatting.GOLD));
    }

    /** Markeert een entiteit als tijdelijk en maakt haar alleen zichtbaar voor deze speler. */
    static <T extends net.minecraft.world.entity.Entity> T eigen(T e, ServerPlayer p) {
        // Tagging makes opBinnen drop the entity after a reload; the visibility limit ties it to
        // this one player.
        e.addTag(TIJDELIJK);
        Zicht.alleenVoor(e, p.getUUID());
        return e;
    }

    /** Zet een tijdelijke NPC neer die alleen deze speler ziet; null als aanmaken mislukt. */
    @Nullable static GuhNpcEntity npc(ServerPlayer p, GuhNpcEntity.Kind kind, Vec3 plek, float yaw) {
        // Head and body yaw are set along with the position so the NPC faces yaw from its first
        // tick. eigen runs before addFreshEntity, so the tag is in place when the entity joins the
        // level.
        GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(p.level(), EntitySpawnReason.TRIGGERED);
        if (npc == null) return null;
        npc.setKind(kind);
        npc.snapTo(plek.x, plek.y, plek.z, yaw, 0f);
        npc.setYHeadRot(yaw);
        npc.setYBodyRot(yaw);
        eigen(npc, p);
        p.level().addFreshEntity(npc);
        return npc;
    }

    /** Tijdelijke entiteiten worden niet opnieuw van schijf geladen. */
    private static void opBinnen(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) {
        // Only entities loaded from disk are refused, so the fresh spawn in npc is not cancelled.
        if (!event.getLevel().isClientSide() && event.loadedFromDisk()
            && event.getEntity().entityTags().contains(TIJDELIJK)) event.setCanceled(true);
    }

    // ---- opruimen ----------------------------------------------------------------------------

    private static void opWeg(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        // On logout, running games, Lagen state and scheduled Later actions for this player are
        // cleared.
        if (event.getEntity() instanceof ServerPlayer p) {
            E2H4Vuur.stopSpellen(p);
            Lagen.weg(p);
            Later.vergeet(p.getUUID());
        }
    }

    private static void opRespawn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
        // Respawns after the End exit are skipped, since the player did not die there.
        if (!(event.getEntity() instanceof ServerPlayer p) || event.isEndConquered()) return;
        stopSpellen(p);
        Lagen.weg(p);
        Later.vergeet(p.getUUID());
    }

    private static void opDimensie(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only leaving GUHEINDE stops the games; entering it from another dimension does nothing.
        if (!(event.getEntity() instanceof ServerPlayer p)
            || event.getFrom() != GuheindeFeature.GUHEINDE) return;
        stopSpellen(p);
    }

    /** Stopt alle lopende spellen; de vlaggen blijven staan. */
    static void stopSpellen(ServerPlayer p) {
        Dansfeest.stop(p, false);
        Drakendans.stop(p, false);
        Rotsblok.stop(p);
        Luchtvloot.stop(p, false);
        Duel.stop(p);
    }

    /** Wist alle eigen staat van dit hoofdstuk voor de speler, ook de geziene scènes. */
    static void wisEigen(ServerPlayer p) {
        // Also clears hints, the treat day, the narrator and every seen scene whose id starts with
        // "einde2_h4_vuur_", then calls Look.sync once that state is gone.
        stopSpellen(p);
        Lagen.weg(p);
        Later.vergeet(p.getUUID());
        H4Hints.vergeet(p.getUUID());
        GuhQuests.saved(p).remove(TRAKTATIE);
        java.util.List<String> scenes = new java.util.ArrayList<>();
        for (Cutscene s : Cutscene.alle()) if (s.id().startsWith("einde2_h4_vuur_")) scenes.add(s.id());
        scenes.forEach(id -> Cutscenes.vergeet(p, id));
        Verteller.vergeet(p, "einde2_h4_vuur");
        Look.sync(p);
    }
}
