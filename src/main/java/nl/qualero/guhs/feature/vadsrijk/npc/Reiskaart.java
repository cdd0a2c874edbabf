/*
 * Builds the travel-map panel for a player on the server and handles the place the player then
 * picks on it. `open` stores the game time in `OPEN_SINDS` and sends the result of `bouw`. `bouw`
 * runs `plek` for each id in `PLEKKEN` and adds the current zone from `hier`, the visible region
 * names and the lit fires. `kies` later takes that stored time back out, works out the chosen
 * place again with `plek`, and only starts a flight when its state is `OPEN`. So a choice only
 * counts after a recent `open`.
 */
package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtVerhaal;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.Luchtschepen;
import nl.qualero.guhs.feature.vadsrijk.piep.leven.PpGebied;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.zone3.npc.Z3NpcApi;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3Reizen;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone4.verhaal.Z4Verhaal;
import nl.qualero.guhs.feature.vadsrijk.zone4.verhaal.Z4VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone5.verhaal.Z5Verhaal;
import nl.qualero.guhs.feature.vadsrijk.zone5.verhaal.Z5VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone6.verhaal.Z6Verhaal;
import nl.qualero.guhs.feature.vadsrijk.zone6.verhaal.Z6VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone7.verhaal.Z7Verhaal;
import nl.qualero.guhs.feature.vadsrijk.zone7.verhaal.Z7VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone8.verhaal.Z8Reizen;
import nl.qualero.guhs.feature.vadsrijk.zone8.verhaal.Z8VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone9.verhaal.Z9Reizen;
import nl.qualero.guhs.feature.vadsrijk.zone9.verhaal.Z9VerhaalPlekken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;

/** Server-kant van de reiskaart: wat mag de speler zien, wordt er gevlogen naar een gekozen plek. */
public final class Reiskaart {

    private Reiskaart() {}

    /** Alle NPC-plekken (0 = Knuffelkamp, 9 = Opengeslagen Boek). */
    public static final List<String> PLEKKEN = List.of(
        "knuffelkamp", "zwamzoet", "kandijkom", "schemerwortel", "lampionkust",
        "hoogvads", "zijdeland", "vadswatt", "ridderrijk", "opengeslagen_boek");

    /** Hoe een plek nu oogt in het paneel. */
    public static final int OPEN = 0;       // bereikbaar: er kan heen gevlogen worden
    public static final int HIER = 1;       // bereikbaar, en je staat er nu
    public static final int ONBEKEND = 2;   // nog vergrendeld door een quest-stap
    public static final int TEASER = 3;     // zone nog niet open

    /** Hoeveel game-ticks een geopende kaart geldig blijft voor een keuze. */
    static final long GELDIG = 3600L;

    /**
     * Maps a player's UUID to the game time their map was last opened. `kies` removes the entry on
     * every call, so each opening allows at most one choice.
     */
    private static final Map<UUID, Long> OPEN_SINDS = new ConcurrentHashMap<>();

    /** De zone waar de speler nu in staat ("" buiten Vadsrijk). */
    public static String hier(ServerPlayer p) {
        // The order of the checks matters: a position that matches several zone tests takes the
        // first hit. Zone 3's test uses only x and z. Anything inside Vadsrijk that matches
        // nothing else falls back to "kandijkom", "knuffelkamp" or finally "zwamzoet".
        if (!Vadsrijk.in(p)) return "";
        if (Z5VerhaalPlekken.zone5(p.getX(), p.getY(), p.getZ())) return "hoogvads";
        if (Z6VerhaalPlekken.zone6(p.getX(), p.getY(), p.getZ())) return "zijdeland";
        if (Z7VerhaalPlekken.zone7(p.getX(), p.getY(), p.getZ())) return "vadswatt";
        if (Z8VerhaalPlekken.zone8(p.getX(), p.getY(), p.getZ())) return "ridderrijk";
        if (Z9VerhaalPlekken.zone9(p.getX(), p.getY(), p.getZ())) return "opengeslagen_boek";
        if (Z4VerhaalPlekken.zone4(p.getX(), p.getY(), p.getZ())) return "lampionkust";
        if (Z3WereldPlekken.inZone3(p.getX(), p.getZ())) return "schemerwortel";
        return QuestStap.zone2(p.getX(), p.getZ()) ? "kandijkom"
             : QuestStap.eiland(p.getX(), p.getZ()) ? "knuffelkamp" : "zwamzoet";
    }

