/*
 * GameTests for the mount feature. The first test only checks that registries and asset files
 * exist for each species, look variant and Pluimguh colour. The other tests drive a mock player
 * through Aankleden (choosing, buying, trading and claiming looks and mounts), sturdy-mount
 * damage, and pet abilities, levels, pickup and sniffing. Each stateful test wipes the player with
 * schoon before it starts and again in a finally block, so later tests in the batch start from the
 * same empty state even when an assertion fails. Order matters inside each test: later assertions
 * rely on the coins, feathers, unlocks and cooldowns left by earlier steps.
 */
package nl.qualero.guhs.feature.vadsrijk.rijdier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.HuisdierEntity;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.HuisdierenRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.GoudenVeren;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * GameTests voor de rijdieren: de extra soorten, het uiterlijk (vacht, patroon,
 * tuig), de bronnen, het stevige Zwamzwijntje en de huisdier-rollen.
 */
public class VadsrijkTRijdierGameTests {

    /**
     * All tests in this class share this batch name, so the GameTest framework runs them as one
     * group.
     */
    private static final String BATCH = "vadsrijk_t_rijdier";

    /**
     * Looks the path up as a classpath resource under /assets/guhs/, so asset checks work without
     * a running client. For example, "textures/entity/x.png" resolves to
     * "/assets/guhs/textures/entity/x.png", and the method returns true only if that resource is
     * present.
     */
    private static boolean bestaat(String pad) {
        return VadsrijkTRijdierGameTests.class
                .getResource("/assets/guhs/" + pad) != null;
    }

