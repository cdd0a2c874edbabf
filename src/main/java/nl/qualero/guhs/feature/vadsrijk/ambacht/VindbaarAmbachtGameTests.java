/*
 * Game tests that start from a freshly reset mock player and check how crafting spots become known
 * to that player. They cover what the guide rows, the book screen and the spot tab show before and
 * after discovery, how visits, pointing and harvesting change a spot's state, and how zone-5 hatch
 * marks appear and can be clicked. Every test obtains its player through speler, which clears all
 * the state these tests touch, so the tests do not depend on the order they run in.
 * aanwijzenEnOogsten swaps in its own spot world and restores the saved one in a finally block.
 * luikenOpDeKaart only reads blocks, logs what surrounds each hatch and fails on marks whose space
 * is blocked.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.wereld.TegelBlokken;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPayloads;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.vondst.VondstLook;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.Z5Bouw;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.Z5LuikMerken;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.Z5WezensPlekken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * De plekken als ontdekking: hoe een plek vindbaar wordt, en wat een speler ervan ziet.
 */
public class VindbaarAmbachtGameTests {

    /**
     * One batch name shared by all five tests, so the framework runs them in the same gametest
     * batch.
     */
    private static final String BATCH = "vindbaar_ambacht";

    /**
     * Resets every piece of player state the tests rely on: the quest log, crafting data, the
     * Paradise-seen flag (off), the highest zone (1), the cave and hatch extras, and completion.
     * Later assertions such as the Paradise category being missing or zone 3 being hidden hold
     * only because of this reset.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        Questlog.wisAlles(p);
        AmbachtData.reset(p);
        PiepHaken.zetGezien(p, false);
        // With the highest zone at 1, only zone-1 spots have their own name, which is the starting
        // point namenNaOntdekking asserts.
        ZonePoort.zetHoogste(p, 1);
        Spelers.data(p).extra.remove("grotten");
        Spelers.data(p).extra.remove("z5wezens_luik");
        Voltooiing.reset(p);
        return p;
    }

    /**
     * Walks the completion screen data. It finds the zone entry whose id is the book id, then the
     * category "plekken_" plus the group's zone, then row i of its "d" list. Here i is the group's
     * position among the groups of the same zone in GROEPEN order; for the third group of zone 3,
     * i is 2.
     */
    private static CompoundTag boek(ServerPlayer p, AmbachtPlekken.Groep g) {
        var zl = Voltooiing.schermData(p).getListOrEmpty("zones");
        for (int z = 0; z < zl.size(); z++) {
            var zt = zl.getCompoundOrEmpty(z);
            if (!zt.getStringOr("id", "").equals(AmbachtBoek.BOEK.id())) continue;
            var cl = zt.getListOrEmpty("c");
            for (int c = 0; c < cl.size(); c++) {
                if (cl.getCompoundOrEmpty(c).getStringOr("id", "").equals("plekken_" + g.zone())) {
                    // This relies on the screen listing a zone's rows in the same order as
                    // AmbachtPlekken.GROEPEN.
                    int i = AmbachtPlekken.GROEPEN.stream().filter(x -> x.zone() == g.zone())
                            .toList().indexOf(g);
                    return cl.getCompoundOrEmpty(c).getListOrEmpty("d").getCompoundOrEmpty(i);
                }
            }
        }
        // Null means the screen produced no matching category, and the Paradise-before-discovery
        // assertion depends on exactly that.
        return null;
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void namenNaOntdekking(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        var z1 = AmbachtPlekken.groep("z1_vis_vijver");
        var z3 = AmbachtPlekken.groep("z3_vis_moeras");
        var nl1 = AmbachtPlekken.groep("nl_vis_kar");
        var grot = AmbachtPlekken.groep("grot_zwamgrot_amb_1");
        var geheim = AmbachtPlekken.groep("z2_mijn_ijsgrot");
        var pp = AmbachtPlekken.groep("pp_pluk_theetuin");

        // Een nieuwe speler: alleen zone 1 heeft een eigen naam, de rest is nog niet ontdekt.
        helper.assertTrue(PlekGids.dicht(p, z1).isEmpty()
                && PlekGids.dicht(p, z3).equals("zone")
                && PlekGids.dicht(p, nl1).equals("zone")
                && PlekGids.dicht(p, grot).equals("grot")
                && PlekGids.dicht(p, geheim).equals("zone")
                && PlekGids.dicht(p, pp).equals("zone"),
                "a new player");
        // Een verborgen rij: geen naam, geen positie en geen id.
        var r = boek(p, z3);
        // A hidden row is marked by "g" set to true, carries no "n" name, and its "plek" compound
        // has neither "pos" nor "id".
        helper.assertTrue(r != null && r.getBooleanOr("g", false)
                        && !r.contains("n") && !r.getCompoundOrEmpty("plek").contains("pos")
                        && !r.getCompoundOrEmpty("plek").contains("id"),
                "hidden row: " + r);
        // Before Paradise has been seen, its category is missing from the book altogether, not
        // shown as a hidden row.
        helper.assertTrue(boek(p, pp) == null, "no Paradise category before it is found");
        // En in het tabblad Plekken ook niet.
        var d = new CompoundTag();
        // plekken fills d with the tab's data. Searching its text form for "pp_" catches a
        // Paradise id anywhere in the nested tags, keys and values alike.
        AmbachtSchermen.plekken(p, d);
        helper.assertTrue(!d.toString().contains("pp_"), "no Paradise in the Plekken tab");
        // Een plek die de speler nog niet kent, kan hij niet aanwijzen.
        helper.assertTrue(!PlekGids.wijs(p, pp.id()) && !PlekGids.wijs(p, z3.id())
                        && PlekGids.volgRegel(p) == null,
                "a hidden spot cannot be pointed at");

        // Unlocking every zone up to 7 and marking Paradise seen still leaves the secret spot as
        // "geheim" and the cave as "grot". Those two need their own discovery.
        ZonePoort.zetHoogste(p, 7);
        PiepHaken.zetGezien(p, true);
        helper.assertTrue(PlekGids.dicht(p, geheim).equals("geheim")
                        && PlekGids.dicht(p, grot).equals("grot"),
                "secrets and undiscovered caves stay hidden");

        // Na vinden: een eigen naam, het level, de status en, als er een anker is, een positie.
        for (var g : AmbachtPlekken.GROEPEN) {
            // Groups whose id starts with "t_" are skipped. Every other group must have a
            // translated name, whether or not it is known yet.
            if (g.id().startsWith("t_")) continue;
            helper.assertTrue(Language.getInstance().has(PlekGids.naamKey(g)), "a name for " + g.id());
            // Only spots that are now open get the full row check: the name key, the group's level
            // as "lv", state 0 ("st", not yet visited) and a "pos" whenever the group has an
            // anchor.
            if (!PlekGids.dicht(p, g).isEmpty()) continue;
            var t = PlekGids.rij(p, g);
            helper.assertTrue(t.getStringOr("n", "").equals(PlekGids.naamKey(g))
                            && t.getIntOr("lv", 0) == g.level() && t.getIntOr("st", -1) == 0
                            && (g.anker() == null || t.contains("pos")),
                    g.id() + ": " + t);
        }
        // Once Paradise is seen, the tea garden row is no longer hidden, shows its name key and
        // carries no "h" entry.
        r = boek(p, pp);
        helper.assertTrue(r != null && !r.getBooleanOr("g", true)
                && r.getStringOr("n", "").equals(PlekGids.naamKey(pp)) && !r.contains("h"),
                "the theetuin by name: " + r);

        // De sluierval vraagt level 74; de speler heeft er 20.
        AmbachtData.zetLevel(p, Ambacht.VISSEN, 20);
        // The row holds both the required level ("lv" 74) and the player's own level ("jij" 20),
        // so the screen can show the gap.
        var laag = PlekGids.rij(p, AmbachtPlekken.groep("pp_vis_sluierval"));
        helper.assertTrue(laag.getIntOr("lv", 0) == 74
                        && laag.getIntOr("jij", 0) == 20,
                "74 needed, " + 20 + ": " + laag);
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void bezoekOnthouden(GameTestHelper helper) {
        // Each position below is followed by a call to PlekGids.bezoek. State then reads 0 for
        // unvisited, 1 for visited, and 2 for found, as the harvest test shows.
        ServerPlayer p = speler(helper);
        {
            var g = AmbachtPlekken.groep("z1_pluk_weide_2");
            var z3 = AmbachtPlekken.groep("z3_pluk_kever");
            var geheim = AmbachtPlekken.groep("z1_vis_druipmeer");

            var pp = AmbachtPlekken.groep("pp_pluk_theetuin");
            var a = g.anker();
            // The player stands four blocks beyond the group's radius on the x axis, which must
            // not count as a visit.
            p.snapTo(a.getX() + g.straal() + 4, a.getY(), a.getZ());
            PlekGids.bezoek(p);
            helper.assertTrue(PlekGids.staat(p, g) == 0, "just outside its radius");
            p.snapTo(a.getX() + 5, a.getY() + 2, a.getZ());
            PlekGids.bezoek(p);
            // After a visit, both the guide state and the book row byte "s" read 1.
            helper.assertTrue(PlekGids.staat(p, g) == 1 && boek(p, g).getByteOr("s", (byte) 0) == 1,
                    "been there = busy in the book");
            // Op de plek staan is niets geoogst.
            helper.assertTrue(!AmbachtData.heeft(p, "plekken", g.id()), "a visit is not a harvest");

            // De theetuin vóór hij gevonden is: bezoek wordt niet bijgehouden...
            p.snapTo(pp.anker().getX(), pp.anker().getY(), pp.anker().getZ());
            // At this point Paradise is not yet seen, so standing at the tea garden anchor records
            // nothing.
            PlekGids.bezoek(p);
            helper.assertTrue(PlekGids.staat(p, pp) == 0,
                    "nothing of the Paradise before it is found");
            // ...pas als Paradise gezien is, telt het bezoek.
            PiepHaken.zetGezien(p, true);
            // Same position, now with the flag set, so the visit counts.
            PlekGids.bezoek(p);
            helper.assertTrue(PlekGids.staat(p, pp) == 1, "then the visit counts");

            p.snapTo(z3.anker().getX(), z3.anker().getY(), z3.anker().getZ());
            // The highest zone is still 1, so standing at a zone-3 anchor leaves its state at 0.
            PlekGids.bezoek(p);
            helper.assertTrue(PlekGids.staat(p, z3) == 0, "an unknown zone: not yet");

            // Een geheime plek vind je alleen door erbij te staan, niet van bovenaf.
            p.snapTo(geheim.anker().getX(), geheim.anker().getY() + 30, geheim.anker().getZ());
            // Thirty blocks above the anchor does not reveal the secret. Three blocks across and
            // one up both reveals it and sets its state to 1.
            PlekGids.bezoek(p);
            helper.assertTrue(PlekGids.dicht(p, geheim).equals("geheim"), "not from above");
            p.snapTo(geheim.anker().getX() + 3, geheim.anker().getY() + 1, geheim.anker().getZ());
            PlekGids.bezoek(p);
            helper.assertTrue(PlekGids.dicht(p, geheim).isEmpty()
                    && PlekGids.staat(p, geheim) == 1, "the secret lake by standing at it");

            // Niemandsland vind je door erheen te lopen.
            var nl1 = AmbachtPlekken.groep("nl_vis_brug");
            // A no-man's-land group is opened and marked visited by one visit at its anchor.
            p.snapTo(nl1.anker().getX(), nl1.anker().getY(), nl1.anker().getZ());
            PlekGids.bezoek(p);
            helper.assertTrue(
                    PlekGids.dicht(p, nl1).isEmpty() && PlekGids.staat(p, nl1) == 1,
                    "the no-man's-land by walking there");
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void aanwijzenEnOogsten(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        var sl = helper.getLevel();
        var g = AmbachtPlekken.groep("z1_vis_waterval");
        var a = g.anker();
        var w = PlekWereld.get(sl.getServer());
        // The server-wide spot world is saved first and restored in the finally block, so the fake
        // spots made here do not leak into other tests.
        var bewaard = w.saveVoorTest();
        var gs = Grondstoffen.get(sl.getServer());
        try {
            // An empty world has no scanned spots, so pointing falls back to the group's anchor.
            w.zetVoorTest(new PlekWereld());

            // Aanwijzen: zonder bekende spots in de wereld wijst hij het anker aan.
            helper.assertTrue(PlekGids.wijs(p, g.id()) && PlekGids.wijst(p).equals(g.id()),
                    "pointed at");
            // Pointing works out the follow line, and here it must carry a target.
            NpcPayloads.VolgRegel v = PlekGids.volgRegel(p);
            helper.assertTrue(v != null && v.doel().isPresent()
                            && PlekGids.punt(p, g).pos().equals(a),
                    "not scanned yet: its anchor");

            // Met bekende exemplaren wijst hij het dichtstbijzijnde volle exemplaar aan.
            var dicht = a.offset(2, 0, 0);
            // Three spots in a row on x from the anchor: 2, 6 and 20 blocks away.
            var vol = a.offset(6, 0, 0);
            var ver = a.offset(20, 0, 0);
            var t = new CompoundTag();
            var c = new CompoundTag();
            // This builds the tag that load reads: a "_versie" entry, then the group id mapped to
            // a compound with "anker" as a long and "spots". Each spot has a "pos" list of longs
            // and an empty "bloem" list.
            t.putInt("_versie", 7);
            c.putLong("anker", a.asLong());
            var spots = new ListTag();
            for (var b : List.of(dicht, vol, ver)) {
                var s = new CompoundTag();
                var pos = new ListTag();
                pos.add(LongTag.valueOf(b.asLong()));
                s.put("pos", pos);
                s.put("bloem", new ListTag());
                spots.add(s);
            }
            c.put("spots", spots);
            t.put(g.id(), c);
            w.zetVoorTest(PlekWereld.load(t));
            var l = w.bekend(g);
            helper.assertTrue(l != null && l.size() == 3, "three known spots");
            // Eerst alle exemplaren wissen.
            l.forEach(s -> gs.wis(s.id()));

            // The nearest spot (2 blocks) gets a ready time 2000 ticks ahead, so it counts as
            // empty. From the anchor, the nearest full spot is then the one at 6 blocks, not the
            // one at 20.
            gs.zetKlaar(l.get(0), sl.getGameTime() + 2000L);   // net gehad: leeg
            p.snapTo(a.getX(), a.getY(), a.getZ());
            helper.assertTrue(PlekGids.punt(p, g).pos().equals(vol)
                            && PlekGids.punt(p, g).vol(),
                    "the nearest full spot: " + PlekGids.punt(p, g));
            // Zijn alle exemplaren leeg: dan wordt hij eerlijk het dichtstbijzijnde.
            for (var s : l) gs.zetKlaar(s, sl.getGameTime() + 2000L);
            // With all three empty, the pointer returns the nearest spot (2 blocks) with vol
            // false, and the follow line fills its extra text.
            helper.assertTrue(PlekGids.punt(p, g).pos().equals(dicht)
                            && !PlekGids.punt(p, g).vol()
                            && PlekGids.volgRegel(p).extra().isPresent(),
                    "all empty: the nearest, and it says so");

            // Oogsten: een zone-1-plek vraagt geen level.
            AmbachtData.zetLevel(p, Ambacht.VISSEN, 1);
            // A zone-1 group needs level 1, so a player at level 1 can harvest it.
            helper.assertTrue(
                    Verzamelen.nodig(AmbachtPlekken.groep("z1_vis_haven")) == 1,
                    "zone 1 asks no level");
            // Het tweede exemplaar vol maken en oogsten.
            gs.maakVol(l.get(1), false);
            // Removes this player's entry from Verzamelen.LAATSTE so that doOogst starts without
            // an earlier entry for them.
            Verzamelen.LAATSTE.remove(p.getUUID());
            // doOogst returns an empty string on success and a translation key on failure.
            helper.assertTrue(Verzamelen.doeOogst(p, sl, l.get(1), 0).isEmpty(), "harvested");
            // Gevonden = niet meer wijzen, en de status is nu gevonden.
            helper.assertTrue(PlekGids.wijst(p).isEmpty() && PlekGids.volgRegel(p) == null
                            && PlekGids.staat(p, g) == 2,
                    "found, and the arrow is gone");
            // A harvest cleared the pointer and set the state to 2. Pointing at the same id twice
            // toggles it on and then off again.
            PlekGids.wijs(p, g.id());
            PlekGids.wijs(p, g.id());                          // nogmaals: weer uit
            helper.assertTrue(PlekGids.wijst(p).isEmpty(), "the same row again = off");

            // Te laag voor de sluierval: de volgregel zegt welk level nodig is.
            l.forEach(s -> gs.wis(s.id()));
            PiepHaken.zetGezien(p, true);   // de Paradise-categorie heeft ook een ontdekking nodig
            var sluier = AmbachtPlekken.groep("pp_vis_sluierval");
            // Level 30 is below the 74 the sluierval needs, so both the follow line and the
            // harvest below must report the gap.
            AmbachtData.zetLevel(p, Ambacht.VISSEN, 30);
            PlekGids.wijs(p, sluier.id());
            // The follow line's quest field holds the Paradise group id, and its extra text is
            // present.
            helper.assertTrue(PlekGids.volgRegel(p).extra().isPresent()
                            && PlekGids.volgRegel(p).quest().startsWith("pp_"),
                    "the level it needs");
            // Oogsten op te laag level faalt, en het aanwijzen blijft staan.
            var s = new PlekWereld.Spot("pp_vis_sluierval_t", sluier,
                    List.of(helper.absolutePos(new BlockPos(2, 2, 2))), List.of());
            // The spot state is cleared before the harvest, and again after it, so a later run
            // starts clean.
            gs.wis(s.id());
            // A failing harvest returns the too-low key and leaves the pointer on the sluierval.
            helper.assertTrue(Verzamelen.doeOogst(p, sl, s, 0).equals(
                            "vadsrijk.ambacht.oogst.te_laag")
                            && PlekGids.wijst(p).equals(sluier.id()),
                    "too low: as before");
            gs.wis(s.id());
        } finally {
            // Restores the saved world whether the assertions passed or threw.
            w.zetVoorTest(PlekWereld.load(bewaard));
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void luikenZichtbaar(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        var sl = helper.getLevel();
        for (var l : Z5WezensPlekken.LUIKEN) {
            String doel = Z5LuikMerken.doel(l.id());
            // Elk luik heeft een blik en een tip.
            helper.assertTrue(VondstLook.van(doel) != null
                            && Language.getInstance().has(VondstLook.tipKey(doel)),
                    l.id() + ": a look and a tip");
            // Secret hatches are the keys of Z5LuikMerken.GEHEIM. They stay unmarked at close
            // range until known.
            boolean geheim = Z5LuikMerken.GEHEIM.containsKey(l.id());

            // Dichtbij: gemarkeerd, behalve geheime luiken.
            p.snapTo(l.klik().getX() + 10, l.klik().getY(), l.klik().getZ());
            // Ten blocks away on x the hatch is marked unless it is secret. At 28 blocks (24 plus
            // 4) no hatch is marked.
            helper.assertTrue(merk(p, sl, doel) == !geheim,
                    l.id() + ": within 24 blocks " + (geheim ? "hidden" : "marked"));
            // Ver weg: geen merk.
            p.snapTo(l.klik().getX() + 24 + 4, l.klik().getY(), l.klik().getZ());
            helper.assertTrue(!merk(p, sl, doel), l.id() + ": not from far away");
        }

        // Een geheim luik: pas klikbaar en gemarkeerd als je binnen bent geweest.
        var nest = luik("nest_in");
        var buik = luik("buik_in");
        p.snapTo(nest.klik().getX() + 2, nest.klik().getY(), nest.klik().getZ());
        // Clicking a secret hatch through its mark fails while the player does not know it, even
        // from two blocks away.
        helper.assertTrue(!Vondsten.pak(p, Z5LuikMerken.doel("nest_in"), "nest_in"),
                "a secret you don't know cannot be clicked through its mark");
        // Marking the nest area as visited is enough to make its hatch marked.
        Voltooiing.markeerGebied(p, "z5_schuilnest");
        helper.assertTrue(merk(p, sl, Z5LuikMerken.doel("nest_in")),
                "marked once you have been inside");

        // De lift: alleen van dichtbij te klikken, en hij brengt de speler naar boven.
        var lift = luik("zuidvin_op");
        String doel = Z5LuikMerken.doel("zuidvin_op");
        // Fifteen blocks away the lift cannot be clicked. At two blocks the click succeeds and
        // moves the player to within six blocks of the lift's target.
        p.snapTo(lift.klik().getX() + 15, lift.klik().getY(), lift.klik().getZ());
        helper.assertTrue(!Vondsten.pak(p, doel, "zuidvin_op"), "too far to click");
        p.snapTo(lift.klik().getX() + 2, lift.klik().getY(), lift.klik().getZ());
        helper.assertTrue(Vondsten.pak(p, doel, "zuidvin_op"), "the lift goes");
        helper.assertTrue(p.blockPosition().closerThan(lift.naar(), 6.0),
                "up in the city: " + p.blockPosition());
        // En wie de buik ingaat, kent dat luik voortaan.
        Z5Bouw.ga(p, sl, buik);
        // Going through a hatch with Z5Bouw.ga makes it known for this player.
        helper.assertTrue(Z5LuikMerken.kent(p, "buik_in"), "a used hatch is known");
        helper.succeed();
    }

    /** Is het luik {@code doel} gemarkeerd en nog om aan te klikken voor deze kijker? */
    private static boolean merk(ServerPlayer p, ServerLevel sl,
                                String doel) {
        // The first entry whose "doel" matches decides the result: it needs both "klik" and
        // "altijd" to be true. No matching entry gives false.
        var l = Vondsten.lijst(p, sl);
        for (int i = 0; i < l.size(); i++) {
            var t = l.getCompoundOrEmpty(i);
            if (t.getStringOr("doel", "").equals(doel)) {
                return t.getBooleanOr("klik", false) && t.getBooleanOr("altijd", false);
            }
        }
        return false;
    }

    private static Z5WezensPlekken.Luik luik(String id) {
        // orElseThrow fails the test at once if the id is not in LUIKEN.
        return Z5WezensPlekken.LUIKEN.stream().filter(l -> l.id().equals(id)).findFirst().orElseThrow();
    }

    /**
     * Staan de merken van de luiken vrij, en niet in de grond? De blokken rond klik en naar
     * gaan ook in het log.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 600)
    public static void luikenOpDeKaart(GameTestHelper helper) {
        // TegelBlokken supplies the block states; all the checks below read them through t.staat.
        var t = new TegelBlokken(helper.getLevel());
        List<String> fout = new ArrayList<>();
        for (var l : Z5WezensPlekken.LUIKEN) {
            var look = VondstLook.van(Z5LuikMerken.doel(l.id()));
            // The mark sits at the centre of the click block, moved by the look's dx and dz and
            // raised by its height.
            double mx = l.klik().getX() + 0.5 + look.dx();
            double my = l.klik().getY() + look.hoog();
            double mz = l.klik().getZ() + 0.5 + look.dz();
            // A mark counts as free when the block at 1.4 above the mark has no collision and the
            // block at 0.4 above is not a full block. BlockPos.ZERO is only the position handed to
            // the shape queries.
            boolean vrij = t.staat(BlockPos.containing(mx, my + 1.4, mz))
                    .getCollisionShape(helper.getLevel(), BlockPos.ZERO).isEmpty()
                    && !t.staat(BlockPos.containing(mx, my + 0.4, mz))
                    .isCollisionShapeFullBlock(helper.getLevel(), BlockPos.ZERO);
            // De blokken rond klik en naar, om een begraven merk te kunnen verplaatsen.
            var sb = new StringBuilder("LUIK " + l.id());
            // Map.of does not fix its iteration order, so klik and naar may appear in either order
            // in the log line.
            for (var e : Map.of("klik", l.klik(), "naar", l.naar()).entrySet()) {
                sb.append(' ').append(e.getKey()).append(' ').append(e.getValue().toShortString());
                // For each of the two positions this writes five layers (y from -2 to 2) of five
                // blocks each, the centre and its four side neighbours, so 25 block names per
                // position.
                for (int y = -2; y <= 2; y++) {
                    sb.append(" | ").append(y).append(':');
                    for (int[] d : new int[][]{{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                        sb.append(' ').append(BuiltInRegistries.BLOCK
                                .getKey(t.staat(e.getValue().offset(d[0], y, d[1])).getBlock()).getPath());
                    }
                }
            }
            // Every hatch is logged, free or not. Only blocked ones are collected as failures.
            LogUtils.getLogger().info(sb.toString());
            if (!vrij) fout.add(l.id() + " " + l.klik().toShortString());
        }
        // All buried marks are collected first and then reported together in a single assertion,
        // rather than stopping at the first one.
        helper.assertTrue(fout.isEmpty(), "buried marks: " + fout);
        helper.succeed();
    }
}
