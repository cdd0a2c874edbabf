package nl.qualero.guhs.feature.einde2.spd2weg;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.spaudio.SpAudio;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.einde2.spverhaal.SpStappen;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaal;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.kleding.KledingUnlocks;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Doel;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Stappen 5-8 van de verhaallijn {@code sponsguh_kroon} in schelpenstad: de snor, de loopgraaf
 * met de monsters, de jacht met Dennis en de cycloop met de traan.
 *
 * <p>De regie ({@link #regie}) draait om de 10 ticks per speler en zet de volgers en de
 * automatische scène van de huidige stap.
 */
public final class E2SpD2Weg {

    private E2SpD2Weg() {
    }

    public static final String S = "schelpenstad";
    public static final String KROON = "sponsguh_kroon";

    // stappen van sponsguh_kroon die dit bestand afhandelt
    public static final int SNOR = 5;
    public static final int LOOPGRAAF = 6;
    public static final int DENNIS = 7;
    public static final int CYCLOOP = 8;

    // vlaggen
    public static final String V_GEZONGEN = "sp_d2_weg_gezongen";
    public static final String V_JACHT = "sp_d2_weg_jacht";
    public static final String V_DROOG = "sp_d2_weg_droog";

    public static final String G = "gui.guhs.einde2_sp_d2_weg.";
    public static final String TIJDELIJK = "guhs_einde2_sp_d2_weg_tijdelijk";
    public static final String BRON = "einde2_sp_d2_weg";

    public static final int POORT_PUNT = 9; // punt van dennis_route waar de laars-scène speelt

    static Cutscene kijkRand;
    static Cutscene kijkPad;
    static Cutscene kijkWinkel;

    static Verhaallijn lijn() {
        return SpVerhaal.KROON_LIJN;
    }

    static void register() {
        D2WegScenes.registreer();
        for (int s = SNOR; s <= CYCLOOP; s++) {
            SpStappen.echt(KROON, s);
            SpStappen.doel(KROON, s, E2SpD2Weg::doel);
        }
        // While the flag is set the key gets the "_b" variant. That key selects the target text in
        // doel and the click lines in klik.
        SpStappen.sleutel(KROON, LOOPGRAAF, (p, stap) -> lijn().vlag(p, V_GEZONGEN) ? "6_b" : "6");
        SpStappen.sleutel(KROON, DENNIS, (p, stap) -> lijn().vlag(p, V_JACHT) ? "7_b" : "7");
        SpStappen.sleutel(KROON, CYCLOOP, (p, stap) -> lijn().vlag(p, V_DROOG) ? "8_b" : "8");
        SpStappen.ga(KROON, SNOR, p -> breng(p, "rustpunt_2", -90f));
        SpStappen.ga(KROON, LOOPGRAAF, p -> E2SpD2Weg.brengNaar(p, padPunt(p, "pad_omlaag", -1), 200f));
        SpStappen.ga(KROON, DENNIS, p -> breng(p, "loopgraaf_rand_oost", -90f));
        SpStappen.ga(KROON, CYCLOOP, p -> breng(p, "rustpunt_3", 180f));
        hints();
        lijn().opStap(E2SpD2Weg::opStap);
        SponsguhWezen.BIJ_KLIK.add(E2SpD2Weg::klik);
        NeoForge.EVENT_BUS.addListener(E2SpD2Weg::opTick);
        NeoForge.EVENT_BUS.addListener(E2SpD2Weg::opWeg);
        NeoForge.EVENT_BUS.addListener(E2SpD2Weg::opRespawn);
        NeoForge.EVENT_BUS.addListener(E2SpD2Weg::opDimensie);
        NeoForge.EVENT_BUS.addListener(E2SpD2Weg::opBinnen);
        NeoForge.EVENT_BUS.addListener(E2SpD2WegCommando::register);
    }

    private static void hints() {
        // per stap een bestemming bij de start en een terugplek
        kijkRand = StapHint.kijkScene("einde2_sp_d2_weg_kijk_rand", true);
        kijkPad = StapHint.kijkScene("einde2_sp_d2_weg_kijk_pad", true);
        kijkWinkel = StapHint.kijkScene("einde2_sp_d2_weg_kijk_winkel", true);
        StapHint.naar(S, "snor_plek")
                .tekst(G + "hint.rand").kijk(kijkRand)
                .bijStart().baken().terug(S, "rustpunt_2").zet(KROON, SNOR);
        // While the sung flag is set, the target becomes the east rim and the way back becomes the
        // first point of "pad_omhoog".
        StapHint.naar(StapHint.plek(GuheindeFeature.GUHEINDE,
                        (p, l) -> lijn().vlag(p, V_GEZONGEN)
                                ? marker(l, "loopgraaf_rand_oost")
                                : padBlok(l, "pad_omlaag", 0)))
                .kijk(kijkPad).bijStart().baken()
                .terug(StapHint.plek(GuheindeFeature.GUHEINDE,
                        (p, l) -> lijn().vlag(p, V_GEZONGEN)
                                ? padBlok(l, "pad_omhoog", 0)
                                : marker(l, "rustpunt_2"))).zet(KROON, LOOPGRAAF);
        StapHint.naar(StapHint.plek(GuheindeFeature.GUHEINDE,
                        (p, l) -> lijn().vlag(p, V_JACHT)
                                // met vlag: het poortpunt van de jacht
                                ? padBlok(l, "dennis_route", POORT_PUNT)
                                : marker(l, "loopgraaf_rand_oost"))).zonderKijk()
                .bijStart().baken()
                .terug(S, "loopgraaf_rand_oost").zet(KROON, DENNIS);
        StapHint.naar(StapHint.plek(GuheindeFeature.GUHEINDE,
                        (p, l) -> marker(l, lijn().vlag(p, V_DROOG) ? "droogtafel_speler" : "rustpunt_3")))
                .kijk(kijkWinkel).bijStart().baken()
                .terug(S, "rustpunt_3").zet(KROON, CYCLOOP);
    }

    // --- doelen ---

    @Nullable
    private static Doel doel(ServerPlayer p, int stap) {
        // Without a server, no level can be looked up and the structure target is used.
        ServerLevel g = p.level().getServer() == null ? null
                : p.level().getServer().getLevel(GuheindeFeature.GUHEINDE);
        // zonder bekende schelpenstad wijst het doel naar de structuur zelf
        if (g == null || !Plekken.bekend(g, S)) {
            return Doel.structuur(GuheindeFeature.GUHEINDE, S, Component.translatable("structure.guhs.schelpenstad"));
        }
        StapHint.Hint h = StapHint.hint(KROON, stap);
        BlockPos b = h == null ? null : h.doel().blok(p);
        // Without a hint or a resolvable block, the target falls back to the structure itself.
        return b == null ? Doel.structuur(GuheindeFeature.GUHEINDE, S, Component.translatable("structure.guhs.schelpenstad"))
                : Doel.plek(GuheindeFeature.GUHEINDE, b,
                        Component.translatable("gui.guhs.verhalen.sponsguh_kroon.waar." + lijn().sleutel(p)));
    }

    // --- hook ---

    private static void opStap(ServerPlayer p, int oud, int nieuw) {
        // Leaving steps 5-8 either way, or finishing the line, removes followers, hunt and tear.
        // Otherwise they would keep running on a later step.
        if (nieuw < SNOR || nieuw > CYCLOOP || lijn().klaar(p)) {
            Volgers.weg(p);
            Jacht.stop(p);
            Traan.stop(p, false);
        }
        if (nieuw == SNOR && oud < SNOR) {
            // banter van de volgers kort na het begin van stap 5
            StapHint.later(p, 50, q -> {
                if (lijn().stap(q) == SNOR && !lijn().klaar(q)) {
                    praat(q, "sponsguh", "banter.lopen");
                    StapHint.later(q, 50, r -> praat(r, "patguh", "banter.benen"));
                }
            });
        }
        Zicht.kijkOpnieuw(p);
    }

    private static void opTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || p.isSpectator()
                || p.level().getServer() == null) {
            return;
        }
        Jacht.tick(p);
        Traan.tick(p);
        // regie om de 10 ticks, per speler verspreid via het entity-id
        if ((p.level().getServer().getTickCount() + p.getId()) % 10 == 0) {
            regie(p);
        }
    }

    /** Loopt er op dit moment iets (cutscene, jacht, traanstrijd)? */
    static boolean bezig(ServerPlayer p) {
        return Cutscenes.bezig(p) || Jacht.actief(p) || Traan.actief(p);
    }

    /** Zet de volgers en start de automatische scène van de huidige stap. */
    public static void regie(ServerPlayer p) {
        Verhaallijn l = lijn();
        int stap = l.stap(p);
        // The regie only takes a player who started the line, has not finished it, and is on step
        // 5 to 8 inclusive.
        boolean mijn = l.begonnen(p) && !l.klaar(p) && stap >= SNOR && stap <= CYCLOOP;
        var g = guheinde(p);
        // Any failing condition, also being dead or outside the guheinde world, removes the
        // followers.
        if (!mijn || g == null || !Plekken.bekend(g, S) || !p.isAlive()) {
            Volgers.weg(p);
            return;
        }
        Volgers.regie(p, g, stap);
        // No automatic scene starts while a cutscene, hunt or tear fight runs. Only the followers
        // are updated then.
        if (!bezig(p)) {
            switch (stap) {
                case SNOR -> stapSnor(p);
                case LOOPGRAAF -> stapLoopgraaf(p);
                case DENNIS -> stapDennis(p);
                case CYCLOOP -> stapCycloop(p);
                default -> {
                }
            }
        }
    }

    // --- de stappen ---

    private static void stapSnor(ServerPlayer p) {
        boolean bijRand = bij(p, "snor_plek", 6) || bij(p, "loopgraaf_rand_west", 4)
                || bij(p, "knipoog_appa_sponsguh", 4);
        if (!bijRand) {
            return;
        }
        // de knipoog speelt eenmalig vóór de snor
        if (!Cutscenes.gezien(p, D2WegScenes.KNIPOOG_APPA.id())) {
            // The snor follows as the knipoog's callback; snor checks the step again in case it
            // changed meanwhile.
            speel(p, D2WegScenes.KNIPOOG_APPA, "knipoog_appa_sponsguh", E2SpD2Weg::snor);
        } else {
            snor(p);
        }
    }

    private static void snor(ServerPlayer p) {
        if (lijn().stap(p) != SNOR) {
            return;
        }
        speel(p, D2WegScenes.SNOR, "snor_plek", E2SpD2Weg::naSnor);
    }

    private static void naSnor(ServerPlayer p) {
        // The stinger and the snor reward follow only when verder reports true. A repeated
        // callback then gives nothing extra.
        if (!lijn().verder(p, SNOR)) {
            return;
        }
        SpAudio.stinger(p, "stinger.snor");
        if (KledingUnlocks.ontgrendel(p, GuhClothes.EINDE2_SP_D2_WEG_SNOR)) {
            p.sendSystemMessage(Component.translatable(G + "beloning.snor").withStyle(ChatFormatting.GOLD));
        }
    }

    private static void stapLoopgraaf(ServerPlayer p) {
        boolean gezongen = lijn().vlag(p, V_GEZONGEN);
        // The bottom is checked first, so a player below plays the monsters with boven = false. At
        // the east rim the step is finished if already sung, and otherwise the monsters play with
        // boven = true.
        if (!gezongen && opDeBodem(p)) {
            monsters(p, false);
        } else if (bij(p, "loopgraaf_rand_oost", 4)) {
            if (gezongen) {
                naLoopgraaf(p);
            } else {
                monsters(p, true);
            }
        }
    }

    /** In de bodemzone van de loopgraaf en niet hoger dan 2,5 blok boven de bodem? */
    static boolean opDeBodem(ServerPlayer p) {
        var g = guheinde(p);
        Plekken.Plek z = Plekken.plek(S, "loopgraaf_bodem");
        if (g == null || z == null || !in(p, "loopgraaf_bodem", 1)) {
            return false;
        }
        double bodem = Plekken.oorsprong(g, S).getY() + z.pos().getY();
        // Example: origin y 40 and bottom offset -12 give a bottom of 28. The player counts as on
        // the bottom up to y 30.5.
        return p.getY() <= bodem + 2.5;
    }

    private static void monsters(ServerPlayer p, boolean boven) {
        SpAudio.moment(p, "monsters");
        boolean ok = speel(p, D2WegScenes.MONSTERS, "pad_omlaag#-1", q -> {
            SpAudio.stopMoment(q, 40);
            if (lijn().stap(q) != LOOPGRAAF) {
                return;
            }
            lijn().vlag(q, V_GEZONGEN, true);
            if (boven) {
                naLoopgraaf(q);
            } else {
                balk(q, "monsters.omhoog");
                StapHint.toon(q, KROON, false);
            }
        });
        if (!ok) {
            SpAudio.stopMoment(p, 0); // de scène kwam er niet: geen muziek zonder beeld
        }
    }

    private static void naLoopgraaf(ServerPlayer p) {
        // The flag is cleared only after the step advanced. Until then the "6_b" key and the hint
        // targets keep following the sung state.
        if (lijn().verder(p, LOOPGRAAF)) {
            lijn().vlag(p, V_GEZONGEN, false);
        }
    }

    private static void stapDennis(ServerPlayer p) {
        if (!lijn().vlag(p, V_JACHT)) {
            if (bij(p, "loopgraaf_rand_oost", 9) || bij(p, "dennis", 9)) {
                speel(p, D2WegScenes.DENNIS_SNOR, "loopgraaf_rand_oost", E2SpD2Weg::naDennisSnor);
            }
            return;
        }
        Jacht.hervat(p);
    }

    private static void naDennisSnor(ServerPlayer p) {
        if (lijn().stap(p) != DENNIS) {
            return;
        }
        // The flag is set before the hunt starts, so from now on the regie resumes the hunt
        // instead of replaying this scene.
        lijn().vlag(p, V_JACHT, true);
        Jacht.start(p, true);
    }

    /** Na de poort van de jacht: speelt de laars-scène en rondt stap 7 af. */
    static void naPoort(ServerPlayer p) {
        naPoort(p, 0);
    }

    // lukt de scène niet, dan opnieuw proberen om de 20 ticks, tot 30 keer; daarna direct verder
    private static void naPoort(ServerPlayer p, int poging) {
        // Every retry checks the step again, so the chain stops once step 7 is left. 30 retries of
        // 20 ticks is 600 ticks (30 s at 20 TPS); after that the step is closed without the scene.
        if (lijn().stap(p) != DENNIS) {
            return;
        }
        SpAudio.stopMoment(p, 20);
        if (!speel(p, D2WegScenes.LAARS, "dennis_route#" + POORT_PUNT, E2SpD2Weg::naLaars)) {
            if (poging < 30) {
                StapHint.later(p, 20, q -> naPoort(q, poging + 1));
            } else {
                naLaars(p);
            }
        }
    }

    private static void naLaars(ServerPlayer p) {
        if (lijn().verder(p, DENNIS)) {
            lijn().vlag(p, V_JACHT, false);
        }
    }

    private static void stapCycloop(ServerPlayer p) {
        if (!lijn().vlag(p, V_DROOG)) {
            if (in(p, "souvenirwinkel", 0) || bij(p, "rustpunt_3", 2)) {
                SpAudio.moment(p, "cycloop");
                boolean ok = speel(p, D2WegScenes.CYCLOOP, "droogtafel", q -> {
                    // Only on step 8 does finishing the scene set the flag and start the tear
                    // fight.
                    if (lijn().stap(q) == CYCLOOP) {
                        lijn().vlag(q, V_DROOG, true);
                        Traan.start(q, true);
                    }
                });
                if (!ok) {
                    SpAudio.stopMoment(p, 0);
                }
            }
            return;
        }
        Traan.hervat(p);
    }

    /** Na de traan: speelt de sproeier-scène en rondt stap 8 af, met dezelfde herhaling als {@link #naPoort}. */
    static void naTraan(ServerPlayer p) {
        naTraan(p, 0);
    }

    private static void naTraan(ServerPlayer p, int poging) {
        // Same retry as naPoort: at most 30 tries of 20 ticks, then naSproeier without the scene.
        if (lijn().stap(p) != CYCLOOP) {
            return;
        }
        SpAudio.stopMoment(p, 20);
        Traan.wacht(p, 40);
        if (!speel(p, D2WegScenes.SPROEIER, "droogtafel", E2SpD2Weg::naSproeier)) {
            if (poging < 30) {
                StapHint.later(p, 20, q -> naTraan(q, poging + 1));
            } else {
                naSproeier(p);
            }
        }
    }

    private static void naSproeier(ServerPlayer p) {
        SpAudio.stinger(p, "stinger.opgelost");
        if (lijn().verder(p, CYCLOOP)) {
            lijn().vlag(p, V_DROOG, false);
            Volgers.weg(p);
        }
    }

    /** Klik op een schelpenstad-wezen tijdens stap 5-8: eigen volgers praten, het monster zingt,
     *  de cycloop praat zolang de traan niet gedroogd is. */
    private static boolean klik(SponsguhWezen w, ServerPlayer p) {
        boolean eigenTag = w.entityTags().contains("guhs_einde2_sp_d2_weg_volger");
        Verhaallijn l = lijn();
        int stap = l.stap(p);
        if (l.klaar(p) || !l.begonnen(p) || stap < SNOR || stap > CYCLOOP) {
            return false;
        }
        String soort = w.cast().id();
        // Followers answer only their own owner; another player's follower falls through to the
        // checks below.
        if (eigenTag && p.getUUID().equals(Zicht.eigenaar(w))) {
            String wie = soort.equals("patguh") ? "patguh" : "sponsguh";
            GuhQuests.say(p, w, G + "klik." + wie + "." + l.sleutel(p) + "." + p.getRandom().nextInt(2));
            w.zetAnimatie("praat");
            return true;
        }
        // The monster answers on every step from 6 up to 8, and independently of who owns it.
        if (soort.equals("loopgraafmonster") && stap >= LOOPGRAAF) {
            GuhQuests.say(p, w, G + "klik.monster." + p.getRandom().nextInt(3));
            w.zetAnimatie("zing");
            return true;
        }
        if (soort.equals("cycloop_mika") && stap == CYCLOOP && !l.vlag(p, V_DROOG)) {
            GuhQuests.say(p, w, G + "klik.cycloop");
            return true;
        }
        return false;
    }

    private static void opWeg(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            stopAlles(p);
        }
    }

    private static void opRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // A respawn after leaving the End keeps everything; any other respawn stops it.
        if (event.getEntity() instanceof ServerPlayer p && !event.isEndConquered()) {
            stopAlles(p);
        }
    }

    /** Wie de guheinde-wereld verlaat, verlaat ook de jacht en de traan. */
    private static void opDimensie(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only leaving the guheinde world stops the story parts; entering it does not.
        if (event.getEntity() instanceof ServerPlayer p && event.getFrom() == GuheindeFeature.GUHEINDE) {
            stopAlles(p);
        }
    }

    static void stopAlles(ServerPlayer p) {
        Jacht.stop(p);
        Traan.stop(p, false);
        Volgers.weg(p);
    }

    /** Tijdelijke entities van dit verhaal worden niet uit de opslag teruggeladen. */
    private static void opBinnen(EntityJoinLevelEvent event) {
        // Only entities read back from disk with the temporary tag are refused. Freshly spawned
        // ones join normally.
        if (event.getLevel().isClientSide() || !event.loadedFromDisk() || !event.getEntity().entityTags().contains(TIJDELIJK)) {
            return;
        }
        event.setCanceled(true);
    }

    /**
     * Wist wat dit verhaal voor de speler bijhoudt: jacht, traan en volgers, de vlaggen, de
     * gezien-status van alle scènes van dit verhaal en de stap-hints.
     */
    static void wisEigen(ServerPlayer p) {
        stopAlles(p);
        // All three flags are cleared, so the step keys fall back to the variants without "_b".
        for (String v : List.of(V_GEZONGEN, V_JACHT, V_DROOG)) {
            lijn().vlag(p, v, false);
        }
        List<String> scenes = new ArrayList<>();
        for (Cutscene s : Cutscene.alle()) {
            // The kijk scenes from hints share this prefix, so their seen status is forgotten too.
            if (s.id().startsWith("einde2_sp_d2_weg_")) {
                scenes.add(s.id());
            }
        }
        scenes.forEach(id -> Cutscenes.vergeet(p, id));
        StapHint.vergeet(p.getUUID());
    }

    // --- plekken ---

    /** De guheinde-wereld van de speler, of null als hij daar niet is. */
    @Nullable
    static ServerLevel guheinde(ServerPlayer p) {
        return p.level().dimension() == GuheindeFeature.GUHEINDE ? p.level() : null;
    }

    /** Het markerblok van een plek in schelpenstad; null als schelpenstad niet bekend is. */
    @Nullable
    static BlockPos marker(ServerLevel level, String id) {
        // All plek lookups first require schelpenstad to be known in that level; otherwise null.
        return Plekken.bekend(level, S) ? Plekken.wereld(level, S, id) : null;
    }

    /** {@link #marker} in de wereld van de speler. */
    @Nullable
    static BlockPos blok(ServerPlayer p, String id) {
        ServerLevel g = guheinde(p);
        return g == null ? null : marker(g, id);
    }

    /** Zet een punt relatief aan schelpenstad om naar een wereldpositie; null als schelpenstad niet bekend is. */
    @Nullable
    static BlockPos sjabloon(ServerLevel level, BlockPos t) {
        // t is relative to the schelpenstad origin.
        return Plekken.bekend(level, S) ? Plekken.oorsprong(level, S).offset(t) : null;
    }

    /** Punt i van een pad in schelpenstad; i loopt rond over het aantal punten. */
    @Nullable
    static BlockPos padBlok(ServerLevel level, String pad, int i) {
        Plekken.Plek pl = Plekken.plek(S, pad);
        if (pl == null || pl.punten().isEmpty() || !Plekken.bekend(level, S)) {
            return null;
        }
        int n = pl.punten().size();
        // floorMod wraps any index onto the path, negatives too. With 12 points, -1 gives point 11
        // (the last) and 12 gives point 0. This is why "pad_omlaag", -1 lands on the last point of
        // the path.
        return sjabloon(level, pl.punten().get(Math.floorMod(i, n)));
    }

    /** Voetpunt van punt i van een pad. */
    @Nullable
    static Vec3 padPunt(ServerPlayer p, String pad, int i) {
        // Outside the guheinde world the point is still resolved in that world, so ga can place a
        // player from elsewhere.
        ServerLevel g = guheinde(p) != null ? guheinde(p)
                : p.level().getServer().getLevel(GuheindeFeature.GUHEINDE);
        BlockPos b = g == null ? null : padBlok(g, pad, i);
        return b == null ? null : Vec3.atBottomCenterOf(b);
    }

    /** Alle voetpunten van een pad in schelpenstad. */
    static List<Vec3> pad(ServerLevel level, String pad) {
        Plekken.Plek pl = Plekken.plek(S, pad);
        List<Vec3> uit = new ArrayList<>();
        if (pl == null || !Plekken.bekend(level, S)) {
            // An unknown plek or unknown schelpenstad gives an empty list, never null.
            return uit;
        }
        BlockPos o = Plekken.oorsprong(level, S);
        for (BlockPos t : pl.punten()) {
            uit.add(Vec3.atBottomCenterOf(o.offset(t)));
        }
        return uit;
    }

    /** Horizontaal binnen straal r van een plek en verticaal hoogstens 4 blokken ervan af? */
    static boolean bij(ServerPlayer p, String id, double r) {
        BlockPos b = blok(p, id);
        if (b == null) {
            return false;
        }
        double dx = p.getX() - (b.getX() + 0.5), dz = p.getZ() - (b.getZ() + 0.5);
        double dy = p.getY() - b.getY();
        // Cylinder test: horizontal distance from the block centre, vertical distance from the
        // block's bottom. With r = 6, dx = 3 and dz = 5 give 34 <= 36, so inside if |dy| <= 4.
        return dx * dx + dz * dz <= r * r && Math.abs(dy) <= 4;
    }

    /** Binnen een zone van schelpenstad, vergroot met {@code rand} blokken? */
    static boolean in(ServerPlayer p, String zone, int rand) {
        var g = guheinde(p);
        Plekken.Plek z = Plekken.plek(S, zone);
        // een plek zonder eindpunt is geen zone
        if (g == null || z == null || z.tot() == null || !Plekken.bekend(g, S)) {
            return false;
        }
        BlockPos o = Plekken.oorsprong(g, S);
        return new AABB(
                Vec3.atLowerCornerOf(o.offset(z.pos())),
                Vec3.atLowerCornerOf(o.offset(z.tot())).add(1, 1, 1))
                .inflate(rand).contains(p.position());
    }

    /** Staat de speler binnen schelpenstad? */
    static boolean inSchelpenstad(ServerPlayer p, ServerLevel g) {
        return Plekken.bekend(g, S) && Plekken.doos(g, S).isInside(p.blockPosition());
    }

    // --- spelen ---

    /** Speelt een cutscene op een anker; false als er geen anker is of de scène niet start. */
    static boolean speel(ServerPlayer p, Cutscene s, String anker, @Nullable Consumer<ServerPlayer> daarna) {
        var g = guheinde(p);
        BlockPos a = g == null ? null : D2WegScenes.anker(g, anker);
        // False without an anchor, so callers can stop the music or plan a retry.
        return a != null && Cutscenes.speel(p, s, a, Rotation.NONE, daarna);
    }

    // --- verplaatsen ---

    /** Zet de speler op een markerplek in de guheinde-wereld. */
    static void breng(ServerPlayer p, String marker, float yaw) {
        var g = p.level().getServer().getLevel(GuheindeFeature.GUHEINDE);
        BlockPos b = g == null ? null : marker(g, marker);
        if (b != null) {
            brengNaar(p, Vec3.atBottomCenterOf(b), yaw);
        }
    }

    /** Zet de speler op een wereldpositie in de guheinde-wereld. */
    static void brengNaar(ServerPlayer p, @Nullable Vec3 v, float yaw) {
        var g = p.level().getServer().getLevel(GuheindeFeature.GUHEINDE);
        if (v == null || g == null) {
            return;
        }
        // A player who is riding is dismounted first so the teleport moves the player alone.
        p.stopRiding();
        // net boven de vloer
        p.teleportTo(g, v.x, v.y + 0.05, v.z, Set.of(), yaw, 0f, true);
        // Without this, distance fallen before the teleport could still be applied on landing.
        p.resetFallDistance();
    }

    // --- presentatie ---

    /** Laat een volger praten; is die er niet, dan als chatregel met zijn naam. */
    static void praat(ServerPlayer p, String wie, String key, Object... args) {
        Entity e = Volgers.van(p, wie);
        Component naam = Component.translatable(G + "naam." + wie);
        if (e != null) {
            GuhQuests.say(p, e, G + key, args);
        } else {
            p.sendSystemMessage(Component.literal("<").append(naam).append("> ")
                    .withStyle(ChatFormatting.LIGHT_PURPLE)
                    .append(Component.translatable(G + key, args).withStyle(ChatFormatting.WHITE)));
        }
    }

    /** Een goudgele systeemregel. */
    static void zeg(ServerPlayer p, String key, Object... args) {
        p.sendSystemMessage(Component.translatable(G + key, args).withStyle(ChatFormatting.GOLD));
    }

    /** Een melding boven de hotbar. */
    static void balk(ServerPlayer p, String key, Object... args) {
        p.sendOverlayMessage(Component.translatable(G + key, args).withStyle(ChatFormatting.GOLD));
    }

    /** Titel met optionele ondertitel. */
    static void titel(ServerPlayer p, String key, @Nullable String sub, Object... args) {
        // Without a connection no packets can be sent.
        if (p.connection == null) {
            return;
        }
        // Fade in 8, stay 60 and fade out 14 ticks.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(8, 60, 14));
        // The subtitle goes out before the title, because the client shows a stored subtitle with
        // the next title. An empty one clears an earlier subtitle.
        p.connection.send(new ClientboundSetSubtitleTextPacket(sub == null ? Component.empty()
                : Component.translatable(G + sub, args).withStyle(ChatFormatting.YELLOW)));
        p.connection.send(new ClientboundSetTitleTextPacket(Component.translatable(G + key).withStyle(ChatFormatting.GOLD)));
    }

    /** Markeert een entity als tijdelijk en alleen zichtbaar voor deze speler. */
    static <T extends Entity> T eigen(T e, ServerPlayer p) {
        // The tag is what opBinnen uses to keep the entity from loading again from disk.
        e.addTag(TIJDELIJK);
        Zicht.alleenVoor(e, p.getUUID());
        return e;
    }

    /** Zoekt de grond bij een punt binnen een paar blokken en zet het punt op die hoogte. */
    static Vec3 grond(ServerLevel level, Vec3 v) {
        BlockPos b = BlockPos.containing(v.x, v.y + 0.2, v.z);
        // eerst omhoog uit vaste blokken, daarna omlaag door vrije ruimte
        for (int i = 0; i < 4 && !vrij(level, b); i++) {
            b = b.above();
        }
        // Moves down at most 5 blocks, and only while the block below has no collision height.
        // Without such a floor within 5 blocks, the result stays above a gap.
        for (int i = 0; i < 5 && hoogte(level, b.below()) <= 0; i++) {
            b = b.below();
        }
        // b may itself hold a low shape such as a slab (vrij allows up to 0.5). Then the point
        // goes on top of it, e.g. y 64 + 0.5.
        double eigen = hoogte(level, b);
        if (eigen > 0) {
            return new Vec3(v.x, b.getY() + eigen, v.z);
        }
        // gedeeltelijk blok eronder: op de bovenkant daarvan
        double onder = hoogte(level, b.below());
        // Example: a half slab one block below b at y 63 gives height 0.5, so the point is set to
        // 63.5. A full block below (height 1) or none (0) gives b's own y.
        return new Vec3(v.x, onder > 0 && onder < 1 ? b.getY() - 1 + onder : b.getY(), v.z);
    }

    /** Hoogte van de botsvorm binnen het blok (0 = leeg). */
    private static double hoogte(ServerLevel level, BlockPos b) {
        VoxelShape vorm = level.getBlockState(b).getCollisionShape(level, b);
        // An empty collision shape counts as height 0; otherwise this is the top of the shape
        // within the block, from 0 to 1 and above for fences.
        return vorm.isEmpty() ? 0 : vorm.max(Direction.Axis.Y);
    }

    /** Laag genoeg om in te staan. */
    private static boolean vrij(ServerLevel level, BlockPos b) {
        // Up to half a block counts as free, so slabs and carpets can be stood in.
        return hoogte(level, b) <= 0.5;
    }

}
