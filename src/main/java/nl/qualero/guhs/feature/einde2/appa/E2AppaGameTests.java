/*
 * Game tests drive the Appa and Momo helpers through scripted scenes in the WEI and BAAN test
 * rooms. They check the resulting entities, player inventories and per-player saved data. Each
 * test builds fresh players with speler, usually gives and places an Appa with appaOp, and acts
 * through the static Appa, Momo and AppaFluitjeItem calls or through direct entity interaction.
 * Timed checks use runAfterDelay for a fixed tick count, or succeedWhen, whose assertions are
 * retried each tick until they all pass or the timeout runs out. Every test ends with weg, so
 * owned Appas, Momos and mock players are removed again.
 */
package nl.qualero.guhs.feature.einde2.appa;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.item.PickedUpGuhItem;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.world.GuhWorldData;

/**
 * Gametests voor de Appa-guh en de Momo-guh: de gift, terugkomen, stoelen en kist,
 * vliegen, rapen, lenen, thuis zitten en veilig afstappen.
 */
public class E2AppaGameTests {

    /**
     * Template names: WEI is the room for most tests, and BAAN is the room for the two flight
     * tests, whose goals lie 24 and 32 blocks down the z axis.
     */
    private static final String WEI = "einde2_appa_test_wei";
    private static final String BAAN = "einde2_appa_test_baan";

    /** Verse speler: overleven, lege inventaris, op de gegeven plek in de test-kamer. */
    static ServerPlayer speler(GameTestHelper helper, BlockPos at) {
        // Survival mode and an emptied inventory give every test the same start, so item counts
        // read through tel begin at zero.
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        // The test coordinates are relative to the room, so they are made absolute first, and 0.5
        // is added on x and z to stand the player in the middle of the block.
        BlockPos abs = helper.absolutePos(at);
        p.snapTo(abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5, 0f, 0f);
        return p;
    }

    /** Ruimt de Appa, de Momo en de spelers zelf op. */
    static void weg(GameTestHelper helper, ServerPlayer... players) {
        // For each player, the Appa and Momo are looked up through that player before the player
        // leaves the level, then the player is dismounted, and only then removed.
        for (ServerPlayer p : players) {
            AppaGuhEntity appa = Appa.geladen(p);
            if (appa != null) appa.discard();
            MomoGuhEntity momo = Momo.geladen(p);
            if (momo != null) momo.discard();
            p.stopRiding();
            helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        }
    }

    /** Geeft een Appa en zet hem éxact daar waar de test hem wil hebben. */
    static AppaGuhEntity appaOp(GameTestHelper helper, ServerPlayer p, BlockPos at) {
        // Appa.geef can return null, for example while the Appa is kept away, so the assertion
        // stops the test here instead of failing later with a null entity.
        AppaGuhEntity appa = Appa.geef(p);
        helper.assertTrue(appa != null, "geef gives an Appa");
        BlockPos abs = helper.absolutePos(at);
        appa.snapTo(abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5, 0f, 0f);
        return appa;
    }

    private static boolean gezien(ServerPlayer p, GuhVariant pagina) {
        // Reads the world's saved per-player data and checks whether the given variant is in that
        // player's seen set.
        return GuhWorldData.get(p.level().getServer()).player(p.getUUID()).seen.contains(pagina);
    }

    /**
     * Counts how many of the item the player holds, through the same counter the quests use.
     */
    private static int tel(ServerPlayer p, Item item) { return GuhQuests.count(p, item); }

    // ---------------------------------------------------------------------------------------
    // De gift
    // ---------------------------------------------------------------------------------------

