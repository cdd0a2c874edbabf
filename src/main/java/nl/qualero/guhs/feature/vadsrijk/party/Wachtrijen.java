package nl.qualero.guhs.feature.vadsrijk.party;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.zone6.raid.Z6Raid;
import nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7Raid;
import nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7RaidPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone7.wereld.Z7WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone8.raid.Z8Raid;
import nl.qualero.guhs.feature.vadsrijk.zone8.raid.Z8RaidPlekken;

/**
 * De wachtrijen van Vadsrijk: dungeons via {@link #DUNGEON}, raids per zone (z6, z7, z8).
 * Alleen de leider (of een solospeler) zet de groep in een rij.
 */
public final class Wachtrijen {

    /**
     * Only static members.
     */
    private Wachtrijen() {}

    /**
     * De dungeonwachtrij. Zolang die ontbreekt meldt {@link #dungeon(ServerPlayer, String)}
     * dat er geen dungeons zijn.
     */
    @Nullable
    public static DungeonWachtrij DUNGEON;

    /** In tests tellen alle partyleden mee, ook buiten Vadsrijk. */
    public static boolean TEST;

    /** De groep die meegaat: solo alleen p; als leider p en zijn leden in Vadsrijk; anders leeg. */
    public static List<ServerPlayer> groep(ServerPlayer p) {
        // A fresh list per call. An empty result means p is a member but not the leader.
        List<ServerPlayer> uit = new ArrayList<>();
        Partijen.Party party = Partijen.party(p);
        if (party == null) {
            uit.add(p);
            return uit; // solo
        }
        // Callers treat the empty list as "niet_leider".
        if (!party.leider.equals(p.getUUID())) return uit; // niet de leider: leeg
        uit.add(p);
        for (ServerPlayer l : Partijen.leden(p)) {
            // p is added first and skipped here, so he appears once. Outside tests, members
            // outside Vadsrijk stay behind.
            if (l != p && (TEST || Vadsrijk.in(l))) uit.add(l);
        }
        return uit;
    }

    /** Zet de groep van p in de dungeonrij; null als het lukt, anders de reden. */
    @Nullable
    public static Component dungeon(ServerPlayer p, String dungeon) {
        // Checked before groep, so a missing dungeon queue is reported even to non-leaders.
        if (DUNGEON == null) return Component.translatable("vadsrijk.party.rij.geen_dungeons");
        List<ServerPlayer> wie = groep(p);
        if (wie.isEmpty()) return Component.translatable("vadsrijk.kern.party.niet_leider");
        return DUNGEON.partyInRij(p, wie, dungeon);
    }

    /** De raid van de zone waar p staat. */
    @Nullable
    public static Component raid(ServerPlayer p) {
        // "" is not in RAIDS, so welk chooses by position.
        return raid(p, "");
    }

    /** Zet de groep van p in de rij van {@link #welk welke} raid; null als het lukt, anders de reden. */
    @Nullable
    public static Component raid(ServerPlayer p, String welke) {
        List<ServerPlayer> wie = groep(p);
        if (wie.isEmpty()) return Component.translatable("vadsrijk.kern.party.niet_leider");
        // Anything welk does not map to z8 or z7 goes to the z6 raid.
        String r = switch (welk(p, welke)) {
            case "z8" -> Z8Raid.partyInRij(wie);
            case "z7" -> Z7Raid.partyInRij(wie);
            default -> Z6Raid.partyInRij(wie);
        };
        // The raid classes return a translation key on failure, or null on success.
        return r == null ? null : Component.translatable(r);
    }

    /** De bekende raids. */
    public static final List<String> RAIDS = List.of("z6", "z7", "z8");

    /** Een bekende raid wint; anders beslist de plek van p. */
    public static String welk(ServerPlayer p, String welke) {
        // A known raid name wins over position. Any other string, including "", falls through.
        if (RAIDS.contains(welke)) return welke;
        double x = p.getX(), y = p.getY(), z = p.getZ();
        // z8 is checked first, so a spot that also matches a z7 area goes to z8.
        if (VadsrijkZones.zoneVan(x, y, z) == VadsrijkZones.Zone.Z8
            || VadsrijkZones.inZone9(x, z)
            || Z8RaidPlekken.in(x, y, z)) return "z8";
        if (Z7WereldPlekken.inTegels(x, z)
            || Z7RaidPlekken.inToren(x, y, z)) return "z7";
        // Everywhere else, including outside all zones, gives z6.
        return "z6";
    }
}
