package nl.qualero.guhs.feature.erfenis;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.slaapzorg.SlaapBlokken;
import nl.qualero.guhs.feature.slaapzorg.SlaapzorgFeature;
import nl.qualero.guhs.feature.slaapzorg.Slapen;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModEntities;

/**
 * Gametests voor de Erfenis-kant van het Muziekdoosje en de muziekplaat.
 */
public class ErfenisMuziekGameTests {

    private static final String EMPTY = "empty";
    private static final String BATCH = "erfenis_muziek";

    private static GuhEntity guh(GameTestHelper h, BlockPos at) {
        GuhEntity g = h.spawn(ModEntities.GUH.get(), at);
        // Keeps the guh from despawning during the 800-tick test, so both dancers are still there
        // at the end.
        g.setPersistenceRequired();
        return g;
    }

    /**
     * Een muziekdoosje met twee guhs (een wilde en een showguh zonder AI):
     *
     * <ul>
     * <li>een oude stand speelt=1 zit niet vast;</li>
     * <li>twee guhs dansen zolang de muziek loopt, niemand wordt ingezongen;</li>
     * <li>na het liedje staat de doos stil en danst niemand meer.</li>
     * </ul>
     */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 800)
    public static void muziekdoosjeLaatGuhsDansen(GameTestHelper helper) {
        var pos = new BlockPos(2, 1, 2);
        var blok = SlaapzorgFeature.MUZIEKDOOSJE.get();
        // Sets SPEELT=1 directly with no scheduled tick, mimicking a leftover old stamp that must
        // not count as playing.
        helper.setBlock(pos, blok.defaultBlockState().setValue(SlaapBlokken.Speeldoos.SPEELT, 1));
        var level = helper.getLevel();
        // The block methods take world positions, while the helper takes positions relative to the
        // test.
        var abs = helper.absolutePos(pos);

        // Een oude blokstand (speelt>0 zonder wachtende tik) mag geen vastzittende doos zijn.
        helper.assertFalse(
                blok.speelt(level, abs, helper.getBlockState(pos)),
                "speelt=1 without a waiting tick (old stamp) is not stuck");

        var wild = guh(helper, new BlockPos(1, 1, 3));
        var show = guh(helper, new BlockPos(3, 1, 1));
        // De showguh: AI uit en als Erfenis-deco getagd.
        show.setNoAi(true);
        show.addTag("guhs_erfenis_deco");
        // Na 5 tikken: dansdoos forceren en de doos laten spelen.
        helper.runAfterDelay(5L, () -> {
            ErfenisMuziek.forceer(level, abs);
            helper.assertTrue(ErfenisMuziek.dansHier(level, abs), "a dance box here");
            var s = helper.getBlockState(pos);
            // The count must include the show guh: a guh with AI off and the deco tag still
            // dances.
            int dansers = blok.speel(level, abs, s);
            helper.assertTrue(dansers == 2, "two guhs dance, got " + dansers);
            helper.assertTrue(
                    helper.getBlockState(pos).getValue(SlaapBlokken.Speeldoos.SPEELT) == 12, "it plays");
            // While the box plays, speelt is true, which is what makes a second click do nothing.
            helper.assertTrue(blok.speelt(level, abs, helper.getBlockState(pos)), "playing: a second click does nothing");
            helper.assertTrue(wild.emotes.dansOpMuziek() && show.emotes.dansOpMuziek(), "the wild guh and the show guh dance");
            // A forced dance box plays dance music, not a lullaby, so no guh may be sung asleep.
            helper.assertFalse(Slapen.isIngezongen(wild), "nobody is sung asleep");
        });
        // Halverwege nog volop.
        helper.runAfterDelay(165L, () -> helper.assertTrue(
                wild.emotes.dansOpMuziek() && show.emotes.dansOpMuziek(), "still dancing after three steps"));
        // Liedje uit: de doos staat stil, niemand danst meer en het is weer een wiegeliedjesdoos.
        helper.runAfterDelay(610L, () -> {
            var s = helper.getBlockState(pos);
            helper.assertTrue(
                    s.getValue(SlaapBlokken.Speeldoos.SPEELT) == 0 && !blok.speelt(level, abs, s), "the song is over");
            helper.assertFalse(wild.emotes.dansOpMuziek() || show.emotes.dansOpMuziek(), "everyone stopped dancing");
            // The forced dance box lasts only for the song; afterwards the spot is a plain lullaby
            // box again.
            helper.assertFalse(ErfenisMuziek.dansHier(level, abs), "back to a lullaby box outside De Erfenis");
            helper.succeed();
        });
    }

    /**
     * De muziekplaat is een jukeboxschijf met het liedje guhs:dansje, een zeldzame plaat, en valt in
     * drie kisttabellen ongeveer met de verwachte kans.
     */
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void muziekplaatDansje(GameTestHelper helper) {
        var level = helper.getLevel();
        var plaat = new ItemStack(ErfenisMuziek.MUZIEKPLAAT.get());
        helper.assertTrue(plaat.has(DataComponents.JUKEBOX_PLAYABLE), "a jukebox disc");
        var song = JukeboxSong.fromStack(plaat);
        helper.assertTrue(
                song.isPresent()
                        && song.get().is(ResourceKey.create(
                                Registries.JUKEBOX_SONG, Guhs.id("dansje"))),
                "the disc points at song guhs:dansje");
        helper.assertTrue(
                song.get().value().soundEvent().value() == ErfenisMuziek.DANSJE.get()
                        && song.get().value().lengthInSeconds() == 31.0f,
                "the song plays the Muziekdoosje's tune for 31 s");
        // De Disco-dynamo gebruikt zeldzame platen: onze plaat hoort daarbij.
        helper.assertTrue(
                plaat.is(TagKey.create(
                        Registries.ITEM,
                        Guhs.id("techbron/zeldzame_plaat"))),
                "a rare disc for the Disco-dynamo");

        // Per kisttabel 400 rollen: het aantal platen moet rond de verwachte kans liggen.
        var params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN,
                        helper.absoluteVec(new Vec3(1, 1, 1)))
                .create(LootContextParamSets.CHEST);
        // Map.of rejects duplicate keys, and the iteration order does not matter because each
        // table is checked on its own.
        for (var kist : Map.of(
                "chests/ballonfestival", 0.15,
                "chests/guh_picnic", 0.12,
                "chests/onderwol/grotdisco", 0.25).entrySet()) {
            var tafel = kist.getKey();
            var tabel = level.getServer().reloadableRegistries()
                    .getLootTable(ResourceKey.create(
                            Registries.LOOT_TABLE,
                            Guhs.id(tafel)));
            int keer = 0;
            for (int i = 0; i < 400; i++) {
                // Every matching stack counts, so a chest with two discs adds two.
                for (var stuk : tabel.getRandomItems(params)) {
                    if (stuk.is(ErfenisMuziek.MUZIEKPLAAT.get())) {
                        keer++;
                    }
                }
            }
            // For example, ballonfestival gives 400 × 0.15 = 60 expected, accepting 30 to 96.
            // Grotdisco gives 100, accepting 50 to 160. Zero discs always fails.
            double verwacht = 400 * kist.getValue();
            helper.assertTrue(
                    keer >= verwacht * 0.5 && keer <= verwacht * 1.6,
                    tafel + ": about " + (int) verwacht + " of 400 chests, got " + keer);
        }
        helper.succeed();
    }

}
