package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.beker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Lintjes;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Potje;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelSoort;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Stopreden;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelData;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;
import nl.qualero.guhs.world.TikWacht;

/** De vierkamp: een reeks onderdelen na elkaar, de punten worden opgeteld. */
public final class Vierkamp {

    /** Vaste volgorde van de onderdelen. */
    public static final List<String> ONDERDELEN = List.of("steek", "boog", "taart", "zeepkist");

    /** Pauze in ticks tussen de onderdelen. */
    public static final int PAUZE = 4 * 20;

    /** Ticks wachten op aanmelders als er anderen in de buurt zijn. */
    public static final int INSCHRIJF = 300;

    /** Maximaal aantal deelnemers per ronde. */
    public static final int MAX = 6;

    /**
     * Rounds live only in memory and are cleared when the server stops.
     */
    private static final List<Ronde> RONDES = new ArrayList<>();

    private Vierkamp() {
    }

    public static void init() {
        TikWacht.post("Z8Vierkamp", e -> tick());
        // Wie erin zit, start niets anders.
        Z8SpelKern.BEZET.add((Predicate<ServerPlayer>) p -> van(p) != null);
        // Rondes overleven geen herstart.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> RONDES.clear());
    }

    @Nullable
    static Ronde van(ServerPlayer p) {
        for (Ronde r : RONDES) {
            if (r.wie.contains(p.getUUID())) {
                return r;
            }
        }
        return null;
    }

    /** Of de speler in een vierkamp meedoet. */
    public static boolean bezig(ServerPlayer p) {
        return van(p) != null;
    }

    /** Of de speler zich bij een nog niet gestarte ronde in zijn wereld kan aansluiten. */
    static boolean kanMeedoen(ServerPlayer p) {
        return van(p) == null && !Z8SpelKern.bezig(p) && open(p) != null;
    }

    @Nullable
    private static Ronde open(ServerPlayer p) {
        for (Ronde r : RONDES) {
            // A round can be joined only while r.i is below 0 (not started), in the same world,
            // with fewer than MAX players.
            if (r.i < 0 && r.level == p.level() && r.wie.size() < MAX) {
                return r;
            }
        }
        return null;
    }