    @GuhTest(template = WEI, batch = "einde2_appa", timeoutTicks = 200)
    public static void einde2AppaEenPerSpeler(GameTestHelper helper) {
        // Two players seven blocks apart, so ownership checks can tell them apart.
        ServerPlayer a = speler(helper, new BlockPos(4, 2, 4));
        ServerPlayer b = speler(helper, new BlockPos(11, 2, 4));
        // Both ways of asking must agree before any grant: heeft is false and roep returns
        // nothing.
        helper.assertTrue(!Appa.heeft(a) && Appa.roep(a) == null, "nobody has an Appa before the grant");

        AppaGuhEntity eerste = Appa.geef(a);
        helper.assertTrue(eerste != null && Appa.heeft(a) && eerste.isEigenaar(a) && !eerste.isEigenaar(b),
                "the grant makes his Appa");
        // Exactly one fluitje must be in the inventory; the second grant below checks that the
        // count stays at 1.
        helper.assertTrue(tel(a, E2AppaFeature.APPA_FLUITJE.get()) == 1, "with a fluitje");
        helper.assertTrue(gezien(a, GuhVariant.APPA_GUH), "and his Guhdex page");

        // Tweede schenking: dezelfde Appa, geen tweede fluitje.
        AppaGuhEntity weer = Appa.geef(a);
        helper.assertTrue(weer == eerste && tel(a, E2AppaFeature.APPA_FLUITJE.get()) == 1,
                "a second grant: the same Appa, no second fluitje");

        // De ander heeft er nog geen, en krijgt een eigen.
        helper.assertTrue(!Appa.heeft(b), "one per player: the other has none");
        AppaGuhEntity vanB = Appa.geef(b);
        helper.assertTrue(vanB != null && vanB != eerste && vanB.isEigenaar(b), "the other player gets their own");

        // Almaar één per speler in de wereld.
        ServerLevel level = helper.getLevel();
        // Searches the room inflated by 12 blocks and counts only Appas owned by a or b, so the
        // count must be exactly 2.
        long appas = level.getEntitiesOfClass(AppaGuhEntity.class, helper.getBounds().inflate(12))
                .stream().filter(x -> x.isEigenaar(a) || x.isEigenaar(b)).count();
        helper.assertTrue(appas == 2, "two players, two Appas (found " + appas + ")");

        weg(helper, a, b);
        helper.succeed();
    }

    // ---------------------------------------------------------------------------------------
    // De harnas-regel
    // ---------------------------------------------------------------------------------------

    @GuhTest(template = WEI, batch = "einde2_appa", timeoutTicks = 300)
    public static void einde2AppaKomtAltijdTerug(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = speler(helper, new BlockPos(8, 2, 5));
        // The Appa stands five blocks in front of the player, so later respawns can be told apart
        // by object identity rather than by position.
        AppaGuhEntity appa = appaOp(helper, p, new BlockPos(8, 2, 10));
        appa.setCustomName(Component.literal("Wolkje"));
        // Seven apples in slot 3 serve as a marker that is checked again after each respawn below.
        appa.kist().setItem(3, new ItemStack(Items.APPLE, 7));

        // Melden bewaart zijn kist en naam bij de speler.
        Appa.meld(appa);
        helper.assertTrue(Appa.kist(p).get(3).is(Items.APPLE) && Appa.kist(p).get(3).getCount() == 7,
                "his chest lives with the player too");
        helper.assertTrue("Wolkje".equals(Appa.naam(p) == null ? null : Appa.naam(p).getString()), "and his name");

        // 1. Geen enkele schade.
        appa.hurtServer(level, level.damageSources().generic(), 50f);
        appa.hurtServer(level, level.damageSources().playerAttack(p), 50f);
        helper.assertTrue(appa.isAlive() && appa.getHealth() == appa.getMaxHealth(),
                "nothing hurts an Appa-guh");

        // 2. Gedood: hij is weg — en z'n fluitje roept een nieuwe met zijn kist en naam.
        appa.kill(level);
        helper.assertTrue(Appa.geladen(p) == null, "killed: gone");

        // After the kill, roep must build a fresh entity; the apples and the name "Wolkje" come
        // back from what meld stored.
        Appa.roep(p);
        AppaGuhEntity nieuw = Appa.geladen(p);
        helper.assertTrue(nieuw != null && nieuw != appa && nieuw.isAlive(),
                "the fluitje brings a new one");
        helper.assertTrue(nieuw.kist().getItem(3).is(Items.APPLE) && nieuw.kist().getItem(3).getCount() == 7,
                "with the same chest");
        helper.assertTrue(nieuw.hasCustomName() && "Wolkje".equals(nieuw.getCustomName().getString()),
                "and the same name");

        // 3. Uitgeladen: roepen maakt hem opnieuw, met een hoger nummer.
        int genVoor = nieuw.gen();
        nieuw.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        AppaGuhEntity derde = Appa.roep(p);
        helper.assertTrue(derde != null && derde != nieuw && derde.gen() == genVoor + 1,
                "unloaded: made again with a new number");

        // 4. Een oude kopie met het vorige nummer ruimt zichzelf op; de nieuwe blijft.
        AppaGuhEntity oud = E2AppaFeature.APPA_GUH.get().create(level, EntitySpawnReason.LOAD);
        oud.zetEigenaar(p.getUUID(), genVoor);
        oud.kist().setItem(3, new ItemStack(Items.APPLE, 7));
        BlockPos abs = helper.absolutePos(new BlockPos(3, 2, 12));
        oud.snapTo(abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5, 0f, 0f);
        level.addFreshEntity(oud);

        // Fetched before the delay; the Nether can be absent on a test server, and the branch
        // below is skipped then.
        ServerLevel ander = level.getServer().getLevel(Level.NETHER);
        helper.runAfterDelay(25, () -> {
            helper.assertTrue(oud.isRemoved() && Appa.geladen(p) == derde && !derde.isRemoved(),
                    "the old copy removed itself, the new one stays");

            // 5. Staat hij in een andere dimensie, dan maakt het fluitje hem hier opnieuw,
            //    met dezelfde kist.
            if (ander != null && ander != level) {
                derde.discard();
                // The far Appa is given the current generation and registered through meld, so the
                // player's loaded Appa is the one in the other dimension.
                AppaGuhEntity ver = E2AppaFeature.APPA_GUH.get().create(ander, EntitySpawnReason.TRIGGERED);
                ver.zetEigenaar(p.getUUID(), Appa.gen(p));
                ver.snapTo(0.5, 80, 0.5, 0f, 0f);
                ander.addFreshEntity(ver);
                Appa.meld(ver);
                helper.assertTrue(Appa.geladen(p) == ver, "his Appa stands in another dimension");

                AppaGuhEntity hier = Appa.roep(p);
                // roep must remove the far copy and build a new one in the test level, still
                // carrying the apples in slot 3.
                helper.assertTrue(hier != null && hier.level() == level && ver.isRemoved(),
                        "called: he is made again in this dimension");
                helper.assertTrue(hier.kist().getItem(3).is(Items.APPLE), "still with the chest");
            }

            weg(helper, p);
            helper.succeed();
        });
    }

