/*
 * Checks the end-game audio layer with game tests. The first test covers how `AudioPlek` turns a
 * position into an area. It uses boxes with a margin and an openness predicate, boxes placed in
 * `TEST_DOZEN` that `werkBij` and `gebiedNu` read, and `forceer`, which overrides the world until
 * it is released with null. The second test covers the registered sound names, the BPM table, the
 * categories, the lullaby timeline, the moment state in `E2Audio` and the once-only book. Both
 * tests change static or saved state, so each restores it in a finally block before removing its
 * mock player.
 */
package nl.qualero.guhs.feature.einde2.audio;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Game tests voor de geluidslaag: welke plek waar klinkt, de namen en categorieën, het moment en het
 * muziekboekje.
 */
public class E2AudioGameTests {

    private static final String BATCH = "einde2_audio";
    private static final String EMPTY = "empty";

    /**
     * Each test creates its own mock player and must remove it again in its own finally block.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        var p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        return p;
    }

    /**
     * De plek: het gebied van een doos met marge, alleen als de plek open is, en het forceren van een gebied.
     */
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2AudioPlek(GameTestHelper helper) {
        var p = speler(helper);
        var pos = p.blockPosition();
        // Een doos van elf blokken breed om de plek.
        var doos = new BoundingBox(
                pos.getX() - 5, pos.getY() - 5, pos.getZ() - 5,
                pos.getX() + 5, pos.getY() + 5, pos.getZ() + 5);

        try {
            var lucht = Map.of("zuidelijke_luchttempel", doos);
            // The box reaches five blocks east of pos. `east(21)` still counts and `east(22)` does
            // not, so the sideways margin is sixteen blocks past the box edge. `above(30)` is
            // twenty-five blocks past the top and already falls outside. With a false predicate
            // even the centre gives nothing.
            helper.assertTrue(
                    AudioPlek.gebied(lucht, pos, s -> true).equals("lucht")
                            && AudioPlek.gebied(lucht, pos.east(21), s -> true).equals("lucht")
                            && AudioPlek.gebied(lucht, pos.east(22), s -> true).isEmpty()
                            && AudioPlek.gebied(lucht, pos.above(30), s -> true).isEmpty()
                            && AudioPlek.gebied(lucht, pos, s -> false).isEmpty(),
                    "the box with its margins, and only when open");

            // `gebiedVan` returns null for a place without an element, whereas `gebied` returns an
            // empty string when nothing matches.
            helper.assertTrue(
                    AudioPlek.gebiedVan("kyoshi_dorp").equals("water")
                            && AudioPlek.gebiedVan("omashguh").equals("aarde")
                            && AudioPlek.gebiedVan("vuurnatie_hoofdstad").equals("vuur")
                            && AudioPlek.gebiedVan("leegtehaven") == null,
                    "the areas of the places");

            // Een dichte verhaalstructuur geeft geen muziek.
            AudioPlek.TEST_DOZEN.put("zuidelijke_luchttempel", doos);
            // The same box that gave lucht above gives nothing here, because the player's story
            // has not opened the structure.
            helper.assertTrue(AudioPlek.werkBij(p).isEmpty() && AudioPlek.gebiedNu(p).isEmpty(),
                    "a closed story structure: no music");
            // Clearing between cases keeps one box from leaking into the next check.
            AudioPlek.TEST_DOZEN.clear();

            // De westelijke luchttempel klinkt als lucht.
            AudioPlek.TEST_DOZEN.put("westelijke_luchttempel", doos);
            helper.assertTrue(AudioPlek.werkBij(p).equals("lucht"),
                    "the Western Air Temple: lucht");
            AudioPlek.TEST_DOZEN.clear();

            // De haven heeft geen element en blijft stil.
            AudioPlek.TEST_DOZEN.put("leegtehaven", doos);
            helper.assertTrue(AudioPlek.werkBij(p).isEmpty() && AudioPlek.gebiedNu(p).isEmpty(),
                    "the harbour: no element, no music");

            // Kyoshi's eiland klinkt als water.
            AudioPlek.TEST_DOZEN.put("kyoshi_dorp", doos);
            // The harbour box is still in the map, so this also shows that an element-less place
            // on the same spot does not hide Kyoshi's water.
            helper.assertTrue(AudioPlek.werkBij(p).equals("water"),
                    "Kyoshi's island: water");

            // Een geforceerd gebied gaat voor de wereld.
            AudioPlek.forceer(p, "vuur");
            helper.assertTrue(AudioPlek.gebiedNu(p).equals("vuur"), "forced: vuur");

            // Na het loslaten geldt de wereld weer.
            AudioPlek.forceer(p, null);
            // With the override cleared, `gebiedNu` falls back to the world lookup, which still
            // finds the Kyoshi box.
            helper.assertTrue(AudioPlek.gebiedNu(p).equals("water"),
                    "let go: the world again");
        } finally {
            // These resets run even when an assertion throws, so the static boxes and the forced
            // area cannot affect later tests in the batch.
            AudioPlek.TEST_DOZEN.clear();
            AudioPlek.forceer(p, null);
            helper.getLevel().removePlayerImmediately(p,
                    Entity.RemovalReason.DISCARDED);
        }
        helper.succeed();
    }

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2AudioNamenEnMoment(GameTestHelper helper) {
        // Alle namen zijn uniek en als geluid geregistreerd.
        var alle = AudioNamen.alle();
        var uniek = new HashSet<>(alle);
        // Comparing the list size with the set size catches duplicate names; both must equal the
        // expected 51.
        helper.assertTrue(alle.size() == 51 && uniek.size() == 51,
                "51 names in 6.1: " + alle.size());

        for (var naam : alle) {
            // Each name must be registered under `einde2_audio.` plus the name, and `holder` and
            // `geluid` must resolve to that same location.
            helper.assertTrue(
                    E2Audio.holder(naam) != null
                            && BuiltInRegistries.SOUND_EVENT.containsKey(Guhs.id("einde2_audio." + naam))
                            && E2Audio.geluid(naam).get().location().equals(Guhs.id("einde2_audio." + naam)),
                    "registered: " + naam);
        }
        // Every BPM key has to be a real sound name.
        helper.assertTrue(alle.containsAll(E2Audio.BPM.keySet())
                        && E2Audio.BPM.get("deuntje.dansfeest") == 100,
                "the BPM table names real tunes");

        // De categorieën: muziek tegenover omgeving, en welke geluiden lang zijn.
        helper.assertTrue(
                AudioNamen.categorie("moment.golf") == SoundSource.MUSIC
                        && AudioNamen.categorie("muziek.lucht_1") == SoundSource.MUSIC
                        && AudioNamen.categorie("geest.klok") == SoundSource.AMBIENT
                        && AudioNamen.lang("moment.lu_ten") && !AudioNamen.lang("stinger.kolen"),
                "the categories");
        // An empty area yields no music list at all.
        helper.assertTrue(
                AudioNamen.muziekVan("geest").equals(List.of("muziek.geest_1", "muziek.geest_2"))
                        && AudioNamen.muziekVan("").isEmpty(),
                "two pieces per area");

        // De regels van het slaapliedje gaan vooruit en passen binnen de duur.
        int vorige = -1;
        for (var r : LuTenLied.REGELS) {
            // The first start tick 0 beats the initial -1. The last line, 1200 + 300 = 1500, ends
            // within `DUUR` 1630.
            helper.assertTrue(r.tick() > vorige && r.tick() + r.ticks() <= LuTenLied.DUUR,
                    "the lullaby's line " + r.key());
            vorige = r.tick();
        }

        // Het moment, en het boek dat maar eenmaal gegeven wordt.
        var p = speler(helper);
        try {
            E2Audio.moment(p, "golf");
            helper.assertTrue("moment.golf".equals(E2Audio.moment(p)), "the moment begins");
            // An unknown name leaves the running moment in place instead of clearing it.
            E2Audio.moment(p, "bestaat_niet");
            helper.assertTrue("moment.golf".equals(E2Audio.moment(p)), "an unknown moment changes nothing");
            // Even with a 40-tick fade, the moment reads null straight away on the server.
            E2Audio.stopMoment(p, 40);
            helper.assertTrue(E2Audio.moment(p) == null, "stopped");

            // The second call returns false because the first one already set `GEGEVEN` in the
            // saved data.
            helper.assertTrue(
                    Muziekboekje.geefEenmaal(p) && !Muziekboekje.geefEenmaal(p)
                            && GuhQuests.saved(p).getBooleanOr(Muziekboekje.GEGEVEN, false),
                    "the book is given once");

            var boek = Muziekboekje.stack();
            var inhoud = boek.get(DataComponents.WRITTEN_BOOK_CONTENT);
            // The inventory check finds the given copy by its custom-data `TAG` flag, not by item
            // type.
            helper.assertTrue(inhoud != null && inhoud.pages().size() == Muziekboekje.PAGINAS
                            && p.getInventory().contains(s -> s.has(DataComponents.CUSTOM_DATA)
                            && s.get(DataComponents.CUSTOM_DATA)
                            .copyTag().getBooleanOr(Muziekboekje.TAG, false)),
                    "the book has its pages and is in the inventory");
        } finally {
            // Removing the flag and forgetting the UUID lets a rerun give the book and start a
            // moment again.
            GuhQuests.saved(p).remove(Muziekboekje.GEGEVEN);
            E2Audio.vergeet(p.getUUID());
            helper.getLevel().removePlayerImmediately(p,
                    Entity.RemovalReason.DISCARDED);
        }
        helper.succeed();
    }
}
