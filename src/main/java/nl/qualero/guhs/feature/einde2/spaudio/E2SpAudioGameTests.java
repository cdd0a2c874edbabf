package nl.qualero.guhs.feature.einde2.spaudio;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** Gametests voor het geluidsboek en de plek-regel. */
public class E2SpAudioGameTests {
    private static final String BATCH = "einde2_sp_audio";
    private static final String EMPTY = "empty";

    /** De 28 geluiden zijn geregistreerd, en de drie liederen kloppen met hun scenes en momenten. */
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2SpAudioNamenEnLiederen(GameTestHelper helper) {
        // Alle 28 namen, elk uniek en elk geregistreerd.
        Set<String> uniek = new HashSet<>(SpAudio.NAMEN);
        // A size of 28 for both the list and the set means there are no duplicate names. A
        // duplicate would also register the same id twice.
        helper.assertTrue(SpAudio.NAMEN.size() == 28 && uniek.size() == 28,
                "28 names in 6.1: " + SpAudio.NAMEN.size());
        for (String naam : SpAudio.NAMEN) {
            // For each name, the holder, the registry entry and the supplier's location must agree
            // on one id.
            helper.assertTrue(SpAudio.holder(naam) != null
                            && BuiltInRegistries.SOUND_EVENT.containsKey(Guhs.id("einde2_sp_audio." + naam))
                            && SpAudio.geluid(naam).get().location().equals(Guhs.id("einde2_sp_audio." + naam)),
                    "registered: " + naam);
        }
        // De BPM-tabel: alleen deuntjes, trommel 112 en kroeg 96.
        helper.assertTrue(SpAudio.DEUNTJES.containsAll(SpAudio.BPM.keySet())
                        && SpAudio.BPM.get("deuntje.trommel") == 112
                        && SpAudio.BPM.get("deuntje.kroeg") == 96,
                "the BPM table");
        helper.assertTrue(SpAudio.categorie("moment.plan_z") == SoundSource.MUSIC
                        && SpAudio.categorie("muziek.loopgraaf") == SoundSource.MUSIC
                        && SpAudio.categorie("stinger.lach") == SoundSource.RECORDS,
                "the categories");

        // De liederen: dezelfde drie als in SpLiederen, elk met zijn scene en moment.
        helper.assertTrue(SpAudio.LIEDEREN.keySet().equals(SpLiederen.ALLE.keySet()), "three songs");
        for (SpLiederen.Lied l : SpLiederen.ALLE.values()) {
            helper.assertTrue(l.scene().equals(SpAudio.LIEDEREN.get(l.naam()))
                            && SpAudio.MOMENTEN.contains("moment." + l.naam()),
                    "the song's scene and moment: " + l.naam());
            // De regels lopen op, passen in het lied en duren elk minstens 10 ticks.
            int vorige = -1;
            for (SpLiederen.Regel r : l.regels()) {
                // Song lines must start at strictly rising ticks, end within the song's duur and
                // last at least 10 ticks.
                helper.assertTrue(r.tick() > vorige && r.tick() + r.ticks() <= l.duur() && r.ticks() >= 10,
                        "line " + r.key() + " of " + l.naam());
                vorige = r.tick();
            }
            // lied() in een cutscene: elke regel wordt een lied-zin, de eerste na de fade.
            // IN_SCENE wordt daarna in de oude staat teruggezet.
            SpLiederen.Start was = SpLiederen.IN_SCENE.get(l.scene());
            try {
                // The scene length leaves room for the fade, the whole song and 20 spare ticks. A
                // 400-tick song gives 40 + 400 + 20 = 460.
                Cutscene.Builder b = Cutscene.maak(l.scene()).duur(SpAudio.FADE + l.duur() + 20);
                int lengte = SpAudio.lied(b, l.naam(), SpAudio.FADE);
                Cutscene c = b.bouw();
                // The first phrase at exactly FADE holds only if each song's first line is at tick
                // 0.
                helper.assertTrue(lengte == l.duur() && c.zinnen().size() == l.regels().size()
                                && c.pauzes().length == 0
                                && c.zinnen().get(0).t() == SpAudio.FADE
                                && c.zinnen().stream().allMatch(Cutscene.Zeg::lied),
                        "lied() in a scene: " + l.naam());
                SpLiederen.Start s = SpLiederen.inScene(l.scene());
                helper.assertTrue(s != null && s.lied().equals(l.naam()) && s.vanaf() == SpAudio.FADE,
                        "the start tick: " + l.naam());
            } finally {
                if (was == null) SpLiederen.IN_SCENE.remove(l.scene());
                else SpLiederen.IN_SCENE.put(l.scene(), was);
            }
        }
        helper.succeed();
    }

