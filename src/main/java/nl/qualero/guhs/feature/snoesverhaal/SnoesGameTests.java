/*
 * Game tests that drive the Snoes story through its static API on a mock player in the test garden
 * template, without running commands. Each test starts with speler, which resets the player so
 * results don't depend on the order the batch runs in. Tests that spawn Snoes forget him again at
 * the end. They cover spawning and tucking in, moving Snoes to another bed, the weather potjes
 * from pieces and the fountain, the finale reward and reset, the finale cutscene's registration,
 * and the rule that only one loose Bubbels exists at a time.
 */
package nl.qualero.guhs.feature.snoesverhaal;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.blub.BlubSnoes;
import nl.qualero.guhs.feature.dromen.DroomSlapen;
import nl.qualero.guhs.feature.dromen.DroomVoortgang;
import nl.qualero.guhs.feature.piep.PiepDierItem;
import nl.qualero.guhs.feature.piep.Schouder;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.weer.WeerUnlocks;
import nl.qualero.guhs.feature.weer.Weertje;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** Gametests voor het verhaal van Snoes, in de testtuin. */
public class SnoesGameTests {
    /**
     * The template every test runs in and the batch that groups them.
     */
    private static final String TUIN = "landdiertjes_test_tuin";
    private static final String BATCH = "snoesverhaal";

