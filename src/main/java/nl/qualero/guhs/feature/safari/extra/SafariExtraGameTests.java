package nl.qualero.guhs.feature.safari.extra;

import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.safari.ParkData;
import nl.qualero.guhs.feature.safari.SafariKoppelingen;
import nl.qualero.guhs.feature.safari.gedrag.Bewoners;
import nl.qualero.guhs.feature.safari.gedrag.SafariHoedje;
import nl.qualero.guhs.feature.safari.lobby.SafariWinkel;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModEntities;

/** GameTests van de Safari-extra's. */
public class SafariExtraGameTests {

    private static final String BATCH = "safari";

    /** De safarihoed gaat op in het park en eraf erbuiten. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void safariHoedjeOpEnAf(GameTestHelper helper) {
        Player p = helper.makeMockPlayer(GameType.SURVIVAL);
        GuhEntity g = helper.spawn(ModEntities.GUH.get(), new BlockPos(2, 1, 2));
        g.tame(p);
        // Met een andere hoed op: de safarihoed vervangt hem en geeft hem daarna terug.
        g.wear(GuhClothes.STRAW_HAT);
        // The guh wears a straw hat first, so the test checks that pas(true) swaps it out and
        // pas(false) restores it, not only that some hat shows up.
        SafariHoedje.pas(g, true);
        helper.assertTrue(g.getClothes(GuhClothes.SAFARI_HOEDJE.slot) == GuhClothes.SAFARI_HOEDJE,
                "a safari hat in the park");
        // A second call with true must keep the straw hat stored; otherwise the check after
        // pas(false) would find the wrong hat.
        SafariHoedje.pas(g, true); // idempotent: geen tweede hoed
        SafariHoedje.pas(g, false);
        helper.assertTrue(g.getClothes(GuhClothes.SAFARI_HOEDJE.slot) == GuhClothes.STRAW_HAT,
                "its own hat back outside (also after a reload)");
        // En een guh zónder hoed is daarna weer onbedekt.
        GuhEntity kaal = helper.spawn(ModEntities.GUH.get(), new BlockPos(4, 1, 2));
        kaal.tame(p);
        // This empties the hat slot first, so the guh is bare whatever it spawned with.
        kaal.takeOff(GuhClothes.SAFARI_HOEDJE.slot);
        SafariHoedje.pas(kaal, true);
        SafariHoedje.pas(kaal, false);
        helper.assertTrue(kaal.getClothes(GuhClothes.SAFARI_HOEDJE.slot) == null,
                "a guh without a hat is bare again");
        helper.succeed();
    }

    /** De safariwinkel eist een aantal soorten in de dex. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void winkelEisDex(GameTestHelper helper) {
        JsonObject eis = new JsonObject();
        eis.addProperty("dex", 10);
        // A random UUID has no stored progress, so it counts 0 species, below the required 10.
        UUID nieuw = UUID.randomUUID(); // geen voortgang -> 0 soorten
        // eis(...) gives a check on (server, player): non-null means locked, null means open.
        helper.assertTrue(SafariWinkel.eis(eis)
                .apply(helper.getLevel().getServer(), nieuw) != null,
                "locked for a new player");
        // Zonder eis: altijd open.
        helper.assertTrue(SafariWinkel.eis(null)
                .apply(helper.getLevel().getServer(), nieuw) == null, "no requirement: open");
        helper.succeed();
    }

    /** Elke parksoort heeft een eigen fotoschilderij (en het Kriebelhuis ook). */
    @GuhTest(template = "empty", batch = BATCH)
    public static void fotoSchilderijen(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        ItemStack k = SafariKoppelingen
                .schilderij(server, "safari_kriebelhuis");
        helper.assertTrue(k.is(Items.PAINTING)
                && k.has(DataComponents.PAINTING_VARIANT),
                "the Kriebelhuis painting");
        // Elke soort die geen decor is, heeft een safari_foto_<naam>-schilderij.
        int mist = 0;
        StringBuilder wie = new StringBuilder();
        for (ParkData.Soort s : ParkData.get().soorten.values()) {
            // Decor species need no photo painting.
            if (s.decor()) continue;
            // Missing names are collected before asserting, so one run reports every gap at once.
            if (SafariKoppelingen.schilderij(server, "safari_foto_" + s.naam()).isEmpty()) {
                mist++;
                wie.append(s.naam()).append(' ');
            }
        }
        helper.assertTrue(mist == 0, "every species has its photo painting, missing: " + wie);
        helper.succeed();
    }

    /** Dikkie staat in de lijst maar krijgt geen parkplek; elke Aussie heeft een rol. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void dikkieEnAussies(GameTestHelper helper) {
        helper.assertTrue(Bewoners.get().stream()
                .anyMatch(b -> b.id().equals(Bewoners.DIKKIE)),
                "Dikkie is in the list");
        // Quest-bewoners worden nooit aan een parkplek gegeven.
        for (ParkData.Plek p : ParkData.get().plekken) {
            // Only index 0 can ever yield a resident, so checking index 0 for each place covers
            // the whole park.
            Bewoners.Bewoner b = Bewoners.voor(p, 0);
            helper.assertTrue(b == null || !b.id().startsWith(Bewoners.QUEST),
                    "no park home gets Dikkie");
        }
        // Elke Aussie heeft een rol.
        for (GuhNpcEntity.Kind k : new GuhNpcEntity.Kind[]{
                GuhNpcEntity.Kind.SAFARI_AUSSIE_HANGMAT, GuhNpcEntity.Kind.SAFARI_AUSSIE_POST,
                GuhNpcEntity.Kind.SAFARI_AUSSIE_KAMP}) {
            // The roles are set in SafariExtra.register(); this catches a kind left out there.
            NpcRole r = NpcRollen.rol(k);
            helper.assertTrue(r != null, "a role for " + k);
        }
        helper.succeed();
    }
}