    /** De plek-regel, en een moment en deuntje dat begint, wisselt en stopt. */
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2SpAudioPlekEnMoment(GameTestHelper helper) {
        // De regel zelf, zonder speler.
        helper.assertTrue(SpAudioPlek.gebied(true, false, false, true).equals("bikinibodem")
                        && SpAudioPlek.gebied(false, true, false, true).equals("schelpenstad")
                        && SpAudioPlek.gebied(false, true, true, true).equals("loopgraaf")
                        && SpAudioPlek.gebied(true, false, false, false).isEmpty()
                        && SpAudioPlek.gebied(false, true, true, false).isEmpty()
                        && SpAudioPlek.gebied(false, false, false, true).isEmpty(),
                "the area rule (and silence behind a closed sluier)");

        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        try {
            // Plek: de testwereld is geen Guheinde — geen gebied.
            helper.assertTrue(SpAudioPlek.gebied(p).isEmpty(), "the test level is no Guheinde: no area");

            // Een verhaal-moment begint.
            SpAudio.moment(p, "plan_z");
            helper.assertTrue("moment.plan_z".equals(SpAudio.moment(p)), "the moment begins");
            // An unknown name returns before MOMENT is touched, so the current moment stays.
            SpAudio.moment(p, "bestaat_niet"); // een onbekend moment: niets
            helper.assertTrue("moment.plan_z".equals(SpAudio.moment(p)), "an unknown moment changes nothing");
            // Een lied is óók een moment.
            SpAudio.moment(p, "zoete_zege");
            helper.assertTrue("moment.zoete_zege".equals(SpAudio.moment(p)), "a song is a moment");
            // The moment is forgotten at once; the 40-tick fade only affects what the client
            // hears.
            SpAudio.stopMoment(p, 40);
            helper.assertTrue(SpAudio.moment(p) == null, "stopped");

            // Een deuntje blijft staan bij een stinger, en eindigt in een ander gebied.
            SpAudio.stinger(p, "deuntje.trommel");
            helper.assertTrue("deuntje.trommel".equals(SpAudio.deuntje(p)), "the tune plays");
            SpAudio.stinger(p, "stinger.lach");
            helper.assertTrue("deuntje.trommel".equals(SpAudio.deuntje(p)),
                    "a stinger leaves the tune alone");
            // The tune started in the empty area of the test level, so forcing "bikinibodem"
            // counts as a different area and ends it.
            SpAudioPlek.forceer(p, "bikinibodem"); // een ander gebied: de plek-regel slaat toe
            helper.assertTrue(SpAudio.deuntje(p) == null && SpAudioPlek.gebiedNu(p).equals("bikinibodem"),
                    "another area: the tune ends");
            // Een deuntje stopt ook met stopDeuntje.
            SpAudio.stinger(p, "deuntje.bakken");
            SpAudio.stopDeuntje(p);
            helper.assertTrue(SpAudio.deuntje(p) == null, "stopDeuntje");
            // De gedwongen plek weer los: de regel rekent weer uit wat de wereld zegt.
            SpAudioPlek.forceer(p, null);
            helper.assertTrue(SpAudioPlek.gebiedNu(p).isEmpty(), "back to what the world says");
        } finally {
            // Cleans up even on failure: releases the forced area, drops the per-player maps
            // without sending anything, and removes the mock player.
            SpAudioPlek.forceer(p, null);
            SpAudio.vergeet(p.getUUID());
            helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        }
        helper.succeed();
    }
}
