/*
 * Game tests for the foot-clothing slot and its six pieces. The first two tests check resources on
 * the classpath: the slot order, textures, icons, model bones and loot tables. The next tests
 * spawn guhs to cover saving and loading, which fluids a guh can stand on with each pair, and a
 * live guh standing on a 5x5 bath after 60 ticks. The last test covers the tailor villager's
 * offers and its trade that turns kaassauslopers into lavalopers. Each test runs in an empty
 * template, and each must call succeed itself.
 */
package nl.qualero.guhs.feature.voetjes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhClothes.Slot;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.barbecuether.BarbecuetherFeature;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.feature.kleding.KledingKleermaker;
import nl.qualero.guhs.feature.kleding.KledingUnlocks;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.item.GuhClothingItem;
import nl.qualero.guhs.menu.GuhWardrobeMenu;
import nl.qualero.guhs.registry.ModBlocks;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModFluids;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.registry.ModVillagers;
import nl.qualero.guhs.storage.Nbt;

/**
 * Gametests voor de voetkleding van ronde 26.
 */
public class VoetjesGameTests {

    /**
     * Template name shared by every test in this class. Batch names split the tests into groups.
     */
    private static final String EMPTY = "empty";

    /** De schoenen van ronde 26. */
    private static final List<GuhClothes> STUKKEN = List.of(
            GuhClothes.PLUISSLOFJES, GuhClothes.REGENLAARSJES, GuhClothes.GOLFSCHOENTJES,
            GuhClothes.MIJNWERKERSLAARSJES, GuhClothes.KAASSAUSLOPERS, GuhClothes.LAVALOPERS);

