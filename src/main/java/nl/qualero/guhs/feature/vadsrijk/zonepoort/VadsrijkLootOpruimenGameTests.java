package nl.qualero.guhs.feature.vadsrijk.zonepoort;

import com.mojang.serialization.DynamicOps;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueOutput;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil;
import nl.qualero.guhs.feature.vadsrijk.kern.Inventaris;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools;
import nl.qualero.guhs.feature.vadsrijk.opslag.Opslag;
import nl.qualero.guhs.feature.vadsrijk.opslag.OpslagData;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Loot-opruimer — server-tests. Legt per speler vondsten op z'n opslagplekken,
 * laat {@link LootOpruimen} ze vinden/verwijderen, en controleert ook een
 * offline spelerbestand.
 */
public class VadsrijkLootOpruimenGameTests {
    private static final String BATCH = "vadsrijk_loot_opruimen";
    // Vaste items, herkend aan hun prefix.
    static final String MOER = "z5baas_moersleutel";
    static final String KNOTS = "baas_klodderknots";

    /** Een basistype uit de gewenste zone (met pool), of null als het zo niet bestaat. */
    @Nullable
    static String vanZone(int zone) {
        // Only ids whose own zone matches the asked zone count, and only if a level-1 common roll
        // with seed 1 gives a non-empty stack; the first such id wins, and null means none
        // qualified.
        for (String id : ZonePools.ids(zone)) {
            BasisType t = BasisTypes.van(id);
            if (t == null || ZonePools.zoneVan(id) != zone) continue;
            if (!Rollen.stack(Rollen.rol(t, 1, Zeldzaamheid.GEWOON, RandomSource.create(1L))).isEmpty()) return id;
        }
        return null;
    }

    /** Rolt een Vadsrijk-stuk van een basistype-id (leeg als het type niet bestaat). */
    static ItemStack stuk(String id, Zeldzaamheid z, int level, RandomSource r) {
        BasisType t = BasisTypes.van(id);
        // An unknown id yields an empty stack, which vul rejects through its "all four stacks
        // exist" check.
        return t == null ? ItemStack.EMPTY : Rollen.stack(Rollen.rol(t, level, z, r));
    }

    /** Zet een stack met een slot in een CompoundTag (de rijk-inventaris-vorm). */
    static CompoundTag metSlot(ServerPlayer p, ItemStack s, int slot) {
        // The cast assumes NbtOps encodes an ItemStackWithSlot as a compound; an encoding error
        // throws and so fails the test.
        return (CompoundTag) ItemStackWithSlot.CODEC
                .encodeStart(p.registryAccess().createSerializationContext(NbtOps.INSTANCE), new ItemStackWithSlot(slot, s))
                .getOrThrow();
    }

    static long telType(List<CompoundTag> tags, String id) {
        // Tags that LootOpruimen.gear cannot read (null) are skipped, so only readable gear of the
        // exact type is counted.
        return tags.stream().map(LootOpruimen::gear).filter(u -> u != null && u.type().equals(id)).count();
    }