    // ---------------------------------------------------------------------------------------
    // Stoelen, kist en de mand
    // ---------------------------------------------------------------------------------------

    @GuhTest(template = WEI, batch = "einde2_appa", timeoutTicks = 200)
    public static void einde2AppaStoelenEnKist(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer baas = speler(helper, new BlockPos(8, 2, 3));
        ServerPlayer gast = speler(helper, new BlockPos(6, 2, 3));
        ServerPlayer gast2 = speler(helper, new BlockPos(10, 2, 3));
        AppaGuhEntity appa = appaOp(helper, baas, new BlockPos(8, 2, 9));

        // 1. Iedereen mag mee; alleen de eigenaar stuurt.
        appa.mobInteract(gast, InteractionHand.MAIN_HAND);
        helper.assertTrue(gast.getVehicle() == appa && appa.getControllingPassenger() == null,
                "a guest rides along but doesn't steer");
        baas.startRiding(appa);
        // The owner must appear both as the vanilla controlling passenger and as bestuurder.
        helper.assertTrue(baas.getVehicle() == appa && appa.getControllingPassenger() == baas
                && appa.bestuurder() == baas, "the owner steers");

        // 2. Een gast krijgt de kist niet; die is alleen voor de baas.
        gast2.setShiftKeyDown(true);
        // A guest's sneak-click must neither open a menu (containerMenu stays inventoryMenu) nor
        // mount them.
        appa.mobInteract(gast2, InteractionHand.MAIN_HAND);
        helper.assertTrue(gast2.containerMenu == gast2.inventoryMenu && gast2.getVehicle() == null,
                "the chest is not for a guest");
        gast2.setShiftKeyDown(false);

        // The owner gets off before the sneak-click and climbs back on once the chest is closed.
        baas.stopRiding();
        baas.setShiftKeyDown(true);
        appa.mobInteract(baas, InteractionHand.MAIN_HAND);
        baas.setShiftKeyDown(false);
        helper.assertTrue(baas.containerMenu != baas.inventoryMenu,
                "sneak + click opens the saddle chest for the owner");
        // Wat in de kist gaat, staat meteen bij de eigenaar.
        baas.containerMenu.getSlot(0).set(new ItemStack(Items.COOKIE, 5));
        helper.assertTrue(Appa.kist(baas).get(0).is(Items.COOKIE), "what goes into the chest is saved with the owner at once");
        baas.closeContainer();
        baas.startRiding(appa);

        // 3. Een gedragen guh springt in de mand.
        GuhEntity guh = helper.spawn(ModEntities.GUH.get(), new BlockPos(4, 2, 4));
        guh.tame(baas);
        UUID guhId = guh.getUUID();
        baas.setItemInHand(InteractionHand.MAIN_HAND, PickedUpGuhItem.pickUp(guh));
        appa.mobInteract(baas, InteractionHand.MAIN_HAND);
        Entity opAppa = appa.gasten().stream().filter(e -> e instanceof GuhEntity).findFirst().orElse(null);
        helper.assertTrue(opAppa != null && opAppa.getUUID().equals(guhId) && baas.getMainHandItem().isEmpty(),
                "a carried guh hops into the basket");

        // 4. Vol is vol: drie gasten passen, een vierde niet.
        appa.mobInteract(gast2, InteractionHand.MAIN_HAND);
        helper.assertTrue(gast2.getVehicle() == appa && appa.gasten().size() == 3, "the third guest fits");
        ServerPlayer gast3 = speler(helper, new BlockPos(12, 2, 3));
        appa.mobInteract(gast3, InteractionHand.MAIN_HAND);
        helper.assertTrue(gast3.getVehicle() == null, "a fourth guest doesn't");

        // 5. Teamplekken (hier met armor stands): vijf plekken, de zesde valt af.
        List<Entity> team = new ArrayList<>();
        // Seats 0 to 4 must be accepted and seat 5 refused; the armor stands are kept so they can
        // be checked and discarded later.
        for (int i = 0; i < 6; i++) {
            Entity e = helper.spawn(EntityType.ARMOR_STAND, new BlockPos(2 + i, 2, 13));
            boolean erop = appa.zetTeam(e);
            helper.assertTrue(erop == i < 5, "team seat " + i + ": " + erop);
            team.add(e);
        }
        // Nine passengers: the owner, gast, the guh, gast2 and the five team stands.
        helper.assertTrue(appa.team().size() == 5 && appa.getPassengers().size() == 9, "nine on his back");

        // Iedereen een eigen plek op zijn rug.
        Set<String> plekken = new HashSet<>();
        // Seat offsets are taken relative to the Appa and rounded to tenths on x and z as a string
        // key; nine distinct keys mean no two riders share a spot.
        for (Entity e : appa.getPassengers()) {
            Vec3 at = appa.getPassengerRidingPosition(e).subtract(appa.position());
            plekken.add(Math.round(at.x * 10) + "," + Math.round(at.z * 10));
            // Every seat must be more than 2.3 above the Appa's position and within 2.6
            // horizontally, that is, on his back.
            helper.assertTrue(at.y > 2.3 && at.horizontalDistance() < 2.6, "a seat on his back: " + at);
        }
        helper.assertTrue(plekken.size() == 9, "everyone has a seat of their own (" + plekken.size() + ")");

        // 6. Een tik van de eigenaar stuurt de guhs eraf, niet de spelers.
        appa.hurtServer(level, level.damageSources().playerAttack(baas), 1f);
        helper.assertTrue(opAppa.getVehicle() == null && gast.getVehicle() == appa,
                "the owner's pat sends the guhs off, not the players");

        // 7. Het team stapt af.
        appa.teamAf();
        helper.assertTrue(appa.team().isEmpty() && team.stream().allMatch(e -> e.getVehicle() == null),
                "the team steps off");

        // The guh and the armor stands are not players, so weg does not remove them; they are
        // discarded here.
        opAppa.discard();
        team.forEach(Entity::discard);
        weg(helper, baas, gast, gast2, gast3);
        helper.succeed();
    }

