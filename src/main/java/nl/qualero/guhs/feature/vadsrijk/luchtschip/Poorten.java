package nl.qualero.guhs.feature.vadsrijk.luchtschip;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3Reizen;
import nl.qualero.guhs.feature.vadsrijk.zone4.verhaal.Z4Verhaal;
import nl.qualero.guhs.feature.vadsrijk.zone5.verhaal.Z5Verhaal;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;

/**
 * De vaartpoorten: verhaal (welke quest eerst af moet) en level-eis per lijn,
 * plus de meldingen als een lijn dicht is.
 */
public final class Poorten {

    private Poorten() {}

    /** Wat een lijn vraagt: de quest die af moet, het minimale level en de verhaal-check. */
    public record Poort(String naQuest, int minLevel,
                        Predicate<ServerPlayer> verhaalKlaar) {}

    /** Per lijn-id de poort van die lijn. */
    public static final Map<String, Poort> POORTEN = new HashMap<>();
    static {
        // Each story check also passes when the follow-up quest has a non-zero status or the next
        // zone was reached. This lets players who are already past the gate through.
        POORTEN.put("kamp_z1", new Poort("hq05_klodderreus", 0,
                p -> Questlog.klaar(p, "hq05_klodderreus")
                        || Questlog.status(p, "hq06_zwamzoet") != 0));
        POORTEN.put("z1_z2", new Poort("hq12_schaduw", 20,
                p -> NpcApi.zone1Klaar(p)
                        || Questlog.status(p, "z2_hq01_splinterpieken") != 0));
        POORTEN.put("z2_z3", new Poort("z2_hq12_hartsplinter", 30,
                p -> Questlog.vlag(p, "zone2_klaar")
                        || Z3Reizen.bereikt(p)));
        POORTEN.put("z3_z4", new Poort("z3_hq14_vahoegnir", 50,
                // zone 3 klaar, of de speler heeft zone 4 al bereikt
                p -> Questlog.vlag(p, "zone3_klaar")
                        || Z4Verhaal.bereikt(p)));
        // Key is the line id. A line with no entry here has no story or level gate, and uitleg
        // then shows the slot key as it is.
        POORTEN.put("z4_z5", new Poort("z4_hq07_opstijgpier", 55,
                Z5Verhaal::magZien));
    }

    /**
     * Is een doorvaart nu open? null = open, anders de sleutel van wat de
     * lijn dicht houdt. Creative-spelers en testlijnen mogen altijd.
     */
    @Nullable
    public static String dicht(ServerPlayer p, Lijnen.Lijn l, boolean heen) {
        // Creative players (instabuild) and test lines skip every check.
        if (p.getAbilities().instabuild || l.test()) return null;
        // De zonepoort gaat voor de eigen lijn-poort: heen telt de zone van
        // haven b, terug die van haven a.
        var laatste = (heen ? l.b() : l.a()).zone();
        var poort = ZonePoort.lijnSlot(p, laatste);
        if (poort != null) return poort;
        // A line with no SLOT entry falls back to a function that returns null, meaning open.
        return Luchtschepen.SLOT
                .getOrDefault(l.id(), (BiFunction<ServerPlayer, Boolean, String>) (q, h) -> null)
                .apply(p, heen);
    }

    // ==== dicht: uitleg in chat en een korte regel in de actionbar ====

    private static Component questNaam(String id) {
        var q = Quests.van(id);
        // An unknown quest id is shown raw, still in quotes.
        return Component.literal("\"").append(q != null
                ? Component.translatable(q.titelKey()) : Component.literal(id))
                .append("\"").withStyle(ChatFormatting.YELLOW);
    }

    /** De eerste actieve hoofdquest van de speler, of null. */
    @Nullable
    static Quest huidig(ServerPlayer p) {
        for (var q : Questlog.actieve(p)) {
            // The order follows Questlog.actieve, so "first" depends on that list.
            if (q.soort() == Quest.Soort.HOOFD) return q;
        }
        return null;
    }