    /**
     * Returns null when the resource is absent instead of throwing. Java's try-with-resources
     * skips close on a null resource, so the null check inside the block is enough. The whole file
     * is read as UTF-8 so callers can search it with contains.
     */
    private static String bron(final String pad) throws IOException {
        try (InputStream in = VoetjesGameTests.class.getResourceAsStream(pad)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Een nieuwe sleuf, alle zes de stukken — op de plek, de bron, het model en de textuur. */
    @GuhTest(template = EMPTY, batch = "voetjes")
    public static void voetjesSlotEnStukken(final GameTestHelper helper) throws Exception {
        // FEET must be at index 6, the last of seven slots, and the wardrobe menu must use that
        // same index.
        final List<Slot> kast = GuhClothes.Slot.kleding();
        helper.assertTrue(kast.size() == 7 && kast.get(6) == Slot.FEET
                        && GuhWardrobeMenu.index(Slot.FEET) == 6,
                "FEET is the seventh wardrobe slot (last, so older favourites still fit): " + kast);

        // The model is read once and searched for every piece. A failed assertTrue throws and ends
        // the test, so the loop below never calls contains on a null model.
        final String geo = bron("/assets/guhs/geckolib/models/entity/guh.geo.json");
        helper.assertTrue(geo != null, "the guh model is there");

        // Each piece needs a source and a price, a worn texture, an item icon and a registered
        // GuhClothingItem.
        for (final GuhClothes c : STUKKEN) {
            helper.assertTrue(c.slot == Slot.FEET, c + " goes on the feet");
            helper.assertTrue(KledingBronnen.bron(c) != null && KledingBronnen.prijs(c) != null,
                    c + " has a source and a price/hint");
            helper.assertTrue(bron("/assets/guhs/textures/entity/guh_clothes/" + c.id() + ".png") != null,
                    c + " has its texture");
            // Only the icon's presence matters here, so getResource is used instead of reading the
            // file.
            helper.assertTrue(VoetjesGameTests.class.getResource(
                            "/assets/guhs/textures/item/" + c.id() + ".png") != null,
                    c + " has its icon");
            // The instanceof check also fails when clothingItem returns null.
            helper.assertTrue(ModItems.clothingItem(c) instanceof GuhClothingItem,
                    c + " is an item");
            // het model moet elk bot van het stuk voor alle vier de poten hebben
            for (final String bot : c.bones) {
                // Each bone name is joined with each of the four suffixes, quotes included. For a
                // bone "b", the model must contain the text "b_al", "b_ar", "b_vl" and "b_vr". The
                // quotes keep a longer bone name from matching by accident.
                for (final String poot : new String[]{"al", "ar", "vl", "vr"}) {
                    helper.assertTrue(geo.contains("\"" + bot + "_" + poot + "\""),
                            c + ": the guh has the bone " + bot + "_" + poot);
                }
            }
        }

        // waar de stukken vandaan komen
        helper.assertTrue("kleermaker".equals(KledingBronnen.bron(GuhClothes.LAVALOPERS))
                        && "golf".equals(KledingBronnen.bron(GuhClothes.GOLFSCHOENTJES))
                        && KledingBronnen.bron(GuhClothes.KAASSAUSLOPERS).startsWith("loot_")
                        && KledingBronnen.bron(GuhClothes.MIJNWERKERSLAARSJES).startsWith("loot_"),
                "the sources of ronde 26");
        // Reached only when every assert above held.
        helper.succeed();
    }

    /** De tabellen: kaassauslopers in de kaaskisten, de mijnwerkerslaarsjes in de mijnschacht. */
    @GuhTest(template = EMPTY, batch = "voetjes")
    public static void voetjesInDeKisten(final GameTestHelper helper) throws Exception {
        // All three chest tables must name the kaassauslopers item id. This is a plain text search
        // of the JSON, not a parse of its pools.
        for (final String tabel : new String[]{"grillpaleis_schat", "grillpaleis_voorraad", "spiesburcht"}) {
            final String json = bron("/data/guhs/loot_table/chests/" + tabel + ".json");
            helper.assertTrue(json != null && json.contains("\"guhs:kaassauslopers\""),
                    "kaassauslopers in " + tabel);
        }
        // The mine-shaft table is checked the same way for the mijnwerkerslaarsjes.
        final String mijn = bron("/data/guhs/loot_table/chests/gatenkaas_mijnschacht.json");
        helper.assertTrue(mijn != null && mijn.contains("\"guhs:mijnwerkerslaarsjes\""),
                "mijnwerkerslaarsjes in the mine shaft");
        helper.succeed();
    }

    /**
     * Opslaan en oude guhs: een ClothesFeet-tag met een voetjestag; oude tags zonder geen voetjes,
     * een hoed op de voeten wordt geen voetjes.
     */
    @GuhTest(template = EMPTY, batch = "voetjes")
    public static void voetjesOpslaanEnOudeGuhs(final GameTestHelper helper) {
        // The guh wears a hat and slippers, so the later checks can show that the feet slot and
        // the head slot stay apart.
        final GuhEntity guh = helper.spawn(ModEntities.GUH.get(), new BlockPos(2, 1, 2));
        guh.wear(GuhClothes.PARTY_HAT);
        guh.wear(GuhClothes.PLUISSLOFJES);
        helper.assertTrue(guh.getClothes(Slot.FEET) == GuhClothes.PLUISSLOFJES
                        && guh.getClothes(Slot.HEAD) == GuhClothes.PARTY_HAT,
                "it wears both");

        // The tag is saved from this guh and reused below, once unchanged and once changed in each
        // of two copies.
        final CompoundTag tag = Nbt.saveWithoutId(guh);
        // getStringOr falls back to "", so a missing key fails the equals check instead of
        // throwing.
        helper.assertTrue("pluisslofjes".equals(tag.getStringOr("ClothesFeet", "")),
                "saved as ClothesFeet");

        // A second guh at a different spot, so loading is checked on an entity that never wore the
        // slippers.
        final GuhEntity kopie = helper.spawn(ModEntities.GUH.get(), new BlockPos(3, 1, 2));
        Nbt.load(kopie, tag);
        helper.assertTrue(kopie.getClothes(Slot.FEET) == GuhClothes.PLUISSLOFJES, "loaded again");

        // een guh van vóór ronde 26 kent geen ClothesFeet: lege voeten
        final CompoundTag oud = tag.copy();
        // The key is removed from a copy, so the original tag still holds ClothesFeet for the next
        // case.
        oud.remove("ClothesFeet");
        final GuhEntity oude = helper.spawn(ModEntities.GUH.get(), new BlockPos(4, 1, 2));
        Nbt.load(oude, oud);
        // Dropping only ClothesFeet must leave the feet empty and the hat in place.
        helper.assertTrue(oude.getClothes(Slot.FEET) == null
                        && oude.getClothes(Slot.HEAD) == GuhClothes.PARTY_HAT,
                "an old guh: empty feet, the rest as it was");

        // een voetjestag met niet-voetkleding erin wordt ook niets
        final CompoundTag fout = tag.copy();
        // A real clothing id, but one whose slot is not FEET. It must not end up on the feet.
        fout.putString("ClothesFeet", "party_hat");
        Nbt.load(oude, fout);
        helper.assertTrue(oude.getClothes(Slot.FEET) == null, "no hat on the feet");

        // This runs on the first guh, which still wears the slippers. The returned collection must
        // include them, and the slot must be empty afterwards.
        helper.assertTrue(guh.takeOffClothes().contains(GuhClothes.PLUISSLOFJES)
                        && guh.getClothes(Slot.FEET) == null,
                "taking all clothes off takes the slippers too");
        helper.succeed();
    }

    /** De loper-logica: wie staat er waar op. */
    @GuhTest(template = EMPTY, batch = "voetjes")
    public static void voetjesWaarOpJeLoopt(final GameTestHelper helper) {
        // Spawned only to call canStandOnFluid and wear. Nothing here waits for a tick.
        final GuhEntity guh = helper.spawn(ModEntities.GUH.get(), new BlockPos(2, 1, 2));
        // Default fluid states are the source form. The flowing kaassaus state is checked
        // separately below.
        final FluidState kaas = ModFluids.KAAS_SAUS.get().defaultFluidState();
        final FluidState frituur = BarbecuetherFeature.KAASFRITUURSAUS.get().defaultFluidState();
        final FluidState lava = Fluids.LAVA.defaultFluidState();
        final FluidState water = Fluids.WATER.defaultFluidState();

        // op blote voeten zakt je overal in — ook in de saus
        helper.assertTrue(!guh.canStandOnFluid(kaas) && !guh.canStandOnFluid(lava),
                "barefoot: in it, not on it");
        // pluisslofjes zijn alleen-voor-de-mooi: nog steeds de diepte in
        guh.wear(GuhClothes.PLUISSLOFJES);
        // Slippers must neither hold the guh up nor count as lopers for Voetjes.heeftLopers.
        helper.assertTrue(!guh.canStandOnFluid(kaas) && !Voetjes.heeftLopers(guh),
                "slippers are only cute");
        // de kaassauslopers dragen over alle kaassaus — en over de frituursaus
        guh.wear(GuhClothes.KAASSAUSLOPERS);
        // One pair must cover the mod's kaassaus, its flowing form and the barbecuether frituur
        // sauce.
        helper.assertTrue(guh.canStandOnFluid(kaas) && guh.canStandOnFluid(frituur)
                        && guh.canStandOnFluid(ModFluids.FLOWING_KAAS_SAUS.get().defaultFluidState()),
                "kaassauslopers: every kaassaus");
        helper.assertTrue(!guh.canStandOnFluid(lava) && !guh.canStandOnFluid(water),
                "but not lava or water");
        // de lavalopers dragen ook over lava
        guh.wear(GuhClothes.LAVALOPERS);
        // Lavalopers replace the kaassauslopers in the same slot and must still cover every
        // kaassaus as well as lava, but not water.
        helper.assertTrue(guh.canStandOnFluid(kaas) && guh.canStandOnFluid(frituur)
                        && guh.canStandOnFluid(lava) && !guh.canStandOnFluid(water),
                "lavalopers: lava and every kaassaus");
        helper.succeed();
    }

    /** Legt een bad van 5x5 vloeistof op steen en zet er een zittende guh met de lopers boven. */
    private static GuhEntity opDeSaus(final GameTestHelper helper, final BlockState saus,
                                      final GuhClothes lopers) {
        // 25 cells from 0 to 4 on x and z: a stone floor at y 0 and the fluid at y 1. The guh at
        // the centre cell (2, 1, 2) is two cells from every edge.
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), saus);
            }
        }
        // Spawned at the centre of cell (2, 1, 2), 1.4 above the test floor, so it starts above
        // the fluid block's lower edge.
        final GuhEntity guh = helper.spawn(ModEntities.GUH.get(), new Vec3(2.5, 2.4, 2.5));
        guh.setOrderedToSit(true); // zittende guh niet laten rondlopen
        // The lopers go on after spawning. Until then the guh is barefoot.
        guh.wear(lopers);
        return guh;
    }

    /** De guh staat op de vloeistof en is niet verbrand. */
    private static void staatErBovenop(final GameTestHelper helper, final GuhEntity guh,
                                       final String wat) {
        // The bar is 0.45 above the bottom of the fluid cell. If that cell's absolute y is 65, top
        // is 65.45. A guh that sank onto the stone would sit near 65.0 and fail.
        final double top = helper.absolutePos(new BlockPos(2, 1, 2)).getY() + 0.45;
        helper.assertTrue(guh.getY() >= top,
                wat + ": the guh stands on top (y " + guh.getY() + ", top " + top + ")");
        // Full health and no fire show the fluid did no damage during the wait.
        helper.assertTrue(!guh.isOnFire() && guh.getHealth() >= guh.getMaxHealth(),
                wat + ": not burnt (health " + guh.getHealth() + ")");
    }

    /** Kaassauslopers op kaassaus: de guh staat erbovenop. */
    @GuhTest(template = EMPTY, batch = "voetjes_kaas", timeoutTicks = 120)
    public static void voetjesOpKaassaus(final GameTestHelper helper) {
        final GuhEntity guh = opDeSaus(helper, ModBlocks.KAAS_SAUS.get().defaultBlockState(),
                GuhClothes.KAASSAUSLOPERS);
        // 60 ticks gives the guh time to settle or sink before the check, well inside the 120-tick
        // timeout.
        helper.runAfterDelay(60L, () -> {
            staatErBovenop(helper, guh, "kaassaus");
            helper.succeed();
        });
    }

    /** Idem op de kaasfrituursaus. */
    @GuhTest(template = EMPTY, batch = "voetjes_frituur", timeoutTicks = 120)
    public static void voetjesOpKaasfrituursaus(final GameTestHelper helper) {
        final GuhEntity guh = opDeSaus(helper,
                BarbecuetherFeature.KAASFRITUURSAUS_BLOCK.get().defaultBlockState(),
                GuhClothes.KAASSAUSLOPERS);
        helper.runAfterDelay(60L, () -> {
            staatErBovenop(helper, guh, "kaasfrituursaus");
            // Beyond standing on top, this sauce test also requires fireImmune to hold with the
            // kaassauslopers on.
            helper.assertTrue(guh.fireImmune(), "nothing there burns it");
            helper.succeed();
        });
    }

    /** Lavalopers op lava; kaassauslopers zijn niet vuurvast. */
    @GuhTest(template = EMPTY, batch = "voetjes_lava", timeoutTicks = 120)
    public static void voetjesLavalopersOpLava(final GameTestHelper helper) {
        // The same bath, filled with vanilla lava.
        final GuhEntity guh = opDeSaus(helper, Blocks.LAVA.defaultBlockState(), GuhClothes.LAVALOPERS);
        helper.runAfterDelay(60L, () -> {
            staatErBovenop(helper, guh, "lava");
            // de kaassauslopers zijn niet vuurvast
            guh.wear(GuhClothes.KAASSAUSLOPERS);
            helper.assertFalse(Voetjes.vuurvast(guh),
                    "kaassauslopers are not made for real lava");
            // The guh is removed right after the swap, so it never stays on lava wearing the pair
            // that is not fireproof.
            guh.discard();
            helper.succeed();
        });
    }

    /** De kleermaker: het aanbod en het omruilen van kaassauslopers naar lavalopers. */
    @GuhTest(template = EMPTY, batch = "voetjes")
    public static void voetjesKleermaker(final GameTestHelper helper) {
        // A vanilla villager becomes the tailor through the mod's villager type and profession.
        // zorgVoorAanbod then fills in its offers.
        final Villager kleermaker = helper.spawn(EntityType.VILLAGER, new BlockPos(2, 1, 2));
        kleermaker.setVillagerData(kleermaker.getVillagerData()
                .withType(ModVillagers.GUH)
                .withProfession(ModVillagers.GUH_KLEERMAKER));
        KledingKleermaker.zorgVoorAanbod(kleermaker);

        // Collects the clothing from every offer's result. Offers that do not give clothing are
        // skipped.
        final List<GuhClothes> verkocht = kleermaker.getOffers().stream()
                .map(MerchantOffer::getResult)
                .filter(s -> s.getItem() instanceof GuhClothingItem)
                .map(s -> ((GuhClothingItem) s.getItem()).getClothes())
                .toList();
        helper.assertTrue(verkocht.contains(GuhClothes.PLUISSLOFJES)
                && verkocht.contains(GuhClothes.REGENLAARSJES),
                "slippers and rain boots: " + verkocht);

        // A survival mock player starts with no unlocks and an empty inventory, so each need is
        // counted from zero.
        final ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        KledingUnlocks.wis(p);
        p.getInventory().clearContent();

        // de opdracht: kaassauslopers + 4 magma cream + 1 vahoege vads = lavalopers
        helper.assertFalse(VoetjesFeature.waardeerOp(p, kleermaker), "nothing to upgrade yet");
        // Three needs: the lopers, the magma cream and the vads.
        helper.assertTrue(VoetjesFeature.mist(p).size() == 3,
                "he misses the lopers, the magma cream and the vads");
        p.getInventory().add(new ItemStack(ModItems.clothingItem(GuhClothes.KAASSAUSLOPERS)));
        // Five magma cream, one more than needed, so the count below can show that exactly four
        // were taken.
        p.getInventory().add(new ItemStack(Items.MAGMA_CREAM, 5));
        helper.assertTrue(VoetjesFeature.mist(p).size() == 1, "still the vads");
        // Two vads for one needed, so one should stay behind.
        p.getInventory().add(new ItemStack(ModItems.VAHOEGE_VADS.get(), 2));
        helper.assertTrue(VoetjesFeature.waardeerOp(p, kleermaker), "upgraded");
        // The leftovers are 5 − 4 = 1 magma cream and 2 − 1 = 1 vads. The lopers are swapped one
        // for one.
        helper.assertTrue(p.getInventory().countItem(ModItems.clothingItem(GuhClothes.LAVALOPERS)) == 1
                        && p.getInventory().countItem(ModItems.clothingItem(GuhClothes.KAASSAUSLOPERS)) == 0
                        && p.getInventory().countItem(Items.MAGMA_CREAM) == 1 // 5 erin, 4 eruit
                        && p.getInventory().countItem(ModItems.VAHOEGE_VADS.get()) == 1,
                "the lopers, 4 magma cream and 1 vads went in, the lavalopers came out");
        // Holding lavalopers blocks a second trade, even though one cream and one vads remain.
        helper.assertFalse(VoetjesFeature.waardeerOp(p, kleermaker), "only once (you have them)");

        // ontgrendelde kaassauslopers tellen ook mee, en het ontgrendelen blijft
        KledingUnlocks.wis(p);
        p.getInventory().clearContent();
        // Here the kaassauslopers come only from the unlock, with the exact 4 cream and 1 vads and
        // no item in the inventory.
        KledingUnlocks.ontgrendel(p, GuhClothes.KAASSAUSLOPERS);
        p.getInventory().add(new ItemStack(Items.MAGMA_CREAM, 4));
        p.getInventory().add(new ItemStack(ModItems.VAHOEGE_VADS.get(), 1));
        helper.assertTrue(VoetjesFeature.waardeerOp(p, kleermaker)
                        && KledingUnlocks.heeft(p, GuhClothes.KAASSAUSLOPERS),
                "unlocked lopers: upgraded, and the unlock stays");

        // The mock player is removed from the level before the test ends.
        helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        helper.succeed();
    }
}
