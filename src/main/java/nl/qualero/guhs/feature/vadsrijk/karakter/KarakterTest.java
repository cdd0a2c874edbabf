/*
 * Self-checks for character save handling that return readable result lines instead of throwing,
 * each starting with "OK   " or "FOUT ". migratie writes the player's live data to a save with
 * Karakter.schrijf, strips the account_karakter key, reads it back into a fresh SpelerData and
 * compares the character fields. It then checks the list that migreer creates, that splitting with
 * alleenKarakter and merging with metAccount returns the same tag, and that the character part
 * holds none of the listed account keys. herschik builds version-1 lists in memory with v1 and
 * checks how Karakter.herschik reorders slots, moves the active index, keeps storage keys and
 * archives duplicates.
 */
package nl.qualero.guhs.feature.vadsrijk.karakter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;

final class KarakterTest {

    private KarakterTest() {}

    /** Leest een save zónder {@code account_karakter} terug en controleert dat de karakterdata
     *  gelijk blijft; daarna wordt de data opgesplitst en weer samengevoegd. */
    static List<String> migratie(ServerPlayer speler) {
        List<String> regels = new ArrayList<>();
        SpelerData spelerData = Spelers.data(speler);
        // The full save of the live data is the reference that every later comparison uses.
        CompoundTag vol = Karakter.schrijf(speler, spelerData);

        // Een oude save zonder die sleutel.
        CompoundTag oud = vol.copy();
        // Because oud and its extra compound are both copies, removing the key leaves vol intact
        // for the split/merge check below.
        CompoundTag extra = oud.getCompoundOrEmpty("extra").copy();
        extra.remove("account_karakter");
        oud.put("extra", extra);

        // A fresh SpelerData ensures that every value compared afterwards came from reading oud.
        SpelerData nieuwData = new SpelerData();
        Karakter.lees(speler, nieuwData, oud);

        // Karakterdelen moeten gelijk zijn.
        regels.add(check(nieuwData.level() == spelerData.level(), "generiek level " + nieuwData.level() + " = " + spelerData.level()));
        regels.add(check(nieuwData.xp.equals(spelerData.xp), "klasse-xp gelijk " + nieuwData.xp));
        regels.add(check(nieuwData.munten == spelerData.munten, "Vadsmunten " + nieuwData.munten + " = " + spelerData.munten));
        // Inventories are compared by size only, not by their contents.
        regels.add(check(nieuwData.rijkInventaris.size() == spelerData.rijkInventaris.size()
                        && nieuwData.opgeborgen.size() == spelerData.opgeborgen.size(),
                "inventarissen " + nieuwData.rijkInventaris.size() + "/" + nieuwData.opgeborgen.size()));
        regels.add(check(nieuwData.extra("npc").equals(spelerData.extra("npc")), "quests (extra npc) gelijk"));
        regels.add(check(nieuwData.boom.equals(spelerData.boom), "skillbomen gelijk"));

        // Een nieuwe lijst via migreer: slot 0 actief, de rest leeg.
        CompoundTag lijst = Karakter.migreer(speler.getGameProfile().name());
        // Only s0 and s1 are checked; s2 being absent is not tested.
        regels.add(check(lijst.getIntOr("actief", -1) == 0 && lijst.contains("s0") && !lijst.contains("s1")
                        && Modus.vanSlot(0) == Modus.NORMAAL,
                "lijst: slot 0 (links, Normaal) actief, rest leeg"));

        // Splitsen + samenvoegen = origineel.
        CompoundTag terug = Karakter.metAccount(Karakter.alleenKarakter(vol), vol);
        // equals compares the whole tag tree, so any key lost or changed by the split fails this
        // line.
        regels.add(check(terug.equals(vol), "splitsen in karakter + account en weer samenvoegen geeft hetzelfde"));

        // Het karakterdeel mag geen accountdata bevatten.
        CompoundTag kar = Karakter.alleenKarakter(vol);
        // Each of the five listed keys must be missing from the character part; a missing extra or
        // economie compound counts as empty.
        boolean schoon = !kar.contains("opgeborgen") && !kar.contains("tips")
                && !kar.getCompoundOrEmpty("extra").contains("account_karakter")
                && !kar.getCompoundOrEmpty("extra").contains("huisdieren")
                && !kar.getCompoundOrEmpty("extra").getCompoundOrEmpty("economie").contains("rijdieren");
        regels.add(check(schoon, "het karakterdeel bevat geen accountdata"));
        return regels;
    }