    // ---------------------------------------------------------------------------------------
    // Niet afstappen in de lucht
    // ---------------------------------------------------------------------------------------

    @GuhTest(template = WEI, batch = "einde2_appa", timeoutTicks = 200)
    public static void einde2AppaNietAfstappenInDeLucht(GameTestHelper helper) {
        ServerPlayer p = speler(helper, new BlockPos(8, 2, 4));
        // The Appa starts four blocks above the floor (y 6 against 2), so after a few ticks with a
        // rider he should be hovering.
        AppaGuhEntity appa = appaOp(helper, p, new BlockPos(8, 6, 9));
        p.startRiding(appa);
        helper.assertTrue(p.getVehicle() == appa, "on his head");

        helper.runAfterDelay(5, () -> {
            helper.assertTrue(appa.isLucht(), "he hangs in the air with his rider");

            // Sluipen doet hier niets: je stapt niet af ín de lucht.
            p.setShiftKeyDown(true);
            // stopRiding while sneaking must leave the player on the Appa, because he is in the
            // air.
            p.stopRiding();
            helper.assertTrue(p.getVehicle() == appa, "sneak in the air is not getting off");
            p.setShiftKeyDown(false);

            // Weghouden: hij is weg, maar nog steeds van de speler.
            Appa.houdWeg(p, true);
            // Being kept away removes the entity and unseats the player, but heeft and isWeg must
            // both stay true.
            helper.assertTrue(appa.isRemoved() && p.getVehicle() == null && Appa.heeft(p) && Appa.isWeg(p),
                    "kept away: he is gone, but still theirs");

            // Zolang hij weggehouden wordt, brengt niets hem terug.
            AppaFluitjeItem.blaas(p, false);
            // While he is kept away, roep, geladen and geef must all give null, even after blowing
            // the fluitje.
            helper.assertTrue(Appa.roep(p) == null && Appa.geladen(p) == null && Appa.geef(p) == null,
                    "nothing brings him while he is kept away");
            Appa.houdWeg(p, false);
            Appa.roep(p);
            helper.assertTrue(Appa.geladen(p) != null, "let go: the fluitje brings him again");

            weg(helper, p);
            helper.succeed();
        });
    }