    /**
     * The checks run from most to least blocking. A zone-gate slot from `ZonePoort` wins first,
     * then the per-zone visibility checks, then a quest lock; only after all of these is the place
     * reachable. For a requirement gate, the counts are taken for the zone before the place's
     * zone, never below 1. For example, a place in zone 4 is checked against zone 3.
     */
    public static NpcPayloads.ReisPlek plek(ServerPlayer p, String id) {
        String poort = ZonePoort.reisSlot(p, id);
        if (poort != null) {
            if (ZonePoort.isEis(poort)) {
                int z = ZonePoort.plekZone(id);
                int[] amb = AmbachtVerhaal.telling(p, Math.max(1, z - 1));
                // The missing-crafts variant is only chosen when the story of the previous zone is
                // done. The number sent is the shortfall, so counts {3, 5} show 2.
                if (amb[0] < amb[1] && ZonePoort.verhaalKlaar(p, Math.max(1, z - 1))) {
                    return new NpcPayloads.ReisPlek(id, TEASER, "vadsrijk.zonepoort.eis.kaart_ambacht", amb[1] - amb[0]);
                }
                return new NpcPayloads.ReisPlek(id, TEASER,
                    ZonePoort.verhaalKlaar(p, Math.max(1, z - 1)) ? "vadsrijk.zonepoort.eis.kaart"
                        : "vadsrijk.zonepoort.eis.kaart_verhaal", ZonePoort.boekProcent(p, Math.max(1, z - 1)));
            }
            return new NpcPayloads.ReisPlek(id, TEASER, "vadsrijk.zonepoort.kaart", 0);
        }
        // Unlike the gates for zones 5 to 9, the gates for schemerwortel and lampionkust also lift
        // when the player's own `bereikt` flag for that zone is set.
        if (id.equals("schemerwortel") && !Z3Reizen.zone2Klaar(p) && !Z3Reizen.bereikt(p)) {
            return new NpcPayloads.ReisPlek(id, TEASER, "vadsrijk.npc.reiskaart.binnenkort", 0);
        }
        if (id.equals("zijdeland") && !Z6Verhaal.magZien(p)) {
            return new NpcPayloads.ReisPlek(id, TEASER, "vadsrijk.npc.reiskaart.binnenkort", 0);
        }
        if (id.equals("vadswatt") && !Z7Verhaal.magZien(p)) {
            return new NpcPayloads.ReisPlek(id, TEASER, "vadsrijk.npc.reiskaart.binnenkort", 0);
        }
        if (id.equals("ridderrijk") && !Z8Reizen.magZien(p)) {
            return new NpcPayloads.ReisPlek(id, TEASER, "vadsrijk.npc.reiskaart.binnenkort", 0);
        }
        if (id.equals("opengeslagen_boek") && !Z9Reizen.magZien(p)) {
            return new NpcPayloads.ReisPlek(id, TEASER, "vadsrijk.npc.reiskaart.binnenkort", 0);
        }
        if (id.equals("hoogvads") && !Z5Verhaal.magZien(p)) {
            return new NpcPayloads.ReisPlek(id, TEASER, "vadsrijk.npc.reiskaart.binnenkort", 0);
        }
        if (id.equals("lampionkust") && !Z3NpcApi.zone3Klaar(p) && !Z4Verhaal.bereikt(p)) {
            return new NpcPayloads.ReisPlek(id, TEASER, "vadsrijk.npc.reiskaart.binnenkort", 0);
        }
        // The player's level goes in the number field of a locked place. `kies` looks the same
        // slot up again to build its message.
        String slot = QuestMotor.reisSlot(p, id);
        // Vergrendeld door een quest-stap: de korte uitleg van dat slot gaat mee.
        if (slot != null) return new NpcPayloads.ReisPlek(id, ONBEKEND, slot + ".kort", Spelers.level(p));
        // Only reachable places get here. The empty key and 0 carry no extra text.
        return new NpcPayloads.ReisPlek(id, id.equals(hier(p)) ? HIER : OPEN, "", 0);
    }

    /**
     * Keeps the order of `PLEKKEN`. Zones 8 and 9 are left out completely when the server has them
     * closed, instead of showing as `TEASER` like the other locked places.
     */
    public static NpcPayloads.Reiskaart bouw(ServerPlayer p) {
        List<NpcPayloads.ReisPlek> l = new ArrayList<>();
        for (String id : PLEKKEN) {
            // zones die op deze server dicht zijn komen niet op de kaart
            if (id.equals("ridderrijk") && ZonePoort.serverDicht(p, 8)) continue;
            if (id.equals("opengeslagen_boek") && ZonePoort.serverDicht(p, 9)) continue;
            l.add(plek(p, id));
        }
        // Besides the places, the payload carries the current zone id, the player's block x and z,
        // and the name and fire lists.
        return new NpcPayloads.Reiskaart(hier(p), l, p.getBlockX(), p.getBlockZ(), namen(p), vuren(p));
    }

    /** Mag deze speler deze zone op de kaart zien? Zone 0 en lager altijd. */
    public static boolean zoneZichtbaar(ServerPlayer p, int zone) {
        // Zone numbers of 0 or below skip the `ZonePoort` check, so fires at such positions always
        // show.
        return zone <= 0 || !ZonePoort.dicht(p, zone);
    }

