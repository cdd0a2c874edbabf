package nl.qualero.guhs.feature.huisje;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.band.Band;
import nl.qualero.guhs.feature.knus.Dagdeel;
import nl.qualero.guhs.feature.piep.PiepFeature;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * De villa in-game: twintig bewoners in één huisje, het bereik-schuifje, en slapen in een
 * vakje binnen.
 */
public class GuhvillaGameTests {

    /**
     * TUIN is the outdoor garden for the first two tests; VELD is the field the interior test is
     * built on.
     */
    private static final String TUIN = "huisje_test_tuin";
    private static final String VELD = "huisje_binnen_test";
    private static final String BATCH = "huisje_villa";

    /** Twintig plekken: negentien guhs + een muisje, de eenentwintigste blijft buiten. */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void villaNeemtTwintigBewoners(GameTestHelper helper) {
        ServerPlayer p = HuisjeGameTests.speler(helper, new BlockPos(12, 1, 12));

        Huisje h = HuisjeGameTests.bouw(helper, new BlockPos(5, 1, 4), HuisjeMaat.VILLA, p);
        // A villa has twenty places and is five high; the loop below depends on the twenty.
        helper.assertTrue(h.maat().plekken() == 20 && h.maat().hoogte() == 5, "a villa: twenty places, five tall");

        // Eerst een muisje, daarna negentien guhs.
        TamableAnimal muis = helper.spawn(PiepFeature.PIEPPIEPMUISJE.get(), new BlockPos(12, 1, 18));
        muis.tame(p);
        helper.assertTrue(Huisjes.trekIn(h, muis), "a muisje moves in");
        // i runs from 1 to 19, so nineteen guhs plus the muisje make twenty. x goes from 3 to 21
        // and i % 3 spreads z over 14, 15 and 16 so they do not spawn stacked.
        for (int i = 1; i < 20; i++) { // 1 van de 20 is er al (het muisje)
            GuhEntity g = HuisjeGameTests.guh(helper, p, new BlockPos(2 + i, 1, 14 + i % 3));
            helper.assertTrue(Huisjes.trekIn(h, g), "guh " + i + " moves in");
        }
        helper.assertTrue(h.isVol() && h.bewoners().size() == 20, "the villa is full with twenty");

        GuhEntity teVeel = HuisjeGameTests.guh(helper, p, new BlockPos(20, 1, 20));
        // trekIn returns false once the house is full, and no resident is added.
        helper.assertTrue(!Huisjes.trekIn(h, teVeel), "the twenty-first stays outside");

        HuisjeGameTests.weg(helper, p);
        helper.succeed();
    }

    /**
     * Het bereik is schuifbaar: klein tot 10% erbij, groot tot 40%, de villa tot 32, en omlaag
     * tot de helft van de standaard; het thuisgebied en de thuisstraal volgen mee.
     */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void schuifjeBegrenstHetBereik(GameTestHelper helper) {
        ServerPlayer p = HuisjeGameTests.speler(helper, new BlockPos(12, 1, 20));

        Huisje klein = HuisjeGameTests.bouw(helper, new BlockPos(3, 1, 3), HuisjeMaat.KLEIN, p);
        Huisje groot = HuisjeGameTests.bouw(helper, new BlockPos(12, 1, 3), HuisjeMaat.GROOT, p);
        Huisje villa = HuisjeGameTests.bouw(helper, new BlockPos(19, 1, 10), HuisjeMaat.VILLA, p);
        helper.assertTrue(klein.bereik() == 16 && groot.bereik() == 16 && villa.bereik() == 20,
                "the defaults: 16, 16 and the villa 20");

        // Wéít erbuiten vragen houdt z'n grenzen: klein 10%, groot 40%, de villa z'n 60%.
        helper.assertTrue(klein.zetBereik(999) == 17 && groot.zetBereik(999) == 22
                && villa.zetBereik(999) == 32,
                "up to 10% (klein) and 40% (groot) more, the villa up to 32: "
                        + klein.bereik() + "/" + groot.bereik() + "/" + villa.bereik());
        // zetBereik returns the clamped value: 999 gives 16 → 17 (+10%), 16 → 22 (+40%) and 20 →
        // 32. Asking 1 gives half the default: 16 → 8 and 20 → 10. Each call overwrites the last,
        // so the 24 below starts from 10.
        helper.assertTrue(klein.zetBereik(1) == 8 && villa.zetBereik(1) == 10,
                "down to half the default");

        // Op 24 gezet: het gebied rond het midden volgt het nieuwe bereik.
        villa.zetBereik(24);
        Vec3 m = villa.midden();
        // At range 24 it checks +23 inside and +26 outside. This leaves the exact edge at 24 or 25
        // untested.
        helper.assertTrue(villa.inGebied(BlockPos.containing(m.x + 23, m.y, m.z))
                        && !villa.inGebied(BlockPos.containing(m.x + 26, m.y, m.z)),
                "the home base follows the slider");
        GuhEntity g = HuisjeGameTests.guh(helper, p, new BlockPos(16, 1, 18));
        helper.assertTrue(Huisjes.trekIn(villa, g), "a guh moves in");

        // Via het schuifje zelf naar 30; de thuisstraal van de bewoner gaat mee.
        p.snapTo(helper.absolutePos(new BlockPos(19, 1, 16)).getCenter());
        // The action travels as its ordinal in Actie, so reordering that enum changes what stored
        // or sent actions mean.
        HuisjePayloads.doe(p, new HuisjePayloads.Doe(villa.pos(),
                HuisjePayloads.Actie.BEREIK.ordinal(), "", "", false, 30));
        // Setting the range must also update the home radius of residents already living there,
        // not only later ones.
        helper.assertTrue(villa.bereik() == 30 && g.getHomeRadius() == 30,
                "the slider's 30: " + villa.bereik() + ", home radius " + g.getHomeRadius());

        HuisjeGameTests.weg(helper, p);
        helper.succeed();
    }