    // ---------------------------------------------------------------------------------------
    // De baan: Appa vliegt zelf
    // ---------------------------------------------------------------------------------------

    @GuhTest(template = BAAN, batch = "einde2_appa", timeoutTicks = 900)
    public static void einde2AppaVliegtZelf(GameTestHelper helper) {
        ServerPlayer p = speler(helper, new BlockPos(7, 2, 3));
        AppaGuhEntity appa = appaOp(helper, p, new BlockPos(7, 2, 6));
        BlockPos doelBlok = helper.absolutePos(new BlockPos(7, 2, 38));
        Vec3 doel = new Vec3(doelBlok.getX() + 0.5, doelBlok.getY(), doelBlok.getZ() + 0.5);

        boolean[] aangekomen = {false};
        // A one-element array lets the lambda change the flag; the |= keeps it true once p has
        // arrived and ignores arrivals of other players.
        Consumer<ServerPlayer> hoor = wie -> aangekomen[0] |= (wie == p);
        Appa.AANGEKOMEN.add(hoor);

        // With the last argument false, Appa flies himself: the player sits on him, but there is
        // no controlling passenger.
        helper.assertTrue(Appa.vlieg(p, doel, false), "the flight starts");
        // De speler zit op zijn rug, maar stuurt niet.
        helper.assertTrue(p.getVehicle() == appa && Appa.vliegt(p) && appa.vliegtZelf()
                && appa.getControllingPassenger() == null, "the player is seated and Appa flies himself");

        // Hoogste punt boven het doel: hij móet over de muur.
        double[] hoogste = {0};
        // Tracks the highest point above the goal over every tick; a peak over 5 shows the route
        // went over the room's wall.
        helper.onEachTick(() -> hoogste[0] = Math.max(hoogste[0], appa.getY() - doel.y));

        // Until arrival, the first assertion fails and the check is retried, so the listener is
        // removed only once p has landed.
        helper.succeedWhen(() -> {
            helper.assertTrue(aangekomen[0], "not landed yet (" + appa.position().distanceTo(doel) + " to go)");
            Appa.AANGEKOMEN.remove(hoor);
            // Landing counts within 1.5 blocks of the goal, with the player still seated and the
            // reins back in their hands.
            helper.assertTrue(appa.position().distanceTo(doel) < 1.5, "he landed on the goal, with his rider");
            helper.assertTrue(p.getVehicle() == appa && !Appa.vliegt(p) && !appa.vliegtZelf(),
                    "the flight is over, the reins are the player's");
            helper.assertTrue(hoogste[0] > 5, "he went over the wall (" + hoogste[0] + " up)");
            weg(helper, p);
        });
    }

    // ---------------------------------------------------------------------------------------
    // Het bord: Appa wijst de weg
    // ---------------------------------------------------------------------------------------

    @GuhTest(template = BAAN, batch = "einde2_appa", timeoutTicks = 900)
    public static void einde2AppaWijstDeWeg(GameTestHelper helper) {
        ServerPlayer p = speler(helper, new BlockPos(7, 2, 3));
        AppaGuhEntity appa = appaOp(helper, p, new BlockPos(7, 2, 6));
        BlockPos doelBlok = helper.absolutePos(new BlockPos(7, 2, 30));
        Vec3 doel = new Vec3(doelBlok.getX() + 0.5, doelBlok.getY(), doelBlok.getZ() + 0.5);

        // De pijl volgt de kijkrichting van de speler.
        helper.assertTrue(AppaGuhEntity.pijl(p, doel).equals("\u2191"), "the goal is straight ahead");
        p.setYRot(90f); // kijk naar het westen; het doel ligt in het ZUIDEN
        // With yaw 90 the player faces west, so the goal in the south lies to their left.
        helper.assertTrue(AppaGuhEntity.pijl(p, doel).equals("\u2190"),
                "looking west, the goal in the south is to the left");
        p.setYRot(0f);

        boolean[] aangekomen = {false};
        Consumer<ServerPlayer> hoor = wie -> aangekomen[0] |= (wie == p);
        Appa.AANGEKOMEN.add(hoor);

        // With true, the player keeps control and Appa only points the way, as the next assertion
        // checks.
        helper.assertTrue(Appa.vlieg(p, doel, true), "the flight starts");
        helper.assertTrue(!appa.vliegtZelf() && appa.getControllingPassenger() == p,
                "the player may steer: Appa only points the way");

        // Zonder toets wacht hij eerst; na drie seconden vliegt hij zelf.
        Vec3 start = appa.position();
        helper.runAfterDelay(40, () -> helper.assertTrue(!appa.vliegtZelf() && appa.position().distanceTo(start) < 0.5,
                "he waits for the player's hands"));
        helper.runAfterDelay(70, () -> helper.assertTrue(appa.vliegtZelf(),
                "three seconds without a key: he flies himself"));

        helper.succeedWhen(() -> {
            helper.assertTrue(aangekomen[0], "not landed yet");
            Appa.AANGEKOMEN.remove(hoor);
            helper.assertTrue(appa.position().distanceTo(doel) < 1.5, "he landed on the goal");
            // The flight is stopped before cleanup, because this test never lets it end on its
            // own.
            Appa.stop(p);
            weg(helper, p);
        });
    }

