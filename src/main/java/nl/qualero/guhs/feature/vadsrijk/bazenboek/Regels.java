/*
 * Fills the Bazenboek tables with access rules for bosses and raids, keyed by their string ids.
 * Each rule maps a player to a Bazenboek.Toegang: ja with a line of text, nee with a translated
 * reason, or, for some entries, null when nothing blocks the way. The three zone 8 raids also get
 * an entry in PAS_NA, a predicate on the quest-log flag z8_onthuld, next to their normal rule; the
 * static helpers build the texts for the boormeester, the zone 8 raids and quest titles.
 */
package nl.qualero.guhs.feature.vadsrijk.bazenboek;

import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.bazen.opperzwam.Zwamtempel;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldDeuren;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.boor.Boormeester;
import nl.qualero.guhs.feature.vadsrijk.zone2.npc.Z2NpcPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7Raid;
import nl.qualero.guhs.feature.vadsrijk.zone8.raid.Z8Raid;

/// De toegangsregels voor de kaart, bij elkaar op één plek.
final class Regels {

    private Regels() {}

    static void register() {
        // Null when Zwamtempel gives no reason to keep the temple shut; otherwise a nee whose text
        // gets the fixed values 18 and 16 with the player's current level between them as
        // arguments.
        Bazenboek.REGELS.put("opperzwam", (Function<ServerPlayer, Bazenboek.Toegang>) p -> Zwamtempel.waaromDicht(p) == null ? null
                : Bazenboek.Toegang.nee(Component.translatable("vadsrijk.bazenboek.toegang.tempel",
                        18, Spelers.level(p), 16)));

        // Tied to the world door spiegelburcht; while it is locked the reason names the quest
        // z2_hq11_spiegelzucht, by its translated title when that quest is known.
        Bazenboek.REGELS.put("spiegelzucht", (Function<ServerPlayer, Bazenboek.Toegang>) p -> WereldDeuren.ontgrendeld("spiegelburcht", p) ? null
                : Bazenboek.Toegang.nee(Component.translatable("vadsrijk.bazenboek.toegang.spiegelburcht",
                        questNaam("z2_hq11_spiegelzucht"))));

        Bazenboek.REGELS.put("boormeester", (Function<ServerPlayer, Bazenboek.Toegang>) Regels::boormeester);

        // Geheime plekken alleen zolang de quest loopt.
        Bazenboek.REGELS.put("mika_spion", (Function<ServerPlayer, Bazenboek.Toegang>) p -> Bazenboek.alleenTijdensQuest(p, "geheim_spion"));
        Bazenboek.REGELS.put("grauwe_droom", (Function<ServerPlayer, Bazenboek.Toegang>) p -> Bazenboek.alleenTijdensQuest(p, "z5_hq08_wolkwaldroom"));

        // De raids van zone 6 staan altijd open.
        for (String r : new String[]{"z6raid_zandwachter", "z6raid_spiegelvizier", "z6raid_sterrenbeelden", "z6raid_ringeling"})
            Bazenboek.REGELS.put(r, (Function<ServerPlayer, Bazenboek.Toegang>) p -> Bazenboek.Toegang.ja(Component.translatable("vadsrijk.bazenboek.toegang.raid")));
        // Unlike zone 6, these three follow Z7Raid.open per player and show the shared sealed text
        // when closed.
        for (String r : new String[]{"z7raid_posterwand", "z7raid_omroep", "z7raid_wijsneus"})
            Bazenboek.REGELS.put(r, (Function<ServerPlayer, Bazenboek.Toegang>) p -> Z7Raid.open(p)
                    ? Bazenboek.Toegang.ja(Component.translatable("vadsrijk.bazenboek.toegang.raid"))
                    : Bazenboek.Toegang.nee(Component.translatable("vadsrijk.z7raid.toegang.verzegeld")));
        // De drie raids van zone 8 verschijnen pas na de vlag z8_onthuld.
        for (String r : new String[]{"z8raid_stempel", "z8raid_streng", "z8raid_brie"}) {
            // The rule itself only checks Z8Raid.open; when closed, Z8Raid.dichtTekst supplies the
            // translation key for the reason.
            Bazenboek.REGELS.put(r, (Function<ServerPlayer, Bazenboek.Toegang>) Regels::z8raid);
            Bazenboek.PAS_NA.put(r, (Predicate<ServerPlayer>) p -> Questlog.vlag(p, "z8_onthuld"));
        }
    }

    static Bazenboek.Toegang z8raid(ServerPlayer p) {
        return Z8Raid.open(p) ? Bazenboek.Toegang.ja(Component.translatable("vadsrijk.bazenboek.toegang.raid"))
                : Bazenboek.Toegang.nee(Component.translatable(Z8Raid.dichtTekst(p)));
    }

    /// Open zodra de boormeester mag starten; anders staat er hoeveel aanwijzingen je al hebt.
    static Bazenboek.Toegang boormeester(ServerPlayer p) {
        if (Boormeester.MAG_STARTEN.test(p)) {
            return Bazenboek.Toegang.ja(Component.translatable("vadsrijk.bazenboek.toegang.boormeester.wakker"));
        }
        // Collected clues come from the questlog map z2_aanwijzingen and needed ones from the
        // AANWIJZING table; the shown count is capped, so with 5 collected and 3 needed the text
        // gets 3, 3, 3.
        int heb = Questlog.map(p, "z2_aanwijzingen").size();
        int nodig = Z2NpcPlekken.AANWIJZING.size();
        return Bazenboek.Toegang.nee(Component.translatable("vadsrijk.bazenboek.toegang.boormeester.slaapt",
                nodig, Math.min(heb, nodig), nodig));
    }

    static Component questNaam(String quest) {
        Quest q = Quests.van(quest);
        // Falls back to the raw quest id as literal text when Quests.van finds no quest, so the
        // message always has a name in it.
        return q == null ? Component.literal(quest) : Component.translatable(q.titelKey());
    }
}