    /**
     * Meldt de speler aan bij een open ronde, of start een nieuwe en nodigt
     * spelers in de buurt uit.
     */
    public static boolean begin(ServerPlayer p) {
        // Refuses players who are already in a round, a game or a scene.
        if (van(p) != null || Z8SpelKern.bezig(p) || RijkScenes.bezig(p)) {
            p.sendSystemMessage(Component.translatable("vadsrijk.z8spelen.bezig").withStyle(ChatFormatting.GOLD));
            return false;
        }
        Ronde r = open(p);
        if (r == null) {
            r = new Ronde(p.level());
            // Unknown onderdelen are skipped. If none are known, no round is created.
            for (String id : ONDERDELEN) {
                SpelSoort s = Z8SpelKern.soort(id);
                if (s != null) {
                    r.spelen.add(s);
                }
            }
            if (r.spelen.isEmpty()) {
                return false;
            }
            // Spelers binnen 40 blokken die niet bezig zijn krijgen een uitnodiging.
            int anderen = 0;
            for (ServerPlayer o : r.level.players()) {
                if (o != p && o.distanceToSqr(p) < 40 * 40 && !Z8SpelKern.bezig(o)) {
                    anderen++;
                    o.sendSystemMessage(Component.translatable("vadsrijk.z8spelen.vierkamp.uitnodiging",
                            p.getGameProfile().name()).withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            }
            // With players nearby the round waits 300 ticks (15 seconds) for others to join,
            // otherwise 20 ticks. Fast mode always uses 20.
            r.wacht = anderen > 0 && !Z8SpelKern.snel ? INSCHRIJF : 20;
            RONDES.add(r);
        }
        r.wie.add(p.getUUID());
        p.sendSystemMessage(Component.translatable("vadsrijk.z8spelen.vierkamp.start", r.spelen.size())
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    /** Haalt de speler uit zijn ronde en stopt zijn lopende potje. */
    public static void stop(ServerPlayer p) {
        Ronde r = van(p);
        if (r != null) {
            r.wie.remove(p.getUUID());
            // Also clears the running mark, so the round does not wait for this player's potje.
            r.bezig.remove(p.getUUID());
            Z8SpelKern.stop(p, Stopreden.ZELF);
        }
    }

    public static void tick() {
        // Iterates a copy because finished rounds are removed inside the loop. A round whose
        // player list is empty, including after einde, is dropped.
        for (Ronde r : new ArrayList<>(RONDES)) {
            stap(r);
            if (r.wie.isEmpty()) {
                RONDES.remove(r);
            }
        }
    }

    private static void stap(Ronde r) {
        // Wie niet in een potje zit en offline, in een andere wereld of in een scène is, valt af.
        for (UUID id : new ArrayList<>(r.wie)) {
            ServerPlayer p = speler(r, id);
            // Players in a running potje are kept even when offline; their potje result decides
            // what happens to them.
            if (!r.bezig.contains(id) && (p == null || p.level() != r.level || RijkScenes.bezig(p))) {
                r.wie.remove(id);
            }
        }
        // The wait counts down only while no potje runs, and the next onderdeel starts when it
        // reaches 0.
        if (!r.bezig.isEmpty() || r.wie.isEmpty() || --r.wacht > 0) {
            return;
        }
        // The first step moves r.i from -1 to 0. Past the last onderdeel the round ends.
        r.i++;
        if (r.i >= r.spelen.size()) {
            einde(r);
            return;
        }
        SpelSoort s = r.spelen.get(r.i);
        // Deelnemers worden verdeeld over potjes van hoogstens s.max() spelers.
        List<ServerPlayer> groep = new ArrayList<>();
        for (UUID id : new ArrayList<>(r.wie)) {
            ServerPlayer p = speler(r, id);
            if (p != null) {
                groep.add(p);
                p.sendSystemMessage(Component.translatable("vadsrijk.z8spelen.vierkamp.onderdeel",
                        r.i + 1, r.spelen.size(), Component.translatable(s.naamKey())).withStyle(ChatFormatting.GOLD));
            }
        }
        // Splits players into potjes of at most s.max(), e.g. 5 players with max 2 give 2, 2 and
        // 1. s.max() must be positive or this loop never advances.
        for (int a = 0; a < groep.size(); a += s.max()) {
            // A copy, so the potje does not hold a view on the group list.
            List<ServerPlayer> deel = new ArrayList<>(groep.subList(a, Math.min(groep.size(), a + s.max())));
            for (ServerPlayer p : deel) {
                // Marked as running before the potje is made, so the round waits for every group.
                r.bezig.add(p.getUUID());
            }
            Potje w = Z8SpelKern.nieuw(s, r.level, deel, false);
            if (w == null) {
                // Geen potje: deze groep slaat het onderdeel over.
                deel.forEach(q -> r.bezig.remove(q.getUUID()));
            } else {
                w.vierkamp = u -> klaar(r, s, u);
                w.begin();
            }
        }
    }

    @Nullable
    private static ServerPlayer speler(Ronde r, UUID id) {
        return r.level.getServer().getPlayerList().getPlayer(id);
    }

    private static void klaar(Ronde r, SpelSoort s, Potje.Uitslag u) {
        UUID id = u.d().id;
        r.bezig.remove(id);
        // Every result restarts the pause, so the next onderdeel starts PAUZE ticks after the last
        // result arrives.
        r.wacht = PAUZE;
        // Wie een onderdeel niet uitspeelt, ligt uit de vierkamp.
        if (u.reden() != Stopreden.KLAAR) {
            r.wie.remove(id);
            ServerPlayer p = speler(r, id);
            if (p != null) {
                p.sendSystemMessage(Component.translatable("vadsrijk.z8spelen.vierkamp.uit").withStyle(ChatFormatting.GRAY));
            }
            return;
        }
        // Only a finished onderdeel adds points and lintjes.
        int n = s.vierkamp(u.score());
        r.punten.merge(id, n, Integer::sum);
        r.lint.merge(id, u.lintjes(), Integer::sum);
        ServerPlayer p = speler(r, id);
        if (p != null) {
            p.sendSystemMessage(Component.translatable("vadsrijk.z8spelen.vierkamp.punten", n, r.punten.get(id)).withStyle(ChatFormatting.YELLOW));
        }
    }

    private static void einde(Ronde r) {
        List<UUID> lijst = new ArrayList<>(r.wie);
        // Highest total first. The sort is stable, so equal totals keep join order.
        lijst.sort((a, b) -> Integer.compare(r.punten.getOrDefault(b, 0), r.punten.getOrDefault(a, 0)));
        // Emptying the list lets tick remove the round.
        r.wie.clear();
        for (int k = 0; k < lijst.size(); k++) {
            ServerPlayer p = speler(r, lijst.get(k));
            if (p == null) {
                continue;
            }
            int totaal = r.punten.getOrDefault(lijst.get(k), 0);
            // Extra lintjes: de helft (naar boven afgerond) van wat in de onderdelen verdiend is.
            int extra = (r.lint.getOrDefault(lijst.get(k), 0) + 1) / 2;
            Lintjes.geef(p, extra);
            Z8SpelData data = Z8SpelData.get(p.level().getServer());
            // Only a positive total is recorded. The podium goes only to the top of the sorted
            // list; if that player is offline, nobody gets it.
            if (totaal > 0) {
                data.zet(p, "vierkamp", totaal, false);
                if (k == 0) {
                    data.podium(p);
                }
            }
            p.sendSystemMessage(Component.translatable("vadsrijk.z8spelen.vierkamp.einde",
                    k + 1, totaal, r.spelen.size() * 1000, extra).withStyle(ChatFormatting.GOLD));
            Potje.geluid(p, Holder.direct(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE), 0.8F, 1F);
            NpcApi.meld(p, "z8spel", "vierkamp:klaar");
        }
    }

    /** Eén vierkamp-ronde in een wereld. */
    static final class Ronde {
        final ServerLevel level;
        final List<UUID> wie = new ArrayList<>();
        final List<UUID> bezig = new ArrayList<>();
        final Map<UUID, Integer> punten = new HashMap<>();
        /** Lintjes per speler over alle onderdelen. */
        final Map<UUID, Integer> lint = new HashMap<>();
        final List<SpelSoort> spelen = new ArrayList<>();
        /**
         * Index of the current onderdeel, with -1 meaning not started yet and still open to join.
         */
        int i = -1;
        /**
         * Ticks left before the next step, counted down only while no potje runs.
         */
        int wacht;

        Ronde(ServerLevel level) {
            this.level = level;
        }
    }
}