    // ---------------------------------------------------------------------------------------
    // De Momo-guh
    // ---------------------------------------------------------------------------------------

    @GuhTest(template = WEI, batch = "einde2_appa", timeoutTicks = 400)
    public static void einde2AppaMomoEenPerSpeler(GameTestHelper helper) {
        ServerPlayer p = speler(helper, new BlockPos(8, 2, 8));
        ServerPlayer ander = speler(helper, new BlockPos(3, 2, 3));
        helper.assertTrue(!Momo.heeft(p) && Momo.roep(p) == null, "nobody has a Momo before the grant");

        MomoGuhEntity momo = Momo.geef(p);
        // Right after the grant, plek reports "los", meaning the Momo is a free entity on its way
        // to the player.
        helper.assertTrue(momo != null && Momo.heeft(p) && momo.isEigenaar(p) && "los".equals(Momo.plek(p)),
                "the grant: he comes fluttering");
        helper.assertTrue(gezien(p, GuhVariant.MOMO_GUH) && !Momo.heeft(ander), "his page; one per player");

        // Op de schouder is hij geen entity meer in de wereld.
        helper.succeedWhen(() -> {
            // This polls until the Momo has reached the shoulder and its entity has been removed.
            helper.assertTrue(Momo.opSchouder(p) && momo.isRemoved(), "he hops onto the shoulder (the entity leaves the world)");

            // Granting again while he sits on the shoulder gives a new entity, but the player
            // still has one Momo, and it is the loaded one.
            MomoGuhEntity weer = Momo.geef(p);
            helper.assertTrue(weer != null && weer != momo && Momo.heeft(p) && Momo.geladen(p) == weer,
                    "a second grant: still one Momo");
            // Only owned Momos that are not removed are counted, within 8 blocks around the room.
            long momos = helper.getLevel().getEntitiesOfClass(MomoGuhEntity.class, helper.getBounds().inflate(8))
                    .stream().filter(m -> m.isEigenaar(p) && !m.isRemoved()).count();
            helper.assertTrue(momos == 1, "one Momo in the world (" + momos + ")");

            // The Momo is put on the shoulder again before cleanup.
            Momo.opSchouder(p, weer);
            weg(helper, p, ander);
        });
    }

    /**
     * The item is placed with no pickup delay and no motion, so it stays exactly where the test
     * put it and counts as pickable.
     */
    private static ItemEntity leg(GameTestHelper helper, BlockPos at, ItemStack stack) {
        BlockPos abs = helper.absolutePos(at);
        ItemEntity item = new ItemEntity(helper.getLevel(), abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5, stack);
        item.setNoPickUpDelay();
        item.setDeltaMovement(Vec3.ZERO);
        helper.getLevel().addFreshEntity(item);
        return item;
    }

