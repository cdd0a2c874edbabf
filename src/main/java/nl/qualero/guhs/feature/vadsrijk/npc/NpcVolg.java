package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtVerhaal;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;

/**
 * De Volggids (server-kant): bouwt per speler de doelrijen voor de HUD en
 * zendt ze alleen bij verschil, of direct na een keuze of afgeronde quest.
 */
public final class NpcVolg {

    /** Wat elke speler kreeg, om pas echt bij verschil te zenden. */
    private static final Map<UUID, NpcPayloads.Volg> LAATST = new HashMap<>();
    /** Bijdragers die een eigen doelrij toevoegen; {@code null} betekent geen rij. */
    public static final List<Function<ServerPlayer, NpcPayloads.VolgRegel>> EXTRA = new CopyOnWriteArrayList<>();

    private NpcVolg() {}

    static void tick(MinecraftServer server) {
        // Tick counts with remainder 7 modulo 20 also have remainder 7 modulo 10, so the
        // per-second part below runs on every other pass of this half-second check.
        if (server.getTickCount() % 10 != 7) return; // elke halve seconde
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null) return;
        // Kamer-tips elke halve seconde vers.
        for (ServerPlayer p : sl.players()) KamerTips.stuur(p);
        if (server.getTickCount() % 20 != 7) return; // de rest elke seconde
        for (ServerPlayer p : sl.players()) {
            // Tijdens een cut-scène geen gids.
            if (RijkScenes.bezig(p)) continue;
            stuur(p, false);
        }
    }

    /**
     * De doelrijen: de hoofdlijn-quest, de klasse-quest, een gemiste
     * ambacht-quest, de pin en wat {@link #EXTRA} bijvoegt.
     */
    public static NpcPayloads.Volg bouw(ServerPlayer p) {
        List<NpcPayloads.VolgRegel> regels = new ArrayList<>();
        QuestStap h = QuestStap.hoofdlijn(p);
        if (h != null) regels.add(regel(h));
        Quest k = klasseQuest(p);
        if (k != null) regels.add(regel(QuestStap.van(p, k)));
        // Gemiste ambacht-quest, tenzij die al als hoofdlijn of klasse-quest een rij heeft.
        Quest a = AmbachtVerhaal.eersteGemist(p);
        // A quest is skipped when the hoofdlijn or klasse-quest row already shows it, so no quest
        // appears twice.
        if (a != null && (h == null || !h.quest().equals(a.id()))
                && (k == null || !k.id().equals(a.id())))
            regels.add(regel(QuestStap.van(p, a)));
        // De pin: alleen een eigen rij als de quest actief is en nog niet getoond wordt.
        String pin = pin(p);
        Quest q = pin.isEmpty() ? null : Quests.van(pin);
        // The pin is checked against all three earlier rows. A pinned quest that is not active
        // gets no row but stays pinned.
        if (q != null && Questlog.actief(p, q.id()) && (h == null || !h.quest().equals(q.id()))
            && (k == null || !k.id().equals(q.id())) && (a == null || !a.id().equals(q.id())))
            regels.add(regel(QuestStap.van(p, q)));
        for (Function<ServerPlayer, NpcPayloads.VolgRegel> f : EXTRA) {
            NpcPayloads.VolgRegel x = f.apply(p);
            if (x != null) regels.add(x);
        }
        // Flags store "off", so a missing flag means the gids and straal are on.
        return new NpcPayloads.Volg(
            !Questlog.vlag(p, "volg_uit"),
            !Questlog.vlag(p, "straal_uit"),
            regels);
    }

    /** De eerste actieve of beschikbare klasse-quest van de klasse van deze
     *  speler; {@code null} zonder klasse of zonder zo'n quest. */
    @Nullable
    public static Quest klasseQuest(ServerPlayer p) {
        String klasse = Spelers.data(p).klasse;
        if (klasse == null || klasse.isEmpty()) return null;
        for (Quest q : Quests.alle().values()) {
            if (q.soort() != Quest.Soort.KLASSE) continue;
            if (!klasse.equals(q.klasse())) continue;
            // The first match in the iteration order of Quests.alle() wins.
            if (Questlog.actief(p, q.id()) || Questlog.beschikbaar(p, q)) return q;
        }
        return null;
    }

    /** Of de quest-id bij een klasse-spoor hoort. */
    public static boolean isKlasse(String quest) {
        return quest.startsWith("adv") || quest.startsWith("z2_adv");
    }

    private static NpcPayloads.VolgRegel regel(QuestStap s) {
        return new NpcPayloads.VolgRegel(
            s.quest(), s.hoofd(), s.titel(), s.wat(), s.waar(),
            Optional.ofNullable(s.extra()), Optional.ofNullable(s.doel()));
    }

    // --- cache + sync ---

    static void stuur(ServerPlayer p, boolean altijd) {
        NpcPayloads.Volg v = bouw(p);
        // Sending is forced when altijd is set. Otherwise the new gids is compared with the last
        // one sent, and the cache is updated before sending. After vergeet there is no cached
        // entry, so the next call sends.
        if (altijd || !v.equals(LAATST.get(p.getUUID()))) {
            LAATST.put(p.getUUID(), v);
            NpcPayloads.stuur(p, v);
        }
    }

    /** De gepinde quest-id, of leeg. */
    public static String pin(ServerPlayer p) {
        return Questlog.data(p).getStringOr("volg_pin", "");
    }

    static void keuze(ServerPlayer p, NpcPayloads.VolgKeuze k) {
        switch (k.soort()) {
            case 0 -> {
                // Zelfde quest opnieuw of onbekende quest = pin weg.
                Quest q = Quests.van(k.quest());
                // Choosing the quest that is already pinned unpins it, so the same choice toggles.
                // An unknown id also clears the pin.
                if (q != null && !pin(p).equals(k.quest()))
                    Questlog.data(p).putString("volg_pin", q.id());
                else Questlog.data(p).remove("volg_pin");
            }
            case 1 -> Questlog.zetVlag(p, "volg_uit", !Questlog.vlag(p, "volg_uit"));
            case 2 -> {
                boolean uit = !Questlog.vlag(p, "straal_uit");
                Questlog.zetVlag(p, "straal_uit", uit);
                p.sendOverlayMessage(Component.translatable(uit
                        ? "vadsrijk.npc.volg.straal_uit" : "vadsrijk.npc.volg.straal_aan")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            default -> {}
        }
        // HUD en log direct verversen.
        stuur(p, true);
        if (Vadsrijk.in(p))
            NpcPayloads.stuur(p, new NpcPayloads.Log(NpcLog.bouw(p), false));
    }

    /**
     * Na een afgeronde hoofdlijn-quest de volgende hoofdlijn-stap in de chat
     * melden en de HUD verversen; bij "bam" en "cliffhanger" alleen verversen.
     */
    static void meldVolgende(ServerPlayer p, Quest klaar) {
        if (!klaar.hoofd()) return;
        // These two endings get no chat line, only the refresh.
        if (klaar.actieKlaar().equals("bam") || klaar.actieKlaar().equals("cliffhanger")) {
            stuur(p, true);
            return;
        }
        QuestStap s = QuestStap.hoofdlijn(p);
        if (s != null) p.sendSystemMessage(s.regel().copy().withStyle(ChatFormatting.GOLD));
        stuur(p, true);
    }

    /** De laatst gezonden gids voor deze speler, of {@code null}. */
    @Nullable
    static NpcPayloads.Volg laatst(UUID id) {
        return LAATST.get(id);
    }

    /**
     * Entries leave LAATST only through this method.
     */
    static void vergeet(UUID id) { LAATST.remove(id); }
}