    /** Lijsten van versie 1 worden herschikt naar de vaste volgorde per modus, inclusief het
     *  actieve slot en de opslag-sleutels. */
    static List<String> herschik() {
        List<String> regels = new ArrayList<>();
        // A) Normaal, Eenvads, Knuffel; de actieve Eenvads verhuist naar rechts.
        CompoundTag lijst = new CompoundTag();
        // Case A: the active slot 1 is Bram, created without data.
        lijst.putInt("actief", 1);
        lijst.putInt("versie", 1);
        lijst.put("s0", v1("Anna", "normaal", false, true));
        lijst.put("s1", v1("Bram", "eenvads", false, false));
        lijst.put("s2", v1("Cor", "knuffel", false, true));
        Karakter.herschik(lijst);
        // Expected: Anna stays at 0, Cor moves from 2 to 1, Bram from 1 to 2, and actief follows
        // Bram from 1 to 2.
        regels.add(check(lijst.getIntOr("versie", 0) == 2, "versie " + lijst.getIntOr("versie", 0)));
        regels.add(check(naam(lijst, 0).equals("Anna") && naam(lijst, 1).equals("Cor") && naam(lijst, 2).equals("Bram"),
                "A: Normaal links, Knuffel midden, Eenvads rechts"));
        regels.add(check(lijst.getIntOr("actief", -1) == 2, "A: de actieve (Eenvads) is nu slot 2"));
        // The new s1 is Cor, so it must still hold the data compound that v1 gave it.
        regels.add(check(lijst.getCompoundOrEmpty("s1").contains("data")
                        && lijst.getCompoundOrEmpty("s1").getStringOr("opslag", "").equals("3"),
                "A: Cor houdt zijn data en zijn knapzak-sleutel (3)"));
        regels.add(check(lijst.getCompoundOrEmpty("s2").getStringOr("opslag", "").equals("2"), "A: Bram houdt knapzak-sleutel 2"));

        // B) twee Normaals: de actieve blijft links, de andere gaat met zijn data naar het archief.
        lijst = new CompoundTag();
        // Unlike case A, no versie key is put in this list.
        lijst.putInt("actief", 2);
        lijst.put("s0", v1("Dirk", "normaal", false, true));
        lijst.put("s1", v1("Eva", "knuffel", false, true));
        lijst.put("s2", v1("Fien", "normaal", false, false));
        Karakter.herschik(lijst);
        // Fien was active at index 2 and must end at 0 with actief 0; Dirk, the other Normaal,
        // leaves the slots for the archive.
        regels.add(check(naam(lijst, 0).equals("Fien") && lijst.getIntOr("actief", -1) == 0,
                "B: de actieve Normaal krijgt links en blijft actief"));
        regels.add(check(naam(lijst, 1).equals("Eva") && !lijst.contains("s2"), "B: Knuffel midden, rechts leeg"));
        ListTag archief = lijst.getListOrEmpty("archief");
        regels.add(check(archief.size() == 1 && archief.getCompoundOrEmpty(0).getStringOr("naam", "").equals("Dirk")
                        && archief.getCompoundOrEmpty(0).contains("data"),
                "B: de tweede Normaal gaat met al zijn data naar het archief"));

        // C) een gepensioneerde gaat rechts, de Normaal blijft links, zonder archief.
        lijst = new CompoundTag();
        lijst.putInt("actief", 0);
        // Gijs is active at 0 and has no data compound; slot 2 starts empty.
        lijst.put("s0", v1("Gijs", "normaal", false, false)); // zonder data
        // With pensioen true, v1 sets begin to "eenvads" while modus stays "normaal"; the check
        // expects this slot to move to 2.
        lijst.put("s1", v1("Held", "normaal", true, true)); // gepensioneerde Eenvads
        Karakter.herschik(lijst);
        regels.add(check(naam(lijst, 0).equals("Gijs") && naam(lijst, 2).equals("Held")
                        && lijst.getCompoundOrEmpty("s2").getBooleanOr("pensioen", false) && !lijst.contains("archief"),
                "C: de gepensioneerde Eenvads staat rechts als beeld, de Normaal links"));

        // D) een nieuwe lijst is meteen versie 2, met links de Normaal.
        CompoundTag v2 = Karakter.migreer("Speler");
        CompoundTag kopie = v2.copy();
        regels.add(check(v2.getIntOr("versie", 0) == 2 && v2.equals(kopie) && naam(v2, 0).equals("Speler"),
                "D: nieuwe lijst = v2, links Normaal"));
        return regels;
    }

    /** Een slot zoals in een lijst van versie 1. */
    private static CompoundTag v1(String naam, String modus, boolean pensioen, boolean data) {
        CompoundTag slot = new CompoundTag();
        slot.putString("naam", naam);
        slot.putString("modus", modus);
        // begin becomes "eenvads" for a retired character and equals the mode otherwise.
        slot.putString("begin", pensioen ? "eenvads" : modus);
        if (pensioen) {
            slot.putBoolean("pensioen", true);
        }
        if (data) {
            // Test data holds only a munten value of 5, enough to tell slots with data from slots
            // without.
            CompoundTag munten = new CompoundTag();
            munten.putLong("munten", 5L);
            slot.put("data", munten);
        }
        return slot;
    }

    private static String naam(CompoundTag lijst, int slot) {
        // A missing slot or name yields "-", so name comparisons fail rather than throw.
        return lijst.getCompoundOrEmpty("s" + slot).getStringOr("naam", "-");
    }

    private static String check(boolean ok, String wat) {
        // Both prefixes are five characters wide, so the messages line up in the output.
        return (ok ? "OK   " : "FOUT ") + wat;
    }
}