    @GuhTest(template = WEI, batch = "einde2_appa", timeoutTicks = 200)
    public static void einde2AppaMomoRaapt(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = speler(helper, new BlockPos(8, 2, 8));
        MomoGuhEntity momo = Momo.geef(p);
        Momo.opSchouder(p, momo);
        helper.assertTrue(Momo.opSchouder(p), "on the shoulder");

        // Dichtbij, ver weg, weggegooid, gedood-laten-vallen en iets dat hij nog even niet mag.
        ItemEntity dichtbij = leg(helper, new BlockPos(8, 2, 12), new ItemStack(Items.DIAMOND, 2));
        // Seen from the player at z 8: the diamonds lie 4 blocks away and the emerald 7, which
        // falls on either side of the six-block reach.
        ItemEntity ver = leg(helper, new BlockPos(8, 2, 15), new ItemStack(Items.EMERALD));
        ItemEntity weggegooid = leg(helper, new BlockPos(6, 2, 8), new ItemStack(Items.DIRT));
        // Marked as thrown by p, so it counts as something the player dropped themselves.
        weggegooid.setThrower(p);
        // Een vers doods-stempel van een andere speler.
        ItemEntity doodsdrop = leg(helper, new BlockPos(10, 2, 8), new ItemStack(Items.GOLD_INGOT));
        // The death stamp names a random other player's UUID, with the current game time, so the
        // drop is fresh.
        doodsdrop.getPersistentData().putString("guhs_einde2_appa_dood_van", UUID.randomUUID().toString());
        doodsdrop.getPersistentData().putLong("guhs_einde2_appa_dood_tijd", level.getGameTime());
        // Een oud doods-stempel: dat mag hij wel rapen.
        ItemEntity oudeDrop = leg(helper, new BlockPos(10, 2, 10), new ItemStack(Items.IRON_INGOT));
        oudeDrop.getPersistentData().putString("guhs_einde2_appa_dood_van", UUID.randomUUID().toString());
        // The same stamp, but 200 ticks (10 s) old, which the Momo may pick up.
        oudeDrop.getPersistentData().putLong("guhs_einde2_appa_dood_tijd", level.getGameTime() - 200);
        ItemEntity wacht = leg(helper, new BlockPos(8, 2, 6), new ItemStack(Items.STICK));
        // A pickup delay of 200 ticks makes the stick not yet pickable.
        wacht.setPickUpDelay(200);

        // One direct call; each item is then checked for being taken or left, and the left ones
        // must still be alive.
        Momo.raap(p);
        helper.assertTrue(tel(p, Items.DIAMOND) == 2 && dichtbij.isRemoved(), "what lies within six blocks goes into the bag");
        helper.assertTrue(tel(p, Items.IRON_INGOT) == 1, "also what somebody's death dropped long ago");
        helper.assertTrue(tel(p, Items.EMERALD) == 0 && ver.isAlive(), "not what lies further away");
        helper.assertTrue(tel(p, Items.DIRT) == 0 && weggegooid.isAlive(), "not what you threw away yourself");
        helper.assertTrue(tel(p, Items.GOLD_INGOT) == 0 && doodsdrop.isAlive(), "not another player's fresh death drop");
        helper.assertTrue(tel(p, Items.STICK) == 0 && wacht.isAlive(), "not what can't be picked up yet");

        // Een volle tas: hij laat het liggen.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (p.getInventory().getItem(i).isEmpty()) p.getInventory().setItem(i, new ItemStack(Items.COBBLESTONE, 64));
        }
        ItemEntity teveel = leg(helper, new BlockPos(8, 2, 11), new ItemStack(Items.AMETHYST_SHARD));
        Momo.raap(p);
        helper.assertTrue(teveel.isAlive() && tel(p, Items.AMETHYST_SHARD) == 0, "a full bag: he leaves it on the ground");

        // Thuis raapt hij niets op.
        p.getInventory().clearContent();
        // Once sent home, even a tick with an empty bag must leave the amethyst alone.
        Momo.zetThuis(p, true);
        Momo.spelerTick(p);
        helper.assertTrue(teveel.isAlive() && "thuis".equals(Momo.plek(p)), "at home he picks nothing up");

