/*
 * GameTests that send tamed companions to the knabbelvelden with Pensioen.stuur and bring them
 * back with Pensioen.terug. One test uses a guh standing in the world and one uses a guh picked up
 * into a chest. One loops over every vadsje kind from Vadsjes.alleSoorten, and one uses a
 * picked-up piep mouse in a chest. Shared helpers build a survival mock player, spawn tamed and
 * tracked creatures, and read id lists from the MijnGuhs snapshot. Each test removes the mock
 * player before calling succeed, so no player outlives its test.
 */
package nl.qualero.guhs.feature.knabbelvelden;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.band.Band;
import nl.qualero.guhs.feature.band.GuhVolger;
import nl.qualero.guhs.feature.band.MijnGuhs;
import nl.qualero.guhs.feature.band.PlekSoort;
import nl.qualero.guhs.feature.band.UitItem;
import nl.qualero.guhs.feature.piep.PiepDierItem;
import nl.qualero.guhs.feature.piep.PiepFeature;
import nl.qualero.guhs.feature.piep.PiepMaatje;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.item.PickedUpGuhItem;
import nl.qualero.guhs.quest.GuhNummers;
import nl.qualero.guhs.registry.ModEntities;

/**
 * Vadsjes gaan net zo mee met pensioen naar de knabbelvelden als guhs: piep,
 * schilly, alle soorten die er zijn.
 */
public class KnabbelveldenVadsjesGameTests {

    private static final String TUIN = "huisje_test_tuin";
    private static final String BATCH = "knabbelvelden_vadsjes";

    /**
     * Makes a mock player in survival with an empty inventory and puts it at the centre of block
     * (20, 1, 20) relative to the test structure; the +0.5 on x and z centres it on that block.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        BlockPos abs = helper.absolutePos(new BlockPos(20, 1, 20));
        p.snapTo(abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5);
        return p;
    }

    /**
     * Removes the mock player at once instead of waiting for a normal disconnect; every test calls
     * this just before succeed.
     */
    private static void weg(GameTestHelper helper, ServerPlayer p) {
        helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
    }

    /**
     * Collects the "Id" string of each entry in the named list ("Guhs" or "Vadsjes") of the
     * player's MijnGuhs snapshot; a missing list yields an empty result, and an entry without an
     * Id yields an empty string.
     */
    private static List<String> lijst(ServerPlayer p, String welke) {
        List<String> uit = new ArrayList<>();
        for (Tag t : MijnGuhs.snapshot(p, null).getListOrEmpty(welke))
            uit.add(((CompoundTag) t).getStringOr("Id", ""));
        return uit;
    }

    /**
     * Spawns a guh at a structure-relative position, tames it to the player and records its place
     * as WERELD, so it shows up in the player's "Guhs" list.
     */
    private static GuhEntity guh(GameTestHelper helper, ServerPlayer p, BlockPos at) {
        GuhEntity guh = helper.spawn(ModEntities.GUH.get(), at);
        guh.tame(p);
        GuhVolger.zet(guh, PlekSoort.WERELD, "");
        return guh;
    }

    @GuhTest(template = TUIN, batch = BATCH)
    public static void gepensioneerdUitMijnGuhs(GameTestHelper helper) {
        // Checks that a retired guh leaves Mijn guhs, keeps its number reserved and gets that same
        // number back when it comes home.
        ServerPlayer p = speler(helper);
        MinecraftServer s = p.level().getServer();
        GuhEntity guh = guh(helper, p, new BlockPos(4, 1, 4));
        UUID id = guh.getUUID();
        // A number above zero shows the guh was given one when it was first tracked.
        int nr = GuhNummers.nummer(s, p.getUUID(), id);
        helper.assertTrue(nr > 0 && lijst(p, "Guhs").contains(id.toString()), "listed in Mijn guhs, with a number");

        helper.assertTrue(Pensioen.stuur(p, id, true) == Pensioen.Uitkomst.OK, "retired");
        helper.assertTrue(!lijst(p, "Guhs").contains(id.toString()), "gone from Mijn guhs");

        // Zijn nummer gaat niet aan een ander.
        GuhEntity ander = guh(helper, p, new BlockPos(6, 1, 4));
        // A guh tracked after the retirement must get a higher number, so the retired guh's number
        // is not reused while it is away.
        helper.assertTrue(GuhNummers.nummer(s, p.getUUID(), ander.getUUID()) > nr, "its number is not handed out again");

        // Passing null as the third argument still returns the guh as a non-empty stack, and it
        // must then reappear in the list.
        ItemStack thuis = Pensioen.terug(p, id, null);
        helper.assertTrue(!thuis.isEmpty() && lijst(p, "Guhs").contains(id.toString()), "home again: listed again");
        helper.assertTrue(GuhNummers.nummer(s, p.getUUID(), id) == nr, "with its old number");
        weg(helper, p);
        helper.succeed();
    }

