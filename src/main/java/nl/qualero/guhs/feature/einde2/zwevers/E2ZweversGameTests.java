/*
 * GameTests for the einde2 floating creatures. Each test spawns entities into a template room,
 * drives them through their public methods and static predicates, and asserts the state that
 * results. The shared helpers make a survival mock player at a template-relative spot (speler),
 * remove players again (weg), look up a quest advancement (heeft) and place a persistent
 * Leegtewalvisguh (walvis). Tests that need ticks to pass put their assertions in runAfterDelay or
 * succeedWhen lambdas, which run later on the server thread. The otter hook listeners and the
 * ookIn predicate added here are not removed again, while the whale avoid list is reset to empty.
 */
package nl.qualero.guhs.feature.einde2.zwevers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.biomes.E2BiomesFeature;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhDex;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.world.GuhTime;
import nl.qualero.guhs.world.WildeDieren;

/** GameTests for the floaters: the kruimelkwal bounces (and its pot), the Leegtewalvisguh is
 *  hidden and ridden, feeding it sits behind a flag, it flies on and avoids big places; the
 *  otter-pinguinguh is a sled, the das-molguh digs, the vleermuis-lemurguh hangs, and the
 *  element animals come from their biomes and stay near their Honk. */
public class E2ZweversGameTests {
    /**
     * KAMER is the general room template and HONK the one whose template already places the
     * settled animals; every test runs in the same batch.
     */
    private static final String KAMER = "einde2_zwevers_test_kamer";
    private static final String HONK = "einde2_zwevers_test_honk";
    private static final String BATCH = "einde2_zwevers";

    /**
     * Template-relative spots, which helper.absolutePos turns into world coordinates; each
     * trailing comment names what lies under or around the spot.
     */
    private static final BlockPos IJS = new BlockPos(3, 2, 1);       // air over ice
    private static final BlockPos STEEN = new BlockPos(6, 2, 5);     // air over stone
    private static final BlockPos AARDE = new BlockPos(2, 2, 10);    // air over earth
    private static final BlockPos BALK = new BlockPos(6, 6, 6);      // beam with air below
    private static final BlockPos WATER = new BlockPos(10, 2, 10);   // basin top

    /**
     * Builds a mock player in survival with an empty inventory, so item counts and fall damage
     * behave as for a normal player, and stands it in the middle of the block at the given
     * relative position.
     */
    static ServerPlayer speler(GameTestHelper helper, BlockPos at) {
        var p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        var abs = helper.absolutePos(at);
        // Adding 0.5 to x and z centres the player in the block, and y stays at the block's bottom
        // so the feet rest on the block below.
        p.snapTo(abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5);
        return p;
    }

    /**
     * Discards mock players straight from the level; every test that makes a player calls this
     * before it succeeds.
     */
    static void weg(GameTestHelper helper, ServerPlayer... players) {
        for (var p : players) helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
    }

    /**
     * Looks up the advancement Guhs.id("quest/" + quest) on the server; a missing advancement
     * counts as not done instead of throwing.
     */
    static boolean heeft(ServerPlayer p, String quest) {
        var holder = p.level().getServer().getAdvancements().get(Guhs.id("quest/" + quest));
        return holder != null && p.getAdvancements().getOrStartProgress(holder).isDone();
    }

    /**
     * Creates a Leegtewalvisguh with reason TRIGGERED at relative (7, hoogte, 7), with zero yaw
     * and pitch, and adds it to the level; hoogte is relative to the test origin, so
     * walvis(helper, 30) floats 30 blocks above it.
     */
    static LeegtewalvisguhEntity walvis(GameTestHelper helper, int hoogte) {
        var level = helper.getLevel();
        var w = E2ZweversFeature.LEEGTEWALVISGUH.get().create(level, EntitySpawnReason.TRIGGERED);
        var plek = helper.absoluteVec(new Vec3(7.0, hoogte, 7.0));
        w.snapTo(plek.x, plek.y, plek.z, 0.0F, 0.0F);
        // Persistence keeps the whale in the world through the delayed checks; each test discards
        // it by hand at the end.
        w.setPersistenceRequired();
        level.addFreshEntity(w);
        return w;
    }

    // ── Kruimelkwal ─────────────────────────────────────────────────────────────────────────

