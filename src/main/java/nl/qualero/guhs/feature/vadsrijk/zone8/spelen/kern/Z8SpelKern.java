package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import nl.qualero.guhs.feature.vadsrijk.karakter.Karakter;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zone8.Z8Ids;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.beker.Vierkamp;
import nl.qualero.guhs.world.TikWacht;

import org.slf4j.Logger;

/**
 * Kern van de zone-8-spellen: houdt bij wie wat speelt en welke potjes lopen, regelt het starten
 * en meedoen, berekent de uitslag en koppelt de spellen aan quests, haken en events.
 */
public final class Z8SpelKern {
    static final Logger LOG = LogUtils.getLogger();

    /** Voorvoegsel van de vertaalsleutels. */
    public static final String K = "vadsrijk.z8spelen.";
    /** Afstand (in blokken) waarbinnen spelers als nabij gelden. */
    public static final double NABIJ = 40.0;

    /** Wie welk spel speelt (spel-id). */
    private static final Map<UUID, String> BEZIG = new ConcurrentHashMap<>();
    private static final Map<UUID, Potje> POTJE = new ConcurrentHashMap<>();
    /** De lopende potjes. */
    private static final List<Potje> LOPEND = new ArrayList<>();
    /**
     * Insertion order is kept, so soorten() lists games in the order they were registered.
     */
    private static final Map<String, SpelSoort> SOORTEN = new LinkedHashMap<>();

    /** Andere systemen die een speler bezet kunnen houden; dan mag hij geen spel starten. */
    public static final List<Predicate<ServerPlayer>> BEZET = new CopyOnWriteArrayList<>();
    /**
     * Guards init so listeners and hooks are registered only once.
     */
    private static boolean eenmaal;
    /** Start meteen, zonder anderen uit te nodigen. */
    public static boolean snel;

    private Z8SpelKern() { }

/*
 * ============================================================================================ == STAAT =====================================================================================
 */

    public static boolean bezig(ServerPlayer p) {
        // The isEmpty check is only a shortcut; the result equals containsKey.
        return !BEZIG.isEmpty() && BEZIG.containsKey(p.getUUID());
    }

    /** Id van het spel dat {@code p} speelt, of null. */
    @Nullable
    public static String spel(ServerPlayer p) {
        return BEZIG.get(p.getUUID());
    }

    /** Reserveert de speler; {@code false} als hij al een spel speelt. */
    public static boolean begin(ServerPlayer p, String spel) {
        // putIfAbsent checks and reserves in one atomic step, so two starts for the same player
        // cannot both succeed.
        return BEZIG.putIfAbsent(p.getUUID(), spel) == null;
    }

    public static void einde(UUID p) {
        BEZIG.remove(p);
        POTJE.remove(p);
    }

    @Nullable
    public static Potje potje(ServerPlayer p) {
        return POTJE.get(p.getUUID());
    }

/*
 * ============================================================================================ == SPELLEN ===================================================================================
 */

    /** Meldt een spelsoort aan; het id moet in {@code Z8Ids.SPELEN} staan. */
    public static synchronized void registreer(SpelSoort s) {
        if (!Z8Ids.SPELEN.contains(s.id())) {
            throw new IllegalArgumentException("not in Z8Ids.SPELEN: " + s.id());
        }
        SOORTEN.put(s.id(), s);
    }

    @Nullable
    public static SpelSoort soort(String id) {
        return SOORTEN.get(id);
    }

    public static List<SpelSoort> soorten() {
        return List.copyOf(SOORTEN.values());
    }

/*
 * ============================================================================================ == NPC'S =====================================================================================
 */