    /**
     * Vult alle plekken: inventaris, geparkeerd stuk, rijk-inventaris,
     * bank, knapzak en post. De rijk-inventaris bevat ook een tweede kopie
     * van de moersleutel. Retourneert {[zone-3-id, zone-1-id]}.
     */
    static String[] vul(GameTestHelper helper, ServerPlayer p) {
        String z3 = vanZone(3);
        String z1 = vanZone(1);
        helper.assertTrue(z3 != null && z1 != null, "a zone-3 and a zone-1 base type exist: " + z3 + " / " + z1);
        // Moersleutel and Klodderknots get their zone from the id prefix, not from a pool, so the
        // expected zones 5 and 1 are checked before relying on them.
        helper.assertTrue(ZonePools.zoneVan(MOER) == 5 && ZonePools.zoneVan(KNOTS) == 1,
                "named items by prefix: moersleutel 5, klodderknots 1");
        // One fixed seed shared in call order, so reordering the four stuk calls changes the
        // rolled pieces.
        RandomSource r = RandomSource.create(1101L);
        ItemStack moer = stuk(MOER, Zeldzaamheid.LEGENDARISCH, 52, r);
        ItemStack drie = stuk(z3, Zeldzaamheid.ZELDZAAM, 35, r);
        ItemStack een = stuk(z1, Zeldzaamheid.GEWOON, 4, r);
        ItemStack knots = stuk(KNOTS, Zeldzaamheid.LEGENDARISCH, 15, r);
        helper.assertTrue(!moer.isEmpty() && !drie.isEmpty() && !een.isEmpty() && !knots.isEmpty(),
                "all four stacks exist");

        SpelerData d = Spelers.data(p);
        // Without "npc" the gate is zone 1, the same as hoogsteOpen(null, ...) in the gate test.
        d.extra.remove("npc"); // geen verhaalvoortgang: speler staat op zone 1
        // Every place is emptied first so the later counts come only from what vul puts in.
        p.getInventory().clearContent();
        d.rijkInventaris.clear();
        d.gevonden.clear();
        d.extra("economie").remove("post");
        // Over zone 1 are the moersleutel (zone 5) and the zone-3 piece: inventory slot 0, stash,
        // stored slot 3, bank slot 0 and the post letter, which gives the 5 findings the tests
        // expect.
        p.getInventory().setItem(0, moer.copy());   // levende inventaris
        p.getInventory().setItem(1, een.copy());    // moet blijven
        Inventaris.bewaar(p, drie.copy());          // geparkeerd in de stash (gevonden)
        d.rijkInventaris.add(metSlot(p, moer.copy(), 3)); // reservekopie in z'n opbergslot
        d.rijkInventaris.add(metSlot(p, knots.copy(), 4)); // laag stuk op rijk-niveau → blijft

        OpslagData opslagData = Opslag.data(p);
        opslagData.bankTab(0).setItem(0, drie.copy());
        opslagData.bankTab(0).setItem(1, een.copy());
        opslagData.zak("1").tab(0).setItem(0, knots.copy());

        // een unclaimed post-brief met een zone-3 stuk (we vullen de lijst direct)
        ListTag post = new ListTag();
        post.add(EcoUtil.tag(p.registryAccess(), drie.copy()));
        d.extra("economie").put("post", post);
        // The tests index ids[0] as the zone-3 id and ids[1] as the zone-1 id.
        return new String[] { z3, z1 };
    }