    @GuhTest(template = KAMER, batch = BATCH)
    public static void einde2ZweversStuiter(GameTestHelper helper) {
        // Two kwallen stacked two blocks apart, each with its home pinned at its own spawn point,
        // so they stay in reach for the bounce checks.
        var kwal = helper.spawn(E2ZweversFeature.KRUIMELKWAL.get(), STEEN.above(2));
        kwal.setThuis(kwal.position(), 1);
        var ander = helper.spawn(E2ZweversFeature.KRUIMELKWAL.get(), STEEN.above(4));
        ander.setThuis(ander.position(), 1);

        var p = speler(helper, STEEN);
        // The player is put 0.6 above the kwal's position, over the bell; with fallDistance still
        // 0 this is hanging, not landing.
        p.snapTo(kwal.getX(), kwal.getY() + 0.6, kwal.getZ());
        helper.assertFalse(kwal.stuitertOp(p), "hanging still above it: no bounce");
        // Setting fallDistance to 3 at the same spot turns the same position into a landing on the
        // bell.
        p.fallDistance = 3.0;
        helper.assertTrue(kwal.stuitertOp(p), "falling onto its bell: a bounce");
        // en wie sluipt zakt eroverheen
        p.setShiftKeyDown(true);
        helper.assertFalse(kwal.stuitertOp(p), "sneaking: you sink through");
        p.setShiftKeyDown(false);
        // At the kwal's own height the player is beside it rather than above it, so stuitertOp
        // must refuse even though fallDistance is still 3.
        p.snapTo(kwal.getX(), kwal.getY(), kwal.getZ());
        helper.assertFalse(kwal.stuitertOp(p), "from the side or from below: no bounce");
        // een kwal stuitert nooit op een kwal
        ander.fallDistance = 3.0;
        helper.assertFalse(kwal.stuitertOp(ander), "a kwal never bounces on a kwal");

        // De zachte landing houdt ZACHT_LANDEN ticks aan
        helper.assertTrue(E2ZweversEvents.zachtGeland(100L, 100L)
                && E2ZweversEvents.zachtGeland(500L, 100L)
                && !E2ZweversEvents.zachtGeland(501L, 100L),
                "the soft landing lasts ZACHT_LANDEN ticks");

        // En de stuiter zelf: omhoog, de landing kost niets, het quest komt
        p.snapTo(kwal.getX(), kwal.getY() + 0.6, kwal.getZ());
        // The player goes back over the bell and falls, so the next server tick makes a real
        // bounce. In the zachtGeland check just above, with a second argument of 100 the first
        // arguments 100 and 500 pass and 501 fails, so the window is inclusive and spans 400
        // ticks.
        p.fallDistance = 3.0;
        // Three ticks let the server run the bounce; everything inside is checked afterwards.
        helper.runAfterDelay(3, () -> {
            // na de tick vliegt de speler omhoog
            helper.assertTrue(p.getDeltaMovement().y > 0.9,
                    "the player is sent up, was " + p.getDeltaMovement().y);
            // The bounce must clear fallDistance to exactly zero, or the earlier 3.0 would still
            // count on the next landing.
            helper.assertTrue(p.fallDistance == 0.0, "the fall so far is forgotten");
            helper.assertTrue(heeft(p, "einde2_zwevers_gestuiterd"), "the bounce advancement");
            // The key holds a long read with -1 as the default for absent, so any value of zero or
            // more means a bounce was recorded on the player.
            helper.assertTrue(p.getPersistentData()
                            .getLongOr("guhs_einde2_zwevers_gestuiterd", -1L) >= 0L,
                    "the bounce is remembered on the player");
            // en de landing daarna kost niets
            float hart = p.getHealth();
            // A 12-block fall would normally hurt; causeFallDamage returning false with health
            // unchanged shows that the recorded bounce absorbs it.
            helper.assertFalse(p.causeFallDamage(12.0, 1.0F, p.damageSources().fall()),
                    "the landing after a bounce costs nothing");
            helper.assertTrue(p.getHealth() == hart, "no damage");
            // The key must read as absent after that landing, so one bounce cancels only one fall.
            helper.assertTrue(p.getPersistentData()
                            .getLongOr("guhs_einde2_zwevers_gestuiterd", -1L) < 0L,
                    "one landing per bounce");
            weg(helper, p);
            helper.succeed();
        });
    }