    /**
     * Undoes everything the tests can grant: owned mounts, looks, pets, pet cooldowns and the
     * combat flag. Level assertions such as level 1 in huisdierRollen depend on this running
     * first.
     */
    private static void schoon(ServerPlayer p) {
        Rijdieren.reset(p);
        Aankleden.reset(p);
        Huisdieren.reset(p);
        Maatjes.wisCooldowns(p);
        Maatjes.zetGevecht(p, false);
        // Pet level and xp are stored as "lv" and "xp" in the player's "huisdieren" extra data;
        // removing both makes every pet read as level 1 again.
        Spelers.data(p).extra("huisdieren").remove("lv");
        Spelers.data(p).extra("huisdieren").remove("xp");
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void roosterEnBestanden(GameTestHelper helper) {
        // Only these three species are checked for an entity type, a saddle item, a registry id
        // "vr_item_zadel_<id>", a geckolib model, an animation file and an entry in
        // Aankleden.SOORT_BRON.
        for (RijdierSoort s : new RijdierSoort[]{
                RijdierSoort.DUINHUPPER, RijdierSoort.WOLKWALKALFJE, RijdierSoort.ZWAMZWIJNTJE}) {
            helper.assertTrue(EcoSpul.type(s) != null && EcoSpul.ZADELS.get(s) != null,
                    "entity + saddle: " + s.id());
            helper.assertTrue(BuiltInRegistries.ITEM.getOptional(
                            Guhs.id("vr_item_zadel_" + s.id())).isPresent(),
                    "saddle id " + s.id());
            // The model and animation names use the "vr_eco_<id>" prefix, e.g.
            // "geckolib/models/entity/vr_eco_duinhupper.geo.json" for the Duinhupper.
            helper.assertTrue(bestaat("geckolib/models/entity/"
                            + "vr_eco_" + s.id() + ".geo.json")
                            && bestaat("geckolib/animations/entity/"
                            + "vr_eco_" + s.id() + ".animation.json"),
                    "model + animations " + s.id());
            helper.assertTrue(Aankleden.SOORT_BRON.containsKey(s), "a source for " + s.id());
        }
        // Two floating species and one non-floating species are checked as a spot sample, not the
        // full list.
        helper.assertTrue(RijdierSoort.WOLKWALKALFJE.zweeft() && RijdierSoort.WOLKENSCHAAPJE.zweeft()
                && !RijdierSoort.DUINHUPPER.zweeft(), "who floats");
        helper.assertTrue(RijdierSoort.ZWAMZWIJNTJE.stevig() && !RijdierSoort.PLUIMGUH.stevig(),
                "who is sturdy");
        // De Duinhupper springt HOOGST (springkracht 1).
        for (RijdierSoort s : RijdierSoort.values()) {
            // The Duinhupper is skipped when compared against itself, because the strict
            // greater-than comparison against its own jump height would fail.
            if (s != RijdierSoort.DUINHUPPER) {
                helper.assertTrue(RijdierSoort.DUINHUPPER.sprong(1) > s.sprong(1),
                        "the Duinhupper jumps highest (vs " + s.id() + ")");
            }
        }
        // 9 Pluimguh-kleuren, elk met een ei.
        helper.assertTrue(RijdierSoort.PluimKleur.values().length >= 9
                && EcoSpul.PLUIMEI.get(RijdierSoort.PluimKleur.KRISTAL) != null,
                "9 Pluimguh colours with eggs");

        // === HET UITERLIJK: elke vacht-variant (behalve naturel) heeft een TEXTUUR,
        //     en elke tuig-variant een ITEM met model.
        for (Uiterlijk.Variant v : Uiterlijk.alle()) {
            // The naturel coat is exempt from the texture check; the entity test further down
            // shows that naturel leaves the coat slot empty.
            if (v.as() == Uiterlijk.As.VACHT && !v.id().equals("naturel")) {
                // Coat textures follow "textures/entity/vr_eco_<species>_<variant>.png", e.g.
                // vr_eco_knuffelhert_sneeuw.png.
                helper.assertTrue(bestaat("textures/entity/" + "vr_eco_"
                                + v.soort().id() + "_" + v.id() + ".png"),
                        "coat texture " + v.sleutel());
            }
            if (v.as() == Uiterlijk.As.TUIG) {
                // A tack variant passes only if its id is a key in RijdierExtraRegistry.TUIG and
                // an item model "models/item/vr_rijtuig_<id>.json" exists.
                helper.assertTrue(RijdierExtraRegistry.TUIG.containsKey(v.id())
                                && bestaat("models/item/" + "vr_rijtuig_"
                                + v.id() + ".json"),
                        "tack item " + v.id());
            }
        }
        // Elk vacht-rijdier heeft een NATUREL (standaardkleur), en elk patroon een textuur.
        for (RijdierSoort s : RijdierSoort.values()) {
            // Species without look variants are skipped entirely.
            if (Uiterlijk.heeftVarianten(s)) {
                // Species for which kleuren() returns true do not need a naturel coat entry.
                helper.assertTrue(s.kleuren() || Uiterlijk.van(s, Uiterlijk.As.VACHT, "naturel") != null,
                        "a naturel coat: " + s.id());
                // Pattern textures use the separate "vr_rijpatroon_<species>_<variant>.png"
                // prefix, not "vr_eco_".
                for (Uiterlijk.Variant v : Uiterlijk.van(s, Uiterlijk.As.PATROON)) {
                    helper.assertTrue(bestaat("textures/entity/"
                                    + "vr_rijpatroon_" + s.id() + "_" + v.id() + ".png"),
                            "pattern texture " + s.id() + " " + v.id());
                }
            }
        }
        // Every Pluimguh colour must have its own texture file "vr_eco_pluimguh_<colour>.png".
        for (RijdierSoort.PluimKleur k : RijdierSoort.PluimKleur.values()) {
            helper.assertTrue(bestaat("textures/entity/"
                            + "vr_eco_pluimguh_" + k.id() + ".png"),
                    "Pluimguh texture " + k.id());
        }
        // succeed is only reached if no assertion above has thrown.
        helper.succeed();
    }

    /**
     * Het aankleden: uiterlijk kiezen, kopen en ruilen.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void aankledenEnKopen(GameTestHelper helper) {
        // A fresh mock player is wiped before use, because earlier tests in the batch may have
        // left unlocks on the shared player data.
        ServerPlayer p = GuhMockPlayer.of(helper);
        schoon(p);
        try {
            // inhalen returns the number of newly claimed sources; with no mount owned yet it must
            // return 0.
            helper.assertTrue(Aankleden.inhalen(p) == 0, "nothing before the first mount");
            // A Pluimguh colour and the Knuffelhert are granted first; the assertions that follow
            // need the player to own a mount.
            Rijdieren.geefKleur(p, RijdierSoort.PluimKleur.ROZE);
            Rijdieren.geef(p, RijdierSoort.KNUFFELHERT);
            // The look string has three slots, coat|pattern|tack, so a mount with nothing chosen
            // reads "||".
            helper.assertTrue(Aankleden.uiterlijk(p, RijdierSoort.KNUFFELHERT).equals("||"),
                    "plain look at first");
            // Owning any mount already grants the DEKJE tack, while the HARTJES pattern still has
            // to be traded for.
            helper.assertTrue(Aankleden.heeft(p, Uiterlijk.DEKJE) && !Aankleden.heeft(p, Uiterlijk.HARTJES),
                    "the blanket comes with every mount");
            // kies returns false and changes nothing when the variant is not owned.
            helper.assertTrue(!Aankleden.kies(p, RijdierSoort.KNUFFELHERT, Uiterlijk.As.PATROON, "hartjes"),
                    "can't wear what you don't own");
            helper.assertTrue(Aankleden.kies(p, RijdierSoort.KNUFFELHERT, Uiterlijk.As.TUIG, "dekje"),
                    "the blanket on");

            // --- KOPEN: alleen bij de stal, voor munten ---
            Spelers.data(p).munten = 0;
            // The action tag carries species, axis and variant id as the lowercase strings that
            // doe reads.
            net.minecraft.nbt.CompoundTag a = new net.minecraft.nbt.CompoundTag();
            a.putString("soort", "knuffelhert");
            a.putString("as", "vacht");
            a.putString("id", "sneeuw");
            // The second argument to doe says whether the player is at the stal. With 0 coins the
            // answer is still alleen_stal, which shows the stal check runs before the price check.
            helper.assertTrue("vadsrijk.rijdier.alleen_stal".equals(
                            Aankleden.doe(p, false, "koop_look", a)),
                    "buying only at the stal");
            helper.assertTrue("vadsrijk.economie.smid.te_weinig".equals(
                            Aankleden.doe(p, true, "koop_look", a)),
                    "too poor");
            // The coins go from 5000 to 3500, so 1500 coins are deducted; the message calls this
            // 15 zilver.
            Spelers.data(p).munten = 5000;
            helper.assertTrue("vadsrijk.rijdier.gekocht".equals(
                            Aankleden.doe(p, true, "koop_look", a))
                            && Spelers.data(p).munten == 3500,
                    "bought for 15 zilver");
            // Het AANKLEDEN gaat altijd — ook zonder stal.
            helper.assertTrue("vadsrijk.rijdier.aangekleed".equals(
                            Aankleden.doe(p, false, "kleed", a)),
                    "put on via the screen action");
            // The kleed action earlier put on the sneeuw coat, and the dekje tack chosen before is
            // kept, giving "sneeuw||dekje".
            helper.assertTrue(Aankleden.uiterlijk(p, RijdierSoort.KNUFFELHERT).equals("sneeuw||dekje"),
                    "coat + tack: " + Aankleden.uiterlijk(p, RijdierSoort.KNUFFELHERT));

            // --- HET RUILEN: voor gouden veren ---
            GoudenVeren.geef(p, 26);
            // The player holds 26 feathers. Trading for hartjes costs 5, leaving 21.
            net.minecraft.nbt.CompoundTag r = new net.minecraft.nbt.CompoundTag();
            r.putString("soort", "knuffelhert");
            r.putString("as", "patroon");
            r.putString("id", "hartjes");
            // The "ruil" action needs no stal (false is passed) and pays in golden feathers, not
            // coins.
            helper.assertTrue("vadsrijk.rijdier.geruild".equals(
                            Aankleden.doe(p, false, "ruil", r))
                            && Aankleden.heeft(p, Uiterlijk.HARTJES),
                    "hearts for 5 feathers");
            // Het Wolkwalkalfje: 20 veren.
            net.minecraft.nbt.CompoundTag w = new net.minecraft.nbt.CompoundTag();
            // With axis "soort" and no id, the trade unlocks the whole species. 21 − 20 leaves 1
            // feather.
            w.putString("soort", "wolkwalkalfje");
            w.putString("as", "soort");
            helper.assertTrue("vadsrijk.rijdier.geruild".equals(
                            Aankleden.doe(p, false, "ruil", w))
                            && Rijdieren.heeft(p, RijdierSoort.WOLKWALKALFJE),
                    "the Wolkwalkalfje for 20 feathers");
            // Te weinig veren: geen ruil.
            net.minecraft.nbt.CompoundTag l = new net.minecraft.nbt.CompoundTag();
            // The lantern Pluimguh costs more than the single feather left, so doe must refuse and
            // the colour must stay locked.
            l.putString("soort", "pluimguh");
            l.putString("as", "pluimkleur");
            l.putString("id", "lampion");
            helper.assertTrue("vadsrijk.rijdier.te_weinig_veren".equals(
                            Aankleden.doe(p, false, "ruil", l))
                            && !Rijdieren.heeftKleur(p, RijdierSoort.PluimKleur.LAMPION),
                    "1 feather left: no lantern Pluimguh");

            // --- HET UITERLIJK op de entiteit ---
            Aankleden.kies(p, RijdierSoort.KNUFFELHERT, Uiterlijk.As.PATROON, "hartjes");
            // roep summons the mount. Its look must include the hartjes pattern chosen on the line
            // above, so choices made before summoning carry over to the entity.
            RijdierEntity re = Rijdieren.roep(p, RijdierSoort.KNUFFELHERT);
            helper.assertTrue(re != null
                            && re.uiterlijk().equals("sneeuw|hartjes|dekje"),
                    "the mount wears it: " + (re == null ? null : re.uiterlijk()));
            // Het tuig af: meteen zichtbaar.
            Aankleden.kies(p, RijdierSoort.KNUFFELHERT, Uiterlijk.As.TUIG, "");
            // Choosing the empty id for TUIG clears the tack slot, and the already-summoned entity
            // shows it without being summoned again.
            helper.assertTrue(re.uiterlijk().equals("sneeuw|hartjes|"),
                    "taking off the tack shows at once");
            // Naturel = de standaardvacht.
            Aankleden.kies(p, RijdierSoort.KNUFFELHERT, Uiterlijk.As.VACHT, "naturel");
            // Choosing naturel stores an empty coat slot, so the look string starts with the
            // separator.
            helper.assertTrue(re.uiterlijk().startsWith("|"), "naturel = the plain coat");
            // poef removes the summoned mount before the screen data is checked.
            Rijdieren.poef(re);

            // --- de schermgegevens ---
            net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
            // schermData fills the tag with a "looks" list holding one entry per variant across
            // the coat, pattern and tack axes.
            Aankleden.schermData(p, RijdierSoort.KNUFFELHERT, t);
            helper.assertTrue(t.getListOrEmpty("looks").size()
                            == Uiterlijk.van(RijdierSoort.KNUFFELHERT, Uiterlijk.As.VACHT).size()
                            + Uiterlijk.van(RijdierSoort.KNUFFELHERT, Uiterlijk.As.PATROON).size()
                            + Uiterlijk.van(RijdierSoort.KNUFFELHERT, Uiterlijk.As.TUIG).size(),
                    "screen data");
        } finally {
            // Cleanup runs even after a failed assertion, so owned looks, mounts and coins do not
            // leak into the next test.
            schoon(p);
        }
        helper.succeed();
    }

    /**
     * De bronnen van uiterlijk en rijdieren — elk maar één keer ingehaald.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void bronnen(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        schoon(p);
        try {
            // A mount must be owned first; otherwise inhalen grants nothing, as the previous test
            // showed.
            Rijdieren.geefKleur(p, RijdierSoort.PluimKleur.ROZE);
            Rijdieren.geef(p, RijdierSoort.GUHWOLF);
            // Alle drie de bazen verslagen.
            Spelers.data(p).gezien.add("baaskill:guhs:vr_baas_opperzwam");
            // Boss kills are recorded as "baaskill:<entity id>" strings in the player's gezien
            // set, and inhalen reads them from there.
            Spelers.data(p).gezien.add("baaskill:guhs:vr_z2_baas_spiegelzucht");
            Spelers.data(p).gezien.add("baaskill:guhs:vr_z3_baas_vahoegnir");
            // n counts the sources claimed in this call and is checked below to be at least 2.
            int n = Aankleden.inhalen(p);
            // Het Zwamzwijntje en de kristal-Pluimguh komen nu als buit, niet als bron.
            helper.assertTrue(!Rijdieren.heeft(p, RijdierSoort.ZWAMZWIJNTJE),
                    "the Opperzwam's Zwamzwijntje is a drop now");
            // These two former boss rewards must no longer come through inhalen; they are now
            // drops.
            helper.assertTrue(!Rijdieren.heeftKleur(p, RijdierSoort.PluimKleur.KRISTAL),
                    "Spiegelzucht's crystal Pluimguh is a drop now");
            helper.assertTrue(Aankleden.heeft(p, Uiterlijk.van(RijdierSoort.GUHWOLF, Uiterlijk.As.VACHT,
                            "middernacht")), "and the midnight Guhwolf coat");
            // Defeating Vahoegnir grants the GLITTER look.
            helper.assertTrue(Aankleden.heeft(p, Uiterlijk.GLITTER), "Vahoegnir gives glitter");
            // Elke bron maar één keer.
            helper.assertTrue(n >= 2 && Aankleden.inhalen(p) == 0, "only once (" + n + ")");
            // De kroon pas bij Rijdiermeester.
            helper.assertTrue(!Aankleden.heeft(p, Uiterlijk.KROONTJE), "no crown yet");
            // 100000 xp is far past the Rijdiermeester threshold. inhalen has to be called again,
            // because sources are only granted when inhalen runs.
            Rijdieren.geefXp(p, RijdierSoort.GUHWOLF, 100000);
            Aankleden.inhalen(p);
            helper.assertTrue(Aankleden.heeft(p, Uiterlijk.KROONTJE), "Rijdiermeester: the crown");

            // --- Duinhupper: 10 knuffels over alle zones. ---
            net.minecraft.nbt.CompoundTag k = Questlog.map(p, "knuffels");
            // Marks keys t0–t5 true in the "knuffels" quest map, giving 6 knuffels in the first
            // zone.
            for (int i = 0; i < 6; i++) {
                k.putBoolean("t" + i, true);
            }
            net.minecraft.nbt.CompoundTag k2 = Questlog.map(p, "z2_knuffels");
            // 6 + 3 = 9 knuffels: nog geen Duinhupper.
            for (int i = 0; i < 3; i++) {
                // Adds 3 more in "z2_knuffels" for a total of 9, one short of the Duinhupper.
                k2.putBoolean("t" + i, true);
            }
            Aankleden.inhalen(p);
            helper.assertTrue(!Rijdieren.heeft(p, RijdierSoort.DUINHUPPER)
                    && Prestaties.geheimen(p, "knuffels") == 9, "9 knuffels: not yet");
            // The tenth knuffel uses key t9, not t3; the test expects it to count, so the total
            // does not depend on consecutive key names.
            k2.putBoolean("t9", true);
            // inhalen has to run again before the Duinhupper can appear.
            Aankleden.inhalen(p);
            helper.assertTrue(Rijdieren.heeft(p, RijdierSoort.DUINHUPPER),
                    "10 knuffels (all zones): the Duinhupper");
        } finally {
            // Both quest maps are emptied so the knuffel count starts at zero in later tests;
            // schoon does not touch them.
            for (String m : new String[]{"knuffels", "z2_knuffels"}) {
                net.minecraft.nbt.CompoundTag t = Questlog.map(p, m);
                // The key set is copied first, so removing keys does not change the set being
                // iterated.
                for (String key : java.util.List.copyOf(t.keySet())) {
                    t.remove(key);
                }
            }
            schoon(p);
        }
        helper.succeed();
    }

    /**
     * Het stevige Zwamzwijntje: de EERSTE klap wordt opgevangen.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void stevigZwijntje(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        schoon(p);
        try {
            Rijdieren.geef(p, RijdierSoort.ZWAMZWIJNTJE);
            RijdierEntity r = Rijdieren.roep(p, RijdierSoort.ZWAMZWIJNTJE);
            // roep also seats the player on the mount, which the later dismount check depends on.
            helper.assertTrue(r != null && p.getVehicle() == r, "riding the piglet");
            ServerLevel sl = helper.getLevel();

            // A generic 1.0 hit is absorbed the first time, so the piglet stays alive and keeps
            // its rider.
            r.hurtServer(sl, sl.damageSources().generic(), 1.0F);
            helper.assertTrue(r.isAlive() && p.getVehicle() == r,
                    "the first hit: it stays");
            // The second hit is no longer absorbed: the mount is removed and the player is left
            // without a vehicle.
            r.hurtServer(sl, sl.damageSources().generic(), 1.0F);
            helper.assertTrue(!r.isAlive() && p.getVehicle() == null,
                    "the second hit: it runs off");

            // Een GEWOON rijdier loopt bij de EERSTE klap weg.
            Rijdieren.geef(p, RijdierSoort.DUINHUPPER);
            // The same 1.0 hit on a non-sturdy mount removes it immediately, for contrast.
            RijdierEntity d = Rijdieren.roep(p, RijdierSoort.DUINHUPPER);
            d.hurtServer(sl, sl.damageSources().generic(), 1.0F);
            helper.assertTrue(!d.isAlive(), "a normal mount runs off at the first hit");
        } finally {
            // Wipes the owned mounts and any other state this test granted.
            schoon(p);
        }
        helper.succeed();
    }

    /**
     * Grants the pet, selects it and summons it through the test-only roep path. The assertion
     * fails the test at once if summoning returns null.
     */
    private static HuisdierEntity dier(GameTestHelper helper, ServerPlayer p, String id) {
        Huisdieren.geef(p, id, 0);
        Huisdieren.kies(p, id);
        HuisdierEntity e = Huisdieren.roepVoorTest(p, Huisdieren.van(id));
        helper.assertTrue(e != null, "pet summoned: " + id);
        return e;
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void huisdierRollen(GameTestHelper helper) {
        // The mock player is wiped first so pet levels and combat state start at their defaults.
        ServerPlayer p = GuhMockPlayer.of(helper);
        schoon(p);
        try {
            // --- elk huisdier heeft een kracht ---
            for (Huisdier h : Huisdieren.alle()) {
                // Every registered pet must map to an ability with a non-null effect.
                Maatjes.Kracht k = Maatjes.van(h);
                helper.assertTrue(k != null && k.effect() != null, "every pet has an ability: " + h.id());
            }
            helper.assertTrue(Maatjes.van(Huisdieren.van("vahoegje")) == Maatjes.DRAKENWARMTE
                            && Maatjes.DRAKENWARMTE.rol() == Maatjes.Rol.STEUNER,
                    "Vahoegje supports");
            helper.assertTrue(Maatjes.van(Huisdieren.van("piepje")).rol() == Maatjes.Rol.SNUFFELAAR,
                    "Piepje sniffs");
            // A Huisdier built on the spot with an unregistered id must fall back to
            // Maatjes.STANDAARD instead of returning null.
            helper.assertTrue(Maatjes.van(new Huisdier("onbekend_t", "guhs:x", "m", "t", "a", 1.0f, null))
                    == Maatjes.STANDAARD, "an unknown pet gets the default");

            // --- LEVELS ---
            Huisdieren.geef(p, "koning_klodder", 0);
            // After schoon removed the stored level, a freshly granted pet reads as level 1.
            helper.assertTrue(Maatjes.level(p, "koning_klodder") == 1, "level 1");
            // geefXp returns the resulting level; 12 xp is enough to go from level 1 to level 2.
            helper.assertTrue(Maatjes.geefXp(p, "koning_klodder", 12) == 2,
                    "12 xp: level 2");
            // Huge xp is capped at level 10, and the stored xp is reset to 0 at the cap.
            helper.assertTrue(Maatjes.geefXp(p, "koning_klodder", 100000) == 10
                            && Maatjes.xp(p, "koning_klodder") == 0,
                    "max level");

            HuisdierEntity e = dier(helper, p, "koning_klodder");
            // Health checks below are fractions of this maximum; e.g. 0.5 × max must rise after
            // one regen tick.
            double max = Spelers.maxVads(p);

            // --- KUSSENTJE: heelt buiten gevecht ---
            Spelers.data(p).vads = max * 0.5;
            // schoon left the combat flag off, so this single tick must heal.
            Maatjes.KUSSENTJE.effect().tick(p, e);
            helper.assertTrue(Spelers.vads(p) > max * 0.5, "regen out of combat");
            // In combat the health value must stay exactly equal after a tick.
            Maatjes.zetGevecht(p, true);
            double v = Spelers.vads(p);
            Maatjes.KUSSENTJE.effect().tick(p, e);
            helper.assertTrue(Spelers.vads(p) == v, "no regen in combat");
            // Besides its tick effect, Kussentje also gives a passive HEALKRACHT bonus through
            // extraStats.
            helper.assertTrue(Maatjes.KUSSENTJE.effect().extraStats(p).get(Stat.HEALKRACHT) > 0,
                    "passive: healing");

            // --- KLODDERSCHILD: een schild met cooldown ---
            HuisdierEntity e2 = dier(helper, p, "klodderreus");
            // At 30% health one tick grants KNUFFELSCHILD. After the shield is wiped, the next
            // tick must not grant it again because the cooldown is running.
            Spelers.data(p).vads = max * 0.3;
            Maatjes.KLODDERSCHILD.effect().tick(p, e2);
            helper.assertTrue(Statussen.heeft(p, Status.KNUFFELSCHILD), "a blob shield");
            Statussen.wis(p, Status.KNUFFELSCHILD);
            Maatjes.KLODDERSCHILD.effect().tick(p, e2);
            helper.assertTrue(!Statussen.heeft(p, Status.KNUFFELSCHILD),
                    "cooldown: not again right away");

            // --- VAHOEGJE: sterker als hij groeit ---
            HuisdierEntity e3 = dier(helper, p, "vahoegje");
            // Cooldowns are cleared and combat is switched on so Drakenwarmte is not blocked by
            // earlier ticks.
            Maatjes.wisCooldowns(p);
            Maatjes.zetGevecht(p, true);
            // Development stage 0 is the small form: it heals past 30% from 20% and gives no
            // shield.
            Vahoegje.zetDev(p, 0);
            Spelers.data(p).vads = max * 0.2;
            Maatjes.DRAKENWARMTE.effect().tick(p, e3);
            // Klein: een roze vlam heelt, geen schild.
            helper.assertTrue(Spelers.vads(p) > max * 0.3
                            && !Statussen.heeft(p, Status.KNUFFELSCHILD),
                    "small: a pink flame heals");

            Maatjes.wisCooldowns(p);
            Maatjes.zetGevecht(p, true);
            // At stage 1 the same tick from 20% must pass 38%, a larger heal than the small form,
            // and also grant the shield.
            Vahoegje.zetDev(p, 1);
            Spelers.data(p).vads = max * 0.2;
            Maatjes.DRAKENWARMTE.effect().tick(p, e3);
            // Gegroeid: heelt meer, ÉN een schild.
            helper.assertTrue(Spelers.vads(p) > max * 0.38
                            && Statussen.heeft(p, Status.KNUFFELSCHILD),
                    "grown: heals more + a shield");
            helper.assertTrue(Maatjes.DRAKENWARMTE.effect().extraStats(p)
                            .get(Stat.LOOPSNELHEID) > 0,
                    "grown: a bigger passive");
            // The development override and the shield are removed so the later checks are not
            // affected.
            Vahoegje.zetDev(p, -1);
            Statussen.wis(p, Status.KNUFFELSCHILD);

            // --- GALMWOLF: energie in gevecht ---
            HuisdierEntity e4 = dier(helper, p, "galmwolf");
            Maatjes.zetGevecht(p, true);
            // With energy at 0 and combat on, one Galmlied tick must raise energy.
            Spelers.data(p).energie = 0;
            Maatjes.GALMLIED.effect().tick(p, e4);
            helper.assertTrue(Spelers.energie(p) > 0, "energy in combat");

            // --- PIEPJE raapt buit op ---
            HuisdierEntity e5 = dier(helper, p, "piepje");
            ServerLevel sl = helper.getLevel();
            // Places 3 gold nuggets 3 blocks away, well within the 6.0 radius passed to raap,
            // targeted at the player and with no pickup delay.
            net.minecraft.world.entity.item.ItemEntity it = new net.minecraft.world.entity.item.ItemEntity(
                    sl, p.getX() + 3, p.getY(), p.getZ(),
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GOLD_NUGGET, 3));
            it.setTarget(p.getUUID());
            it.setNoPickUpDelay();
            sl.addFreshEntity(it);
            int voor = p.getInventory().countItem(net.minecraft.world.item.Items.GOLD_NUGGET);
            // raap returns how many item entities were collected: one entity here, which adds 3
            // nuggets to the inventory.
            int n = Maatjes.raap(p, e5, 6.0);
            helper.assertTrue(n == 1
                            && p.getInventory().countItem(net.minecraft.world.item.Items.GOLD_NUGGET) == voor + 3,
                    "Piepje picked up the loot");

            // --- SNUFFELEN: een testbron ---
            net.minecraft.core.BlockPos plek = p.blockPosition().offset(8, 0, 0);
            // Test source that reports one spot 8 blocks away, and only for this player, so other
            // players get an empty list.
            java.util.function.BiFunction<ServerPlayer, Double, java.util.List<net.minecraft.core.BlockPos>> bron =
                    (sp, r) -> sp == p ? java.util.List.of(plek) : java.util.List.of();
            // BRONNEN is shared static state, so the source is removed in finally even if an
            // assertion fails.
            Snuffelen.BRONNEN.add(bron);
            try {
                helper.assertTrue(plek.equals(Snuffelen.dichtstbij(p, 24.0)), "the nearest spot");
                // gemeld collects announced spots across calls; a second snuffel at the same spot
                // must not grow it.
                java.util.Set<Long> gemeld = new java.util.HashSet<>();
                helper.assertTrue(plek.equals(Snuffelen.snuffel(p, e5, 24.0, gemeld))
                                && gemeld.size() == 1,
                        "sniffed + announced");
                // Elke plek wordt maar één keer gemeld.
                Snuffelen.snuffel(p, e5, 24.0, gemeld);
                helper.assertTrue(gemeld.size() == 1, "announced only once");
            } finally {
                Snuffelen.BRONNEN.remove(bron);
            }

            // --- de schermgegevens dragen de levels ---
            net.minecraft.nbt.CompoundTag d = new net.minecraft.nbt.CompoundTag();
            // The screen data nests levels as levels → pet id → lv. koning_klodder reached 10
            // through geefXp above.
            Maatjes.schermData(p, d);
            helper.assertTrue(d.getCompoundOrEmpty("levels").getCompoundOrEmpty("koning_klodder").getIntOr("lv", 0)
                    == 10, "levels in the screen data");

            // --- huisdieren raken nooit gewond ---
            helper.assertTrue(!e5.hurtServer(sl, sl.damageSources().generic(), 100.0f) && e5.isAlive(),
                    "pets are never hurt");
            // --- standaard normale grootte ---
            HuisdierEntity proef = HuisdierenRegistry.HUISDIER.get().create(
                    sl, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            // A pet created directly through the entity type has size 1.0 when nothing else has
            // set it.
            helper.assertTrue(proef != null && proef.grootte() == 1.0F,
                    "normal size by default");
        } finally {
            // Cleanup restores pets, levels, cooldowns and the combat flag even when an assertion
            // fails.
            schoon(p);
        }
        helper.succeed();
    }

}