    /** Zone-gate: hoogsteOpen volgt de verhaalvoortgang binnen de servergrens; teHoog vergelijkt de itemzone. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void hoogsteOpenZone(GameTestHelper helper) {
        helper.assertTrue(LootOpruimen.hoogsteOpen(null, 6) == 1 && LootOpruimen.hoogsteOpen(new CompoundTag(), 6) == 1,
                "no story: zone 1");
        CompoundTag npc = new CompoundTag();
        npc.putBoolean("zone1_klaar", true);
        // zone1_klaar raises the gate to 2, but the server limit caps it: (npc, 1) stays 1.
        helper.assertTrue(LootOpruimen.hoogsteOpen(npc, 6) == 2 && LootOpruimen.hoogsteOpen(npc, 1) == 1,
                "zone 1 done: 2, but never above the server");
        // een gestarte quest van zone 3 (ID begint met z3_) → zone 3
        CompoundTag q = new CompoundTag();
        CompoundTag st = new CompoundTag();
        st.putInt("s", 1);
        q.put("z3_hq01_test", st);
        npc.put("q", q);
        // A quest key starting with z3_ and s=1 opens zone 3; a server limit of 0 is still lifted
        // to 1.
        helper.assertTrue(LootOpruimen.hoogsteOpen(npc, 6) == 3 && LootOpruimen.hoogsteOpen(npc, 0) == 1,
                "a zone-3 quest started: 3 (server 0 -> 1)");
        // teHoog: een zone-5-moersleutel is bij gate < 5 te hoog
        Uitrusting moer = Rollen.rol(BasisTypes.van(MOER), 50, Zeldzaamheid.LEGENDARISCH,
                RandomSource.create(2L));
        // teHoog is true only when the item zone exceeds the gate: 5 > 4, not 5 > 5.
        helper.assertTrue(LootOpruimen.teHoog(moer, 4) && !LootOpruimen.teHoog(moer, 5),
                "moersleutel: out of tier below zone 5 only");
        helper.succeed();
    }

    /** Proefrun: vindt precies de te hoge stukken, raakt niets */
    @GuhTest(template = "empty", batch = BATCH)
    public static void proefrunVindtMaarLaatStaan(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        String[] ids = vul(helper, p);
        // Server limit 6, but the player's own gate is 1 because vul removed the story data.
        LootOpruimen.Resultaat r = LootOpruimen.scanOnline(p, 6);
        helper.assertTrue(r.open() == 1, "gate-1 player: open zone 1, got " + r.open());
        List<LootOpruimen.Vondst> v = r.vondsten();
        // te hoog zijn alleen de moersleutel (zone 5) en het zone-3 stuk; zone 1 blijft
        helper.assertTrue(v.size() == 5,
                "5 findings, got " + v.size() + ": " + String.valueOf(v.stream().map(x -> x.plek() + "=" + x.type()).toList()));
        helper.assertTrue(v.stream().allMatch(x -> x.type().equals(MOER) || x.type().equals(ids[0])),
                "only the moersleutel and the zone-3 piece");
        helper.assertTrue(v.stream().noneMatch(x -> x.type().equals(ids[1]) || x.type().equals(KNOTS)),
                "the zone-1 piece and the Klodderknots stay");
        helper.assertTrue(v.stream().filter(x -> x.type().equals(MOER))
                .allMatch(x -> x.itemZone() == 5 && x.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH),
                "moersleutel: zone 5");
        // The place labels are matched on these prefixes and substrings, so renaming them in
        // LootOpruimen breaks this check.
        helper.assertTrue(v.stream().anyMatch(x -> x.plek().startsWith("kist"))
                && v.stream().anyMatch(x -> x.plek().contains("bank"))
                && v.stream().anyMatch(x -> x.plek().contains("post"))
                && v.stream().anyMatch(x -> x.plek().startsWith("Vadsrijk-inventaris"))
                && v.stream().anyMatch(x -> x.plek().startsWith("inventaris")),
                "every place found: " + String.valueOf(v.stream().map(LootOpruimen.Vondst::plek).toList()));
        // proefrun raakt niets
        SpelerData d = Spelers.data(p);
        // The same sizes vul left: two stored entries, one stash piece, one post letter.
        helper.assertTrue(Rollen.van(p.getInventory().getItem(0)) != null && d.rijkInventaris.size() == 2
                        && telType(d.gevonden, ids[0]) == 1L
                        && !Opslag.data(p).bankTab(0).getItem(0).isEmpty()
                        && d.extra("economie").getListOrEmpty("post").size() == 1,
                "nothing removed");
        helper.succeed();
    }

    /** Echt verwijderen: te hoge stukken weg, lagere blijven */
    @GuhTest(template = "empty", batch = BATCH)
    public static void echtVerwijdertPrecies(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        String[] ids = vul(helper, p);
        LootOpruimen.Resultaat r = LootOpruimen.scanOnline(p, 6);
        // verwijder returns how many findings it removed; it must match the 5 findings exactly.
        helper.assertTrue(LootOpruimen.verwijder(r.vondsten()) == 5, "5 removed");
        SpelerData d = Spelers.data(p);
        OpslagData o = Opslag.data(p);

        helper.assertTrue(p.getInventory().getItem(0).isEmpty(), "moersleutel out of the inventory");
        Uitrusting een = Rollen.van(p.getInventory().getItem(1));
        helper.assertTrue(een != null && een.type().equals(ids[1]), "zone-1 piece still in the inventory");

        helper.assertTrue(telType(d.gevonden, ids[0]) == 0L, "zone-3 piece out of the stash");
        // Of the two stored entries (moersleutel slot 3, knots slot 4) only the knots remain.
        helper.assertTrue(d.rijkInventaris.size() == 1 && telType(d.rijkInventaris, KNOTS) == 1L,
                "only the Klodderknots left in the stored Vadsrijk inventory");
        helper.assertTrue(o.bankTab(0).getItem(0).isEmpty() && Rollen.van(o.bankTab(0).getItem(1)) != null,
                "bank: zone-3 gone, zone-1 stays");
        helper.assertTrue(Rollen.van(o.zak("1").tab(0).getItem(0)) != null, "knapzak Klodderknots stays");
        helper.assertTrue(d.extra("economie").getListOrEmpty("post").isEmpty(), "post emptied");

        // een tweede scan vindt niets meer
        helper.assertTrue(LootOpruimen.scanOnline(p, 6).vondsten().isEmpty(), "a second scan finds nothing");
        helper.succeed();
    }