    /** Uitgebreide uitleg in chat waarom de lijn dicht is. */
    public static MutableComponent uitleg(ServerPlayer p, Lijnen.Lijn l, String slot) {
        var g = POORTEN.get(l.id());
        var kop = Component.translatable("vadsrijk.luchtschip.dicht.kop", l.letter())
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
        // A zonepoort slot replaces the whole story and level explanation.
        if (ZonePoort.isPoortSlot(slot)) {
            return kop.append(" ")
                    .append(ZonePoort.tekst(p, slot).withStyle(ChatFormatting.WHITE));
        }
        if (g == null) return kop.append(" ")
                .append(Component.translatable(slot, Spelers.level(p))
                        .withStyle(ChatFormatting.WHITE));
        int lv = Spelers.level(p);
        // The story gate is reported before the level gate. Missing level is then only an extra
        // grey note.
        if (!g.verhaalKlaar().test(p)) {
            var m = kop.append(" ")
                    .append(Component.translatable("vadsrijk.luchtschip.dicht.verhaal",
                            questNaam(g.naQuest())).withStyle(ChatFormatting.WHITE));
            var nu = huidig(p);
            if (nu != null) m.append(" ")
                    .append(Component.translatable("vadsrijk.luchtschip.dicht.nu",
                            questNaam(nu.id())).withStyle(ChatFormatting.GRAY));
            if (g.minLevel() > 0 && lv < g.minLevel()) m.append(" ")
                    .append(Component.translatable("vadsrijk.luchtschip.dicht.ook_level",
                            g.minLevel(), lv).withStyle(ChatFormatting.GRAY));
            return m;
        }
        // A minLevel of 0 means there is no level requirement.
        if (g.minLevel() > 0 && lv < g.minLevel())
            return kop.append(" ")
                    .append(Component.translatable("vadsrijk.luchtschip.dicht.level",
                            g.minLevel(), lv).withStyle(ChatFormatting.WHITE));
        return kop.append(" ")
                .append(Component.translatable(slot, lv).withStyle(ChatFormatting.WHITE));
    }

    /** De korte overlay-regel. */
    public static MutableComponent kort(ServerPlayer p, Lijnen.Lijn l) {
        var g = POORTEN.get(l.id());
        // Always checked in the heen direction, whatever way the player is going.
        String poort = dicht(p, l, true);
        if (ZonePoort.isPoortSlot(poort)) {
            String sleutel = ZonePoort.isEis(poort)
                    ? "vadsrijk.zonepoort.eis.kort" : "vadsrijk.zonepoort.kort";
            return Component.translatable(sleutel).withStyle(ChatFormatting.RED);
        }
        if (g != null && !g.verhaalKlaar().test(p)) return Component.translatable(
                "vadsrijk.luchtschip.kort.verhaal", questNaam(g.naQuest()))
                .withStyle(ChatFormatting.RED);
        if (g != null && g.minLevel() > 0 && Spelers.level(p) < g.minLevel())
            return Component.translatable("vadsrijk.luchtschip.kort.level",
                    g.minLevel()).withStyle(ChatFormatting.RED);
        return Component.translatable("vadsrijk.luchtschip.kort.dicht")
                .withStyle(ChatFormatting.RED);
    }

    /**
     * Server tick of the last chat explanation per player. Entries are removed through vergeet.
     */
    private static final Map<UUID, Long> LAATST = new HashMap<>();

    /**
     * Meldt dat de lijn dicht is: de uitleg in chat hooguit eens per 60 ticks,
     * de korte regel altijd als actionbar.
     */
    public static void meld(ServerPlayer p, Lijnen.Lijn l, String slot) {
        long nu = p.level().getServer().getTickCount();
        var vorig = LAATST.get(p.getUUID());
        // The gap must be over 60 ticks: with a previous tick of 100, tick 160 stays silent and
        // 161 sends. A count lower than the stored one also sends, instead of waiting.
        if (vorig == null || nu - vorig > 60 || nu < vorig) {
            LAATST.put(p.getUUID(), nu);
            p.sendSystemMessage(uitleg(p, l, slot));
        }
        // The actionbar line is sent on every call, throttled or not.
        p.sendOverlayMessage(Component.translatable(
                "vadsrijk.luchtschip.pier.kop", l.letter())
                .withStyle(ChatFormatting.GOLD)
                .append(" ").append(kort(p, l)));
    }

    /** Vergeet de laatste meldingstijd van de speler. */
    static void vergeet(ServerPlayer p) {
        LAATST.remove(p.getUUID());
    }
}
