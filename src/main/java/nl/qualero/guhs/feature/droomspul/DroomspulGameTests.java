/*
 * Game tests, all run on the same garden template in the droomspul batch. The first checks that
 * each box's default state carries the SLAAPPLEKKEN tag. It also checks that DroomStart.eilandVoor
 * maps each tuck-in item, plus one item looked up by registry id, to its island name. The second
 * reads the resident lists of two islands and parses one list from a JSON literal. The third
 * spawns three residents through DroomBewoners.zet, checks their entity types, the frozen guh, and
 * the islander tag. It then keeps calling slaap until the guh shows the sleeping emote.
 */
package nl.qualero.guhs.feature.droomspul;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.dromen.DromenFeature;
import nl.qualero.guhs.gametest.GuhTest;

/** Gametests voor het droomspul en de droombewoners. */
public class DroomspulGameTests {
    private static final String TUIN = "landdiertjes_test_tuin";
    private static final String BATCH = "droomspul";

    /** De drie doosjes zijn slaapplekken, en de instop-spullen horen bij hun eiland. */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void dozenEnInstopSpullen(GameTestHelper helper) {
        for (var b : DroomspulFeature.DOOS_BLOKKEN.values()) {
            // The tag is checked on the default block state, so the tag data must list all three
            // boxes, not just one.
            helper.assertTrue(b.get().defaultBlockState().is(DromenFeature.SLAAPPLEKKEN),
                    b.getId() + " is a sleeping place");
        }
        // Each assertion compares the returned island name by equals, so a different or empty name
        // fails with the message naming the pair.
        helper.assertTrue(nl.qualero.guhs.feature.dromen.DroomStart.eilandVoor(
                        new ItemStack(DroomspulFeature.ZEEPJE.get())).equals("badje"), "zeepje: badje");
        helper.assertTrue(nl.qualero.guhs.feature.dromen.DroomStart.eilandVoor(
                        new ItemStack(DroomspulFeature.STERLAMPJE.get())).equals("sterren"), "sterlampje: sterren");
        helper.assertTrue(nl.qualero.guhs.feature.dromen.DroomStart.eilandVoor(
                        new ItemStack(DroomspulFeature.FOTOOTJE.get())).equals("herinnering"), "fotootje: herinnering");
        // het maanlampje via zijn registernaam
        net.minecraft.world.item.Item maan = net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getValue(net.minecraft.resources.Identifier.parse("guhs:maanlampje_maan"));
        helper.assertTrue(nl.qualero.guhs.feature.dromen.DroomStart.eilandVoor(
                new ItemStack(maan)).equals("molentje"), "maanlampje: molentje");
        helper.succeed();
    }

    /** De bewonerslijsten van plein en liedjes, en het lezen van een lijst uit JSON. */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void bewonersLijsten(GameTestHelper helper) {
        // lijst(name).bewoners() gives the resident records of one island; the checks below look
        // only at each record's soort.
        var plein = nl.qualero.guhs.feature.droomspul.DroomBewoners.lijst("plein").bewoners();
        helper.assertTrue(plein.stream().anyMatch(b -> b.soort().equals("postguh")),
                "the Postguh lives on the plein");
        helper.assertTrue(plein.stream().anyMatch(b -> b.soort().equals("guh_slaapt")),
                "a guh sleeps in the plein's nestje");
        var liedjes = nl.qualero.guhs.feature.droomspul.DroomBewoners.lijst("liedjes").bewoners();
        // At least four Blub entries must be present; counting with filter rather than anyMatch is
        // what makes the count matter.
        helper.assertTrue(liedjes.stream().filter(b -> b.soort().equals("blub")).count() >= 4,
                "Blubs in the holletjes");
        helper.assertTrue(liedjes.stream().anyMatch(b -> b.soort().equals("guh_slaapt")),
                "guhs asleep on the open nestjes");
        // een lijst uit JSON
        var json = nl.qualero.guhs.feature.droomspul.DroomBewoners.lees(com.google.gson.JsonParser.parseString(
                "{\"versie\": 3, \"bewoners\": [{\"soort\": \"blub\", \"plek\": [1, 2, 3], \"yaw\": 90}]}").getAsJsonObject());
        // Only versie and the first resident's plek are asserted; the three-number plek array must
        // come back as Vec3(1, 2, 3), while soort and yaw are read but not checked.
        helper.assertTrue(json.versie() == 3
                        && json.bewoners().get(0).plek().equals(new net.minecraft.world.phys.Vec3(1, 2, 3)),
                "a list reads");
        helper.succeed();
    }