    // Een opgepakte guh in een kist gaat na een vraag met pensioen en is dan
    // uit de kist verdwenen.

    @GuhTest(template = TUIN, batch = BATCH, timeoutTicks = 400)
    public static void opgepakteGuhUitKistMetPensioen(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        MinecraftServer s = p.level().getServer();
        GuhEntity guh = guh(helper, p, new BlockPos(4, 1, 4));
        UUID id = guh.getUUID();
        // The guh becomes an item stack; a copy of it goes into chest slot 2, and the original
        // stack gets the chest's absolute position, dimension and game time as its ITEM_KIST
        // place.
        ItemStack stack = PickedUpGuhItem.pickUp(guh);

        BlockPos kist = new BlockPos(4, 1, 6);
        helper.setBlock(kist, Blocks.CHEST);
        ChestBlockEntity be = helper.getBlockEntity(kist, ChestBlockEntity.class);
        be.setItem(2, stack.copy());
        GuhVolger.item(stack, PlekSoort.ITEM_KIST,
                helper.getLevel().dimension(), helper.absolutePos(kist), "Kist", helper.getLevel().getGameTime());

        // Null from nietNu means nothing blocks retirement, while bezig returning "opgepakt" marks
        // the picked-up state that needs a confirmation first.
        helper.assertTrue(Pensioen.nietNu(s, p.getUUID(), id) == null, "a picked-up guh may go now");
        helper.assertTrue("opgepakt".equals(Pensioen.bezig(s, p.getUUID(), id)),
            "after a question: it is taken out of the chest");

        // Without confirmation the answer must be BEVESTIGEN; with confirmation either OK or
        // ONDERWEG is accepted, because removal from the chest may finish later.
        helper.assertTrue(Pensioen.stuur(p, id, false) == Pensioen.Uitkomst.BEVESTIGEN, "asks first");
        Pensioen.Uitkomst u = Pensioen.stuur(p, id, true);
        helper.assertTrue(u == Pensioen.Uitkomst.OK || u == Pensioen.Uitkomst.ONDERWEG, "it goes: " + u);

        // After 80 ticks, well inside the 400-tick timeout, the chest slot must be empty, the guh
        // stored in KnabbelveldenData, absent from the level and gone from the list.
        helper.runAfterDelay(80, () -> {
            helper.assertTrue(be.getItem(2).isEmpty(), "the chest doesn't hold it any more");
            helper.assertTrue(KnabbelveldenData.get(s).vind(p.getUUID(), id) != null, "retired");
            helper.assertTrue(helper.getLevel().getEntity(id) == null, "and not in the world");
            helper.assertTrue(!lijst(p, "Guhs").contains(id.toString()), "and not in Mijn guhs");
            weg(helper, p);
            helper.succeed();
        });
    }

    // Elke soort, hetzelfde rondje als de guh.

