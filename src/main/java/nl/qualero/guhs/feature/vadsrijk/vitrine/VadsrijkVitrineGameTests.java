package nl.qualero.guhs.feature.vadsrijk.vitrine;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.huizen.Kwartier;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoortConfig;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * GameTests -- De Vadsrijkse Vitrine.
 *
 * Plaatsen kan alleen buiten Het Vadsrijk en het Knuffelkwartier; de foto volgt de voortgang
 * van de eigenaar (level, zone-badges, rijdier, raid-clears); offline blijft de laatst bekende
 * foto staan; en de zonepoort bepaalt hoeveel de vitrine noemt.
 *
 * We toetsen de vertaalsleutels in wat de vitrine toont (de chat-componenten en de bord-regels),
 * niet de opmaak.
 */
public class VadsrijkVitrineGameTests {

    private static final String BATCH = "vadsrijk_vitrine";

    /** Een nep-speler in survival met een leeg questlog. */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        // Start from an empty questlog so that zone completion and counts begin at zero in every
        // test.
        Questlog.wisAlles(p);
        return p;
    }

    /** Plaatst een vitrine-item op abs; een resultaat dat geen actie verbruikt betekent: geweigerd. */
    private static net.minecraft.world.InteractionResult plaats(ServerPlayer p, net.minecraft.server.level.ServerLevel level,
                                                                net.minecraft.core.BlockPos abs) {
        ItemStack st = new ItemStack(Vitrine.ITEM.get());
        p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, st);
        net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(
                net.minecraft.world.phys.Vec3.atCenterOf(abs), net.minecraft.core.Direction.UP, abs, false);
        return Vitrine.ITEM.get()
                .place(new net.minecraft.world.item.context.BlockPlaceContext(
                        level, p, net.minecraft.world.InteractionHand.MAIN_HAND, st, hit));
    }

    /** Plaatst een vitrine in het lege test-blok en geeft haar block entity terug. */
    private static VitrineBlockEntity neer(GameTestHelper helper, ServerPlayer p) {
        net.minecraft.core.BlockPos abs = helper.absolutePos(new net.minecraft.core.BlockPos(1, 2, 1));
        // Clear the spot first so that the placement does not fail on whatever block is already
        // there.
        helper.getLevel().setBlockAndUpdate(abs, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        net.minecraft.world.InteractionResult r = plaats(p, helper.getLevel(), abs);
        // A result that consumes the action is how placement reports success. Anything else means
        // the placement was refused.
        helper.assertTrue(r.consumesAction(), "the vitrine can be placed in the overworld: " + r);
        net.minecraft.world.level.block.entity.BlockEntity be = helper.getLevel().getBlockEntity(abs);
        helper.assertTrue(be instanceof VitrineBlockEntity, "a vitrine block entity stands there");
        return (VitrineBlockEntity) be;
    }

    /** Zit de translate-key {@code key} in een component, zijn args of zijn siblings? */
    static boolean heeftKey(net.minecraft.network.chat.Component c, String key) {
        // Recurse into the arguments of a translatable component and into siblings, so a key
        // nested inside another message still counts. Arguments that are not components are
        // skipped.
        if (c.getContents() instanceof TranslatableContents t) {
            if (t.getKey().equals(key)) return true;
            for (Object a : t.getArgs()) {
                if (a instanceof net.minecraft.network.chat.Component ac && heeftKey(ac, key)) return true;
            }
        }
        for (net.minecraft.network.chat.Component s : c.getSiblings()) {
            if (heeftKey(s, key)) return true;
        }
        return false;
    }

    static boolean ergens(java.util.List<net.minecraft.network.chat.Component> l, String key) {
        // True if any component in the list carries the key somewhere in its tree. An empty list
        // gives false.
        return l.stream().anyMatch(c -> heeftKey(c, key));
    }

    /**
     * Op de overworld staat de vitrine, met de plaatser als eigenaar en meteen een eerste foto. In
     * Het Vadsrijk / Het Knuffelkwartier mag ze NIET -- plaatsen wordt geweigerd en er blijft geen
     * blok staan.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void alleenBuitenHetVadsrijk(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        VitrineBlockEntity be = neer(helper, p);
        helper.assertTrue(p.getUUID().equals(be.eigenaar()), "the placer is the owner");
        // The empty default makes a missing name fail the check rather than throw.
        helper.assertTrue("test-mock-player".equals(be.foto().getStringOr("naam", "")),
                "the first snapshot right away: " + be.foto());

        helper.assertTrue(Vitrine.magHier(helper.getLevel()), "overworld: allowed");
        net.minecraft.server.level.ServerLevel rijk = Vadsrijk.level(helper.getLevel().getServer());
        // A dimension that is not loaded returns null. That check is then skipped instead of
        // failing the test.
        if (rijk != null) helper.assertTrue(!Vitrine.magHier(rijk), "Het Vadsrijk: not allowed");
        net.minecraft.server.level.ServerLevel kwartier = helper.getLevel().getServer().getLevel(Kwartier.DIM);
        if (kwartier != null) helper.assertTrue(!Vitrine.magHier(kwartier), "Het Knuffelkwartier: not allowed");

        // Test-dubbel voor het Vadsrijk zelf -- plaatsen moet geweigerd worden, zonder blok.
        net.minecraft.core.BlockPos daar = helper.absolutePos(new net.minecraft.core.BlockPos(3, 2, 3));
        try {
            Vitrine.TEST_RIJK = helper.getLevel();
            helper.assertTrue(!Vitrine.magHier(helper.getLevel()), "the stand-in Vadsrijk: not allowed");
            net.minecraft.world.InteractionResult r = plaats(p, helper.getLevel(), daar);
            helper.assertTrue(!r.consumesAction(), "placing in Het Vadsrijk is refused: " + r);
            helper.assertTrue(!helper.getLevel().getBlockState(daar).is(Vitrine.BLOK.get()),
                    "no vitrine block in Het Vadsrijk");
        } finally {
            // Cleared in finally so that magHier answers normally again for later tests, even
            // after a failed assertion.
            Vitrine.TEST_RIJK = null;
        }
        Questlog.wisAlles(p);
        helper.succeed();
    }

    /**
     * De foto volgt de voortgang van een online eigenaar: level, zones, rijdier en raid-clears
     * komen erop na een ververs. De datum blijft die van de EERSTE zone, en zonder verandering
     * wordt niets opnieuw verstuurd.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void fotoVolgtVoortgang(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            // Set the gate before placing, because the vitrine records the gate at placement (with
            // gate 1, be.open() reports 1). The later summary at gate 6 depends on this.
            ZonePoortConfig.TEST = 6;
            VitrineBlockEntity be = neer(helper, p);
            // Before any progress, zones is 0 and the date is 0, so the date asserted after zone 1
            // cannot be a leftover.
            helper.assertTrue(be.foto().getIntOr("zones", -1) == 0 && be.foto().getLongOr("eerste", -1L) == 0L,
                    "a fresh hero: no zones, no date");

            // Zone 1 van het hoofdverhaal afronden.
            int n = Vitrine.maakZoneKlaar(p, 1);
            Spelers.zetLevel(p, 20);
            helper.assertTrue(n > 0 && Vitrine.zoneKlaar(p, 1) && !Vitrine.zoneKlaar(p, 2),
                    "zone 1 main story done (" + n + " quests)");

            // Rijdier: het KNUFFELHERT wordt het actieve rijdier, plus raid-clears. Een ververs
            // neemt ze op in de foto.
            Rijdieren.geef(p, RijdierSoort.KNUFFELHERT);
            Rijdieren.kies(p, RijdierSoort.KNUFFELHERT);
            // Raid clears are read from the z6raid entry of the player data.
            Spelers.data(p).extra("z6raid").putInt("clears", 2);
            // ververs returns true only when the snapshot changed, so true here proves the new
            // level, mount and clears were picked up.
            helper.assertTrue(be.ververs(false), "the online owner's progress changes the snapshot");
            net.minecraft.nbt.CompoundTag f = be.foto();
            helper.assertTrue(f.getIntOr("level", 0) == 20, "level 20: " + f);
            // A value of 1 means only the bit for zone 1 is set.
            helper.assertTrue(f.getIntOr("zones", 0) == 1, "zone badge 1 lit: " + f);
            helper.assertTrue(f.getIntOr("raid", 0) == 2, "raid clears 2: " + f);
            helper.assertTrue(f.getLongOr("eerste", 0L) > 0L, "the first-zone date is set: " + f);
            helper.assertTrue("r".equals(f.getStringOr("beeld", ""))
                            && "knuffelhert".equals(f.getStringOr("soort", "")),
                    "statue = the active mount: " + f);

            // Tweede zone erbij -- de datum blijft op de EERSTE zone staan.
            long eerste = f.getLongOr("eerste", 0L);
            Vitrine.maakZoneKlaar(p, 2);
            be.ververs(false);
            // The zones field holds one bit per zone. Zone 1 gives 1 and zone 2 gives 2, so both
            // completed reads 3, not a count of 2.
            helper.assertTrue(be.foto().getIntOr("zones", 0) == 3, "zone 2 too: " + be.foto());
            // The first-zone date is recorded once. A later zone must not overwrite it.
            helper.assertTrue(be.foto().getLongOr("eerste", 0L) == eerste, "the date of the FIRST zone does not move");
            // Niets veranderd -- dan wordt er ook niets opnieuw verstuurd.
            helper.assertTrue(!be.ververs(false), "nothing changed: nothing re-sent");

            // Met poort 6 noemt de samenvatting de zones en de raid.
            java.util.List<net.minecraft.network.chat.Component> chat = Vitrine.samenvatting(be.foto(), true, 6);
            helper.assertTrue(ergens(chat, "vadsrijk.zonepoort.zone.2")
                            && ergens(chat, "vadsrijk.vitrine.raid"),
                    "gate 6: zone names + raid in the summary");
        } finally {
            // Reset in finally so that a failing assertion cannot leave the gate override set for
            // the rest of the batch.
            ZonePoortConfig.TEST = null;
            Questlog.wisAlles(p);
        }
        helper.succeed();
    }

    /**
     * Offline blijft de foto staan en zegt de samenvatting dat het de laatst bekende stand is. De
     * foto overleeft save/load, en weer online haalt de vitrine in wat ze miste.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void offlineCache(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            ZonePoortConfig.TEST = 6;
            VitrineBlockEntity be = neer(helper, p);
            Spelers.zetLevel(p, 12);
            be.ververs(false);
            helper.assertTrue(be.foto().getIntOr("level", 0) == 12, "online: level 12");

            // This entry is also removed in finally, because any failed assertion before the
            // removal would otherwise leave the owner offline for later tests.
            Vitrine.TEST_OFFLINE.add(p.getUUID());
            Vitrine.maakZoneKlaar(p, 1);
            Spelers.zetLevel(p, 18);
            // While the owner is in TEST_OFFLINE, the new level 18 and zone 1 must not reach the
            // snapshot. ververs must return false, which means nothing is re-sent.
            helper.assertTrue(!be.ververs(false), "offline: the vitrine does not change");
            helper.assertTrue(be.foto().getIntOr("level", 0) == 12 && be.foto().getIntOr("zones", 0) == 0,
                    "offline: still the old snapshot");
            java.util.List<net.minecraft.network.chat.Component> chat = Vitrine.samenvatting(be.foto(), false, 6);
            helper.assertTrue(ergens(chat, "vadsrijk.vitrine.chat.offline"),
                    "the click summary says it is the last known state");

            // Door save/load heen: foto en eigenaar blijven gelijk.
            net.minecraft.nbt.CompoundTag opgeslagen = be.saveWithFullMetadata(helper.getLevel().registryAccess());
            // Round-trip through saved NBT into a new block entity, so photo and owner are checked
            // as read back, not as held in memory.
            net.minecraft.world.level.block.entity.BlockEntity terug = net.minecraft.world.level.block.entity.BlockEntity.loadStatic(
                    be.getBlockPos(), be.getBlockState(), opgeslagen, helper.getLevel().registryAccess());
            helper.assertTrue(terug instanceof VitrineBlockEntity v
                            && (v.foto().equals(be.foto()) && p.getUUID().equals(v.eigenaar())),
                    "the snapshot survives save/load");

            // Terug online: een ververs haalt de achterstand in.
            Vitrine.TEST_OFFLINE.remove(p.getUUID());
            // After removing the owner from TEST_OFFLINE, a single ververs must pick up both the
            // level and the zone missed while offline.
            helper.assertTrue(be.ververs(false)
                            && be.foto().getIntOr("level", 0) == 18
                            && be.foto().getIntOr("zones", 0) == 1,
                    "back online: caught up");
        } finally {
            Vitrine.TEST_OFFLINE.remove(p.getUUID());
            ZonePoortConfig.TEST = null;
            Questlog.wisAlles(p);
        }
        helper.succeed();
    }

    /**
     * Met poort 1 noemt de vitrine geen zones achter de poort en toont ze geen raid-regel; dichte
     * zones krijgen een '?'. Gaat de poort naar 6, dan ververst de vitrine ook voor een offline
     * eigenaar.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void poortEenGeenSpoilers(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            ZonePoortConfig.TEST = 1;
            VitrineBlockEntity be = neer(helper, p);
            helper.assertTrue(be.open() == 1, "the vitrine carries gate 1");

            // Every zone is completed, so anything missing from chat or bord is hidden by the
            // gate, not by missing progress.
            for (int z = 1; z <= 6; z++) Vitrine.maakZoneKlaar(p, z); // alle zes zones afronden
            Spelers.data(p).extra("z6raid").putInt("clears", 5);
            be.ververs(false);
            java.util.List<net.minecraft.network.chat.Component> chat = Vitrine.samenvatting(be.foto(), true, be.open());
            java.util.List<net.minecraft.network.chat.Component> bord = Vitrine.bordRegels(be.foto(), be.open());

            // Zones achter de poort worden niet genoemd.
            for (int z = 2; z <= 6; z++) {
                String naam = "vadsrijk.zonepoort.zone." + z;
                helper.assertTrue(!ergens(chat, naam) && !ergens(bord, naam), "gate 1: zone " + z + " is not named");
            }
            helper.assertTrue(ergens(chat, "vadsrijk.zonepoort.zone.1"), "zone 1 is named");

            // Dat er dichte zones zijn, zegt een '?'-regel.
            helper.assertTrue(ergens(chat, "vadsrijk.vitrine.chat.zone.dicht"), "closed zones: the '?' line");
            // Geen raid-regel met poort 1.
            helper.assertTrue(!ergens(chat, "vadsrijk.vitrine.raid") && !ergens(bord, "vadsrijk.vitrine.raid"),
                    "gate 1: no raid line");
            // Badges: de vijf zones achter de poort tonen een vraagteken.
            String badges = Vitrine.badges(be.foto().getIntOr("zones", 0), 1).getString();
            // All six zones are completed, but gate 1 shows only zone 1. Zones 2 to 6 each give a
            // '?', so exactly five appear.
            helper.assertTrue(badges.chars().filter(c -> c == '?').count() == 5, "five '?' badges: " + badges);

            // Poort naar 6: de vitrine ververst ook voor een offline eigenaar.
            Vitrine.TEST_OFFLINE.add(p.getUUID());
            ZonePoortConfig.TEST = 6;
            // Raising the gate must make ververs report a change even while the owner is marked
            // offline. This is the one case where an offline snapshot is refreshed.
            helper.assertTrue(be.ververs(false) && be.open() == 6, "gate 6: re-synced");
            helper.assertTrue(ZonePoort.open() == 6
                            && ergens(Vitrine.bordRegels(be.foto(), be.open()), "vadsrijk.vitrine.raid"),
                    "gate 6: raid line");
        } finally {
            Vitrine.TEST_OFFLINE.remove(p.getUUID());
            ZonePoortConfig.TEST = null;
            Questlog.wisAlles(p);
        }
        helper.succeed();
    }
}