    /**
     * Echt neerzetten: een guh, een Blub en de Droompostguh, elk getagd als eilandbewoner,
     * en de guh die gaat slapen.
     */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void bewonersNeerzetten(GameTestHelper helper) {
        // The anchor is the bottom centre of relative block (3, 1, 3) turned into world
        // coordinates; the Blub and the postguh stand 3 blocks further along x and z so the three
        // do not overlap.
        var a = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(3, 1, 3)));
        // zet takes the level, a list name, an index, a resident with a zero offset and a yaw, and
        // the anchor; the tag check below expects the stored id to begin with the list name
        // followed by '#'.
        var guh = nl.qualero.guhs.feature.droomspul.DroomBewoners.zet(helper.getLevel(), "test", 0,
                new nl.qualero.guhs.feature.droomspul.DroomBewoners.Bewoner("guh_slaapt", Vec3.ZERO, 90), a);
        var blub = nl.qualero.guhs.feature.droomspul.DroomBewoners.zet(helper.getLevel(), "test", 1,
                new nl.qualero.guhs.feature.droomspul.DroomBewoners.Bewoner("blub", Vec3.ZERO, 0), a.add(3, 0, 0));
        var post = nl.qualero.guhs.feature.droomspul.DroomBewoners.zet(helper.getLevel(), "test", 2,
                new nl.qualero.guhs.feature.droomspul.DroomBewoners.Bewoner("postguh", Vec3.ZERO, 180), a.add(0, 0, 3));
        helper.assertTrue(guh instanceof nl.qualero.guhs.entity.GuhEntity, "a guh");
        // A base movement speed of exactly 0 is what keeps the sleeping guh in place.
        helper.assertTrue(((nl.qualero.guhs.entity.GuhEntity) guh)
                        .getAttributeBaseValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED) == 0,
                "it stays in its nestje");
        helper.assertTrue(blub instanceof nl.qualero.guhs.feature.blub.BlubGuhEntity, "a Blub");
        // The pattern variable n is only bound when post is a GuhNpcEntity, so the kind check
        // cannot run on another entity type.
        helper.assertTrue(post instanceof nl.qualero.guhs.entity.GuhNpcEntity n
                && n.getKind() == nl.qualero.guhs.entity.GuhNpcEntity.Kind.POSTGUH, "the Droompostguh");
        // The same tag check runs for all three spawned entities: isBewoner must hold and the
        // persistent id must carry the test# prefix.
        for (var e : new net.minecraft.world.entity.Entity[] {guh, blub, post}) {
            helper.assertTrue(nl.qualero.guhs.feature.droomspul.DroomBewoners.isBewoner(e)
                    && e.getPersistentData().getStringOr("guhs_droombewoner_id", "").startsWith("test#"),
                    "tagged as an islander");
        }
        var slaper = (nl.qualero.guhs.entity.GuhEntity) guh;
        // succeedWhen re-runs this lambda on later ticks until it completes without a failed
        // assertion; because assertTrue throws on failure, the discard calls are only reached once
        // the guh is asleep.
        helper.succeedWhen(() -> {    // herhaalt tot de guh slaapt
            // slaap is called again on every attempt, so the test also passes if it takes several
            // ticks for the emote to switch.
            nl.qualero.guhs.feature.droomspul.DroomBewoners.slaap(slaper);
            helper.assertTrue(slaper.emotes.current()
                    == nl.qualero.guhs.feature.emotes.Emote.SLAPEN, "the guh sleeps");
            blub.discard();
            post.discard();
            slaper.discard();
        });
    }
}