    /**
     * Zet de spelopties op een NPC: een nieuw potje starten, meedoen aan een wachtend potje, of
     * het eigen wachtende potje meteen laten beginnen.
     */
    public static void bijNpc(String npc, String spel) {
        List<QuestMotor.ExtraOptie> l = QuestMotor.EXTRA.computeIfAbsent(npc,k -> new CopyOnWriteArrayList<>());
        // The first two options depend on the same check (no open potje versus an open one), so at
        // most one shows. Both go through start, which picks join or new.
        l.add(new QuestMotor.ExtraOptie(K + "optie." + spel,
                p -> SOORTEN.containsKey(spel) && !bezig(p) && open(p, spel) == null,
                p -> start(p, spel, false)));
        /* Meedoen aan een potje van dit spel dat nog inschrijft. */
        l.add(new QuestMotor.ExtraOptie(K + "optie.meedoen." + spel,
                p -> !bezig(p) && open(p, spel) != null,
                p -> start(p, spel, false)));
        /* Het eigen wachtende potje meteen laten beginnen. */
        l.add(new QuestMotor.ExtraOptie(K + "optie.nu",
                p -> wacht(p, spel),
                p -> { Potje w = potje(p); if (w != null) w.begin(); }));
    }

    /** Staat het eigen potje van de speler voor dit spel nog in inschrijven? */
    private static boolean wacht(ServerPlayer p, String spel) {
        Potje w = potje(p);
        // The "nu" key is shared by all games on the NPC, so the game id must match too.
        return w != null && w.fase() == Potje.Fase.INSCHRIJVEN && w.soort.id().equals(spel);
    }

    /**
     * Zoekt een potje van dit spel in dezelfde wereld dat nog inschrijft, niet bij een vierkamp
     * hoort en nog plaats heeft.
     */
    @Nullable
    private static Potje open(ServerPlayer p, String spel) {
        for (Potje w : LOPEND) {
            // Level is compared by identity. Vierkamp potjes are never offered for joining, and a
            // potje is full once its active count reaches max.
            if (w.soort.id().equals(spel) && w.fase() == Potje.Fase.INSCHRIJVEN
                    && w.level == p.level() && w.vierkamp == null
                    && w.actief().size() < w.soort.max()) {
                return w;
            }
        }
        return null;
    }

/*
 * ============================================================================================ == DE POORT ==================================================================================
 */

    /**
     * Controleert of de speler dit spel mag starten.
     *
     * @return de vertaalsleutel van de reden waarom het niet mag, of {@code null} als het mag
     */
    @Nullable
    public static String magNiet(ServerPlayer p, @Nullable SpelSoort s) {
        if (s == null) return K + "nee.onbekend";
        // Checks run in a fixed order, and the first failing one decides the message the player
        // sees.
        if (bezig(p) || BEZET.stream().anyMatch(b -> b.test(p))) return K + "bezig";
        if (RijkScenes.bezig(p) || !p.isAlive() || p.isSpectator()) return K + "nee.nu";
        if (LeenItem.vrij(p) < s.vrijeHanden()) return K + "vol";
        return null;
    }

    /**
     * Start een spel. Is er een potje voor dit spel dat nog inschrijft, dan doet {@code p} daaraan
     * mee; anders opent hij een nieuw potje en nodigt spelers in de buurt uit.
     *
     * @param verhaal of het spel vanuit een quest-actie start
     * @return {@code false} als de speler niet kon starten of meedoen
     */
    public static boolean start(ServerPlayer p, String spel, boolean verhaal) {
        SpelSoort s = SOORTEN.get(spel);
        String nee = magNiet(p, s);
        if (nee != null) {
            p.sendSystemMessage(Component.translatable(nee).withStyle(ChatFormatting.GOLD));
            return false;
        }
        Potje w = open(p, spel);
        if (w != null) {
            if (!doeMee(w, p)) return false;
            // Uses OR, so a join from a quest marks the whole potje as story, and a later plain
            // join never clears it.
            w.verhaal |= verhaal;
            // The new player is already active here, so the announcement reaches him too.
            for (Deelnemer d : w.actief()) {
                w.balk(d, Component.translatable(K + "doetmee", p.getGameProfile().name()).withStyle(ChatFormatting.GREEN));
            }
            return true;
        }
        w = nieuw(s, p.level(), List.of(p), verhaal);
        if (w == null) return false;

        // Solo kinds, and snel mode, never invite. With nobody invited the potje begins at once;
        // otherwise it stays in registration.
        int vrienden = s.max() > 1 && !snel ? nodigUit(p, w) : 0;
        if (vrienden == 0) {
            w.begin();
        } else {
            p.sendSystemMessage(Component.translatable(K + "wachtop", vrienden).withStyle(ChatFormatting.GOLD));
        }
        return true;
    }

/*
 * ============================================================================================ == RONDES ====================================================================================
 */