    /**
     * Offline spelerbestand: scant en schoont een player.dat-tag, samengesteld
     * uit de live speler plus een niet-actief tweede karakter, en laat de live
     * speler daarbij onaangeraakt.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void offlineSpelerbestand(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        String[] ids = vul(helper, p);
        // een echte player.dat: serialiseer de live speler naar een tag
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, p.registryAccess());
        // The serialised live player stands in for a player.dat, including the Vadsrijk
        // attachments.
        p.saveWithoutId(out);
        CompoundTag dat = out.buildResult();
        helper.assertTrue(LootOpruimen.heeftVadsrijk(dat), "player.dat has the Vadsrijk attachments");

        // samenstellen: een tweede karakter-slot (s1) dat NIET het actieve is,
        // met een moersleutel en een zone-3 stuk in z'n rijk-inventaris
        CompoundTag kern = dat.getCompoundOrEmpty("neoforge:attachments")
                .getCompoundOrEmpty(KernRegistry.SPELER.getId().toString());
        // extra is put back into kern at the end, so the slot list lands in the tag even when kern
        // had no extra yet.
        CompoundTag extra = kern.getCompoundOrEmpty("extra");
        CompoundTag npc = new CompoundTag();
        // For this character the gate becomes 4, which the assertion below checks as open() == 4.
        npc.putBoolean("zone3_klaar", true); // zone 3 uitgespeeld → zone 4 open
        CompoundTag kExtra = new CompoundTag();
        kExtra.put("npc", npc);
        ListTag kInv = new ListTag();
        RandomSource r = RandomSource.create(7L);
        kInv.add(metSlot(p, stuk(MOER, Zeldzaamheid.LEGENDARISCH, 52, r), 0)); // te hoog
        // Zone 3 is within gate 4, so this entry must stay.
        kInv.add(metSlot(p, stuk(ids[0], Zeldzaamheid.EPISCH, 40, r), 1));      // zone 3 → blijft
        CompoundTag data = new CompoundTag();
        data.put("extra", kExtra);
        data.put("rijk_inventaris", kInv);
        CompoundTag s1 = new CompoundTag();
        s1.putString("naam", "tweede");
        s1.put("data", data);
        CompoundTag lijst = new CompoundTag();
        // Active index 0 with the extra character under s1 makes s1 inactive, so it is scanned
        // with its own gate.
        lijst.putInt("actief", 0);
        lijst.put("s1", s1);
        extra.put("account_karakter", lijst);
        kern.put("extra", extra);

        // scan op de tag: de vondsten van het actieve karakter plus de moersleutel van het inactieve
        LootOpruimen.Resultaat res = LootOpruimen.scanDat(dat, 6);
        List<LootOpruimen.Vondst> v = res.vondsten();
        // open() reports the active character's gate, still 1 from vul.
        helper.assertTrue(res.open() == 1, "offline gate-1 player: open zone 1");
        // de 5 vondsten van het actieve karakter tellen ook mee
        helper.assertTrue(v.size() == 6, "5 + the inactive character's moersleutel, got " + v.size()
                + ": " + String.valueOf(v.stream().map(x -> x.plek() + "=" + x.type()).toList()));
        helper.assertTrue(v.stream().filter(x -> x.plek().startsWith("karakter"))
                        .allMatch(x -> x.type().equals(MOER) && x.open() == 4),
                "inactive character: only the moersleutel (zone 5 > 4)");
        helper.assertTrue(v.stream().noneMatch(x -> x.type().equals(ids[1]) || x.type().equals(KNOTS)),
                "zone-1 pieces stay");

        // verwijder uit de samengestelde tag en controleer dat die schoon is
        LootOpruimen.verwijder(v);
        helper.assertTrue(LootOpruimen.scanDat(dat, 6).vondsten().isEmpty(), "the tag is clean after removal");
        // kInv is the same list object put into the tag, so this checks that verwijder edited the
        // tag's list in place.
        helper.assertTrue(kInv.size() == 1 && telType(List.of(kInv.getCompoundOrEmpty(0)), ids[0]) == 1L,
                "the inactive character keeps its zone-3 piece");
        // de LIVE inventaris blijft onaangeraakt (we raken alleen de tag aan)
        helper.assertTrue(Rollen.van(p.getInventory().getItem(0)) != null, "the live player is untouched by a tag scan");
        helper.succeed();
    }
}