    /**
     * Survival mode, an empty inventory, reset dream progress, no Snoes and wiped weather unlocks
     * give every test the same starting point.
     */
    static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        DroomVoortgang.reset(p);
        SnoesVerhaal.vergeet(p);
        WeerUnlocks.wis(p);
        return p;
    }

    /** De proloog: Snoes verschijnt bij het bed, drie keer praten stopt je in, vergeten haalt hem weg. */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void proloogInstoppen(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        BlockPos bed = helper.absolutePos(new BlockPos(3, 1, 3));

        GuhNpcEntity snoes = SnoesVerhaal.verschijn(p, bed);
        helper.assertTrue(snoes != null && snoes.getKind() == GuhNpcEntity.Kind.SNOES, "Snoes appears");
        helper.assertTrue(SnoesVerhaal.fase(p) == SnoesVerhaal.Fase.BIJ_BED, "phase BIJ_BED");
        helper.assertTrue(SnoesVerhaal.snoesThuis(p) == snoes, "the player's Snoes is found back");

        // Drie keer praten: pas de derde keer stopt hij je in.
        boolean oud = DroomSlapen.altijd;
        // The shared static flag is set only for the three talks and restored in finally, so a
        // failing assertion cannot leave it changed for later tests.
        DroomSlapen.altijd = true;
        try {
            SnoesVerhaal.praatSnoes(p, snoes);
            SnoesVerhaal.praatSnoes(p, snoes);
            // After two talks the step counter is 2 and the phase is still BIJ_BED; only the third
            // talk reaches INGESTOPT.
            helper.assertTrue(SnoesVerhaal.stap(snoes) == 2 && SnoesVerhaal.fase(p) == SnoesVerhaal.Fase.BIJ_BED,
                    "two talks: still awake");
            SnoesVerhaal.praatSnoes(p, snoes);
            helper.assertTrue(SnoesVerhaal.fase(p) == SnoesVerhaal.Fase.INGESTOPT, "third talk: tucked in");
        } finally {
            DroomSlapen.altijd = oud;
        }

        // Forgetting must both kill the entity and drop the phase back to NIETS.
        SnoesVerhaal.vergeet(p);
        helper.assertTrue(!snoes.isAlive() && SnoesVerhaal.fase(p) == SnoesVerhaal.Fase.NIETS,
                "forgotten: Snoes gone");
        helper.succeed();
    }

    /** Snoes verhuist mee naar een ander bed, op dezelfde stap van het verhaal. */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void snoesVerhuistMee(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        BlockPos bed1 = helper.absolutePos(new BlockPos(2, 1, 2));
        BlockPos bed2 = helper.absolutePos(new BlockPos(9, 1, 9)); // ver van het eerste bed

        GuhNpcEntity eerste = SnoesVerhaal.verschijn(p, bed1);
        helper.assertTrue(eerste != null, "Snoes appears at the first bed");
        // One talk here lets the move be checked against a step of 1 rather than the starting
        // step.
        SnoesVerhaal.praatSnoes(p, eerste); // eerste praatje

        // Naar het andere bed: een nieuwe Snoes, op dezelfde stap.
        GuhNpcEntity tweede = SnoesVerhaal.verhuis(p, bed2);
        helper.assertTrue(tweede != null && !eerste.isAlive(),
                "a far bed: the old Snoes goes, a new one comes");
        // A distanceToSqr below 9.0 means within 3 blocks of the second bed's centre.
        helper.assertTrue(SnoesVerhaal.snoesThuis(p) == tweede
                && tweede.distanceToSqr(Vec3.atCenterOf(bed2)) < 9.0,
                "the new Snoes is the player's, beside the new bed");
        helper.assertTrue(SnoesVerhaal.stap(tweede) == 1
                && SnoesVerhaal.fase(p) == SnoesVerhaal.Fase.BIJ_BED,
                "same step of the story");
        // Moving to the bed Snoes already stands at returns null and leaves him in place.
        helper.assertTrue(SnoesVerhaal.verhuis(p, bed2) == null, "the same bed again: he stays");

        SnoesVerhaal.vergeet(p);
        helper.succeed();
    }

    /** Elk stukje geeft zijn weerpotje, eenmalig. */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void stukjeGeeftWeerpotje(GameTestHelper helper) {
        ServerPlayer p = speler(helper);

        // geef returns true for a new piece, and this first piece alone already switches the phase
        // to DROOMT.
        helper.assertTrue(DroomVoortgang.geef(p, DroomVoortgang.Stukje.LIEDJE), "new piece");
        helper.assertTrue(SnoesVerhaal.fase(p) == SnoesVerhaal.Fase.DROOMT, "the story is on");
        // potjeEenmalig returns true only for a new unlock, so false here proves that giving
        // LIEDJE already handed out PLUISJES.
        helper.assertTrue(!WeerUnlocks.potjeEenmalig(p, Weertje.PLUISJES),
                "the pluisjes potje was already given");

        helper.assertTrue(DroomBronnen.weertjeVoor(DroomVoortgang.Stukje.BAD) == Weertje.BELLEN
                && DroomBronnen.weertjeVoor(DroomVoortgang.Stukje.STER) == Weertje.STERREN
                && DroomBronnen.weertjeVoor(DroomVoortgang.Stukje.DROOMZAND) == Weertje.KNUSMIST
                && DroomBronnen.weertjeVoor(DroomVoortgang.Stukje.HERINNERING) == Weertje.HARTJES,
                "every island its weertje");
        // The first fountain call must report a new potje and the second must not.
        helper.assertTrue(DroomBronnen.fontein(p) && !DroomBronnen.fontein(p),
                "the fountain gives its potje once");
        helper.succeed();
    }

    /**
     * Na de finale: Snoes geholpen, fase KLAAR en het regenboogpotje gegeven;
     * een reset vergeet het verhaal weer.
     */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void finaleBeloning(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // All pieces are given before naFinale, the same state the finale command sets up.
        for (DroomVoortgang.Stukje stukje : DroomVoortgang.Stukje.values()) {
            DroomVoortgang.geef(p, stukje);
        }
        SnoesVerhaal.naFinale(p);
        helper.assertTrue(DroomVoortgang.finaleKlaar(p) && BlubSnoes.heeft(p), "finale done, Snoes helped");
        helper.assertTrue(SnoesVerhaal.fase(p) == SnoesVerhaal.Fase.KLAAR && SnoesVerhaal.klaar(p), "phase KLAAR");
        // As above, false from potjeEenmalig proves REGENBOOG was already granted by naFinale.
        helper.assertTrue(!WeerUnlocks.potjeEenmalig(p, Weertje.REGENBOOG),
                "the regenboog potje was given");

        // Resetting progress alone, without vergeet, must also clear the phase and the BlubSnoes
        // flag.
        DroomVoortgang.reset(p);
        helper.assertTrue(SnoesVerhaal.fase(p) == SnoesVerhaal.Fase.NIETS && !BlubSnoes.heeft(p),
                "reset forgets the story");
        helper.succeed();
    }

    /** De finale-cutscene: registratie en opzet, niet het afspelen. */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void finaleScene(GameTestHelper helper) {
        Cutscene s = Cutscene.van(SnoesScenes.FINALE_ID);
        // The id lookup must return the same instance as SnoesScenes.FINALE, so the scene is
        // registered under FINALE_ID.
        helper.assertTrue(s != null && s == SnoesScenes.FINALE, "registered");
        helper.assertTrue(s.acteur("snoes") != null && s.acteur("oma") != null
                && s.acteur("gids") != null, "the cast");
        // These bounds are minimums: the finale may grow, but it must keep at least 12 lines and a
        // length of at least 600.
        helper.assertTrue(s.zinnen().size() >= 12 && s.duur() >= 600, "lines and length");
        helper.succeed();
    }

    /** Er loopt nooit meer dan één Bubbels rond, ook niet als hij gedragen wordt. */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void bubbelsNooitDubbel(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // Moves the player into the garden and gives one piece so the story is in progress before
        // Bubbels is called.
        p.snapTo(helper.absoluteVec(new Vec3(3.5, 1.0, 3.5)));
        DroomVoortgang.geef(p, DroomVoortgang.Stukje.LIEDJE);

        BlubGuhEntity gids = SnoesVerhaal.roepGids(p);
        helper.assertTrue(gids != null && aantalGidsen(helper) == 1, "one Bubbels");

        // Op z'n schouder is hij geen losse gids: er komt geen tweede.
        Schouder.zet(p, gids);
        // While carried, Bubbels is no loose guide: gids returns null even though draagtGids is
        // true.
        helper.assertTrue(SnoesVerhaal.draagtGids(p) && SnoesVerhaal.gids(p) == null,
                "Bubbels on the head");
        // Calling again while carried returns null, and the count of loose guides in the level
        // stays 0.
        helper.assertTrue(SnoesVerhaal.roepGids(p) == null && aantalGidsen(helper) == 0,
                "on the head: no second Bubbels");

        // Eraf: weer precies één losse Bubbels.
        Schouder.eraf(p, p.position());
        // After eraf, roepGids returns a guide again while the count stays at exactly 1.
        helper.assertTrue(SnoesVerhaal.roepGids(p) != null && aantalGidsen(helper) == 1,
                "down again: still one Bubbels");

        // Opgepakt als item: ook geen tweede.
        BlubGuhEntity weer = SnoesVerhaal.gids(p);
        // Picking Bubbels up as an item is a second way of carrying him, and it is checked the
        // same way.
        PiepDierItem.pakOp(weer, p);
        helper.assertTrue(SnoesVerhaal.draagtGids(p) && SnoesVerhaal.roepGids(p) == null
                && aantalGidsen(helper) == 0, "picked up: no second Bubbels");

        SnoesVerhaal.vergeet(p);
        helper.succeed();
    }

    /** Hoeveel levende droomgidsen er in de wereld zijn. */
    private static int aantalGidsen(GameTestHelper helper) {
        // Counts every living BlubGuhEntity with the guhs_droomgids tag in the whole level, not
        // just the garden. The cast fixes the lambda's type for getEntities.
        return helper.getLevel().getEntities(EntityTypeTest.forClass(BlubGuhEntity.class),
                (Predicate<BlubGuhEntity>) b -> b.isAlive()
                        && b.entityTags().contains("guhs_droomgids")).size();
    }
}
