/*
 * Game tests that drive the retirement flow through Pensioen's public calls with a mock survival
 * player on the "px_test_16" template. The helpers build the player and a tamed guh with a known
 * name, fur and clothes, count picked-up guh items, and search the screen data lists by UUID. The
 * first test follows one guh through retirement, lookup, return and release, and checks that it
 * keeps its identity. The second checks that stale copies and items never yield a second guh, and
 * the third that a riding guh needs confirmation before it goes. Each test calls klaar before
 * succeed, so that retired guhs do not stay in the saved data.
 */
package nl.qualero.guhs.feature.knabbelvelden;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.band.GuhVolger;
import nl.qualero.guhs.feature.band.Plek;
import nl.qualero.guhs.feature.band.PlekSoort;
import nl.qualero.guhs.feature.band.Roepen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;

/** Gametests voor de Knabbelvelden en de pensioenregeling. */
public class KnabbelveldenGameTests {

    /**
     * The template name and batch name are shared by all three tests.
     */
    private static final String VLOER = "px_test_16", BATCH = "knabbelvelden";

    /** Een survival-speler met lege zakken midden op de testvloer. */
    private static ServerPlayer speler(GameTestHelper helper) {
        // The inventory is cleared so that item counts start at zero. The player stands at the
        // centre of relative block (8, 2, 8).
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        net.minecraft.core.BlockPos abs = helper.absolutePos(new net.minecraft.core.BlockPos(8, 2, 8));
        p.snapTo(abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5);
        return p;
    }

    private static GuhEntity guh(GameTestHelper helper, ServerPlayer p, String naam) {
        // The guh is spawned at relative (5, 2, 5) and tamed by p, so p owns it. Its name, variant
        // and halo are set so the round trip can compare them later. Its place is recorded as
        // WERELD with an empty string.
        GuhEntity guh = helper.spawn(ModEntities.GUH.get(), new net.minecraft.core.BlockPos(5, 2, 5));
        guh.tame(p);
        guh.setCustomName(Component.literal(naam));
        guh.setVariant(GuhVariant.STARRY); guh.wear(GuhClothes.HEMEL_AUREOOLTJE);
        GuhVolger.zet(guh, PlekSoort.WERELD, "");
        return guh;
    }