    @GuhTest(template = TUIN, batch = BATCH, timeoutTicks = 200)
    public static void elkVadsjeRondje(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        MinecraftServer s = p.level().getServer();

        // De soorten komen uit het register.
        List<String> soorten = Vadsjes.alleSoorten(helper.getLevel());
        helper.assertTrue(soorten.contains("pieppiepmuisje") && soorten.contains("schilly")
            && soorten.contains("poepschilly"), "the kinds come from the registry: " + soorten);

        // x runs 2, 4, … 20 and then wraps back to 2, so the creatures stand two blocks apart
        // along row z = 10; for example, after 20 comes 2.
        int x = 2;
        for (String soort : soorten) {
            EntityType<?> type = Vadsjes.soorten(helper.getLevel()).get(soort);
            // Created instead of spawned, so the position, owner and persistence are set before
            // addFreshEntity puts the creature in the level.
            Entity e = type.create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
            helper.assertTrue(e instanceof TamableAnimal, soort + ": a tamable creature");
            TamableAnimal dier = (TamableAnimal) e;
            BlockPos at = helper.absolutePos(new BlockPos(x, 1, 10));
            x = x >= 20 ? 2 : x + 2;

            dier.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
            dier.tame(p);
            dier.setPersistenceRequired();
            helper.getLevel().addFreshEntity(dier);
            UUID id = Band.id(dier);
            // Recording a WERELD place is what puts the creature on the "Vadsjes" list checked
            // next.
            GuhVolger.zet(dier, PlekSoort.WERELD, "");
            helper.assertTrue(lijst(p, "Vadsjes").contains(id.toString()), soort + ": in Mijn andere vadsjes");

            Pensioen.Uitkomst u = Pensioen.stuur(p, id, true);
            helper.assertTrue(u == Pensioen.Uitkomst.OK, soort + ": retired: " + u);
            // The stored Rust record must be a maatje whose soort equals the registry key this
            // loop used.
            KnabbelveldenData.Rust r = KnabbelveldenData.get(s).vind(p.getUUID(), id);
            helper.assertTrue(r != null && r.isMaatje() && soort.equals(r.soort()),
                soort + ": kept as a maatje of its kind");
            helper.assertTrue(dier.isRemoved() && Vadsjes.zoekGeladen(s, id) == null,
                soort + ": not in the world any more");
            helper.assertTrue(!lijst(p, "Vadsjes").contains(id.toString()), soort + ": gone from Mijn andere vadsjes");

            // Coming home yields the creature's own item (UitItem.isDeze matches its id) and
            // removes the Rust record; a second terug must return an empty stack, so a creature
            // comes back only once.
            ItemStack thuis = Pensioen.terug(p, id, null);
            helper.assertTrue(!thuis.isEmpty() && UitItem.isDeze(thuis, id), soort + ": home again as its own item");
            helper.assertTrue(KnabbelveldenData.get(s).vind(p.getUUID(), id) == null, soort + ": no longer retired");
            helper.assertTrue(lijst(p, "Vadsjes").contains(id.toString()), soort + ": listed again");
            helper.assertTrue(Pensioen.terug(p, id, null).isEmpty(), soort + ": only once");
        }
        weg(helper, p);
        helper.succeed();
    }

    @GuhTest(template = TUIN, batch = BATCH)
    public static void opgepaktVadsjeUitKistMetPensioen(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        MinecraftServer s = p.level().getServer();
        // A piep mouse is spawned and tamed; Band.id gives the id that the later Pensioen calls
        // look up.
        TamableAnimal muisje = (TamableAnimal) helper.spawn(PiepFeature.PIEPPIEPMUISJE.get(), new BlockPos(4, 1, 4));
        muisje.tame(p);
        UUID id = Band.id(muisje);
        GuhVolger.zet(muisje, PlekSoort.WERELD, "");

        // Opgepakt zoals men een vadsje in de hand neemt.
        ItemStack item = PiepDierItem.van(muisje, ((PiepMaatje) muisje).oppakItem());
        muisje.discard();

        BlockPos kist = new BlockPos(4, 1, 6);
        helper.setBlock(kist, Blocks.CHEST);
        ChestBlockEntity be = helper.getBlockEntity(kist, ChestBlockEntity.class);
        be.setItem(0, item.copy());
        GuhVolger.item(item, PlekSoort.ITEM_KIST,
                helper.getLevel().dimension(), helper.absolutePos(kist), "Kist", helper.getLevel().getGameTime());

        // Het vadsje vraagt wat er gebeurt, net als een guh.
        helper.assertTrue("opgepakt".equals(Pensioen.bezig(s, p.getUUID(), id)), "asks first");
        Pensioen.Uitkomst u = Pensioen.stuur(p, id, true);
        helper.assertTrue(u == Pensioen.Uitkomst.OK || u == Pensioen.Uitkomst.ONDERWEG, "it goes: " + u);
        // After 30 ticks the chest slot must be empty and the mouse stored as retired.
        helper.runAfterDelay(30, () -> {
            helper.assertTrue(be.getItem(0).isEmpty(), "out of the chest");
            helper.assertTrue(KnabbelveldenData.get(s).vind(p.getUUID(), id) != null, "retired");
            weg(helper, p);
            helper.succeed();
        });
    }
}