    /** Maakt een nieuw potje met deze spelers; {@code null} als niemand mee kon doen. */
    @Nullable
    public static Potje nieuw(SpelSoort s, ServerLevel level, List<ServerPlayer> wie, boolean verhaal) {
        // Each potje gets a fresh seed from the level random.
        Potje w = s.maak().maak(s, level, level.getRandom().nextLong());
        w.verhaal = verhaal;
        // Players who cannot join are skipped silently. If nobody joins, the potje is dropped
        // without ever entering LOPEND.
        for (ServerPlayer p : wie) doeMee(w, p);
        if (w.actief().isEmpty()) return null;
        LOPEND.add(w);
        return w;
    }

    private static boolean doeMee(Potje w, ServerPlayer p) {
        if (!begin(p, w.soort.id())) return false;
        // Releases the reservation just taken, so a refused player is not left marked as busy.
        if (!w.voegToe(p)) { einde(p.getUUID()); return false; }
        POTJE.put(p.getUUID(), w);
        return true;
    }

    /** Nodigt spelers in de buurt uit en geeft terug hoeveel het er waren. */
    private static int nodigUit(ServerPlayer p, Potje w) {
        int n = 0;
        for (ServerPlayer o : p.level().players()) {
            // Distances are squared. 40000 is 200 blocks, a hard limit even for party members, and
            // 1600 is NABIJ (40) squared.
            double d = o.distanceToSqr(p);
            if (o == p || bezig(o) || o.isSpectator() || d >= 40000.0) continue;
            /* Verder dan 40 blokken alleen partijgenoten. */
            if (d >= 1600.0 && !Partijen.zelfdeParty(o, p)) continue;
            n++;
            o.sendSystemMessage(Component.translatable(K + "uitnodiging",
                    p.getGameProfile().name(), Component.translatable(w.soort.naamKey()))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            Potje.geluid(o, SoundEvents.NOTE_BLOCK_BELL, 0.7F, 1.0F);
        }
        return n;
    }

/*
 * ============================================================================================ == EINDE =====================================================================================
 */

    /** Stopt het spel van de speler met de gegeven reden. */
    public static void stop(ServerPlayer p, Stopreden r) {
        Potje w = potje(p);
        // With no deelnemer in the potje, only the reservation and the potje link are cleared.
        Deelnemer d = w == null ? null : w.deelnemer(p);
        if (d != null) w.stop(d, r, null);
        else einde(p.getUUID());
    }

    static void klik(ServerPlayer p, int knop) {
        Potje w = potje(p);
        Deelnemer d = w == null ? null : w.deelnemer(p);
        // Clicks count only while the game is running and the player has not finished. Only these
        // clicks set invoer.
        if (d == null || w.fase() != Potje.Fase.BEZIG || d.klaar) return;
        d.invoer = true; /* de speler heeft echt iets gedaan */
        w.klik(d, p, knop);
    }

    /**
     * Berekent de uitslag van een deelnemer. Een ongeloofwaardige score of een spel zonder invoer
     * telt niet mee; anders worden sterren, lintjes, record en beker bijgewerkt en gemeld.
     */
    static Potje.Uitslag uitslag(Potje w, Deelnemer d, ServerPlayer p, int duur) {
        SpelSoort s = w.soort;
        // A failed credibility check or a run without input both give score -1 with zero stars and
        // ribbons, and touch no stored data.
        if (!s.geloofwaardig(d.score, duur)) {
            LOG.warn("z8 spelen: {} of {} not counted: score {} in {} ticks", s.id(), d.naam, d.score, duur);
            p.sendSystemMessage(Component.translatable(K + "geloofniet").withStyle(ChatFormatting.GRAY));
            return new Potje.Uitslag(d, Stopreden.KLAAR, -1, 0, 0);
        }
        if (!d.invoer) {
            p.sendSystemMessage(Component.translatable(K + "nietsgedaan").withStyle(ChatFormatting.GRAY));
            return new Potje.Uitslag(d, Stopreden.KLAAR, -1, 0, 0);
        }

        int sterren = w.sterren(d);
        boolean hulp = false;
        /* Na drie mislukkingen helpt Uilke aan een ster, als het verhaal of een quest die ster vraagt. */
        if (sterren == 0 && (w.verhaal || vraagtSter(p, s.id()))
                && Lintjes.mislukt(p, s.id()) >= 3) {
            hulp = true;
            sterren = 1;
            p.sendSystemMessage(Component.translatable(K + "uilke.hulp")
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
        }
        if (sterren > 0) {
            Lintjes.gelukt(p, s.id());
        }
        int lint = 0;
        // Stats are updated only with a positive score or with help. A record needs a real
        // positive score and a potje that goes on the board.
        if (d.score > 0 || hulp) {
            lint = w.lintjes(d, p, sterren);
            Z8SpelData data = Z8SpelData.get(p.level().getServer());
            if (d.score > 0 && w.opBord() && data.zet(p, s.id(), d.score, s.lagerIsBeter())) {
                p.sendSystemMessage(Component.translatable(K + "record").withStyle(ChatFormatting.AQUA));
            }
            // Passes one plus the stars, for example 3 for two stars.
            data.beker(1 + sterren);
            data.ster(p.getUUID(), s.id(), sterren);
        }

        p.sendSystemMessage(Component.translatable(K + "uitslag",
                Component.translatable(s.naamKey()), w.uitslagTekst(d), sterren(sterren), lint)
                .withStyle(sterren > 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        Potje.geluid(p, Holder.direct(sterren > 0 ? SoundEvents.PLAYER_LEVELUP : SoundEvents.VILLAGER_NO), 0.7F, 1.3F);
        w.meld(d, p, sterren);
        return new Potje.Uitslag(d, Stopreden.KLAAR, d.score, sterren, lint);
    }

    /** Meldt "gespeeld", "ster1" en "ster3" aan de NPC's, voor zover die meldingen bestaan. */
    public static void meld(ServerPlayer p, String spel, int sterren) {
        // Empty strings stand in for stars not earned and are skipped. For example, 2 stars sends
        // "gespeeld" and "ster1". Only keys listed in SPELMELDINGEN are sent.
        for (String m : new String[]{"gespeeld", sterren >= 1 ? "ster1" : "", sterren >= 3 ? "ster3" : ""}) {
            if (!m.isEmpty() && Z8Ids.SPELMELDINGEN.contains(spel + ":" + m)) {
                NpcApi.meld(p, "z8spel", spel + ":" + m);
            }
        }
    }

    /** Heeft de speler een actieve quest met een nog open ster-doel voor dit spel? */
    static boolean vraagtSter(ServerPlayer p, String spel) {
        for (Quest q : Questlog.actieve(p)) {
            for (int i = 0; i < q.doelen().size(); i++) {
                // Matches the "z8spel" key and the "spel:ster1" pattern that meld sends.
                if (q.doelen().get(i).doel().equals("z8spel:" + spel + ":ster1")
                        && !Questlog.doelKlaar(p, q, i)) return true;
            }
        }
        return false;
    }

    /** Drie sterren, waarvan de eerste {@code n} gevuld (U+2605/2606). */
    public static Component sterren(int n) {
        // n is clamped at zero. n=2 gives ★★☆, and n above 3 gives more than three filled stars.
        return Component.literal("\u2605".repeat(Math.max(0, n)) + "\u2606".repeat(Math.max(0, 3 - n)))
                .withStyle(ChatFormatting.YELLOW);
    }

    /** Ticks als tijdsduur (50 ms per tick, komma als decimaalteken); negatief geeft "-". */
    public static String tijd(int ticks) {
        if (ticks < 0) return "-";
        // Ticks run at 20 per second, so one tick is five hundredths. For example, 1234 ticks
        // gives 6170 hundredths, so m=1 and the result is "1:01,70". Ticks above Integer.MAX_VALUE
        // / 5 overflow the product.
        int h = ticks * 5; /* honderdsten van een seconde */
        int m = h / 6000;
        return m > 0
                ? String.format("%d:%02d,%02d", m, h / 100 % 60, h % 100)
                : String.format("%d,%02d", h / 100, h % 100);
    }

/*
 * ============================================================================================ == AANSLUITINGEN =============================================================================
 */

    /** Koppelt de quest-actie, de tikker, de haken en de events; gebeurt maar een keer. */
    public static synchronized void init() {
        if (eenmaal) return;
        eenmaal = true;

        /* Quest-actie: "vierkamp" start de vierkamp, anders is het argument het spel-id. */
        QuestMotor.ACTIES.put("z8_spel", (BiConsumer<ServerPlayer, String>) (p, k) -> {
            // "vierkamp" is taken by this action, so no game started from a quest can use that id.
            if (k.equals("vierkamp")) Vierkamp.begin(p);
            else start(p, k, true);
        });

        TikWacht.post("Z8SpelKern", e -> tick());

        /* Flauwvallen, de zone verlaten, van personage wisselen of uitloggen stopt het spel. */
        Haken.FLAUW.add((Consumer<ServerPlayer>) p -> alsBezig(p, Stopreden.FLAUW));
        // Only a false flag stops the game.
        Haken.BINNEN.add((BiConsumer<ServerPlayer, Boolean>) (p, d) -> { if (!d) alsBezig(p, Stopreden.DIMENSIE); });
        Karakter.VOOR_WISSEL.add((Consumer<ServerPlayer>) p -> alsBezig(p, Stopreden.PERSONAGE));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e)
                -> { if (e.getEntity() instanceof ServerPlayer sp) alsBezig(sp, Stopreden.UITGELOGD); });

        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> {
            // Works on a copy, so stopping can change LOPEND safely during the loop.
            for (Potje w : new ArrayList<>(LOPEND)) w.stopAlles(Stopreden.SERVER);
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            // Clears all static state so that a later server start in the same process begins
            // empty.
            LOPEND.clear();
            BEZIG.clear();
            POTJE.clear();
        });

        /* Tijdens een begonnen potje mag een deelnemer alleen op wat het spel toestaat, en daar
           niet af zolang het er nog is. */
        NeoForge.EVENT_BUS.addListener((EntityMountEvent e) -> {
            // Only server-side mounts by players are handled.
            if (e.getLevel().isClientSide() || !(e.getEntityMounting() instanceof ServerPlayer p)) return;
            Potje w = potje(p);
            // Rules apply only after registration and only to real deelnemers of the potje.
            if (w == null || w.fase() == Potje.Fase.INSCHRIJVEN || w.deelnemer(p) == null) return;
            boolean hoort = w.magOp(e.getEntityBeingMounted());
            // Leaving a vehicle that belongs to the game is blocked while it still exists. Getting
            // on anything the game does not allow is blocked.
            if (e.isDismounting() ? hoort && !e.getEntityBeingMounted().isRemoved() : !hoort) {
                e.setCanceled(true);
            }
        });
    }

/*
 * ============================================================================================ == INNERLIJK =================================================================================
 */

    private static void alsBezig(ServerPlayer p, Stopreden r) {
        if (bezig(p)) stop(p, r);
    }

    /** Laat elk lopend potje een stap doen; afgelopen potjes gaan uit de lijst. */
    static void tick() {
        // Uses a copy because finished potjes are removed during the loop. stap returns false once
        // a potje is done.
        for (Potje w : new ArrayList<>(LOPEND)) {
            if (!w.stap()) LOPEND.remove(w);
        }
    }

    /** Haalt een potje uit de lopende lijst. */
    static void vergeet(Potje w) {
        LOPEND.remove(w);
    }

    /** Kopie van de lopende potjes. */
    public static List<Potje> lopend() {
        return List.copyOf(LOPEND);
    }
}
