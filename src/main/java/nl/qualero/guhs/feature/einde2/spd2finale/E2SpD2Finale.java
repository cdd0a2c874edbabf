package nl.qualero.guhs.feature.einde2.spd2finale;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.einde2.Bewoners;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.spaudio.SpAudio;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.sponsguh.Gerrit;
import nl.qualero.guhs.feature.einde2.sponsguh.Hasselguh;
import nl.qualero.guhs.feature.einde2.sponsguh.Sponsguh;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.einde2.spverhaal.SpStappen;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaal;
import nl.qualero.guhs.feature.einde2.verhaal.Richting;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.gids.VerhaalStand;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.feature.kleding.KledingUnlocks;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.feature.titels.Titels;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Doel;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * SP d2: <b>Guhfy Guhber</b> — stappen 9 tot en met 11 van de kroon-lijn.
 *
 * <p>Stap 9: de rit met Hasselguh vanaf de Schelpenstad. Stap 10: de emmers in de Bikinibodem
 * en daarna de Bellenkom. Stap 11: het podium en de finale-scènes.
 *
 * <p>{@link #regie} draait elke tien ticks per speler.
 */
public final class E2SpD2Finale {

    /** Taal-map van deze finale. */
    public static final String G = "gui.guhs.einde2_sp_d2_finale.";

    /** Titel {@code guhfy_guhber}. */
    public static final String TITEL = "guhfy_guhber";
    /** Beloning-vlag (niet opnieuw beloond). */
    static final String BELOOND = "sp_d2_finale_beloond";

    /** De lijn waarin deze finale staat. */
    static final Verhaallijn KROON = SpVerhaal.KROON_LIJN;

    /** Straal in blokken rond de Hasselguh-opstap waarbinnen de rit start. */
    static final double PIER = 6.0;
    /** Binnen deze afstand tot de landingsplek ben je "thuis". */
    static final double THUIS_BEREIK = 64.0;

    private E2SpD2Finale() {}

    /** Koppelt scènes, de drie stappen, hints, beloningen en de event-listeners. */
    static void register() {
        D2fScenes.registreer();

        for (int stap = 9; stap <= 11; stap++) {
            SpStappen.echt("sponsguh_kroon", stap);
        }

        // Stap 10 heeft een eigen sleutel zodra alle emmers vrij zijn.
        SpStappen.sleutel("sponsguh_kroon", 10, (p, s) -> D2fEmmers.alleVrij(p) ? "10_b" : "10");
        SpStappen.doel("sponsguh_kroon", 10, E2SpD2Finale::doelEmmers);
        SpStappen.doel("sponsguh_kroon", 11, (p, s) -> doelMarker(p, "d2f_podium_trap", "11"));

        SpStappen.ga("sponsguh_kroon", 9, E2SpD2Finale::ga9);
        SpStappen.ga("sponsguh_kroon", 10, E2SpD2Finale::ga10);
        SpStappen.ga("sponsguh_kroon", 11, E2SpD2Finale::ga11);

        SpStappen.beloningen("sponsguh_kroon", E2SpD2Finale::beloningen);

        StapHint.naar("schelpenstad", "hasselguh_opstap")
                .tekst(G + "hint.pier")
                .kijk(D2fScenes.KIJK_PIER)
                .bijStart()
                .baken()
                .zet("sponsguh_kroon", 9);
        StapHint.naar("bikinibodem", "d2f_emmer_1")
                .tekst(G + "hint.emmers")
                .kijk(D2fScenes.KIJK_EMMERS)
                .bijStart()
                .terug("bikinibodem", "hasselguh_landing")
                .zet("sponsguh_kroon", 10);
        StapHint.naar("bikinibodem", "d2f_podium_trap")
                .tekst(G + "hint.podium")
                .kijk(D2fScenes.KIJK_PODIUM)
                .bijStart()
                .baken()
                .terug("bikinibodem", "d2f_bellenkom_poort")
                .zet("sponsguh_kroon", 11);

        // Buiten stap 9 tot en met 11 ruimt de stoet zichzelf op.
        KROON.opStap((p, van, naar) -> {
            // Clears the procession on every step change outside 9–11. Entering 11 frees all
            // buckets, so a jump to 11 also starts with free buckets.
            if (naar < 9 || naar > 11) {
                D2fStoet.ruimOp(p);
            } else if (naar == 11) {
                D2fEmmers.allemaalVrij(p);
            }
        });

        Hasselguh.AANGEKOMEN.add(D2fRit::aangekomen);
        Bewoners.BIJ_MAKEN.add(E2SpD2Finale::bijMaken);
        SponsguhWezen.BIJ_KLIK.add(D2fKlik::klik);

        KledingBronnen.bron(GuhClothes.SPONSGUH_ANTENNES, "einde2_sp_d2_finale");
        Titels.registreer(new Titels.Titel(TITEL, "gui.guhs.titel.guhfy_guhber", ChatFormatting.LIGHT_PURPLE,
                "guhs:knabbelburger", SpVerhaal::klaar));

        NeoForge.EVENT_BUS.addListener(E2SpD2Finale::opTick);
        NeoForge.EVENT_BUS.addListener(E2SpD2Finale::opUitloggen);
        NeoForge.EVENT_BUS.addListener(E2SpD2Finale::opRespawn);
        NeoForge.EVENT_BUS.addListener(E2SpD2Finale::opJoin);
        NeoForge.EVENT_BUS.addListener(E2SpD2FinaleCommando::register);
    }

    // --- Hulpjes -------------------------------------------------------------

    /** De Guheinde-wereld als de speler erin staat, anders null. */
    @Nullable
    static ServerLevel guheinde(ServerPlayer p) {
        return GuheindeFeature.isGuheinde(p.level()) ? p.level() : null;
    }

    /** Binnen een structuur en rand. */
    static boolean in(ServerPlayer p, String structuur, int rand) {
        ServerLevel g = guheinde(p);
        if (g == null || !Plekken.bekend(g, structuur)) {
            return false;
        }
        BoundingBox doos = Plekken.doos(g, structuur);
        // inflatedBy grows the box by rand blocks on every side.
        return doos != null && doos.inflatedBy(rand).isInside(p.blockPosition());
    }

    /** Een genoemd plekje in een structuur, in wereldcoördinaten. */
    @Nullable
    static BlockPos blok(ServerPlayer p, String structuur, String naam) {
        ServerLevel g = guheinde(p);
        return g != null && Plekken.bekend(g, structuur) ? Plekken.wereld(g, structuur, naam) : null;
    }

    /** Binnen straal van een plekje. */
    static boolean bij(ServerPlayer p, String structuur, String naam, double straal) {
        BlockPos b = blok(p, structuur, naam);
        // Compares squared distances. PIER 6 means within 36 squared blocks of the bottom center.
        return b != null && Vec3.atBottomCenterOf(b).distanceToSqr(p.position()) <= straal * straal;
    }

    /**
     * Binnen een genoemde zone in een structuur; Y krijgt één blok speling aan beide kanten.
     * Geen zone bekend = false.
     */
    static boolean inZone(ServerPlayer p, String structuur, String zone) {
        ServerLevel g = guheinde(p);
        Plekken.Plek d = Plekken.plek(structuur, zone);
        if (g == null || d == null || !Plekken.bekend(g, structuur)) {
            return false;
        }
        BlockPos oorsprong = Plekken.oorsprong(g, structuur);
        BlockPos hoek1 = oorsprong.offset(d.pos());
        // Without a tot corner, the zone is the single pos block, plus the Y slack.
        BlockPos hoek2 = oorsprong.offset(d.tot() == null ? d.pos() : d.tot());
        BlockPos q = p.blockPosition();
        return q.getX() >= Math.min(hoek1.getX(), hoek2.getX()) && q.getX() <= Math.max(hoek1.getX(), hoek2.getX())
                && q.getY() >= Math.min(hoek1.getY(), hoek2.getY()) - 1 && q.getY() <= Math.max(hoek1.getY(), hoek2.getY()) + 1
                && q.getZ() >= Math.min(hoek1.getZ(), hoek2.getZ()) && q.getZ() <= Math.max(hoek1.getZ(), hoek2.getZ());
    }

    /** Voert iets na een aantal ticks uit (via {@link StapHint#later}). */
    static void later(ServerPlayer p, int t, Consumer<ServerPlayer> wat) {
        StapHint.later(p, t, wat);
    }

    /** Het grote scherm: titel + ondertitel in een keer naar de speler. */
    static void titel(ServerPlayer p, Component titel, @Nullable Component onder, int blijf) {
        // Without a connection nothing is sent.
        if (p.connection == null) {
            return;
        }
        // Fade-in of 4 ticks, stay of blijf, fade-out of 8. It is sent before the texts so the
        // title uses these timings.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(4, blijf, 8));
        p.connection.send(new ClientboundSetSubtitleTextPacket(onder == null ? Component.empty() : onder));
        p.connection.send(new ClientboundSetTitleTextPacket(titel));
    }

    /**
     * Speelt een scène vanuit een genoemd plekje. Geeft false als het plekje er niet is of de
     * scène niet start.
     */
    static boolean speel(ServerPlayer p, Cutscene scene, String structuur, String plek,
            @Nullable Consumer<ServerPlayer> daarna) {
        BlockPos b = blok(p, structuur, plek);
        return b != null && Cutscenes.speel(p, scene, b, Rotation.NONE, daarna);
    }

    /** Markeert een scène als gezien. */
    static void gezien(ServerPlayer p, Cutscene scene) {
        // Works on a copy of the stored tag and puts it back, keeping its other keys.
        CompoundTag v = GuhQuests.saved(p).getCompoundOrEmpty("guhs_scene_" + scene.id()).copy();
        v.putBoolean("Gezien", true);
        GuhQuests.saved(p).put("guhs_scene_" + scene.id(), v);
    }

    /** Draagt Hasselguh/zit in een scène/dood/toeschouwer? Dan grijpt de stap niet in. */
    static boolean bezig(ServerPlayer p) {
        return Cutscenes.bezig(p) || Hasselguh.draagt(p) || !p.isAlive() || p.isSpectator();
    }

    // --- Regie ---------------------------------------------------------------

    /** Elke tien ticks, per speler op een ander moment. */
    private static void opTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || p.level().isClientSide()
                || p.level().getServer() == null) {
            return;
        }
        long tick = p.level().getServer().getTickCount();
        // Spreads players over the ten-tick cycle. At tick 1003 a player with id 7 runs (1010 % 10
        // == 0), and a player with id 8 waits until tick 1009.
        if ((tick + p.getId()) % 10L != 0L) {
            return;
        }
        regie(p, tick);
    }

    /** Stuurt de huidige stap (9 tot en met 11) aan en ruimt de stoet op waar nodig. */
    public static void regie(ServerPlayer p, long tick) {
        ServerLevel g = guheinde(p);
        // Outside the Guheinde, or before the recipe is done, the procession is cleared on every
        // pass.
        if (g == null || !SpVerhaal.receptKlaar(p)) {
            D2fStoet.ruimOp(p);
            return;
        }
        // Any finished line whose reward flag is still unset gets its reward on the next pass,
        // even if klaar never ran.
        if (KROON.klaar(p)) {
            D2fStoet.ruimOp(p);
            if (!KROON.vlag(p, BELOOND)) {
                beloon(p);
            }
            return;
        }
        int stap = KROON.stap(p);
        // No cleanup before step 9. The opStap listener already clears the procession when the
        // step leaves 9–11.
        if (stap < 9) {
            return;
        }
        // While Hasselguh carries the player or a scene plays, this returns without cleanup, so
        // the procession survives the ride and the scenes. Only death or spectator mode below
        // clears it.
        if (Hasselguh.draagt(p) || Cutscenes.bezig(p)) {
            return;
        }
        if (!p.isAlive() || p.isSpectator()) {
            D2fStoet.ruimOp(p);
            return;
        }
        switch (stap) {
            case 9 -> stap9(p);
            case 10 -> stap10(p, g, tick);
            case 11 -> stap11(p);
            default -> {
            }
        }
    }

    /**
     * Stap 9: bij de opstap in de Schelpenstad speelt eenmalig de Hasselguh-scène; daarna (of
     * zonder scène) stap je op de rug.
     */
    private static void stap9(ServerPlayer p) {
        if (!in(p, "schelpenstad", 24)) {
            D2fStoet.ruimOp(p);
            return;
        }
        D2fStoet.metJe(p, true);
        if (!bij(p, "schelpenstad", "hasselguh_opstap", PIER)) {
            return;
        }
        if (!Cutscenes.gezien(p, D2fScenes.HASSELGUH.id())) {
            SpAudio.moment(p, "hasselguh");
            // When the scene starts, the ride begins four ticks after it ends, through opDeRug.
            if (speel(p, D2fScenes.HASSELGUH, "schelpenstad", "hasselguh_opstap", q -> {
                later(q, 4, E2SpD2Finale::opDeRug);
            })) {
                return;
            }
            // Marking the scene as seen keeps the next pass from retrying it every ten ticks. The
            // ride then starts directly below.
            SpAudio.stopMoment(p, 0); // scène startte niet: geluid direct stoppen
            gezien(p, D2fScenes.HASSELGUH);
        }
        // This runs on every pass while the player is near the pier, not carried, and past the
        // scene.
        p.sendSystemMessage(Component.translatable(G + "rit.weer").withStyle(ChatFormatting.AQUA));
        opDeRug(p);
    }

    /** Start de rit als de speler nog op stap 9 staat en niet al gedragen wordt. */
    private static void opDeRug(ServerPlayer p) {
        // Needed because this also runs delayed after the scene. The step or carry state can have
        // changed by then.
        if (KROON.stap(p) != 9 || Hasselguh.draagt(p)) {
            return;
        }
        if (D2fRit.vertrek(p)) {
            p.sendOverlayMessage(Component.translatable(G + "rit.op").withStyle(ChatFormatting.AQUA));
        } else {
            // The ride did not depart. The moment audio stops with 20 instead of the immediate 0
            // used when a scene fails.
            SpAudio.stopMoment(p, 20);
        }
    }

    /** Aankomst in de Bikinibodem: de thuis-scène, daarna beginnen de emmers. */
    static void thuis(ServerPlayer p) {
        // Package-visible and not only called from regie, so it repeats the step and busy checks.
        if (KROON.stap(p) != 10 || bezig(p)) {
            return;
        }
        D2fStoet.metJe(p, true);
        // If the scene does not start, it is still marked seen so stap10 does not retry it, and
        // the buckets start at once.
        if (!speel(p, D2fScenes.THUIS, "bikinibodem", "hasselguh_landing", D2fEmmers::start)) {
            gezien(p, D2fScenes.THUIS);
            D2fEmmers.start(p);
        }
    }

    private static void stap10(ServerPlayer p, ServerLevel g, long tick) {
        if (!in(p, "bikinibodem", 16)) {
            D2fStoet.ruimOp(p);
            return;
        }
        // Only checked while the player is within 16 blocks of the Bikinibodem box. The 64-block
        // radius then gates the one-time home scene.
        if (!Cutscenes.gezien(p, D2fScenes.THUIS.id())
                && bij(p, "bikinibodem", "hasselguh_landing", THUIS_BEREIK)) {
            thuis(p);
            return;
        }
        D2fStoet.metJe(p, true);
        D2fEmmers.geefBlazer(p, true);
        D2fEmmers.tick(p, g, tick);
        // Alle emmers vrij en in de Bellenkom: door naar de volgende stap.
        if (D2fEmmers.alleVrij(p) && inZone(p, "bikinibodem", "bellenkom")) {
            // The move to the next step happens inside inBellenkom.
            D2fEmmers.inBellenkom(p);
        }
    }

    /** Hint met de richting naar de poort van de Bellenkom. */
    static void naarBellenkomHint(ServerPlayer p) {
        BlockPos b = blok(p, "bikinibodem", "d2f_bellenkom_poort");
        Component waar = b == null ? Component.translatable("gui.guhs.einde2_verhaal.hint.elders")
                : Richting.van(p.getEyePosition(), Vec3.atCenterOf(b));
        p.sendSystemMessage(Component.literal("➜ ").withStyle(ChatFormatting.GOLD)
                .append(Component.translatable(G + "hint.bellenkom", waar)
                        .withStyle(ChatFormatting.YELLOW)));
    }

    private static void stap11(ServerPlayer p) {
        if (!in(p, "bikinibodem", 16)) {
            D2fStoet.ruimOp(p);
            return;
        }
        // Vrijgelaten wezens volgen de speler.
        D2fStoet.metJe(p, true);
        D2fStoet.Sessie sessie = D2fStoet.van(p);
        // Creatures that are dead or no longer with this player are dropped before the rest are
        // told to follow.
        sessie.vrij.removeIf(w -> !D2fStoet.levend(w, p));
        sessie.vrij.forEach(w -> D2fStoet.volg(p, w));
        // Plankmika bij het podium, opnieuw gemaakt als hij er niet (meer) is.
        if (!D2fStoet.levend(sessie.plankmika, p)) {
            BlockPos o = blok(p, "bikinibodem", "podium_octo");
            if (o != null) {
                sessie.plankmika = D2fStoet.maak(p, E2SponsguhFeature.PLANKMIKA.get(),
                        Vec3.atBottomCenterOf(o).add(0, 0, -0.5), 0);
                if (sessie.plankmika != null) {
                    sessie.plankmika.zetAnimatie("plan");
                }
            }
        }
        BlockPos octo = blok(p, "bikinibodem", "podium_octo");
        // The zone allows one block of Y slack, so this extra check keeps players below the podium
        // from starting the finale. With the marker at y 64, y 63.9 passes and y 63.5 does not.
        if (octo != null && inZone(p, "bikinibodem", "podium") && p.getY() >= octo.getY() - 0.2) {
            finale(p);
        }
    }

    /** De finale op het podium: de hoofdscène, dan de bedankt-scène, dan klaar. */
    static void finale(ServerPlayer p) {
        // stap11 calls this every ten ticks while the player is on the podium. The busy check
        // stops a second start while the scene plays.
        if (KROON.stap(p) != 11 || bezig(p)) {
            return;
        }
        D2fStoet.ruimOp(p);
        SpAudio.moment(p, "guhfy_guhber");
        boolean gestart = speel(p, D2fScenes.GUHFY_GUHBER, "bikinibodem", "podium_octo", q -> {
            SpAudio.stopMoment(q, 40);
            // Chains the thanks scene after the main scene. The line is completed through klaar
            // either way.
            if (!speel(q, D2fScenes.BEDANKT, "bikinibodem", "podium_octo", E2SpD2Finale::klaar)) {
                klaar(q); // bedankt-scène startte niet: toch afronden
            }
        });
        if (!gestart) {
            // The scene did not start, so the audio stops at once. The next pass tries again
            // because the step is still 11.
            SpAudio.stopMoment(p, 0);
        }
    }

    /** Rondt stap 11 af en beloont als de lijn klaar is. */
    public static void klaar(ServerPlayer p) {
        // Moves on from step 11. The reward only follows when the whole line counts as finished.
        KROON.verder(p, 11);
        if (KROON.klaar(p)) {
            beloon(p);
        }
    }

    /** Sponsguh-antennes, Sponsguh en Gerrit; eenmalig dankzij de beloning-vlag. */
    static void beloon(ServerPlayer p) {
        if (KROON.vlag(p, BELOOND)) {
            return;
        }
        // The flag is set before anything is handed out, so a second call, from regie or klaar,
        // returns early.
        KROON.vlag(p, BELOOND, true);
        KledingUnlocks.ontgrendel(p, GuhClothes.SPONSGUH_ANTENNES);
        // Had de speler beide al, dan een andere melding.
        boolean al = Sponsguh.heeft(p) && Gerrit.heeft(p);
        Sponsguh.geef(p);
        Gerrit.geef(p);
        p.sendSystemMessage(Component.translatable(G + (al ? "beloning.al" : "beloning"))
                .withStyle(ChatFormatting.GOLD));
        Titels.kijk(p);
    }

    /** De beloningen van deze finale, met of ze al binnen zijn. */
    static List<VerhaalStand.Beloning> beloningen(ServerPlayer p) {
        // All four rewards share one flag, so they always show as received together.
        boolean binnen = KROON.vlag(p, BELOOND);
        return List.of(
                Verhaallijn.beloning("guhs:sponsguh_spawn_egg", "entity.guhs.sponsguh", binnen),
                Verhaallijn.beloning("guhs:gerrit_spawn_egg", "entity.guhs.gerrit", binnen),
                Verhaallijn.beloning("guhs:sponsguh_antennes", binnen),
                Verhaallijn.beloning("guhs:knabbelburger", "gui.guhs.titel.guhfy_guhber", binnen));
    }

    // --- Stappen -------------------------------------------------------------

    /** Het doel: het genoemde marker-blok, anders alleen de structuur. */
    @Nullable
    private static Doel doelMarker(ServerPlayer p, String marker, String sleutel) {
        BlockPos b = blok(p, "bikinibodem", marker);
        if (b == null) {
            return Doel.structuur(GuheindeFeature.GUHEINDE, "bikinibodem",
                    Component.translatable("structure.guhs.bikinibodem"));
        }
        return Doel.plek(GuheindeFeature.GUHEINDE, b,
                Component.translatable("gui.guhs.verhalen.sponsguh_kroon.waar." + sleutel));
    }

    /**
     * Stap 10: zolang er emmers over zijn wijst het doel naar de dichtstbijzijnde emmer; anders
     * naar de poort van de Bellenkom.
     */
    @Nullable
    private static Doel doelEmmers(ServerPlayer p, int stap) {
        ServerLevel g = guheinde(p);
        if (D2fEmmers.alleVrij(p) || g == null || !Plekken.bekend(g, "bikinibodem")) {
            // Also used when the structure is unknown. The key still depends on whether all
            // buckets are free.
            return doelMarker(p, "d2f_bellenkom_poort", D2fEmmers.alleVrij(p) ? "10_b" : "10");
        }
        BlockPos b = D2fEmmers.dichtsteEmmer(p, g);
        // With no bucket found, this behaves as if all are free and points to the gate.
        return b == null ? doelMarker(p, "d2f_bellenkom_poort", "10_b")
                : Doel.plek(GuheindeFeature.GUHEINDE, b,
                Component.translatable("gui.guhs.verhalen.sponsguh_kroon.waar.10"));
    }

    /** Terug naar stap 9: de Hasselguh-scène opnieuw. */
    static void ga9(ServerPlayer p) {
        // Forgetting the scene makes stap9 play it again at the pier.
        Cutscenes.vergeet(p, D2fScenes.HASSELGUH.id());
        D2fStoet.ruimOp(p);
    }

    /** Naar stap 10: thuis-scène opnieuw en teleport naar de landingsplek. */
    static void ga10(ServerPlayer p) {
        D2fStoet.ruimOp(p);
        Cutscenes.vergeet(p, D2fScenes.THUIS.id());
        BlockPos b = blok(p, "bikinibodem", "hasselguh_landing");
        if (b != null) {
            // Centered on the block and 0.05 higher, facing yaw 135. The fall distance is reset so
            // arrival does no damage.
            p.teleportTo(p.level(), b.getX() + .5, b.getY() + .05, b.getZ() + .5, Set.of(), 135, 0, true);
            p.resetFallDistance();
        }
    }

    /** Naar stap 11: alle emmers vrij en teleport naar de poort van de Bellenkom. */
    static void ga11(ServerPlayer p) {
        D2fStoet.ruimOp(p);
        D2fEmmers.allemaalVrij(p);
        BlockPos b = blok(p, "bikinibodem", "d2f_bellenkom_poort");
        if (b != null) {
            // Same as ga10, but facing yaw 180.
            p.teleportTo(p.level(), b.getX() + .5, b.getY() + .05, b.getZ() + .5, Set.of(), 180, 0, true);
            p.resetFallDistance();
        }
    }

    // --- Leven in de wereld --------------------------------------------------

    /** Bepaalt bij welke stappen van de kroon-lijn een bewoner zichtbaar is. */
    static void bijMaken(Entity e, String plek) {
        // Exact place names are matched first. Only the remaining names fall through to the
        // townsfolk check.
        switch (plek) {
            case "bikinibodem/sponsguh_werk" ->
                    Zicht.alleenBij(e, "sponsguh_kroon", 0, 2);
            case "bikinibodem/gerrit" ->
                    Zicht.alleenBij(e, "sponsguh_kroon", 0, 11);
            case "schelpenstad/hasselguh" ->
                    Zicht.alleenBij(e, "sponsguh_kroon", 10, 99);
            default -> {
                if (isStadsvolk(plek)) {
                    Zicht.alleenBij(e, "sponsguh_kroon", 0, 9, 11, 99);
                }
            }
        }
    }

    /** Bewoners, klanten en enkele vaste figuren in de Bikinibodem. */
    static boolean isStadsvolk(String plek) {
        String bb = "bikinibodem/";
        // Only places under "bikinibodem/" count as townsfolk.
        if (!plek.startsWith(bb)) {
            return false;
        }
        String naam = plek.substring(bb.length());
        return naam.startsWith("bewoner_") || naam.startsWith("klant_") || naam.equals("ijsverkoper")
                || naam.equals("parel") || naam.equals("patguh");
    }

    // --- Events --------------------------------------------------------------

    private static void opJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        D2fStoet.opJoin(event);
        Entity e = event.getEntity();
        // Cancelled joins are skipped. An entity without guhs_plek gets "", which matches no case
        // and is not townsfolk, so its visibility is left alone.
        if (!event.isCanceled() && e instanceof SponsguhWezen && Bewoners.isBewoner(e)) {
            bijMaken(e, e.getPersistentData().getStringOr("guhs_plek", ""));
        }
    }

    private static void opUitloggen(PlayerEvent.PlayerLoggedOutEvent event) {
        // Uses the UUID, since the player is leaving and the session is kept by UUID.
        D2fStoet.ruimOp(event.getEntity().getUUID());
        D2fKlik.vergeet(event.getEntity().getUUID());
    }

    private static void opRespawn(PlayerEvent.PlayerRespawnEvent event) {
        D2fStoet.ruimOp(event.getEntity().getUUID());
    }
}