    private static void klaar(GameTestHelper helper, ServerPlayer p) {
        // Every guh the player still has in the fields is removed from KnabbelveldenData before
        // the mock player leaves the level.
        for (java.util.UUID id : Pensioen.inVelden(p)) {
            KnabbelveldenData.get(helper.getLevel().getServer()).haalWeg(p.getUUID(), id);
        }
        helper.getLevel().removePlayerImmediately(p, net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
    }

    /** Tel de opgepakte guhs in de zakken. */
    private static int telItems(ServerPlayer p) {
        int n = 0;
        // Stack counts are summed, so two items in one stack count as 2. Equipment slots are not
        // searched.
        for (ItemStack s : p.getInventory().getNonEquipmentItems()) {
            if (s.is(ModItems.PICKED_UP_GUH.get())) n += s.getCount();
        }
        return n;
    }

    private static boolean lijstHeeft(net.minecraft.nbt.CompoundTag data, String lijst, java.util.UUID id) {
        // A missing list reads as empty and gives false. Each element is read as a compound with
        // an "Id" UUID.
        for (net.minecraft.nbt.Tag t : data.getListOrEmpty(lijst)) {
            if (id.equals(((net.minecraft.nbt.CompoundTag) t).read("Id", net.minecraft.core.UUIDUtil.CODEC).orElse(null))) return true;
        }
        return false;
    }

    /** Het hele rondje: met pensioen, overal terug te vinden, terug naar huis
     * en weer neerzetten. */
    @GuhTest(template = VLOER, batch = BATCH)
    public static void knabbelveldenRondjeHoudtAllesVast(GameTestHelper helper) {
        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        ServerPlayer p = speler(helper);
        GuhEntity guh = guh(helper, p, "Opa Vadsje");
        java.util.UUID id = guh.getUUID();
        int nr = nl.qualero.guhs.quest.GuhNummers.nummer(level.getServer(), p.getUUID(), id);
        String aard = guh.getPersonality().id();

        // The Guhdex number read here must be the same after the full round trip.
        helper.assertTrue(nr > 0, "the tamed guh has a Guhdex number");
        // Het beeldscherm kent 'm als thuiswonend.
        net.minecraft.core.BlockPos portaal = helper.absolutePos(new net.minecraft.core.BlockPos(2, 2, 2));
        helper.assertTrue(lijstHeeft(Pensioen.data(p, portaal, null), "Thuis", id), "the screen lists it at home");

        // Met pensioen.
        helper.assertTrue(Pensioen.stuur(p, id, false) == Pensioen.Uitkomst.OK, "it goes into retirement");
        helper.assertTrue(guh.isRemoved() && level.getEntity(id) == null, "it left the world");
        helper.assertTrue(Pensioen.inVelden(p).contains(id), "it is in the Knabbelvelden");
        Plek plek = GuhVolger.plek(level.getServer(), p.getUUID(), id);
        helper.assertTrue(plek != null && plek.soort() == PlekSoort.IN_DE_KNABBELVELDEN,
                "'Waar is mijn guh?' says retired: " + plek);
        net.minecraft.nbt.CompoundTag data = Pensioen.data(p, portaal, null);
        helper.assertTrue(!lijstHeeft(data, "Thuis", id) && lijstHeeft(data, "Velden", id),
                "the screen moved it to the Knabbelvelden column");

        // Een gepensioneerde laat zich niet roepen.
        helper.assertTrue(Roepen.roep(p, id) == Roepen.Uitkomst.NIET_THUIS, "it can't be called while retired");

        // Gepensioneerd is gepensioneerd: nog eens sturen kan niet.
        helper.assertTrue(Pensioen.stuur(p, id, true) == Pensioen.Uitkomst.NIET_NU, "it can't go twice");

        // Terug: in de zakken, met nummer en eigenaar.
        net.minecraft.world.item.ItemStack terug = Pensioen.terug(p, id, null);
        helper.assertTrue(!terug.isEmpty() && telItems(p) == 1, "it came home in the pockets");
        net.minecraft.nbt.CompoundTag item = nl.qualero.guhs.item.PickedUpGuhItem.guhData(terug);
        // The item data carries the Guhdex number under "GuhdexNr" and the owner UUID as a string
        // under "GuhEigenaar".
        helper.assertTrue(item.getIntOr("GuhdexNr", 0) == nr
                && p.getUUID().toString().equals(item.getStringOr("GuhEigenaar", "")),
                "the item knows its number and owner");
        helper.assertTrue(!Pensioen.inVelden(p).contains(id), "no longer in the Knabbelvelden");

        // Neerzetten: exact dezelfde guh staat er weer.
        net.minecraft.world.phys.Vec3 neer = net.minecraft.world.phys.Vec3.atBottomCenterOf(
                helper.absolutePos(new net.minecraft.core.BlockPos(10, 2, 10)));
        // The item data is released at the bottom centre of relative (10, 2, 10) with yaw 0. The
        // result must be the same entity, checked by UUID and every trait set in guh().
        net.minecraft.world.entity.Entity e = nl.qualero.guhs.item.PickedUpGuhItem.release(level, item, neer.x, neer.y, neer.z, 0);
        helper.assertTrue(e instanceof GuhEntity g && g.getUUID().equals(id) && g.isTame()
                && p.getUUID().equals(g.getOwnerUUID()) && g.getName().getString().equals("Opa Vadsje")
                && g.getVariant() == GuhVariant.STARRY
                && g.getClothes(GuhClothes.Slot.HEAD) == GuhClothes.HEMEL_AUREOOLTJE
                && g.getPersonality().id().equals(aard), "the very same guh: name, fur, clothes, personality, owner");
        helper.assertTrue(nl.qualero.guhs.quest.GuhNummers.nummer(level.getServer(), p.getUUID(), id) == nr,
                "the same number in the Guhdex");

        // The released guh is discarded before cleanup so that it does not stay in the test area.
        e.discard();
        klaar(helper, p);
        helper.succeed();
    }

    /** Nooit dubbel: een oude kopie komt niet terug, en een guh als item in de
     * zakken gaat mee op pensioen. */
    @GuhTest(template = VLOER, batch = BATCH)
    public static void knabbelveldenNooitDubbel(GameTestHelper helper) {
        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        ServerPlayer p = speler(helper);
        GuhEntity guh = guh(helper, p, "Dubbeltje");
        java.util.UUID id = guh.getUUID();

        // Een oude kopie van de guh, van vóór het pensioen.
        net.minecraft.nbt.CompoundTag oud = nl.qualero.guhs.storage.Nbt.saveWithoutId(guh);
        oud.putString("id", EntityType.getKey(guh.getType()).toString());

        helper.assertTrue(Pensioen.stuur(p, id, false) == Pensioen.Uitkomst.OK, "it goes");
        net.minecraft.world.phys.Vec3 plek = net.minecraft.world.phys.Vec3.atBottomCenterOf(
                helper.absolutePos(new net.minecraft.core.BlockPos(6, 2, 6)));
        // Releasing the stale snapshot after retirement must not put an entity with the retired
        // UUID back into the world.
        nl.qualero.guhs.item.PickedUpGuhItem.release(level, oud, plek.x, plek.y, plek.z, 0);
        helper.assertTrue(level.getEntity(id) == null, "the stale copy did not join");

        helper.assertTrue(!Pensioen.terug(p, id, null).isEmpty(), "it comes home once");
        // A second terug returns an empty stack, and the pockets still hold only the one item.
        helper.assertTrue(Pensioen.terug(p, id, null).isEmpty() && telItems(p) == 1, "not a second time");

        // Een guh als item in de zakken gaat ook naar de velden, en komt weer
        // terug als één item.
        helper.assertTrue(Pensioen.stuur(p, id, true) == Pensioen.Uitkomst.OK
                && telItems(p) == 0 && Pensioen.inVelden(p).size() == 1,
                "an item in your pockets goes too, out of them");
        helper.assertTrue(!Pensioen.terug(p, id, null).isEmpty() && telItems(p) == 1,
                "and comes home as one item again");

        // Neerzetten en opnieuw met pensioen: er blijft er precies één.
        net.minecraft.world.item.ItemStack stack = p.getInventory().getNonEquipmentItems().stream()
                .filter(s -> s.is(ModItems.PICKED_UP_GUH.get()))
                .findFirst().orElseThrow();
        net.minecraft.world.entity.Entity weer = nl.qualero.guhs.item.PickedUpGuhItem.release(
                level, nl.qualero.guhs.item.PickedUpGuhItem.guhData(stack), plek.x, plek.y, plek.z, 0);
        stack.shrink(1);
        // This repeats the guh() helper's step of recording the guh's place as WERELD.
        GuhVolger.zet(weer, PlekSoort.WERELD, "");
        helper.assertTrue(weer instanceof GuhEntity && level.getEntity(id) == weer,
                "put down: the guh is back in the world");
        helper.assertTrue(Pensioen.stuur(p, id, false) == Pensioen.Uitkomst.OK && level.getEntity(id) == null,
                "and retired again");
        // The search box is the test bounds grown by 4 blocks, and any GuhEntity with the retired
        // UUID found there would fail the test.
        helper.assertTrue(level.getEntitiesOfClass(GuhEntity.class, helper.getBounds().inflate(4),
                g -> g.getUUID().equals(id)).isEmpty() && Pensioen.inVelden(p).size() == 1,
                "exactly one of it, in the Knabbelvelden");

        klaar(helper, p);
        helper.succeed();
    }

    /** Zit hij op z'n minecart, dan gaat hij niet zomaar mee: eerst vragen
     * (de client vangt dat vooraf dankzij het status-teken). */
    @GuhTest(template = VLOER, batch = BATCH)
    public static void knabbelveldenBezigeGuhVraagtEerst(GameTestHelper helper) {
        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        ServerPlayer p = speler(helper);
        GuhEntity guh = guh(helper, p, "Druk Baasje");
        java.util.UUID id = guh.getUUID();

        // The minecart is placed at the guh's spawn spot, relative (5, 2, 5), and added to the
        // level before the guh is forced to mount it.
        net.minecraft.world.entity.Entity kar = EntityType.MINECART.create(level, net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
        net.minecraft.core.BlockPos k = helper.absolutePos(new net.minecraft.core.BlockPos(5, 2, 5));
        kar.snapTo(k.getX() + 0.5, k.getY(), k.getZ() + 0.5, 0, 0);
        level.addFreshEntity(kar);
        helper.assertTrue(guh.startRiding(kar, true, true), "the guh rides the minecart");
        // Pensioen.bezig reports the busy reason as a string, "rijdt" for riding.
        helper.assertTrue("rijdt".equals(Pensioen.bezig(level.getServer(), p.getUUID(), id)), "it is busy: riding");

        // Het status-teken in de thuis-lijst (waar de client naar kijkt).
        net.minecraft.nbt.CompoundTag data = Pensioen.data(p, helper.absolutePos(new net.minecraft.core.BlockPos(2, 2, 2)), null);
        // The guh's entry in the "Thuis" list must carry "Bezig" set to "rijdt", because that mark
        // is what the client uses to ask first.
        boolean gemarkeerd = data.getListOrEmpty("Thuis").stream()
                .anyMatch(t -> id.equals(((net.minecraft.nbt.CompoundTag) t).read("Id", net.minecraft.core.UUIDUtil.CODEC).orElse(null))
                        && ((net.minecraft.nbt.CompoundTag) t).getStringOr("Bezig", "").equals("rijdt"));
        helper.assertTrue(gemarkeerd, "the screen marks it busy (the client asks first)");

        // Without confirmation the answer is BEVESTIGEN, and the guh neither leaves the world nor
        // enters the fields.
        helper.assertTrue(Pensioen.stuur(p, id, false) == Pensioen.Uitkomst.BEVESTIGEN, "without a yes: the question");
        helper.assertTrue(!guh.isRemoved() && !Pensioen.inVelden(p).contains(id), "and it stays");

        helper.assertTrue(Pensioen.stuur(p, id, true) == Pensioen.Uitkomst.OK, "with a yes it goes");
        // Once confirmed, the guh must be removed, listed in the fields, and gone from the
        // minecart's passengers.
        helper.assertTrue(guh.isRemoved() && Pensioen.inVelden(p).contains(id) && kar.getPassengers().isEmpty(),
                "off the minecart, into retirement");
        // The minecart was added outside the template, so it is discarded here by hand.
        kar.discard();
        klaar(helper, p);
        helper.succeed();
    }
}