    /** Zichtbare gebiedsnamen voor het paneel. */
    public static List<NpcPayloads.ReisNaam> namen(ServerPlayer p) {
        List<NpcPayloads.ReisNaam> l = new ArrayList<>();
        // Visibility is worked out once for zones 0 to 9. Names with any other zone number are
        // skipped by the range check, which is why `PARADIJS` (zone 99) is added on its own below.
        boolean[] zicht = new boolean[10];
        for (int z = 0; z < zicht.length; z++) zicht[z] = zoneZichtbaar(p, z);
        for (ReiskaartIndeling.Naam n : ReiskaartIndeling.NAMEN) {
            if (n.zone() < 0 || n.zone() >= zicht.length || !zicht[n.zone()]) continue;
            l.add(new NpcPayloads.ReisNaam(n.gebied(), n.zone(), n.x(), n.z()));
        }
        // Piep's paradijs alleen als de speler het gevonden heeft.
        if (PpGebied.gevonden(p)) {
            var n = ReiskaartIndeling.PARADIJS;
            l.add(new NpcPayloads.ReisNaam(n.gebied(), n.zone(), n.x(), n.z()));
        }
        return l;
    }

    /** De vuren die de speler heeft aangestoken, plus het checkpoint als dat niet al bij een vuur
     *  ligt. Alleen vuren in zichtbare zones, en hoogstens 1000 stuks. */
    public static List<NpcPayloads.ReisVuur> vuren(ServerPlayer p) {
        // Copied into a new list, so adding the checkpoint does not touch the list that
        // `Voltooiing` returned.
        List<BlockPos> alle = new ArrayList<>(Voltooiing.vuren(p));
        BlockPos cp = Spelers.data(p).checkpoint;
        // A squared distance of 9 means within 3 blocks. A fire at (10,64,10) and a checkpoint at
        // (12,64,11) give 4+0+1=5, so the checkpoint is not added a second time.
        if (cp != null && alle.stream().noneMatch(b -> b.distSqr(cp) <= 9)) alle.add(cp);
        List<NpcPayloads.ReisVuur> l = new ArrayList<>();
        for (BlockPos b : alle) {
            // The zone is sampled at the centre of the block.
            int zone = ZonePoort.zoneOp(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
            // The cap counts only added entries. Fires past 1000 are dropped without notice.
            if (zoneZichtbaar(p, zone) && l.size() < 1000) {
                l.add(new NpcPayloads.ReisVuur(b.getX(), b.getZ(), zone));
            }
        }
        return l;
    }

    /** Open het kaartscherm. */
    public static void open(ServerPlayer p) {
        // The time must be stored before sending, because `kies` ignores any choice that has no
        // stored time.
        OPEN_SINDS.put(p.getUUID(), p.level().getGameTime());
        NpcPayloads.stuur(p, bouw(p));
    }

    /** Verwerkt de keuze op een kort geleden geopende kaart: open plekken worden een vlucht,
     *  vergrendelde plekken geven een melding. */
    static void kies(ServerPlayer p, String id) {
        // The entry is removed before any check, so even a rejected choice uses up the opening.
        // `GELDIG` is 3600 ticks, three minutes at 20 ticks per second.
        Long sinds = OPEN_SINDS.remove(p.getUUID());
        if (sinds == null || p.level().getGameTime() - sinds > GELDIG) return;
        // Outside Vadsrijk, choices only go through while `QuestMotor.VLIEG_TEST` is set.
        if (!Vadsrijk.in(p) && QuestMotor.VLIEG_TEST == null) return;
        // Ids not in `PLEKKEN` become null and are ignored. The state is worked out again now, so
        // a place that became locked after the map was opened does not fly.
        NpcPayloads.ReisPlek pl = PLEKKEN.contains(id) ? plek(p, id) : null;
        if (pl == null || pl.staat() != OPEN) {
            // Only quest-locked places get a message. `TEASER` places, the current place (`HIER`)
            // and unknown ids do nothing.
            if (pl != null && pl.staat() == ONBEKEND) {
                String s = QuestMotor.reisSlot(p, id);
                p.sendOverlayMessage(Component.translatable(ZonePoort.sleutel(s), ZonePoort.args(p, s))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            return;
        }
        // `Luchtschepen.luxe` can stop the flight. It is told whether the test flag is set.
        if (!Luchtschepen.luxe(p, id, QuestMotor.VLIEG_TEST != null)) return;
        QuestMotor.vliegNaar(p, "kaart", id);
        return;
    }

    // --- Testhaken -----------------------------------------------------------

    public static void kiesVoorTest(ServerPlayer p, String id) {
        // Goes through the same expiry and state checks as a real choice, so `open` must have been
        // called first.
        kies(p, id);
    }
    /**
     * Null when the map was never opened or its choice has already been used.
     */
    @Nullable static Long openSinds(UUID id) { return OPEN_SINDS.get(id); }
    static void vergeet(UUID id) { OPEN_SINDS.remove(id); }
}