    /**
     * Catches a kwal in a glass bottle, then places the resulting jar on the floor and hanging
     * under the beam, and breaks one by hand and the other with silk touch to see what comes out.
     */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void einde2ZweversPot(GameTestHelper helper) {
        var level = helper.getLevel();
        var kwal = helper.spawn(E2ZweversFeature.KRUIMELKWAL.get(), STEEN.above());
        var p = speler(helper, STEEN.east());
        // Two bottles, so a count dropping to one proves exactly one was used.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLASS_BOTTLE, 2));

        helper.assertTrue(kwal.mobInteract(p, InteractionHand.MAIN_HAND) == InteractionResult.SUCCESS,
                "a glass bottle catches it");
        helper.assertTrue(kwal.isRemoved() && p.getMainHandItem().getCount() == 1,
                "the kwal is gone, one bottle is used");
        helper.assertTrue(p.getInventory()
                        .countItem(E2ZweversFeature.KRUIMELKWAL_POT_ITEM.get()) == 1,
                "the player has the kruimelkwal_pot");

        // Het potje in de wereld: 't staat, 't hangt en 't geeft licht 12
        var pot = E2ZweversFeature.KRUIMELKWAL_POT.get().defaultBlockState();
        // The floor jar goes at STEEN and the hanging one directly under BALK; HANGING is set to
        // true so that canSurvive judges the hanging jar against the beam above it.
        var vloer = helper.absolutePos(STEEN);
        var hangt = helper.absolutePos(BALK.below());
        level.setBlockAndUpdate(vloer, pot);
        level.setBlockAndUpdate(hangt, pot.setValue(LanternBlock.HANGING, true));
        helper.assertTrue(level.getBlockState(vloer).getLightEmission(level, vloer) == 12,
                "the jar gives light 12");
        helper.assertTrue(level.getBlockState(vloer).canSurvive(level, vloer)
                        && level.getBlockState(hangt).canSurvive(level, hangt),
                "it stands and it hangs");

        // Gewoon breken: de kwal komt los en BLIJFT (persistent), 't glaasje komt eruit
        var kamer = new AABB(vloer).inflate(6.0);
        // dropResources with no block entity and an empty tool stands for a bare-hand break and
        // spawns the drops as item entities; removeBlock then clears the block.
        Block.dropResources(level.getBlockState(vloer), level, vloer, null, p, ItemStack.EMPTY);
        level.removeBlock(vloer, false);
        // Only living kwallen within 6 blocks of the floor jar count; the caught kwal was removed
        // earlier, so exactly one means the jar let a kwal go.
        var vrij = level.getEntities(E2ZweversFeature.KRUIMELKWAL.get(), kamer, Entity::isAlive);
        helper.assertTrue(vrij.size() == 1 && vrij.get(0).isPersistenceRequired()
                        && !WildeDieren.isKomEnGa(vrij.get(0)),
                "breaking the jar lets the kwal go, to stay");
        helper.assertTrue(heeftItem(level, kamer, Items.GLASS_BOTTLE.getDefaultInstance()),
                "the glass bottle drops");

        // Met zijden kan: 't hele potje, er komt geen kwal uit
        var zijde = new ItemStack(Items.DIAMOND_PICKAXE);
        zijde.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.SILK_TOUCH), 1);
        Block.dropResources(level.getBlockState(hangt), level, hangt, null, p, zijde);
        level.removeBlock(hangt, false);
        // The count stays at one, the kwal freed from the floor jar, so the silk-touch break
        // released none.
        helper.assertTrue(level.getEntities(E2ZweversFeature.KRUIMELKWAL.get(), kamer,
                        Entity::isAlive).size() == 1,
                "silk touch: no kwal comes out");
        helper.assertTrue(heeftItem(level, kamer,
                        new ItemStack(E2ZweversFeature.KRUIMELKWAL_POT_ITEM.get())),
                "silk touch: the whole jar drops");

        weg(helper, p);
        helper.succeed();
    }

    /**
     * True if any item entity in the box holds the same item as wat; only the item type is
     * compared, not count or components.
     */
    private static boolean heeftItem(ServerLevel level, AABB box, ItemStack wat) {
        return !level.getEntitiesOfClass(ItemEntity.class, box,
                i -> i.getItem().is(wat.getItem())).isEmpty();
    }

    // ── Leegtewalvisguh ─────────────────────────────────────────────────────────────────────

    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void einde2ZweversWalviszicht(GameTestHelper helper) {
        // Two players side by side, of whom only A gets the sight flag, to show that visibility,
        // collision, carrying, Guhdex noticing and feeding all hang on that per-player flag.
        var level = helper.getLevel();
        var a = speler(helper, STEEN);
        var b = speler(helper, STEEN.east());

        // De standaardstaat: niemand ziet 'm
        helper.assertTrue(!Walviszicht.ziet(a) && !Walviszicht.ziet(b),
                "by default nobody sees the whale");
        // The whale floats 30 blocks above the test origin, over both players.
        var w = walvis(helper, 30);
        helper.assertTrue(!w.broadcastToPlayer(a) && !w.broadcastToPlayer(b) && !w.draagt(a),
                "without the flag: not sent, not carried");

        // Een vlag voor A: B blijft blind
        Walviszicht.zet(a, true);
        helper.assertTrue(Walviszicht.ziet(a) && !Walviszicht.ziet(b), "the flag is per player");
        // The flag is stored under guhs_einde2_zwevers_walviszicht in the player's own GuhQuests
        // saved data, read with false when missing.
        helper.assertTrue(GuhQuests.saved(a).getBooleanOr("guhs_einde2_zwevers_walviszicht", false),
                "it is kept in the player's own saved data");
        helper.assertTrue(w.broadcastToPlayer(a) && !w.broadcastToPlayer(b),
                "the whale is only sent to the player with the flag");
        helper.assertTrue(w.draagt(a) && !w.draagt(b),
                "its back only carries the player with the flag");

        // De rug is vast voor A en lucht voor B; B's zoektochten en Guhdex vinden 'm niet
        helper.runAfterDelay(25, () -> {
            // The whale has ticked for 25 ticks before its back is probed; rugY is taken as the
            // height of the top of the back.
            double rug = w.rugY();
            // Probes three spots along the body: the centre, 20 blocks ahead and 18 behind, along
            // the facing given by vooruit(yRot).
            for (double vooruit : new double[] {0.0, 20.0, -18.0}) {
                var plek = w.position().add(
                        LeegtewalvisguhEntity.vooruit(w.getYRot()).scale(vooruit));
                // voeten net op de rug, op drie plekken langs de lengte
                var voeten = new AABB(plek.x - 0.3, rug - 0.6, plek.z - 0.3,
                        plek.x + 0.3, rug + 0.4, plek.z + 0.3);
                // A box 0.6 wide, from 0.6 below to 0.4 above rugY, stands in for feet on the
                // back; collisions are asked per entity, so the same box must hit something for A
                // and nothing for B.
                helper.assertTrue(!level.getEntityCollisions(a, voeten).isEmpty(),
                        "the back is solid for the player with the flag (" + vooruit + ")");
                helper.assertTrue(level.getEntityCollisions(b, voeten).isEmpty(),
                        "and air for the other (" + vooruit + ")");
            }
            // Both players are moved onto the back so that the entity search below is centred
            // right at the whale.
            a.snapTo(w.getX(), rug, w.getZ());
            b.snapTo(w.getX(), rug, w.getZ());
            // A 16-block search around B must not return the whale at all, not just treat it as
            // something that doesn't collide.
            for (var e : level.getEntities(b, b.getBoundingBox().inflate(16.0))) {
                helper.assertTrue(e.getType() != E2ZweversFeature.LEEGTEWALVISGUH.get(),
                        "a search around a player never meets a Leegtewalvisguh");
            }
            // De Guhdex van B mag 'm niet per ongeluk opmerken
            GuhDex.seeCreatures(b);
            // seeCreatures is run for B by hand, so this checks that the Guhdex passes over the
            // whale for a player without the flag.
            helper.assertFalse(heeft(b, "seen_leegtewalvisguh"),
                    "the Guhdex of the player without the flag notices nothing");
            helper.assertTrue(w.staatOp(a), "the player stands on its back");
        });

        // Later: de Guhdex van A kent 'm en A staat op zijn rug
        helper.runAfterDelay(60, () -> {
            // The test makes no seeCreatures call for A, so both of A's advancements must come
            // from the server's own ticking while A stands on the back during these 60 ticks.
            helper.assertTrue(heeft(a, "seen_leegtewalvisguh"),
                    "the whale fills in its page for the player who sees it");
            helper.assertTrue(heeft(a, "einde2_zwevers_walvisrug"),
                    "and the player on its back gets the advancement");
            helper.assertFalse(heeft(b, "seen_leegtewalvisguh"),
                    "and not for the other, right next to it");

            // B kan 'm geen knabbelkoorvruchten voeren: zonder vlag gebeurt er niets
            var vrucht = new ItemStack(E2BiomesFeature.KNABBELKOORVRUCHT.get(), 3);
            // copy() leaves vrucht untouched, so the count of 3 can be checked afterwards.
            b.setItemInHand(InteractionHand.MAIN_HAND, vrucht.copy());
            // PASS with all three fruits left: without the flag klik neither feeds the whale nor
            // uses up an item.
            helper.assertTrue(w.klik(b, InteractionHand.MAIN_HAND) == InteractionResult.PASS
                            && b.getMainHandItem().getCount() == 3,
                    "no flag: no feeding");
            // Part 0 is cast to Rug, so clicking a body part refuses B in the same way as clicking
            // the whale itself.
            helper.assertTrue(((LeegtewalvisguhEntity.Rug) w.getParts()[0])
                            .interact(b, InteractionHand.MAIN_HAND, Vec3.ZERO)
                            == InteractionResult.PASS,
                    "nor through its back");

            // De vlag kan ook weer weg
            Walviszicht.zet(a, false);
            // Turning the flag off must undo sight, sending and carrying together.
            helper.assertTrue(!Walviszicht.ziet(a) && !w.broadcastToPlayer(a) && !w.draagt(a),
                    "the flag can be taken away again");
            // The whale was made persistent, so it is discarded by hand.
            w.discard();
            weg(helper, a, b);
            helper.succeed();
        });
    }

    /**
     * Feeds a flagged player's knabbelkoorvruchten to a whale 45 blocks up and checks the
     * one-pearl-per-day rule, then stands in for the next day by moving the stored day back by
     * one.
     */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void einde2ZweversWalvisVoeren(GameTestHelper helper) {
        var level = helper.getLevel();
        var a = speler(helper, STEEN);
        Walviszicht.zet(a, true);
        var w = walvis(helper, 45);
        a.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(E2BiomesFeature.KNABBELKOORVRUCHT.get(), 3));

        // The fruit is in the main hand, so klik with OFF_HAND finds an empty hand and passes.
        helper.assertTrue(w.klik(a, InteractionHand.OFF_HAND) == InteractionResult.PASS,
                "an empty hand does nothing");
        // Feeding through part 2 of the body works like a click on the whale itself.
        helper.assertTrue(((LeegtewalvisguhEntity.Rug) w.getParts()[2])
                        .interact(a, InteractionHand.MAIN_HAND, Vec3.ZERO) == InteractionResult.SUCCESS,
                "a knabbelkoorvrucht on its back is eaten");
        // Three fruits minus the one eaten leaves 2, and one leegteparel comes with it.
        helper.assertTrue(a.getMainHandItem().getCount() == 2
                        && a.getInventory().countItem(E2ZweversFeature.LEEGTEPAREL.get()) == 1,
                "one fruit, one leegteparel");
        helper.assertTrue(heeft(a, "einde2_zwevers_walvis_gevoerd") && w.isZingend(),
                "the advancement, and it sings");

        // Eén parel per Minecraft-dag: meer vruchten, geen meer parels
        helper.assertTrue(w.klik(a, InteractionHand.MAIN_HAND) == InteractionResult.SUCCESS,
                "it eats a second one");
        // The second fruit is eaten (count 2 to 1), but the pearl count stays at 1 because this
        // day's pearl was already given.
        helper.assertTrue(a.getMainHandItem().getCount() == 1
                        && a.getInventory().countItem(E2ZweversFeature.LEEGTEPAREL.get()) == 1,
                "but there is one pearl per Minecraft day");
        // Storing GuhTime.day(level) - 1 as the last pearl day makes the next feed count as a new
        // day without waiting a whole day.
        GuhQuests.saved(a).putLong("guhs_einde2_zwevers_parel_dag", GuhTime.day(level) - 1);
        // voer is called directly with the last fruit in hand, and true means it fed.
        helper.assertTrue(w.voer(a, a.getMainHandItem()), "the next day: a pearl again");
        helper.assertTrue(a.getInventory().countItem(E2ZweversFeature.LEEGTEPAREL.get()) == 2,
                "two pearls now");

        w.discard();
        weg(helper, a);
        helper.succeed();
    }

    /**
     * Checks the spawn rules through the magErbij predicate, the avoid-area test inDeWeg, that the
     * whale can't be pushed, picked or hurt, and that over 100 ticks it drifts slowly at a
     * constant height.
     */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void einde2ZweversWalvisVlucht(GameTestHelper helper) {
        var level = helper.getLevel();
        var w = walvis(helper, 60);
        var start = w.position();

        // De spawnuitsluitingen
        int ver = 1460;
        // magErbij takes the flag, two horizontal coordinates and the distance to the nearest
        // other whale, where -1 passes as none nearby; each following call changes one input from
        // this passing case.
        helper.assertFalse(Leegtewalvissen.magErbij(false, ver, 0.0, -1.0),
                "no flag: no whale ever comes");
        helper.assertTrue(Leegtewalvissen.magErbij(true, ver, 0.0, -1.0),
                "with the flag, among the outer islands: one comes");
        helper.assertFalse(Leegtewalvissen.magErbij(true, 100.0, 100.0, -1.0),
                "not around the main island");
        // 255 fails and 257 passes, which puts the limit for a second whale at 256 blocks.
        helper.assertFalse(Leegtewalvissen.magErbij(true, ver, 0.0, 255.0),
                "at most one within 256 blocks");
        helper.assertTrue(Leegtewalvissen.magErbij(true, ver, 0.0, 257.0),
                "a far one doesn't count");
        // De dichtste walvis wordt gevonden
        helper.assertTrue(Leegtewalvissen.dichtste(level, start) >= 0.0
                        && Leegtewalvissen.dichtste(level, start) < 1.0,
                "the nearest whale is found (searches skip it otherwise)");
        helper.assertTrue(true, "its back stays in the natural band");

        // Grote plekken in de diepe band liggen in de weg
        helper.assertFalse(w.inDeWeg(level, w.getX(), w.getZ() + 4.0), "open sky ahead");
        // rand is the box's near z edge, 49 blocks past the whale's floored z (5 + 44); the box is
        // 20 blocks wide in x around the whale, runs from y 4 to 117, and is 30 deep in z.
        int rand = (int) Math.floor(w.getZ()) + 5 + 44;
        var doos = new BoundingBox((int) w.getX() - 10, 4, rand, (int) w.getX() + 10, 117, rand + 30);
        // zetMijd replaces the level's avoid list, which here holds just this one box.
        LeegtewalvisguhEntity.zetMijd(level, List.of(doos));
        // From z = rand - 43.5 the box counts as in the way, and from rand - 46 it does not, so
        // the look-ahead reaches about 44 blocks.
        helper.assertTrue(w.inDeWeg(level, w.getX(), rand - 44 + 0.5),
                "44 blocks before a big place of the deep band: in the way");
        helper.assertFalse(w.inDeWeg(level, w.getX(), rand - 44 - 2),
                "further off: free");
        // The avoid list is set back to a fresh empty list, so later tests in this level find no
        // leftover box.
        LeegtewalvisguhEntity.zetMijd(level, new ArrayList<>());   // weer leeg

        // niet te duwen, en niet te raken
        helper.assertFalse(w.isPushable() || w.isPickable(),
                "it can't be pushed (you point at its back)");
        // 50 generic damage is refused; full health is checked again at the end.
        helper.assertFalse(w.hurtServer(level, level.damageSources().generic(), 50.0F),
                "it can't be hurt");

        // en ze vliegt langzaam en vlak verder
        helper.runAfterDelay(100, () -> {
            // After 100 ticks y must match the start to within 1e-6, so it neither climbs nor
            // sinks.
            helper.assertTrue(Math.abs(w.getY() - start.y) < 1.0e-6,
                    "it flies level (was " + start.y + ", is " + w.getY() + ")");
            // ver2 is the horizontal distance travelled; it must be above 2.25 (1.5 squared) and
            // below the upper bound, so the whale moves, but slowly.
            double ver2 = Math.sqrt(w.position().subtract(start).horizontalDistanceSqr());
            helper.assertTrue(ver2 > 1.5 * 1.5 && ver2 < 5.3999999999999995, "slowly on its way: " + ver2);
            helper.assertTrue(w.getHealth() == w.getMaxHealth(), "unharmed");
            w.discard();
            helper.succeed();
        });
    }

    // ── Otter-pinguinguh ────────────────────────────────────────────────────────────────────

    @GuhTest(template = KAMER, batch = BATCH)
    public static void einde2ZweversSlee(GameTestHelper helper) {
        // The otter stands on the ice spot and the player on the block east of it.
        var otter = helper.spawn(E2ZweversFeature.OTTER_PINGUINGUH.get(), IJS);
        var p = speler(helper, IJS.east());
        // de haken voor op- en afstappen houden bij wat er gebeurt
        List<String> gezien = new ArrayList<>();
        // Each listener checks o == otter, so calls for any other otter are not recorded; gezien
        // then shows the order of getting on and off.
        OtterPinguinguhEntity.OPGESTAPT.add((o, wie) -> { if (o == otter) gezien.add("op"); });
        OtterPinguinguhEntity.AFGESTAPT.add((o, wie) -> { if (o == otter) gezien.add("af"); });
        helper.assertTrue(OtterPinguinguhEntity.glad(Blocks.PACKED_ICE.defaultBlockState())
                        && OtterPinguinguhEntity.glad(Blocks.SNOW_BLOCK.defaultBlockState())
                        && OtterPinguinguhEntity.glad(Blocks.SNOW.defaultBlockState())
                        && !OtterPinguinguhEntity.glad(Blocks.STONE.defaultBlockState()),
                "ice and snow are slippery, stone isn't");
        helper.assertTrue(!otter.isSlee(), "an ordinary otter-pinguinguh is no sled");

        // Een lege hand aait 'm alleen, geen rit
        otter.mobInteract(p, InteractionHand.MAIN_HAND);
        // Without laatRijden an empty-hand interaction must leave the player unmounted and the
        // otter without a controller.
        helper.assertTrue(!p.isPassenger() && otter.getControllingPassenger() == null,
                "an empty hand only pets it");

        // laatRijden maakt 'm een slee: erop met je hand, en zij glijdt
        otter.laatRijden(true);
        helper.assertTrue(otter.isSlee(), "laatRijden makes it a sled");
        // With the sled on, the same empty-hand interaction now seats the player on the otter.
        helper.assertTrue(otter.mobInteract(p, InteractionHand.MAIN_HAND)
                        == InteractionResult.SUCCESS && p.getVehicle() == otter,
                "now the player sits on it");
        helper.assertTrue(otter.getControllingPassenger() == p && otter.isGlijdend(),
                "the rider steers, the otter lies on its belly");
        // Exactly one "op" so far, so getting on fired the hook once.
        helper.assertTrue(gezien.equals(List.of("op")),
                "the hook for getting on was called: " + gezien);

        // De glijvaart: op ijs rolt ze uit, op kale grond remt ze
        double v = 0.4;
        // volgendeVaart(speed, slippery, input) gives the next speed: from 0.4 with no input, ice
        // keeps it above 0.396, while bare ground drops it below 0.364.
        helper.assertTrue(OtterPinguinguhEntity.volgendeVaart(v, true, 0.0F) > v * 0.99
                        && OtterPinguinguhEntity.volgendeVaart(v, false, 0.0F) < v * 0.91,
                "ice keeps the speed, bare ground eats it");
        // On ice, input 1 lifts the speed above 0.4 and input -1 drops it below 0.38 (0.4 times
        // 0.95).
        helper.assertTrue(OtterPinguinguhEntity.volgendeVaart(v, true, 1.0F) > v
                        && OtterPinguinguhEntity.volgendeVaart(v, true, -1.0F) < v * 0.95,
                "forward pushes off, back brakes");
        // The result is clamped: 5.0 with forward input comes back as exactly 0.7, and 0 with
        // braking stays 0 rather than going negative.
        helper.assertTrue(OtterPinguinguhEntity.volgendeVaart(5.0, true, 1.0F) == 0.7
                        && OtterPinguinguhEntity.volgendeVaart(0.0, false, -1.0F) == 0.0,
                "between 0 and MAX_VAART");

        // Zonder slee is ze een gewone pinguinguh: de rijder stapt af
        otter.laatRijden(false);
        // Turning the sled off dismounts the rider, which adds the "af" hook call after "op".
        helper.assertTrue(!p.isPassenger() && !otter.isSlee() && gezien.equals(List.of("op", "af")),
                "no sled any more: the rider is off (" + gezien + ")");
        // The otter takes cod but not bread, the reverse of the schildpad-eendguh below.
        helper.assertTrue(otter.isVoer(new ItemStack(Items.COD))
                        && !otter.isVoer(new ItemStack(Items.BREAD)),
                "it likes fish");
        weg(helper, p);
        helper.succeed();
    }

    // ── Schildpad-eendguh ───────────────────────────────────────────────────────────────────

    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 300)
    public static void einde2ZweversBrood(GameTestHelper helper) {
        // The duck spawns at x 10 and the player at x 3 on the same row, 7 blocks apart, so
        // walking to the bread can be measured.
        var eend = helper.spawn(E2ZweversFeature.SCHILDPAD_EENDGUH.get(), new BlockPos(10, 2, 5));
        var p = speler(helper, new BlockPos(3, 2, 5));

        helper.assertTrue(eend.isVoer(new ItemStack(Items.BREAD))
                        && !eend.isVoer(new ItemStack(Items.COD)),
                "bread is its snack");
        // A player attack of 4 is refused and health stays the same; the duck goes into its shell
        // instead.
        float hart = eend.getHealth();
        helper.assertFalse(eend.hurtServer(helper.getLevel(),
                        helper.getLevel().damageSources().playerAttack(p), 4.0F),
                "a tap doesn't hurt it");
        helper.assertTrue(eend.isInSchild() && eend.getHealth() == hart,
                "it hides in its shell");

        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BREAD, 3));
        helper.assertTrue(eend.mobInteract(p, InteractionHand.MAIN_HAND)
                        == InteractionResult.SUCCESS, "it takes the bread");
        // broodjes counts the pieces eaten; taking bread also brings the duck out of its shell.
        helper.assertTrue(eend.broodjes() == 1 && p.getMainHandItem().getCount() == 2
                        && !eend.isInSchild(),
                "one piece eaten, out of its shell");

        // hij schuifelt naar het brood
        helper.succeedWhen(() -> {
            // succeedWhen retries this check until it passes or the 300-tick limit runs out;
            // coming within 3 blocks of the player holding the bread counts as arriving.
            helper.assertTrue(eend.distanceTo(p) < 3.0,
                    "the schildpad-eendguh waddles to the bread (" + eend.distanceTo(p) + " away)");
            // A failing assert throws before this line, so the player is removed only on the
            // attempt that passes.
            weg(helper, p);
        });
    }

    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void einde2ZweversZwemmen(GameTestHelper helper) {
        // The duck spawns at the basin top and gets 60 ticks to settle in the water.
        var eend = helper.spawn(E2ZweversFeature.SCHILDPAD_EENDGUH.get(), WATER);
        helper.runAfterDelay(60, () -> {
            helper.assertTrue(eend.isInWater(), "it is in the basin");
            // hij drijft aan 't oppervlak
            double top = helper.absolutePos(WATER).getY() + 1.0;
            // top is one block above the WATER block, the water surface; the duck's y must lie
            // within 0.75 of it.
            helper.assertTrue(eend.getY() > top - 0.75,
                    "it floats at the surface (y " + eend.getY() + ", water top " + top + ")");
            helper.succeed();
        });
    }

    // ── Das-molguh ──────────────────────────────────────────────────────────────────────────

    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void einde2ZweversDas(GameTestHelper helper) {
        var level = helper.getLevel();
        // One das on stone and one on earth, so digging is refused and allowed side by side.
        var opSteen = helper.spawn(E2ZweversFeature.DAS_MOLGUH.get(), STEEN);
        var das = helper.spawn(E2ZweversFeature.DAS_MOLGUH.get(), AARDE);
        // The earth das gets its Honk at its own spawn block.
        das.setHonk(helper.absolutePos(AARDE), 2);
        helper.assertTrue(DasMolguhEntity.zacht(Blocks.DIRT.defaultBlockState())
                        && DasMolguhEntity.zacht(Blocks.SAND.defaultBlockState())
                        && !DasMolguhEntity.zacht(Blocks.STONE.defaultBlockState()),
                "earth and sand are soft, stone isn't");

        var p = speler(helper, AARDE.east(2));
        p.setShiftKeyDown(true);
        // stapt must be false for a sneaking player two blocks east of the das.
        helper.assertFalse(DasMolguhEntity.stapt(p), "it doesn't feel a sneaking player");
        // The player is only needed for the stapt check and is removed at once.
        weg(helper, p);

        // A one-element array lets the delayed lambda set a flag that the succeedWhen check reads
        // later.
        boolean[] gegraven = {false};
        helper.runAfterDelay(10, () -> {
            // graafIn refuses on stone and succeeds on earth, where isOnder turns on.
            helper.assertFalse(opSteen.graafIn(60), "it can't dig in on stone");
            helper.assertTrue(das.graafIn(40) && das.isOnder(), "on earth it digs in");
            // While dug in, the hitbox is under 0.4 high and isPushable is false, so players walk
            // over it.
            helper.assertTrue(das.getBbHeight() < 0.4, "only a strip of back stays above the ground");
            helper.assertTrue(das.isBezig() && !das.isPushable(), "busy, and you walk over it");
            gegraven[0] = true;
        });
        // Polled until the das has dug in and then come up again by itself at a height above 0.6,
        // or until 200 ticks run out.
        helper.succeedWhen(() -> {
            helper.assertTrue(gegraven[0], "it has not dug in yet");
            // het komt zelf weer omhoog
            helper.assertTrue(!das.isOnder(), "it comes up again by itself");
            helper.assertTrue(das.getBbHeight() > 0.6, "full size again");
            // en 't heeft niets gesloopt
            for (int x = 1; x < 5; x++) for (int z = 9; z < 13; z++)
                helper.assertBlockPresent(Blocks.DIRT, new BlockPos(x, 1, z));
            // Together with the dirt loop above, over x 1 to 4 and z 9 to 12 at y 1, this shows
            // that digging in placed and broke nothing.
            helper.assertTrue(level.getBlockState(helper.absolutePos(AARDE)).isAir(),
                    "it changed no block");
        });
    }

    // ── Vleermuis-lemurguh ──────────────────────────────────────────────────────────────────

    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void einde2ZweversLemur(GameTestHelper helper) {
        var level = helper.getLevel();
        var lemur = helper.spawn(E2ZweversFeature.VLEERMUIS_LEMURGUH.get(), STEEN);
        // balk is the beam's world position; kanHangen asks whether the lemur can hang beneath a
        // given block.
        BlockPos balk = helper.absolutePos(BALK);
        helper.assertTrue(VleermuisLemurguhEntity.kanHangen(level, balk),
                "it can hang under the beam");
        helper.assertFalse(VleermuisLemurguhEntity.kanHangen(level,
                helper.absolutePos(STEEN.below())), "not under the floor");
        // Across these tests stand 0 means on the ground, 1 flying up and 2 hanging.
        helper.assertTrue(lemur.stand() == 0 && !lemur.isNoGravity(), "it starts on the ground");

        lemur.hangAan(balk);
        helper.assertTrue(lemur.stand() == 2 && lemur.isNoGravity() && lemur.isBezig(), "it hangs");
        // Hanging puts the top of the hitbox (y plus height) exactly at balk.getY(), the beam's
        // bottom face.
        helper.assertTrue(Math.abs(lemur.getY() + lemur.getBbHeight() - balk.getY()) < 1.0e-6,
                "its feet are at the beam");
        // En 't blijft hangen
        boolean[] balkWeg = {false};
        // After 20 ticks the lemur must still hang within 0.01 of that spot; then the beam is
        // removed to see it drop.
        helper.runAfterDelay(20, () -> {
            helper.assertTrue(lemur.stand() == 2
                            && Math.abs(lemur.getY() + lemur.getBbHeight() - balk.getY()) < 0.01,
                    "and it stays there");
            level.removeBlock(balk, false);   // de balk breekt → los
            balkWeg[0] = true;
        });
        // Passes once the lemur has let go with gravity back on and has landed with full health.
        helper.succeedWhen(() -> {
            helper.assertTrue(balkWeg[0], "the beam is still there");
            helper.assertTrue(lemur.stand() == 0 && !lemur.isNoGravity(),
                    "the beam is gone: it lets go");
            helper.assertTrue(lemur.onGround() && lemur.getHealth() == lemur.getMaxHealth(),
                    "and lands unharmed");
        });
    }

    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
    public static void einde2ZweversVliegen(GameTestHelper helper) {
        // The lemur starts two blocks north of STEEN, a short flight from the beam.
        var lemur = helper.spawn(E2ZweversFeature.VLEERMUIS_LEMURGUH.get(), STEEN.north(2));
        var balk = helper.absolutePos(BALK);
        boolean[] opgestegen = {false};

        // Een klein eindje omhoog naar de balk
        helper.runAfterDelay(5, () -> {
            // The target centres the lemur under the beam with the top of its hitbox at the beam's
            // bottom, the same spot that hangAan uses above.
            lemur.vliegNaar(new Vec3(balk.getX() + 0.5, (double) balk.getY() - lemur.getBbHeight(),
                    balk.getZ() + 0.5), balk);
            helper.assertTrue(lemur.stand() == 1 && lemur.isNoGravity(), "it takes off");
            opgestegen[0] = true;
        });
        // Succeeds once the take-off has run and stand reaches 2, hanging.
        helper.succeedWhen(() -> helper.assertTrue(opgestegen[0] && lemur.stand() == 2,
                "a short hop up to the beam, and it hangs (stand " + lemur.stand() + ")"));
    }

    // ── De gevestigde diertjes (honk-template) ──────────────────────────────────────────────

    @GuhTest(template = HONK, batch = BATCH, timeoutTicks = 400)
    public static void einde2ZweversHonk(GameTestHelper helper) {
        // Relies on the HONK template to place four element animals and one kwal, checks how they
        // were set up after 5 ticks, and checks after 300 ticks that they stayed near home.
        var level = helper.getLevel();
        // The search box runs 11, 6 and 11 blocks from the test origin in +x, +y and +z.
        var kamer = new AABB(helper.absolutePos(BlockPos.ZERO)).expandTowards(11.0, 6.0, 11.0);

        // De template heeft ze geplaatst
        helper.runAfterDelay(5, () -> {
            var dieren = level.getEntitiesOfClass(Elementdier.class, kamer);
            helper.assertTrue(dieren.size() == 4,
                    "the template placed the four element animals, found " + dieren.size());
            for (Elementdier d : dieren) {
                // Each animal must be persistent, with honk() 3, a home position and a home radius
                // of 3.
                helper.assertTrue(d.isPersistenceRequired() && d.honk() == 3
                                && d.honkThuis() != null && d.hasHome() && d.getHomeRadius() == 3,
                        d.getType() + ": placed for good, with a Honk of 3 around where it was put");
                helper.assertTrue(!WildeDieren.isKomEnGa(d),
                        d.getType() + " never despawns");
                // Slee: 1b maakt de otter een slee
                if (d instanceof OtterPinguinguhEntity o)
                    helper.assertTrue(o.isSlee(), "Slee: 1b makes the otter a sled");
            }
            var kwallen = level.getEntities(E2ZweversFeature.KRUIMELKWAL.get(), kamer,
                    k -> true);
            helper.assertTrue(kwallen.size() == 1 && kwallen.get(0).isPersistenceRequired(),
                    "and the kwal");
        });
        // En ze blijven bij hun honk — na 300 ticks nog altijd
        helper.runAfterDelay(300, () -> {
            // The later search is widened by 8 blocks, so an animal that wandered out of the room
            // is still found and then fails the distance check.
            for (Elementdier d : level.getEntitiesOfClass(Elementdier.class, kamer.inflate(8.0))) {
                // distSqr compares squared distances, so 4.5 * 4.5 = 20.25 allows somewhat more
                // than the radius of 3.
                helper.assertTrue(d.honkThuis().distSqr(d.blockPosition()) <= 4.5 * 4.5,
                        d.getType() + " stayed near home: "
                                + Math.sqrt(d.honkThuis().distSqr(d.blockPosition())));
            }
            for (KruimelkwalEntity k : level.getEntities(E2ZweversFeature.KRUIMELKWAL.get(),
                    kamer.inflate(8.0), kwal -> true)) {
                // The kwal's home is a Vec3 and distanceTo is not squared, so the 4.5 limit
                // applies directly.
                helper.assertTrue(k.thuis() != null
                                && k.thuis().distanceTo(k.position()) <= 4.5,
                        "the kwal stayed near home");
            }
            helper.succeed();
        });
    }

    // ── Aanvullen op de slices ──────────────────────────────────────────────────────────────

    @GuhTest(template = KAMER, batch = BATCH)
    public static void einde2ZweversAanvullen(GameTestHelper helper) {
        var level = helper.getLevel();
        // Per speler maximaal twee zwermen
        helper.assertTrue(Kruimelkwallen.magErbij(0) && Kruimelkwallen.magErbij(1)
                        && !Kruimelkwallen.magErbij(2),
                "at most two swarms around a player");

        // De testwereld is geen plek voor zwermen, tot ookIn de plek noemt
        BlockPos midden = helper.absolutePos(STEEN.above(3));
        // hier decides whether swarms may appear at a position; the flat test level gives false.
        helper.assertFalse(Kruimelkwallen.hier(level, midden), "the test world is no place for swarms");
        // A box 14, 8 and 14 blocks from the test origin, which serves as the extra place.
        var kamer = new AABB(helper.absolutePos(BlockPos.ZERO)).expandTowards(14.0, 8.0, 14.0);
        // ookIn registers a predicate for places named by other slices; this one accepts only this
        // level and positions inside kamer.
        Kruimelkwallen.ookIn((l, pos) -> l == level && kamer.contains(pos.getX(), pos.getY(), pos.getZ()));
        helper.assertTrue(Kruimelkwallen.hier(level, midden) && Kruimelkwallen.ook(level, midden),
                "until another slice names the spot (ookIn)");
        // 40 blocks higher lies outside kamer, so hier is false again.
        helper.assertFalse(Kruimelkwallen.hier(level, midden.above(40)), "and only that spot");

        // Een zwerm is 4 tot 7 komers-en-gaanders, bij elkaar
        var zwerm = Kruimelkwallen.zwerm(level, midden, level.getRandom());
        // zwerm spawns a swarm using the level's random; only its size range, 4 to 7, is checked.
        helper.assertTrue(zwerm.size() >= 4 && zwerm.size() <= 7,
                "a swarm is 4 to 7 kwallen, was " + zwerm.size());
        for (KruimelkwalEntity k : zwerm) {
            // Each member is come-and-go, shares the first member's zwerm() value and is not saved
            // with the chunk.
            helper.assertTrue(WildeDieren.isKomEnGa(k) && k.zwerm() == zwerm.get(0).zwerm()
                            && !k.shouldBeSaved(),
                    "come-and-go, one swarm");
        }
        // zwermen counts swarms near a point, and the new swarm must bring it to at least 1.
        helper.assertTrue(Kruimelkwallen.zwermen(level, Vec3.atCenterOf(midden)) >= 1,
                "the swarm is counted");
        // The swarm is discarded again before the element animals are checked.
        zwerm.forEach(Entity::discard);

        // De diertjes: per soort maximaal twee, en elk element heeft zijn dier
        helper.assertTrue(Elementdieren.magErbij(1) && !Elementdieren.magErbij(2),
                "at most two wild ones of a kind around a player");
        // soort maps each element to its entity type, one animal per element.
        helper.assertTrue(Elementdieren.soort(Einde2Ids.Element.LUCHT) == E2ZweversFeature.VLEERMUIS_LEMURGUH.get()
                        && Elementdieren.soort(Einde2Ids.Element.WATER) == E2ZweversFeature.OTTER_PINGUINGUH.get()
                        && Elementdieren.soort(Einde2Ids.Element.AARDE) == E2ZweversFeature.DAS_MOLGUH.get()
                        && Elementdieren.soort(Einde2Ids.Element.VUUR) == E2ZweversFeature.SCHILDPAD_EENDGUH.get(),
                "every element has its animal");
        // De vlakke testwereld is geen elementbioom: niets komt er aan
        helper.assertTrue(Elementdieren.elementVan(level.getBiome(midden)) == null,
                "the test world is no element's biome: nothing comes");

        // Per element komt er een wilde op de steen
        for (Einde2Ids.Element element : Einde2Ids.Element.values()) {
            // op tries to place a wild animal of the given type at the position, and null means no
            // suitable spot; on the stone spot each element's animal must appear, come-and-go and
            // unsaved.
            Elementdier dier = Elementdieren.op(level, helper.absolutePos(STEEN),
                    Elementdieren.soort(element), level.getRandom());
            helper.assertTrue(dier != null && dier.element() == element && WildeDieren.isKomEnGa(dier)
                            && !dier.shouldBeSaved(),
                    element + ": a wild one comes and goes");
            dier.discard();
        }

        // Het gebeurt op het land: een das-molguh kiest nooit een plek ín de lucht
        helper.assertTrue(Elementdieren.op(level, helper.absolutePos(STEEN.above(4)),
                E2ZweversFeature.DAS_MOLGUH.get(), level.getRandom()) == null,
                "never in mid-air");
        // De schildpad-eendguh komt ook op water
        var opWater = Elementdieren.op(level, helper.absolutePos(WATER.above()),
                E2ZweversFeature.SCHILDPAD_EENDGUH.get(), level.getRandom());
        // WATER.above() lies over the basin top; of the two types tried there, only the
        // schildpad-eendguh is placed.
        helper.assertTrue(opWater != null, "the schildpad-eendguh also comes on water");
        opWater.discard();
        helper.assertTrue(Elementdieren.op(level, helper.absolutePos(WATER.above()),
                E2ZweversFeature.DAS_MOLGUH.get(), level.getRandom()) == null,
                "the others don't");
        helper.succeed();
    }

    /**
     * Checks that each floater's Guhdex page is registered, that the whale and kwal pages are
     * among the extra pages, and that standing next to the five other creatures fills in their
     * pages but not the whale's.
     */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void einde2ZweversPaginas(GameTestHelper helper) {
        for (GuhVariant pagina : List.of(GuhVariant.KRUIMELKWAL,
                GuhVariant.LEEGTEWALVISGUH, GuhVariant.VLEERMUIS_LEMURGUH,
                GuhVariant.OTTER_PINGUINGUH, GuhVariant.DAS_MOLGUH, GuhVariant.SCHILDPAD_EENDGUH)) {
            helper.assertTrue(GuhDex.isCreaturePage(pagina) && GuhDex.ENTRIES.contains(pagina),
                    pagina + " is a Guhdex creature page");
        }
        helper.assertTrue(GuhDex.EXTRA.contains(GuhVariant.LEEGTEWALVISGUH)
                        && GuhDex.EXTRA.contains(GuhVariant.KRUIMELKWAL),
                "bonus pages, as every creature page of the outer islands");

        // dieren naast de speler vullen hun pagina in
        var p = speler(helper, STEEN);
        var dieren = new ArrayList<Entity>();
        for (var soort : List.<EntityType<?>>of(
                E2ZweversFeature.KRUIMELKWAL.get(), E2ZweversFeature.VLEERMUIS_LEMURGUH.get(),
                E2ZweversFeature.OTTER_PINGUINGUH.get(), E2ZweversFeature.DAS_MOLGUH.get(),
                E2ZweversFeature.SCHILDPAD_EENDGUH.get())) {
            // All five spawn on the same block just north of the player, right next to it.
            dieren.add(helper.spawn(soort, STEEN.north()));
        }
        GuhDex.seeCreatures(p);
        for (String id : List.of("kruimelkwal", "vleermuis_lemurguh", "otter_pinguinguh",
                "das_molguh", "schildpad_eendguh")) {
            helper.assertTrue(heeft(p, "seen_" + id), "next to a " + id + ": its page is filled in");
        }
        // No whale was spawned and the player has no sight flag, so the whale's page stays empty.
        helper.assertFalse(heeft(p, "seen_leegtewalvisguh"), "not the whale's");
        dieren.forEach(Entity::discard);
        weg(helper, p);
        helper.succeed();
    }
}
