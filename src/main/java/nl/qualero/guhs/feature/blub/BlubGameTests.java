/*
 * Game tests for the Blub-guh creature: statistical checks on its random trait draws and
 * inheritance, and in-world checks of taming, picking up and putting down, invulnerability,
 * visibility through Snoes, the menu buttons, clothing unlocks and its own tricks. Three helpers
 * set the stage: speler makes a survival mock player with an empty inventory and Snoes switched
 * on, blub spawns a Blub-guh with fixed values, and tem feeds it kaasknabbels until it belongs to
 * that player. Most tests call them in that order, then drive the entity through BlubMenu.doe or
 * mobInteract. Where a test uses a player, it usually removes that player from the level at the
 * end.
 */
package nl.qualero.guhs.feature.blub;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.piep.PiepDierItem;
import nl.qualero.guhs.feature.piep.PiepInstelling;
import nl.qualero.guhs.feature.piep.PiepMaatje;
import nl.qualero.guhs.feature.piep.Schouder;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;

/**
 * Game tests voor de Blub-guhs.
 */
public class BlubGameTests {

    /**
     * Structure template that every test in this class runs in; all positions below are relative
     * to it.
     */
    private static final String TUIN = "landdiertjes_test_tuin";

    /**
     * Builds the standard test player; tests that need Snoes off switch it off again after calling
     * this.
     */
    static ServerPlayer speler(GameTestHelper helper, BlockPos at) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Survival mode, so items used on the Blub are really consumed and hand counts can be
        // asserted.
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        // snapTo neemt absolute coördinaten.
        BlockPos abs = helper.absolutePos(at);
        // The +0.5 on x and z puts the player in the middle of the block rather than on its
        // corner; y stays at the block floor.
        p.snapTo(abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5);
        BlubSnoes.zet(p, true); // de meeste tests: je ziet de Blub meteen
        return p;
    }

    /** Een Blub-guh met vaste waarden, op een tegelplek. */
    static BlubGuhEntity blub(GameTestHelper helper, BlockPos at, BlubTrekking.Waarden w) {
        // helper.spawn takes a template-relative position, and zetWaarden then fixes meter, soort,
        // tint and size to w so later assertions compare against known numbers.
        BlubGuhEntity b = helper.spawn(BlubFeature.BLUBGUH.get(), at);
        b.zetWaarden(w);
        return b;
    }

    /** Temt 'm met kaasknabbels. */
    static void tem(GameTestHelper helper, BlubGuhEntity b, ServerPlayer p) {
        // Up to 80 attempts, each with a fresh stack of 16 so running out of knabbels never ends
        // the loop early; it stops as soon as the Blub is tame, and the assert below fails the
        // test if 80 were not enough.
        for (int i = 0; i < 80 && !b.isTame(); i++) {
            p.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.KAAS_KNABBELS.get(), 16));
            b.mobInteract(p, InteractionHand.MAIN_HAND);
        }
        // Empties the hand so later interactions, such as the sneak-with-empty-hand pickup, are
        // not affected by leftover knabbels.
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        helper.assertTrue(b.isTame() && b.isOwnedBy(p), "tamed with kaasknabbels (TIJDELIJK)");
    }

    /** De trek-verdeling klopt: meter 0..100, grootte als klok rond 100%, soorten op kans, normale tint rond 60%. */
    @GuhTest(template = TUIN, batch = "blub")
    public static void blubTrekkingVerdeling(GameTestHelper helper) {
        // A fixed seed makes the 6000 draws repeatable, so the loose statistical bounds below pass
        // or fail the same way each run.
        RandomSource r = RandomSource.create(1808);
        int n = 6000;
        long som = 0;
        int[] soorten = new int[BlubTrekking.Soort.values().length];
        int normaal = 0, onder = 0, boven = 0, puur = 0, guhKant = 0;
        int rond100 = 0, randje = 0;
        long somGroot = 0;
        for (int i = 0; i < n; i++) {
            BlubTrekking.Waarden w = BlubTrekking.trek(r);
            helper.assertTrue(w.meter() >= 0 && w.meter() <= 100, "meter 0..100");
            // Grootte in hele procenten, tussen 75 en 125.
            int procent = Math.round(w.grootte() * 100);
            helper.assertTrue(procent >= 75 && procent <= 125, "size 75..125%");
            helper.assertTrue(Math.abs(w.grootte() * 100 - procent) < 0.001F,
                    "size in whole percents, got " + w.grootte());
            somGroot += procent;
            // rond100 counts sizes from 92 to 108 percent, which must be more than 60% of draws.
            rond100 += Math.abs(procent - 100) <= 8 ? 1 : 0;
            // randje counts sizes in the outer bands 75..78 and 122..125, which must stay under 2%
            // of draws (under 120 of 6000).
            randje += (procent > 78 && procent < 122) ? 0 : 1;
            helper.assertTrue(w.tint() >= 0 && w.tint() <= 2, "tint 0..2");
            som += w.meter();
            soorten[w.soort().ordinal()]++;
            normaal += w.tint() == 0 ? 1 : 0;
            // A meter of exactly 35 counts in neither onder nor boven, so the two need not add up
            // to n.
            onder += w.meter() < 35 ? 1 : 0;
            boven += w.meter() > 35 ? 1 : 0;
            puur += w.meter() == 0 ? 1 : 0;
            // guhKant counts draws of 70 and more; the check below wants it over three times the
            // count of pure zeros.
            guhKant += w.meter() >= 70 ? 1 : 0;
        }
        // Mean meter; with 6000 draws it must land strictly between 37 and 41.
        double gem = (double) som / n;
        // Grootte is een klok rond 100% (in hele procenten).
        double gemGroot = (double) somGroot / n;
        helper.assertTrue(gemGroot > 99 && gemGroot < 101, "the size is a bell around 100%, got " + gemGroot);
        helper.assertTrue(rond100 > n * 0.6 && randje < n * 0.02,
                "75 and 125 are rare: " + randje + " near the ends, " + rond100 + " near 100");
        // De meter: gemiddeld rond 39.
        helper.assertTrue(gem > 37 && gem < 41, "the meter averages about 39, got " + gem);
        helper.assertTrue(onder > n * 0.45 && boven > n * 0.45,
                "half below 35, half above: " + onder + " below, " + boven + " above");
        helper.assertTrue(guhKant > puur * 3,
                "the guh side is the long one: " + guhKant + " at 70+ vs " + puur + " at 0");
        // Pure Blub (0) en Volle Guh (100) komen zelden: ongeveer 1 op 200 en 1 op 300.
        int m = 120_000;
        // A separate, larger run of the meter alone, because 0 and 100 are too rare to measure in
        // 6000 draws.
        int nul = 0, honderd = 0;
        for (int i = 0; i < m; i++) {
            int meter = BlubTrekking.meter(r);
            nul += meter == 0 ? 1 : 0;
            honderd += meter == 100 ? 1 : 0;
        }
        // Integer bounds for 120000 draws: 480 to 750 zeros around an expected 600, and 300 to 521
        // hundreds around an expected 400.
        helper.assertTrue(nul > m / 250 && nul < m / 160, "Pure Blub about 1 in 200, got " + nul + " in " + m);
        helper.assertTrue(honderd > m / 400 && honderd < m / 230, "Volle Guh about 1 in 300, got " + honderd + " in " + m);
        for (BlubTrekking.Soort s : BlubTrekking.Soort.values()) {
            // Observed share of each soort in percent, compared with its kans field within 2.5
            // percentage points.
            double kans = soorten[s.ordinal()] * 100.0 / n;
            helper.assertTrue(Math.abs(kans - s.kans) < 2.5, s.id() + ": about " + s.kans + "%, got " + kans);
        }
        // Tint 0 is the normal tint; its share must be within 3 points of 60%.
        helper.assertTrue(Math.abs(normaal * 100.0 / n - 60) < 3, "the normal tint about 60%");
        // De stappen van de meter.
        helper.assertTrue(BlubTrekking.stap(0) == 0 && BlubTrekking.stap(1) == 1 && BlubTrekking.stap(20) == 2
                && BlubTrekking.stap(49) == 2 && BlubTrekking.stap(50) == 3 && BlubTrekking.stap(59) == 3
                && BlubTrekking.stap(60) == 4 && BlubTrekking.stap(99) == 5 && BlubTrekking.stap(100) == 6,
                "the stages of the meter");
        // All assertions ran synchronously, so the test can finish immediately.
        helper.succeed();
    }

    /** Het kindje erft tussen de ouders in: soort en tint van een van hen. */
    @GuhTest(template = TUIN, batch = "blub")
    public static void blubBabyTussenOuders(GameTestHelper helper) {
        // Fixed seed 42 keeps the 400 inheritance draws repeatable.
        RandomSource r = RandomSource.create(42);
        // Waarden takes meter, soort, tint and size in that order; these parents span meter 12..70
        // and size 80..120%.
        BlubTrekking.Waarden a = new BlubTrekking.Waarden(12, BlubTrekking.Soort.WEIDE, 1, 0.80F);
        BlubTrekking.Waarden b = new BlubTrekking.Waarden(70, BlubTrekking.Soort.ZWAM, 2, 1.20F);
        boolean metA = false, metB = false;
        for (int i = 0; i < 400; i++) {
            BlubTrekking.Waarden k = BlubTrekking.erf(a, b, r);
            // The child's meter must lie between the parents' 12 and 70, and its size between 80
            // and 120 percent in whole percents.
            helper.assertTrue(k.meter() >= 12 && k.meter() <= 70, "meter between the parents");
            int procent = Math.round(k.grootte() * 100);
            helper.assertTrue(procent >= 80 && procent <= 120
                            && Math.abs(k.grootte() * 100 - procent) < 0.001F,
                    "size between the parents, whole percents");
            helper.assertTrue(k.soort() == a.soort() || k.soort() == b.soort(), "soort of a parent");
            helper.assertTrue(k.tint() == a.tint() || k.tint() == b.tint(), "tint of a parent");
            // Both flags must end up true, so over 400 draws each parent's soort is really passed
            // on at least once, not just one of them.
            metA |= k.soort() == a.soort();
            metB |= k.soort() == b.soort();
        }
        helper.assertTrue(metA && metB, "both parents' soort happen");
        // Oude float-groottes worden afgerond en begrensd.
        helper.assertTrue(BlubTrekking.procent(1.0734F) == 107 && BlubTrekking.procent(0.5F) == 75
                        && BlubTrekking.procent(1.9F) == 125
                        && Math.abs(BlubTrekking.rond(0.8649F) - 0.86F) < 0.0001F,
                "old float sizes are rounded and clamped");
        // En echt: een tam koppel dat een baby voortbrengt.
        ServerPlayer p = speler(helper, new BlockPos(2, 2, 2));
        // Two neighbouring Blubs with the parent values used above, so the bred baby can be
        // checked against the same range.
        BlubGuhEntity ma = blub(helper, new BlockPos(6, 2, 6), a);
        BlubGuhEntity pa = blub(helper, new BlockPos(7, 2, 6), b);
        tem(helper, ma, p);
        tem(helper, pa, p);
        // Calls getBreedOffspring directly instead of waiting for a real breeding, and casts the
        // result to BlubGuhEntity.
        BlubGuhEntity baby = (BlubGuhEntity) ma.getBreedOffspring(helper.getLevel(), pa);
        helper.assertTrue(baby != null && baby.isTame() && baby.isOwnedBy(p), "the baby is yours");
        helper.assertTrue(baby.meter() >= 12 && baby.meter() <= 70, "the baby's meter is between its parents'");
        // Een kaasknabbel laat 'm verliefd worden.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.KAAS_KNABBELS.get(), 4));
        // The Blub is already tame, so this knabbel should put it in love mode instead of taming
        // it.
        ma.mobInteract(p, InteractionHand.MAIN_HAND);
        helper.assertTrue(ma.isInLove(), "a kaasknabbel makes a tame Blub fall in love");
        helper.succeed();
        helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
    }

    /** Temmen en oppakken houdt alles: waarden, strikje, naam; en het is onkwetsbaar. */
    @GuhTest(template = TUIN, batch = "blub")
    public static void blubTemmenOppakkenHoudtAlles(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = speler(helper, new BlockPos(2, 2, 2));
        BlubGuhEntity b = blub(helper, new BlockPos(6, 2, 6),
                new BlubTrekking.Waarden(100, BlubTrekking.Soort.RAVIJN, 2, 1.12F));
        // A meter of exactly 100 gives the title "vol".
        helper.assertTrue("vol".equals(b.titel()), "exactly 100 is a Volle Guh");
        tem(helper, b, p);
        b.kleedAan(BlubKleding.Plek.STRIK, BlubKleding.stuk("strik_pink"));
        b.setCustomName(Component.literal("Bubbels"));
        // Oppakken = sluipen met lege hand op je eigen Blub-guh.
        p.setShiftKeyDown(true);
        // tem left the hand empty, so sneaking and interacting with one's own Blub picks it up;
        // sneaking is switched off right after so later steps are unaffected.
        b.mobInteract(p, InteractionHand.MAIN_HAND);
        p.setShiftKeyDown(false);
        helper.assertTrue(b.isRemoved(), "picked up (sneak + empty hand)");
        ItemStack item = ItemStack.EMPTY;
        // Scans the non-equipment slots for the Blub-guh item; speler cleared the inventory, so
        // any match is the one just picked up.
        for (ItemStack st : p.getInventory().getNonEquipmentItems()) {
            if (st.is(BlubFeature.BLUBGUH_ITEM.get())) item = st;
        }
        helper.assertTrue(!item.isEmpty(), "the Blub-guh item is in the pockets");
        // Weer neerzetten.
        BlubGuhEntity terug = PiepDierItem.zetNeer(item, level,
                helper.absolutePos(new BlockPos(9, 2, 9)).getCenter(), 0, BlubFeature.BLUBGUH.get());
        // zetNeer takes an absolute centre position, so the relative spot is converted first.
        helper.assertTrue(terug != null && terug.isTame() && terug.isOwnedBy(p), "put down, still yours");
        // Size is compared within 0.001 because it is a float.
        helper.assertTrue(terug.meter() == 100 && terug.blubSoort() == BlubTrekking.Soort.RAVIJN
                        && terug.tint() == 2 && Math.abs(terug.grootte() - 1.12F) < 0.001F,
                "meter, soort, tint and size are kept");
        helper.assertTrue(terug.draagt(BlubKleding.Plek.STRIK) == BlubKleding.stuk("strik_pink")
                        && "Bubbels".equals(terug.getCustomName().getString()),
                "strikje and name are kept");
        // Onkwetsbaar.
        float hp = terug.getHealth();
        // A player hit must return false and leave health unchanged; the Blub reacts only with
        // emotie 1.
        helper.assertFalse(terug.hurtServer(level, level.damageSources().playerAttack(p), 5), "a hit does nothing");
        helper.assertTrue(terug.getHealth() == hp && terug.emotie() == 1, "no damage, ears flat");
        helper.assertFalse(terug.isPushable(), "it can't be pushed");
        // A generic kill with maximum damage must still get through, so commands can remove it.
        terug.hurtServer(level, level.damageSources().genericKill(), Float.MAX_VALUE);
        helper.assertTrue(terug.isDeadOrDying(), "/kill still works");
        helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        helper.succeed();
    }

    /** Knuffelen met een eigen tamme guh: die knuffelt mee. */
    @GuhTest(template = TUIN, batch = "blub", timeoutTicks = 300)
    public static void blubKnuffeltGuh(GameTestHelper helper) {
        // The player stands at (2,2,2) and the Blub at (6,2,6); the guh spawned later at (11,2,6)
        // is five blocks from the Blub along x.
        ServerPlayer p = speler(helper, new BlockPos(2, 2, 2));
        BlubGuhEntity b = blub(helper, new BlockPos(6, 2, 6),
                new BlubTrekking.Waarden(40, BlubTrekking.Soort.WEIDE, 0, 1.0F));
        tem(helper, b, p);
        // Eerst zonder guh: geen knuffel, een grapje.
        helper.assertFalse(b.knuffelGuh(p), "no tame guh nearby: nobody to hug (a joke instead)");
        // Nu een eigen guh, op knuffelafstand.
        GuhEntity guh = helper.spawn(ModEntities.GUH.get(), new BlockPos(11, 2, 6));
        // Taming the guh to the same player is what makes it a partner; before this, knuffelGuh
        // returned false.
        guh.tame(p);
        helper.assertTrue(b.knuffelPartner() == guh, "the tame guh is its hug partner");
        // TRUC actions take the trick's ordinal and an empty string argument.
        helper.assertTrue(BlubMenu.doe(p, b, BlubMenu.Actie.TRUC,
                        BlubTruc.KNUFFEL_GUH.ordinal(), ""),
                "the trick Knuffelen met een guh");
        // succeedWhen retries the check every tick until the guh's emote is KNUFFELEN or the
        // 300-tick timeout ends; the player is removed only once the check passes.
        helper.succeedWhen(() -> {
            helper.assertTrue(guh.emotes.current() == Emote.KNUFFELEN, "the guh hugs the Blub");
            helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        });
    }

    /** Zelf doet ze alleen trucjes als ze wakker is en vrij. */
    @GuhTest(template = TUIN, batch = "blub")
    public static void blubZelfTrucNietSlapendOfOpSchouder(GameTestHelper helper) {
        ServerPlayer p = speler(helper, new BlockPos(2, 2, 2));
        BlubGuhEntity b = blub(helper, new BlockPos(12, 2, 12),
                new BlubTrekking.Waarden(40, BlubTrekking.Soort.BLAUW, 0, 1.0F));
        tem(helper, b, p);
        // Slapend geen trucje; wakker en vrij wel een die ze alleen kan.
        b.setSlaapt(true);
        // A sleeping Blub picks no trick of its own.
        helper.assertTrue(b.zelfTruc() == null, "asleep: no trick");
        b.setSlaapt(false);
        BlubTruc t = b.zelfTruc();
        // When awake and free, zelfTruc must return a trick whose zelf flag is set.
        helper.assertTrue(t != null && t.zelf, "awake and free: a trick it can do alone: " + t);
        // Checks every trick: verstoppertje, slaapliedje, knuffel-guh and zitten must never be
        // marked zelf.
        for (BlubTruc x : BlubTruc.values()) {
            helper.assertTrue(!x.zelf || (x != BlubTruc.VERSTOPPERTJE && x != BlubTruc.SLAAPLIEDJE
                            && x != BlubTruc.KNUFFEL_GUH && x != BlubTruc.ZITTEN),
                    "never by itself: " + x);
        }
        // Op je schouder: geen trucjes.
        BlubGuhEntity c = blub(helper, new BlockPos(6, 2, 6),
                new BlubTrekking.Waarden(40, BlubTrekking.Soort.BLAUW, 0, 1.0F));
        tem(helper, c, p);
        // speciaal puts this second Blub on the player's shoulder.
        c.speciaal(p); // op je schouder
        // Once it is on the shoulder, zelfTruc must return null.
        helper.assertTrue(Schouder.heeft(p) && c.zelfTruc() == null, "on the shoulder: no trick");
        helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        helper.succeed();
    }

    /** Een wilde Blub zie (en tem) je pas met Snoes; een tamme altijd. */
    @GuhTest(template = TUIN, batch = "blub")
    public static void blubPasNaSnoes(GameTestHelper helper) {
        ServerPlayer p = speler(helper, new BlockPos(2, 2, 2));
        // Undoes the Snoes that speler switched on, so the Blub starts invisible to this player.
        BlubSnoes.zet(p, false);
        BlubGuhEntity b = blub(helper, new BlockPos(6, 2, 6),
                new BlubTrekking.Waarden(40, BlubTrekking.Soort.BLAUW, 0, 1.0F));
        helper.assertFalse(BlubSnoes.zichtbaar(b, p), "without Snoes: a wild Blub is not there for you");
        // Kaasknabbels op een Blub die er niet is: temt 'm niet.
        for (int i = 0; i < 20; i++) {
            // Five knabbels each time; if any were eaten, the count checked below would drop below
            // 5.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.KAAS_KNABBELS.get(), 5));
            b.mobInteract(p, InteractionHand.MAIN_HAND);
        }
        // After 20 tries the Blub must still be wild and the hand still hold all 5 knabbels.
        helper.assertTrue(!b.isTame() && p.getMainHandItem().getCount() == 5,
                "without Snoes: no taming, the knabbel stays in your hand");
        // Met Snoes ineens wel.
        BlubSnoes.zet(p, true);
        // Switching Snoes on makes the same wild Blub visible and tamable.
        helper.assertTrue(BlubSnoes.heeft(p) && BlubSnoes.zichtbaar(b, p), "Snoes helped: you see the Blub");
        tem(helper, b, p);
        // Een tam maatje is altijd te zien (zonder Snoes).
        BlubSnoes.zet(p, false);
        // After taming, visibility no longer depends on Snoes.
        helper.assertTrue(BlubSnoes.zichtbaar(b, p), "a tame Blub is always there");
        // Een Volle Guh met naam houdt z'n titel ernaast.
        b.setCustomName(Component.literal("Bubbels"));
        BlubGuhEntity vol = blub(helper, new BlockPos(8, 2, 6),
                new BlubTrekking.Waarden(100, BlubTrekking.Soort.ZWAM, 0, 1.0F));
        helper.assertTrue("vol".equals(vol.titel()), "a Volle Guh");
        vol.setCustomName(Component.literal("Wolkje"));
        // The display name must start with the custom name and be longer than it, which shows the
        // title is appended after the name.
        helper.assertTrue(vol.getDisplayName().getString().startsWith("Wolkje")
                        && vol.getDisplayName().getString().length() > "Wolkje".length(),
                "a named Volle Guh keeps its title next to its name");
        // Altijd een naamlabel boven het hoofd.
        helper.assertTrue(b.shouldShowName() && vol.shouldShowName(),
                "a name tag above its head");
        helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        helper.succeed();
    }

    /** Alle knoppen van het paneel werken via BlubMenu.doe. */
    @GuhTest(template = TUIN, batch = "blub", timeoutTicks = 320)
    public static void blubMenuKnoppen(GameTestHelper helper) {
        // Player at (11,2,11) right next to the Blub at (12,2,12).
        ServerPlayer p = speler(helper, new BlockPos(11, 2, 11));
        BlubGuhEntity b = blub(helper, new BlockPos(12, 2, 12),
                new BlubTrekking.Waarden(35, BlubTrekking.Soort.BLAUW, 0, 1.0F));
        tem(helper, b, p);
        // Kledingkast.
        int plek = BlubKleding.Plek.STRIK.ordinal();
        // KLEED takes the slot ordinal and a piece id; strik() then reports the colour of that
        // piece.
        helper.assertTrue(BlubMenu.doe(p, b, BlubMenu.Actie.KLEED, plek, "strik_cyan")
                        && b.strik() == BlubKleding.stuk("strik_cyan").kleur(),
                "Kledingkast: a cyan strikje");
        // An unknown piece id makes doe return false.
        helper.assertFalse(BlubMenu.doe(p, b, BlubMenu.Actie.KLEED, plek, "bestaat_niet"),
                "an unknown piece: nothing");
        // An empty id takes the piece off, and strik() reports -1.
        helper.assertTrue(BlubMenu.doe(p, b, BlubMenu.Actie.KLEED, plek, "") && b.strik() == -1,
                "Kledingkast: off again");
        // Wissels.
        boolean volgt = b.aan(PiepInstelling.VOLGEN);
        // WISSEL flips the setting with the given ordinal; the check compares with the value read
        // before.
        BlubMenu.doe(p, b, BlubMenu.Actie.WISSEL, PiepInstelling.VOLGEN.ordinal(), "");
        helper.assertTrue(b.aan(PiepInstelling.VOLGEN) != volgt, "volgen switches");
        // Trucjes ("zit" nog eens: weer op).
        BlubMenu.doe(p, b, BlubMenu.Actie.TRUC, BlubTruc.ZITTEN.ordinal(), "");
        helper.assertTrue(b.isOrderedToSit(), "trick 'zit': it sits");
        // The same zitten trick a second time makes it stand up again.
        BlubMenu.doe(p, b, BlubMenu.Actie.TRUC, BlubTruc.ZITTEN.ordinal(), "");
        helper.assertFalse(b.isOrderedToSit(), "trick 'zit' again: up");
        BlubMenu.doe(p, b, BlubMenu.Actie.TRUC, BlubTruc.OOR_KRUL.ordinal(), "");
        // OOR_KRUL sets emotie to 2.
        helper.assertTrue(b.emotie() == 2, "ears curled by hand");
        helper.assertTrue(BlubMenu.doe(p, b, BlubMenu.Actie.TRUC, BlubTruc.SLAAPLIEDJE.ordinal(), ""),
                "the lullaby");
        helper.assertTrue(
                BlubMenu.doe(p, b, BlubMenu.Actie.TRUC, BlubTruc.HUPSEN.ordinal(), "")
                        && b.isBezig(),
                "hupsen: busy hopping");
        // Tijdens een trucje: geen andere knoppen.
        helper.assertFalse(BlubMenu.doe(p, b, BlubMenu.Actie.SCHOUDER, 0, ""), "busy: no other buttons");
        // Waits 240 ticks so hupsen can finish; the 320-tick timeout leaves room for the steps
        // below.
        helper.runAfterDelay(240, () -> {
            helper.assertFalse(b.isBezig(), "done hopping");
            helper.assertTrue(b.hupsRecord() >= 6, "a hop record");
            helper.assertFalse(b.isBezig(), "free again before verstoppertje");
            // Navigation is stopped and the Blub is placed one block diagonally from the player
            // before verstoppertje is asked for.
            b.getNavigation().stop(); // stil, en naast de speler
            b.snapTo(p.getX() + 1.0, p.getY(), p.getZ() + 1.0);
            boolean gedaan = BlubMenu.doe(p, b, BlubMenu.Actie.TRUC, BlubTruc.VERSTOPPERTJE.ordinal(), "");
            helper.assertTrue(gedaan && b.verstopt(),
                    "verstoppertje: hidden (" + gedaan + ", " + b.verstopt() + ")");
            // Interacting with the hidden Blub ends verstoppertje.
            b.mobInteract(p, InteractionHand.MAIN_HAND);
            helper.assertFalse(b.verstopt(), "found by clicking it");
            // Op de schouder, en er ook weer af.
            helper.assertTrue(BlubMenu.doe(p, b, BlubMenu.Actie.SCHOUDER, 0, "")
                            && Schouder.heeft(p) && b.isRemoved(),
                    "onto the shoulder");
            // eraf puts the buddy back at the player's position and returns it; meter 35 shows it
            // is the same Blub.
            PiepMaatje eraf = Schouder.eraf(p, p.position());
            helper.assertTrue(eraf instanceof BlubGuhEntity e && e.meter() == 35,
                    "off the shoulder, the same Blub");
            helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            helper.succeed();
        });
    }

    /** Kleding: slot, item, ontgrendelen en aantrekken. */
    @GuhTest(template = TUIN, batch = "blub")
    public static void blubKledingOntgrendelEnAantrekken(GameTestHelper helper) {
        ServerPlayer p = speler(helper, new BlockPos(11, 2, 11));
        // Clears this player's clothing unlocks so the locked case can be tested first.
        BlubKledingUnlocks.wis(p); // begin zonder ontgrendelde kleding
        BlubGuhEntity b = blub(helper, new BlockPos(12, 2, 12),
                new BlubTrekking.Waarden(35, BlubTrekking.Soort.WEIDE, 0, 1.0F));
        tem(helper, b, p);
        int hoofd = BlubKleding.Plek.HOOFD.ordinal();
        // Nog afgesloten: geen mutsje.
        helper.assertFalse(BlubMenu.doe(p, b, BlubMenu.Actie.KLEED, hoofd, "slaapmutsje"),
                "locked: the slaapmutsje won't go on");
        // The slaapmutsje belongs on the head, so asking for it on the eyes slot fails.
        helper.assertFalse(BlubMenu.doe(p, b, BlubMenu.Actie.KLEED, BlubKleding.Plek.OGEN.ordinal(),
                "slaapmutsje"), "wrong place: nothing");
        // Het item in de hand: ontgrendelt en raakt op.
        p.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(BlubFeature.KLEDING_ITEMS.get("slaapmutsje").get(), 2));
        // Calls Item.use directly, as a right-click with the item in hand would.
        p.getItemInHand(InteractionHand.MAIN_HAND).getItem().use(helper.getLevel(), p, InteractionHand.MAIN_HAND);
        // The stack of 2 must drop to 1: one item unlocks the piece and is spent.
        helper.assertTrue(BlubKledingUnlocks.heeft(p, "slaapmutsje")
                && p.getItemInHand(InteractionHand.MAIN_HAND).getCount() == 1,
                "the item unlocks it and is used up");
        // Nog een keer: al open, dus niets verbruikt.
        p.getItemInHand(InteractionHand.MAIN_HAND).getItem().use(helper.getLevel(), p, InteractionHand.MAIN_HAND);
        // A second use on an already unlocked piece must leave the count at 1.
        helper.assertTrue(p.getItemInHand(InteractionHand.MAIN_HAND).getCount() == 1,
                "already unlocked: nothing used up");
        // Nu via het paneel, plus een strikje erbij.
        helper.assertTrue(BlubMenu.doe(p, b, BlubMenu.Actie.KLEED, hoofd, "slaapmutsje")
                        && b.draagt(BlubKleding.Plek.HOOFD) == BlubKleding.stuk("slaapmutsje"),
                "unlocked: it goes on");
        // Putting a strikje on must keep the head piece in place, so slots are independent.
        helper.assertTrue(BlubMenu.doe(p, b, BlubMenu.Actie.KLEED, BlubKleding.Plek.STRIK.ordinal(),
                        "strik_pink")
                        && b.strik() >= 0 && b.draagt(BlubKleding.Plek.HOOFD) != null,
                "a strikje and a mutsje together");
        // Mee naar het vadsjes-tabblad, en mee in de knuffel.
        helper.assertTrue(b.rijLook().contains("Kleding0"), "the vadsjes tab gets its kleding");
        // getStringOr falls back to an empty string when no Kleding entry exists, which then fails
        // the contains check.
        helper.assertTrue(b.knuffelData().getStringOr("Kleding", "").contains("slaapmutsje"),
                "a knuffel keeps the kleding");
        // Elk kledingstuk heeft een stuk en een item.
        for (String k : BlubKleding.KLEDING) {
            // Every id in KLEDING must resolve to a piece and have a registered item, so unlocking
            // works for each.
            helper.assertTrue(BlubKleding.stuk(k) != null && BlubFeature.KLEDING_ITEMS.containsKey(k),
                    "piece and item: " + k);
        }
        helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        helper.succeed();
    }

    /** Met Rondvadsen uit blijft ze staan en hupst ze niet uit zichzelf. */
    @GuhTest(template = TUIN, batch = "blub", timeoutTicks = 320)
    public static void blubBlijftStaan(GameTestHelper helper) {
        // Same setup as the menu test: player next to a tame Blub with meter 35.
        ServerPlayer p = speler(helper, new BlockPos(11, 2, 11));
        BlubGuhEntity b = blub(helper, new BlockPos(12, 2, 12),
                new BlubTrekking.Waarden(35, BlubTrekking.Soort.BLAUW, 0, 1.0F));
        tem(helper, b, p);
        // While free to roam, hupsen is among the tricks it may pick by itself.
        helper.assertTrue(b.zelfTrucKeuzes().contains(BlubTruc.HUPSEN),
                "free: hupsen is one of its own tricks");
        // Rondvadsen uit.
        BlubMenu.doe(p, b, BlubMenu.Actie.WISSEL, PiepInstelling.RONDVADSEN.ordinal(), "");
        // Turning the Rondvadsen setting off makes the Blub sit.
        helper.assertTrue(b.isOrderedToSit(), "Rondvadsen off: it stays put");
        helper.assertFalse(b.zelfTrucKeuzes().contains(BlubTruc.HUPSEN),
                "staying put: no hupsen by itself");
        // Tricks that need no walking remain available while it stays put.
        helper.assertFalse(b.zelfTrucKeuzes().isEmpty(),
                "staying put: tricks on the spot still");
        // Op verzoek mag het altijd.
        helper.assertTrue(BlubMenu.doe(p, b, BlubMenu.Actie.TRUC, BlubTruc.HUPSEN.ordinal(), "")
                && b.isBezig(), "hupsen from the menu");
        // After 240 ticks hupsen has ended and the Blub must be sitting again, so a menu request
        // does not undo the stay-put setting.
        helper.runAfterDelay(240, () -> {
            helper.assertFalse(b.isBezig(), "done hopping");
            helper.assertTrue(b.isOrderedToSit(), "after hupsen it stays put again");
            helper.succeed();
        });
    }
}