        // The diamonds were already removed by the pickup, and the iron ingot stays, so only these
        // items are discarded.
        for (ItemEntity item : List.of(ver, weggegooid, doodsdrop, wacht, teveel)) item.discard();
        weg(helper, p);
        helper.succeed();
    }

    @GuhTest(template = WEI, batch = "einde2_appa", timeoutTicks = 200)
    public static void einde2AppaMomoKnabbelKomtTerug(GameTestHelper helper) {
        ServerPlayer p = speler(helper, new BlockPos(8, 2, 8));
        MomoGuhEntity momo = Momo.geef(p);
        Momo.opSchouder(p, momo);
        Item knabbel = ModItems.KAAS_KNABBELS.get();

        // With no knabbel in the inventory, jat must return false.
        helper.assertTrue(!Momo.jat(p), "no knabbel in the bag: nothing to borrow");

        p.getInventory().add(new ItemStack(knabbel, 3));
        // Of three knabbels, exactly one is borrowed: two stay in the inventory and geleend
        // reports 1.
        helper.assertTrue(Momo.jat(p) && tel(p, knabbel) == 2 && Momo.geleend(p) == 1, "he takes exactly one knabbel");

        // Na zeven spelerticks geeft hij hem terug.
        for (int i = 0; i < 7; i++) Momo.spelerTick(p);
        helper.assertTrue(tel(p, knabbel) == 3 && Momo.geleend(p) == 0, "...and he gives it back");

        helper.assertTrue(Momo.jat(p) && tel(p, knabbel) == 2, "borrowed again");
        // Sending him home must return a borrowed knabbel at once, without waiting for ticks.
        Momo.zetThuis(p, true);
        helper.assertTrue(tel(p, knabbel) == 3 && Momo.geleend(p) == 0, "sent home: the knabbel is back at once");

        // Loopt zijn klok af, dan leent hij er vanzelf een.
        Momo.opSchouder(p, null);
        // Forces the "Jat" countdown in the player's saved compound down to 10, so the next tick
        // borrows on its own.
        GuhQuests.saved(p).getCompoundOrEmpty("guhs_einde2_appa_momo").putInt("Jat", 10);
        Momo.spelerTick(p);
        helper.assertTrue(tel(p, knabbel) == 2 && Momo.geleend(p) == 1, "when his clock runs out he borrows one by himself");
        int wacht = GuhQuests.saved(p).getCompoundOrEmpty("guhs_einde2_appa_momo").getIntOr("Jat", 0);
        // The new countdown must lie between 18000 and 30000 ticks, that is, 15 to 25 minutes at
        // 20 ticks per second.
        helper.assertTrue(wacht >= 18000 && wacht < 30000, "and the next time is 15 to 25 minutes away (" + wacht + ")");

        // geefTerug must return the borrowed knabbel, bringing the count back to 3.
        Momo.geefTerug(p);
        helper.assertTrue(tel(p, knabbel) == 3, "nothing is ever lost");

        weg(helper, p);
        helper.succeed();
    }

    @GuhTest(template = WEI, batch = "einde2_appa", timeoutTicks = 400)
    public static void einde2AppaMomoThuis(GameTestHelper helper) {
        ServerPlayer p = speler(helper, new BlockPos(8, 2, 8));
        Momo.opSchouder(p, Momo.geef(p));

        // Home is 4 blocks off in both x and z from the player, placed in the middle of the block.
        BlockPos abs = helper.absolutePos(new BlockPos(4, 2, 4));
        Vec3 thuis = new Vec3(abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5);
        Momo.zetThuis(p, thuis);
        MomoGuhEntity zit = Momo.geladen(p);
        helper.assertTrue(zit != null && zit.isThuis() && "thuis".equals(Momo.plek(p)) && !Momo.opSchouder(p),
                "he sits at home");

        // Hij blijft zitten waar hij is neergezet, tot het fluitje hem roept.
        boolean[] geroepen = {false};
        // After 60 ticks (3 s) he must still be within 0.6 of home; blowing the fluitje then sets
        // plek back to "los".
        helper.runAfterDelay(60, () -> {
            helper.assertTrue(!zit.isRemoved() && zit.position().distanceTo(thuis) < 0.6 && "thuis".equals(Momo.plek(p)),
                    "and he stays where he was put");
            AppaFluitjeItem.blaas(p, true);
            helper.assertTrue("los".equals(Momo.plek(p)) && !zit.isThuis(), "called: on his way");
            geroepen[0] = true;
        });

        helper.succeedWhen(() -> {
            // Polls until the called Momo is back on the shoulder and his sitting entity has been
            // removed.
            helper.assertTrue(geroepen[0] && Momo.opSchouder(p) && zit.isRemoved(), "not back on the shoulder yet");
            weg(helper, p);
        });
    }

    @GuhTest(template = WEI, batch = "einde2_appa", timeoutTicks = 200)
    public static void einde2AppaVeiligAf(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Een schacht van drie breed tussen stenen muren.
        for (int y = 3; y <= 12; y++) {
            for (int z = 2; z <= 14; z++) {
                for (int x : new int[] {2, 3, 4, 8, 9, 10, 11}) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.STONE);
                }
            }
        }
        ServerPlayer p = speler(helper, new BlockPos(6, 2, 2));
        AppaGuhEntity appa = appaOp(helper, p, new BlockPos(6, 7, 8));
        // startRiding must report success here, or the rest of the test is meaningless.
        helper.assertTrue(p.startRiding(appa, true, false), "the player climbs on");

        helper.runAfterDelay(5, () -> {
            helper.assertTrue(appa.isLucht(), "Appa hangs in the air in the shaft");

            // Afstappen in de schacht: de speler komt in vrije ruimte, en neerTick zet hem
            // daarna op de grond eronder.
            p.stopRiding();
            // Right after getting off, the player's bounding box must collide with nothing, so
            // they were not put inside a shaft wall.
            helper.assertTrue(!p.isPassenger() && level.noCollision(p, p.getBoundingBox()),
                    "got off into free space, not into a wall (" + p.position() + ")");
            // neerTick must lower the player until their feet are within 0.1 of the floor at y 2,
            // with free space around them and solid ground 0.5 below.
            Appa.neerTick(p);
            BlockPos grond = helper.absolutePos(new BlockPos(6, 2, 8));
            helper.assertTrue(Math.abs(p.getY() - grond.getY()) < 0.1 && level.noCollision(p, p.getBoundingBox())
                    && !level.noCollision(p.getBoundingBox().move(0, -0.5, 0)),
                    "set down on the ground under them (" + p.position() + ")");
            // zacht must report that the player is protected from fall and wall damage right after
            // getting off.
            helper.assertTrue(Appa.zacht(p), "no fall or wall damage right after");

            weg(helper, p);
            helper.succeed();
        });
    }
}
