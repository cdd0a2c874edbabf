/*
 * Game tests that drive the character system end to end on a mock player created with
 * GuhMockPlayer. They cover first-touch migration of an old save to slot 0, the v1-to-v2 slot
 * layout, and isolation of per-character progress and inventory across switches. They also check
 * the account-wide parts, fixed modes per slot, retirement into the shared hall, and the
 * first-visit screen and name cleaning. Each test builds its own player state, asserts through
 * Karakter, Karakters, Spelers and KarakterScherm, and usually switches back to slot 0 before
 * succeeding. Shared server state, such as the hall of statues, is cleaned up explicitly.
 */
package nl.qualero.guhs.feature.vadsrijk.karakter;

import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.feature.vadsrijk.economie.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Inventaris;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** De karakters in de wereld: migratie van een bestaande save, het afscheiden van
 *  de personages, het wisselen, en de account-vaste delen die mee mogen reizen. */
public class VadsrijkKarakterGameTests {

    /**
     * Shared batch name, so every test in this class runs in the same GameTest batch.
     */
    private static final String BATCH = "vadsrijk_karakter";

    /** Een bestaande save wordt slot 0 bij de eerste aanraking. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void migratie(GameTestHelper h) {
        // A fresh mock player per test, so no test depends on slots made by another.
        ServerPlayer p = GuhMockPlayer.of(h);
        SpelerData d = Spelers.data(p);
        Spelers.zetLevel(p, 12);
        d.munten = 4321L;
        d.extra("npc").putBoolean("vlag_test", true);
        // Without this entry the next Karakter call finds no character list, which is the
        // condition the migration path is tested under.
        d.extra.remove("account_karakter");                                     // doen alsof er nog nooit een karakter bestond

        // Karakter.slot is the first touch after the list was removed, so the migration is
        // expected to happen here rather than at an explicit call.
        h.assertTrue(Karakter.slot(p) == 0, "an old save is slot 0");
        CompoundTag l = Karakter.lijst(p);
        h.assertTrue(l.getIntOr("actief", -1) == 0
                        && Karakter.bestaat(p, 0) && !Karakter.bestaat(p, 1) && !Karakter.bestaat(p, 2),
                "migrated: slot 0 active, 1 and 2 free");
        // slot 0 = het linker kaartje, Normaal, de naam van de speler, de knapzak-sleutel "1"
        h.assertTrue(Karakter.modus(p) == Modus.NORMAAL
                        && Karakter.naam(p).equals(p.getGameProfile().name())
                        && Karakter.opslagSleutel(p).equals("1"),
                "slot 0 = the left slot, Normaal, named after the player, knapzak key 1");
        // en de bestaande voortgang is onaangeroerd
        h.assertTrue(d.level() == Spelers.level(p) && Spelers.level(p) >= 12
                        && d.munten == 4321L
                        && d.extra("npc").getBooleanOr("vlag_test", false),
                "the data itself is untouched");
        // de sleutel heen en weer
        h.assertTrue(Karakter.sleutel(p).tekst().equals(p.getUUID() + "/0")
                        && Karakter.Sleutel.van(Karakter.sleutel(p).tekst()).equals(Karakter.sleutel(p)),
                "the key");

        // KarakterTest.migratie returns one report string per check; anything not starting with
        // "OK" fails and its text becomes the failure message.
        for (String r : KarakterTest.migratie(p)) h.assertTrue(r.startsWith("OK"), r);
        h.succeed();
    }

    /** Een wissel bewaart wat bij het karakter hoort, en breekt de andere(n) niet. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void slotIsolatie(GameTestHelper h) {
        // Knight A is given distinct values in each per-character store (level, coins, npc and
        // wereld flags, seen scenes, skill tree, inventory) so that each one can be checked for
        // leaking into knight B.
        ServerPlayer p = GuhMockPlayer.of(h);
        SpelerData d = Spelers.data(p);
        Spelers.zetLevel(p, 15);
        d.munten = 500L;
        d.extra("npc").putBoolean("zone1_klaar", true);
        d.extra("wereld").putBoolean("deur_test", true);
        d.gezien.add("npc:opening");
        // computeIfAbsent creates the skill-tree set for this branch only if it is missing, then
        // adds one node, so n.boom.isEmpty() below is a real check on B.
        d.boom.computeIfAbsent("knuffelridder", k -> new LinkedHashSet<>()).add("test_knoop");
        Inventaris.naarRijk(p);                                                 // ridder A zit in zijn Vadsrijk-zak
        // Two golden apples in inventory slot 3 act as A's marker; B must see slot 3 empty and no
        // apples at all.
        p.getInventory().setItem(3, new ItemStack(Items.GOLDEN_APPLE, 2));

        // The finally block moves the player out of the Vadsrijk inventory even when an assertion
        // throws, so the mock player is not left in the Vadsrijk bag.
        try {
            h.assertTrue(Karakters.maak(p, 1, "Tweede Ridder"), "create slot 1");
            // Creating on an occupied slot must return false, which is the duplicate case for
            // maak.
            h.assertTrue(!Karakters.maak(p, 1, "Nog een"), "slot 1 is taken now");

            h.assertTrue(Karakters.wissel(p, 1, true), "switch to slot 1");
            SpelerData n = Spelers.data(p);
            h.assertTrue(Karakter.slot(p) == 1 && Karakter.naam(p).equals("Tweede Ridder"),
                    "slot 1 active");
            // een nieuwe ridder: levelt vanaf 1, geen munten, geen vlaggen, lege zak
            h.assertTrue(n.level() == 1 && n.munten == 0L,
                    "a fresh knight: level 1, no coins (got " + n.level() + ", " + n.munten + ")");
            // Both flag stores are read with a false default, so a missing tag and a false value
            // both count as "not inherited".
            h.assertTrue(!n.extra("npc").getBooleanOr("zone1_klaar", false)
                            && !n.extra("wereld").getBooleanOr("deur_test", false),
                    "no quests or zone flags of knight A");
            h.assertTrue(!n.gezien.contains("npc:opening") && n.boom.isEmpty(),
                    "no story scenes or skill tree of knight A");
            h.assertTrue(n.binnen && p.getInventory().getItem(3).isEmpty()
                            && p.getInventory().countItem(Items.GOLDEN_APPLE) == 0,
                    "knight B has an empty Vadsrijk inventory");

            // B doet zijn dingen, en wordt opgeslagen
            p.getInventory().setItem(5, new ItemStack(Items.CARROT, 7));
            // B starts at 0 coins, so after this gift B holds exactly 77, the value checked in
            // slot 1's saved info after switching away.
            Spelers.geefMunten(p, 77L);
            // A flag set only on B; after switching back it must be absent on A, proving the
            // switch restored A's tag instead of keeping B's.
            n.extra("npc").putBoolean("eigen_b", true);

            // terug naar A: alles is er nog
            h.assertTrue(Karakters.wissel(p, 0, true), "back to slot 0");
            SpelerData a = Spelers.data(p);
            // Level is checked with >= because leveling may add XP beyond the level that was set,
            // while coins are exact.
            h.assertTrue(a.level() >= 15 && a.munten == 500L, "knight A again: level + coins");
            h.assertTrue(a.extra("npc").getBooleanOr("zone1_klaar", false)
                            && !a.extra("npc").getBooleanOr("eigen_b", false)
                            && a.extra("wereld").getBooleanOr("deur_test", false)
                            && a.gezien.contains("npc:opening"),
                    "A's quests/flags back, none of B's");
            h.assertTrue(p.getInventory().countItem(Items.GOLDEN_APPLE) == 2
                            && p.getInventory().countItem(Items.CARROT) == 0,
                    "A's inventory back, without B's carrots");

            // B staat bewaard in zijn slot
            CompoundTag b = Karakter.info(p, 1);
            // Once B is switched away, its slot holds the saved coins (77), a data tag, and no
            // longer the "nieuw" mark of a never-played slot.
            h.assertTrue(b.getLongOr("munten", -1L) == 77L
                            && b.contains("data") && !b.getBooleanOr("nieuw", false),
                    "B is saved in its slot");

            // en B haalt zijn dingen terug
            h.assertTrue(Karakters.wissel(p, 1, true)
                            && p.getInventory().countItem(Items.CARROT) == 7
                            && Spelers.data(p).munten == 77L,
                    "and B again: the carrots + coins are still B's");
            // Ending on slot 0 before the finally block leaves the player on the knight whose
            // inventory naarThuis restores.
            h.assertTrue(Karakters.wissel(p, 0, true), "back to A");
        } finally {
            Inventaris.naarThuis(p);
        }
        h.succeed();
    }

    /** Dieren, rijdieren, titels, account-opslag en tips zijn account-breed. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void accountBreed(GameTestHelper h) {
        ServerPlayer p = GuhMockPlayer.of(h);
        // Pets are reset first so the pet counts start empty regardless of earlier runs on the
        // same server.
        Huisdieren.reset(p);
        h.assertTrue(Huisdieren.geef(p, "galmwolf"), "a pet");
        h.assertTrue(Rijdieren.geef(p, RijdierSoort.PLUIMGUH), "a mount");
        Cosmetica.geefTitel(p, "vr_ridder_van_zwamzoet");
        Karakter.account(p, "bank").putInt("munten_test", 9);
        Spelers.data(p).tips.add("vadsrijk.kern.tip.welkom");
        // Unlike the account stores, this economie key is stored per character; it is the control
        // value that must not travel to slot 2.
        Spelers.data(p).extra("economie").putInt("per_karakter_test", 3);   // dit blijft op het karakter

        h.assertTrue(Karakters.maak(p, 2, "Derde") && Karakters.wissel(p, 2, true),
                "create + switch to slot 2");
        // The active pet is checked as well as ownership, so the current pet selection also
        // carries over.
        h.assertTrue(Huisdieren.heeft(p, "galmwolf") && Huisdieren.actief(p) == Huisdieren.GALMWOLF,
                "pets are account-wide");
        h.assertTrue(Rijdieren.heeft(p, RijdierSoort.PLUIMGUH), "mounts are account-wide");
        h.assertTrue(Cosmetica.heeftTitel(p, "vr_ridder_van_zwamzoet"),
                "titles are account-wide");
        h.assertTrue(Karakter.account(p, "bank").getIntOr("munten_test", 0) == 9,
                "Karakter.account stores are account-wide");
        h.assertTrue(Spelers.data(p).tips.contains("vadsrijk.kern.tip.welkom"),
                "seen tips are account-wide");
        // Slot 2 is a new character, so the per-character key reads as the default 0 rather than
        // A's 3.
        h.assertTrue(Spelers.data(p).extra("economie").getIntOr("per_karakter_test", 0) == 0,
                "other economie keys stay per character");

        // op B een ander dier: het komt mee terug
        Karakter.account(p, "bank").putInt("munten_test", 11);
        h.assertTrue(Huisdieren.geef(p, "koning_klodder"), "a pet on B");
        h.assertTrue(Karakters.wissel(p, 0, true), "back to A");
        h.assertTrue(Karakter.account(p, "bank").getIntOr("munten_test", 0) == 11
                        && Huisdieren.heeft(p, "koning_klodder"),
                "A sees what B changed in the account part");
        // en A's eigen economie is bewaard gebleven
        h.assertTrue(Spelers.data(p).extra("economie").getIntOr("per_karakter_test", 0) == 3,
                "A's own economie key is back");
        // Pets are account-wide, so they would survive into other tests unless removed here.
        Huisdieren.reset(p);
        h.succeed();
    }

    /** De modus is van het slot, bepaalt XP en schade-factor, en is niet te kiezen. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void vasteModi(GameTestHelper h) {
        ServerPlayer p = GuhMockPlayer.of(h);
        // Modes are tied to positions: 0 is Normaal, 1 Knuffel, 2 Eenvads, and slotVan maps names
        // or digits back, with -1 for an unknown name like "x".
        h.assertTrue(Modus.vanSlot(0) == Modus.NORMAAL && Modus.vanSlot(1) == Modus.KNUFFEL
                        && Modus.vanSlot(2) == Modus.EENVADS, "slot -> mode");
        h.assertTrue(Modus.slotVan("knuffel") == 1 && Modus.slotVan("eenvads") == 2
                        && Modus.slotVan("0") == 0 && Modus.slotVan("x") == -1, "names");

        // elk kaartje krijgt de modus van zijn slot
        h.assertTrue(Karakters.maak(p, 1, "Knuf") && Karakters.maak(p, 2, "Held"), "make middle + right");
        h.assertTrue(Karakter.info(p, 1).getStringOr("modus", "").equals("knuffel")
                        && Karakter.info(p, 2).getStringOr("modus", "").equals("eenvads"),
                "each gets its slot's mode");
        // The player is still on slot 0, whose mode stays Normaal even though slots 1 and 2 now
        // exist.
        h.assertTrue(Karakter.modus(p) == Modus.NORMAAL, "the left knight plays Normaal");

        // Knuffelmodus: generieke XP meten
        h.assertTrue(Karakters.wissel(p, 1, true) && Karakter.modus(p) == Modus.KNUFFEL, "middle = Knuffelmodus");
        // Level is reset to 1 before the first measurement so both modes are measured from a
        // comparable starting level.
        Spelers.zetLevel(p, 1);
        long voor = Spelers.data(p).generiekXp;
        // The same 1000 XP is given in each mode and only the growth of generiekXp is compared.
        Spelers.geefXp(p, 1000L, "test", null);
        long knuffel = Spelers.data(p).generiekXp - voor;

        // Eénvads: generieke XP in verhouding tot Knuffel
        h.assertTrue(Karakters.wissel(p, 2, true) && Karakter.modus(p) == Modus.EENVADS, "right = E\u00e9nvads");
        voor = Spelers.data(p).generiekXp;
        Spelers.geefXp(p, 1000L, "test", null);
        long eenvads = Spelers.data(p).generiekXp - voor;
        // The check requires eenvads * 0.9 to equal knuffel * 1.1 within 2 points; for example
        // knuffel 900 gives 990, so eenvads must be about 1100 (1100 * 0.9 = 990). The 2-point
        // slack absorbs rounding of whole XP numbers.
        h.assertTrue(Math.abs(eenvads * 0.9 - knuffel * 1.1) <= 2.0,
                "xp: E\u00e9nvads " + eenvads + " vs Knuffel " + knuffel);

        // Knuffelmodus: de schade-factor is echt gehalveerd
        h.assertTrue(Modus.KNUFFEL.schadeFactor == 0.5 && Modus.NORMAAL.schadeFactor == 1.0,
                "Knuffelmodus: half damage");

        // de modus-knop kan hem niet omzetten
        CompoundTag a = new CompoundTag();
        // A screen action asking for slot 2 to become knuffel, sent while playing slot 2; both the
        // live mode and the saved "modus" must still read eenvads afterwards.
        a.putInt("slot", 2);
        a.putString("modus", "knuffel");
        KarakterScherm.doe(p, "modus", a);
        h.assertTrue(Karakter.modus(p) == Modus.EENVADS
                        && Karakter.info(p, 2).getStringOr("modus", "").equals("eenvads"),
                "the mode can't be changed");
        // Slot 1 already holds "Knuf", so maak refuses it, the same duplicate rule as in
        // slotIsolatie.
        h.assertTrue(!Karakters.maak(p, 1, "Nog een"), "a slot with a knight can't be made again");

        h.assertTrue(Karakters.wissel(p, 0, true), "back to the left knight");
        h.succeed();
    }

    /** Een verslagen ridder krijgt een standbeeld, en het slot kan daarna een nieuwe maken. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void pensioenEnNieuweEenvads(GameTestHelper h) {
        ServerPlayer p = GuhMockPlayer.of(h);
        RustendeRidders hal = RustendeRidders.get(h.getLevel().getServer());
        // The hall is shared by the whole server, so the count before this test is kept and only
        // growth by one is asserted.
        int was = hal.ridders().size();

        // een Eénvads op dienst, met munten op zak
        h.assertTrue(Karakters.maak(p, 2, "Held") && Karakters.wissel(p, 2, true), "an E\u00e9nvads knight, playing");
        Spelers.data(p).munten = 99L;
        // While the Eenvads knight is alive its badge code is "eenvads"; after retiring it becomes
        // "p".
        h.assertTrue(Badges.code(p).equals("eenvads"), "a gold heart while alive");

        // neervallen = met pensioen
        h.assertTrue(Karakters.pensioen(p, "gametest"), "fainting = retiring");
        // Retiring also reports the mode as Normaal, even before the player is moved off slot 2.
        h.assertTrue(Karakter.gepensioneerd(p) && Karakter.modus(p) == Modus.NORMAAL
                        && Badges.code(p).equals("p"),
                "retired: star badge");
        // een standbeeld in de hal, met de naam
        List<RustendeRidders.Ridder> l = hal.ridders();
        // The new statue is expected last in the list and named after the retired knight.
        h.assertTrue(l.size() == was + 1 && l.get(l.size() - 1).naam().equals("Held"),
                "a statue entry in the hall");
        // een rustende kan niet nog een keer met pensioen
        h.assertTrue(!Karakters.pensioen(p, "nog eens"), "a retired knight doesn't retire twice");

        // en daarna wordt er weer gewisseld: naar Normaal
        h.assertTrue(Karakters.naRust(p), "after retiring you are switched away");
        // After naRust the player lands on slot 0 and is no longer marked retired.
        h.assertTrue(Karakter.slot(p) == 0 && !Karakter.gepensioneerd(p),
                "... to the left (Normaal) knight");
        // het rechter slot is niet vrij: er rust daar nog een
        h.assertTrue(Karakter.rust(p, 2) && Karakter.info(p, 2).getLongOr("munten", 0L) == 99L,
                "the right slot keeps him (resting, data kept)");
        // The resting knight keeps the slot (its 99 coins are still in the info) but switching to
        // it is refused.
        h.assertTrue(!Karakters.wissel(p, 2, true), "a resting knight can't be played");

        // een nieuwe Eénvads op hetzelfde slot: lege zak, andere knapzak-sleutel
        String oudeSleutel = Karakter.info(p, 2).getStringOr("opslag", "");
        h.assertTrue(Karakters.maak(p, 2, "Held Twee"), "the right slot makes a new E\u00e9nvads knight");
        CompoundTag nieuw = Karakter.info(p, 2);
        h.assertTrue(nieuw.getStringOr("naam", "").equals("Held Twee")
                        && !nieuw.getBooleanOr("pensioen", false)
                        && nieuw.getBooleanOr("nieuw", false)
                        && !nieuw.getStringOr("opslag", "").equals(oudeSleutel),
                "a fresh knight with his own knapzak key");
        // Making a new knight on a resting slot moves the old entry, data included, into the
        // list's "archief".
        ListTag archief = Karakter.lijst(p).getListOrEmpty("archief");
        h.assertTrue(archief.size() == 1
                        && archief.getCompoundOrEmpty(0).getStringOr("naam", "").equals("Held")
                        && archief.getCompoundOrEmpty(0).contains("data"),
                "the old one is in the archive, with his data");
        h.assertTrue(Karakters.wissel(p, 2, true) && Karakter.modus(p) == Modus.EENVADS
                        && Spelers.data(p).munten == 0L,
                "the new one plays fresh");

        // een pensioen zonder normaal kaartje valt terug op een vers kaartje
        ServerPlayer q = GuhMockPlayer.of(h);
        // A second player whose list is rebuilt, then edited directly in the tag returned by
        // lijst, to reach the case where no Normaal card exists.
        Spelers.data(q).extra.remove("account_karakter");
        CompoundTag lq = Karakter.lijst(q);
        // Removing "s0" and marking "s2" active leaves the Eenvads knight as the only character.
        lq.remove("s0");                                        // er is geen Normaal kaartje
        CompoundTag s2 = new CompoundTag();
        s2.putString("naam", "Eenling");
        s2.putString("modus", "eenvads");
        lq.put("s2", s2);
        lq.putInt("actief", 2);
        h.assertTrue(Karakters.pensioen(q, "gametest") && Karakters.naRust(q),
                "retire the only knight");
        // With nothing on slot 0 to return to, naRust is expected to create a new Normaal knight
        // on slot 0 named after the player's profile.
        h.assertTrue(Karakter.slot(q) == 0
                        && Karakter.naam(q).equals(q.getGameProfile().name())
                        && Karakter.modus(q) == Modus.NORMAAL,
                "a new Normaal knight named after the player");

        // de hal is gedeeld; voor de volgende run gaan de twee standbeelden eruit
        hal.ridders.removeIf(r -> r.speler().equals(p.getUUID()) || r.speler().equals(q.getUUID()));
        hal.setDirty();
        h.succeed();
    }

    /** Een save van v1 wordt v2: elk karakter gaat naar het slot van zijn modus. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void migratieV1(GameTestHelper h) {
        // KarakterTest.herschik runs its own checks of the reordering; each report must start with
        // "OK".
        for (String r : KarakterTest.herschik()) h.assertTrue(r.startsWith("OK"), r);

        ServerPlayer p = GuhMockPlayer.of(h);
        SpelerData d = Spelers.data(p);
        // A value on the live data that the list migration must leave alone, checked at the end.
        d.munten = 321L;
        // een save die nog in v1 is geschreven: een Knuffel-karakter in s0 en het actieve Eénvads-karakter in s1
        CompoundTag v1 = new CompoundTag();
        // The v1 layout stores characters in order of creation, not by mode: a Knuffel knight in
        // s0 and the active Eenvads knight in s1, with version 1.
        v1.putInt("actief", 1);
        v1.putInt("versie", 1);
        CompoundTag s0 = new CompoundTag();
        s0.putString("naam", "Oud");
        s0.putString("modus", "knuffel");
        s0.put("data", new CompoundTag());
        CompoundTag s1 = new CompoundTag();
        s1.putString("naam", "Actief");
        s1.putString("modus", "eenvads");
        v1.put("s0", s0);
        v1.put("s1", s1);
        d.extra.put("account_karakter", v1);

        // Reading the list triggers the v1-to-v2 rewrite, which moves each character to the slot
        // of its mode.
        CompoundTag l = Karakter.lijst(p);
        h.assertTrue(l.getIntOr("versie", 0) == 2, "migrated to v2");
        h.assertTrue(Karakter.slot(p) == 2 && Karakter.naam(p).equals("Actief")
                        && Karakter.modus(p) == Modus.EENVADS,
                "the active E\u00e9nvads knight is right now");
        // en hij houdt zijn knapzak (sleutel 2 = oud slot 1)
        h.assertTrue(Karakter.opslagSleutel(p).equals("2"), "and keeps his knapzak (key 2 = old slot 1)");
        // The Knuffel knight moves from s0 to slot 1, which leaves slot 0 empty because neither v1
        // knight was Normaal.
        h.assertTrue(Karakter.info(p, 1).getStringOr("naam", "").equals("Oud")
                        && !Karakter.bestaat(p, 0),
                "the Knuffel knight is in the middle, left is free");
        h.assertTrue(d.munten == 321L, "the live data is untouched");
        h.succeed();
    }

    /** Het eerste bezoek: drie kaartjes en de eerste keus. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void eersteKeer(GameTestHelper h) {
        ServerPlayer p = GuhMockPlayer.of(h);
        Spelers.data(p).extra.remove("account_karakter");

        // The screen data for a player with no character list yet; it lists three cards, one per
        // mode slot.
        CompoundTag d = KarakterScherm.data(p);
        ListTag slots = d.getListOrEmpty("slots");
        h.assertTrue(slots.size() == 3, "three cards");
        h.assertTrue(slots.getCompoundOrEmpty(0).getStringOr("modus", "").equals("normaal")
                        && !slots.getCompoundOrEmpty(0).getBooleanOr("leeg", false),
                "left: your own knight, Normaal");
        h.assertTrue(slots.getCompoundOrEmpty(1).getStringOr("modus", "").equals("knuffel")
                        && slots.getCompoundOrEmpty(1).getBooleanOr("leeg", false)
                        && slots.getCompoundOrEmpty(2).getStringOr("modus", "").equals("eenvads")
                        && slots.getCompoundOrEmpty(2).getBooleanOr("leeg", false),
                "middle Knuffelmodus + right E\u00e9nvads: empty, ready to make");
        // de eerste keus mag
        h.assertTrue(d.getBooleanOr("mag", false), "the first choice is allowed (" + d.getStringOr("waarom", "") + ")");

        // en die eerste keus doet exact wat het kaartje belooft
        CompoundTag a = new CompoundTag();
        a.putInt("slot", 1);
        // The padded name tests that the screen action passes the name through the same cleaning,
        // giving "Pluis".
        a.putString("naam", "  Pluis  ");
        a.putBoolean("spelen", true);
        KarakterScherm.doe(p, "maak", a);
        h.assertTrue(Karakter.slot(p) == 1 && Karakter.naam(p).equals("Pluis")
                        && Karakter.modus(p) == Modus.KNUFFEL,
                "Maken en spelen: made + switched (slot " + Karakter.slot(p) + ")");

        // de welkom-tekst is er maar een keer
        KarakterRegistry.welkom(p);
        // The welkom flag in the list records that the welcome text was shown, so it is not shown
        // again.
        h.assertTrue(Karakter.lijst(p).getBooleanOr("welkom", false), "welcome shown once");

        // de aankomst ligt in een stad en niet in een arena
        h.assertTrue(Karakters.waaromNiet(p) == null, "outside the Vadsrijk you may always switch");
        Gebieden.Gebied g = Gebieden.op(Gebieden.AANKOMST);
        h.assertTrue(g != null && g.stad(),
                "the arrival is in a town area (" + (g == null ? "-" : g.id()) + ")");
        // The arrival point must be in a town area and outside every arena; the +0.5 offsets test
        // the centre of the block.
        BlockPos b = Gebieden.AANKOMST;
        h.assertTrue(Arenas.op(b.getX() + 0.5, b.getY(), b.getZ() + 0.5) == null, "no arena at the arrival");

        // Switching back to slot 0 leaves the player on their own Normaal knight for later tests.
        h.assertTrue(Karakters.wissel(p, 0, true), "back");
        h.succeed();
    }

    /** Namen: opgeschoond, begrensd en te hernoemen. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void namen(GameTestHelper h) {
        // schoon trims the ends and collapses inner runs of spaces into one.
        h.assertTrue("Sir Pluis".equals(Karakters.schoon("  Sir   Pluis ")), "spaces cleaned");
        // Input with no usable characters gives null, which maak treats as no name.
        h.assertTrue(Karakters.schoon("<>!!") == null, "nothing usable = no name");
        // A 26-letter name is cut to 16 characters.
        h.assertTrue(Karakters.schoon("Abcdefghijklmnopqrstuvwxyz").length() == 16,
                "max length");

        ServerPlayer p = GuhMockPlayer.of(h);
        h.assertTrue(!Karakters.maak(p, 1, "   "), "no empty name");
        // Renaming slot 1 goes through the same name rules and is read back from the slot's saved
        // "naam".
        h.assertTrue(Karakters.maak(p, 1, "Pluis") && Karakters.hernoem(p, 1, "Pluisje")
                        && Karakter.info(p, 1).getStringOr("naam", "").equals("Pluisje"),
                "rename");
        // Slot 0 holds the player's own knight and slot 1 was just made, so the first free slot is
        // 2.
        h.assertTrue(Karakters.vrijSlot(p) == 2, "the next free slot");
        h.succeed();
    }
}