    /**
     * Een villa met vakjes voor twintig guhs: elke bewoner krijgt binnen een bed van zijn soort,
     * en het standbeeld van de guh slaapt precies in zijn vakje.
     */
    @GuhTest(template = VELD, batch = "huisje_villa_binnen", timeoutTicks = 300)
    public static void villaBinnenSlaaptInEenVakje(GameTestHelper helper) {
        ServerPlayer p = HuisjeGameTests.speler(helper, new BlockPos(2, 2, 20));
        ServerLevel level = helper.getLevel();
        MinecraftServer s = level.getServer();

        Huisje h = HuisjeGameTests.bouw(helper, new BlockPos(3, 2, 3), HuisjeMaat.VILLA, p);
        Binnen.testKamer(h, level, helper.absolutePos(new BlockPos(8, 2, 2))); // een testkamer bouwen
        BinnenKamer k = BinnenKamer.van(s, HuisjeMaat.VILLA);
        helper.assertTrue(k != null && k.getypt()
                        && k.bedden().stream().filter(bed -> bed.soort().equals("guh")).count() >= 20,
                "kamers.json: the villa has vakjes for twenty guhs");

        // Bij dit huisje is het nacht, dus de bewoners slapen.
        HuisjeGoal.TEST_DAGDEEL.put(h.pos(), Dagdeel.NACHT);
        GuhEntity guh = HuisjeGameTests.guh(helper, p, new BlockPos(2, 2, 14));
        guh.setCustomName(Component.literal("Villadutje"));
        helper.assertTrue(Huisjes.trekIn(h, guh), "the guh moves in");
        Huisjes.naarBinnen(guh, h);
        TamableAnimal muis = helper.spawn(PiepFeature.PIEPPIEPMUISJE.get(), new BlockPos(3, 2, 14));
        muis.tame(p);
        helper.assertTrue(Huisjes.trekIn(h, muis), "the muisje moves in");
        Huisjes.naarBinnen(muis, h);
        helper.assertTrue(Binnen.betreed(p, h), "in");

        BlockPos o = Binnen.oorsprong(h.cel());
        for (BinnenKamer.Bed b : k.bedden()) // het blokje bed, eerlijk in de wereld
            helper.assertTrue(!level.getBlockState(o.offset(b.bed())).isAir(),
                    "a bed stands at vakje " + b.bed());

        List<BinnenInrichting.Slot> slots = BinnenInrichting.slots(s, h);
        // -1 means no slot holds that resident.
        int guhBed = -1, muisBed = -1;
        for (int i = 0; i < slots.size(); i++) {
            // Slots can be null for vakjes that nobody uses, so check them before reading id().
            if (slots.get(i) != null && slots.get(i).id().equals(Band.id(guh))) guhBed = i;
            if (slots.get(i) != null && slots.get(i).id().equals(Band.id(muis))) muisBed = i;
        }
        // Slot i belongs to bed i, so the sizes must match before either index is used on
        // bedden(). assertTrue throws on failure, so guhBed is at least 0 from here on.
        helper.assertTrue(slots.size() == k.bedden().size() && guhBed >= 0
                        && k.bedden().get(guhBed).soort().equals("guh"),
                "the guh got a guh vakje: " + (guhBed < 0 ? "none" : k.bedden().get(guhBed).soort()));
        helper.assertTrue(muisBed >= 0 && k.bedden().get(muisBed).soort().equals("muis"),
                "the muisje got a muisje vakje");
        // …en het standbeeld slaapt in z'n vakje, er precies bovenop.
        Vec3 plek = BinnenInrichting.slaapPlek(o, k.bedden().get(guhBed));
        List<BinnenGuh> standIns = BinnenInrichting.dingen(level, h).stream()
                .filter(e -> e instanceof BinnenGuh).map(e -> (BinnenGuh) e).toList();
        helper.assertTrue(standIns.size() == 1 && standIns.get(0).slaapt()
                        && standIns.get(0).position().distanceTo(plek) < 0.05,
                "the guh sleeps right in its vakje: " + standIns.stream()
                        .map(Entity::position).toList() + " / " + plek);

        // Cleanup goes step by step. Leave the interior first, then clear the night override so it
        // cannot leak into later tests at this position.
        Binnen.naarBuiten(p, null);
        HuisjeGoal.TEST_DAGDEEL.remove(h.pos());
        // Removes the saved quest entry so it does not carry over to other tests with this player.
        GuhQuests.saved(p).remove("guhs_huisje_binnen");
        Binnen.testKlaar(h);
        HuisjeGameTests.weg(helper, p);
        helper.succeed();
    }
}
