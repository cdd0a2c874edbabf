/*
 * Registers the portal block and its item, wires the ghost (Geesten) and retirement (Pensioen)
 * logic into ticks and interaction events, and enforces the island rules. While a player is in the
 * Knabbelvelden, incoming damage is cancelled, hunger and saturation are held at a per-player
 * floor, and air is refilled. A player who drops below y -7 is sent back to the spawn of their
 * plot, and block breaking and placing are blocked. The floors live in ETEN, which is created on a
 * player's first checked tick in the fields and dropped when they leave, log out or the server
 * stops. None of this is active until register has been called with the mod event bus.
 */
package nl.qualero.guhs.feature.knabbelvelden;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.knus.GuhHooks;
import nl.qualero.guhs.world.TikWacht;

/**
 * De Knabbelvelden: het portaalblokje, de geesten, het pensioen en de regels
 * die op het eiland gelden (geen schade, honger en lucht op peil, blokken
 * beschermd).
 */
public final class KnabbelveldenFeature {

    /**
     * Both registers use the "guhs" namespace and only take effect once register attaches them to
     * the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    /** Het instap-blokje. */
    public static final DeferredBlock<KnabbelportaalBlock> PORTAAL = BLOCKS.registerBlock("knabbelportaal",
            KnabbelportaalBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_YELLOW).strength(1.5f, 6.0f)
                    .sound(SoundType.WOOL).noOcclusion().lightLevel(s -> 11).pushReaction(PushReaction.BLOCK)
                    // Geen mob spawnt op dit blokje.
                    .isValidSpawn((s, l, p, e) -> false)
                    .isRedstoneConductor((s, l, p) -> false)
                    .isSuffocating((s, l, p) -> false)
                    .isViewBlocking((s, l, p) -> false));
    /**
     * The item form of the portal block; portaal() builds stacks from it, so it may only be called
     * after registration has resolved it.
     */
    public static final DeferredItem<BlockItem> PORTAAL_ITEM = ITEMS.registerSimpleBlockItem(PORTAAL);

    /** Honger- en verzadigingsvloer per speler in de Knabbelvelden: nooit
     * minder dan dit. */
    private static final Map<java.util.UUID, float[]> ETEN = new HashMap<>();

    /**
     * BLOCKS and ITEMS are attached first because the creative-tab listener calls portaal(), which
     * needs the registered item.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);

        modBus.addListener(KnabbelPayloads::register);
        modBus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey() == nl.qualero.guhs.registry.ModCreativeTabs.GUHS_TAB.getKey()) {
                event.accept(portaal());
            }
        });

        GuhHooks.tick(Geesten::leef);
        GuhHooks.klik(Geesten::klik);
        NeoForge.EVENT_BUS.addListener(Geesten::opJoin);
        // Een klik op het maatje van een geest handelen de geesten zelf af.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, (PlayerInteractEvent.EntityInteract event) -> {
            if (Geesten.klikMaatje(event.getTarget(), event.getEntity(), event.getHand())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
        });
        // Een geest die geen GuhEntity is, reageert op geen enkele klik.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, (PlayerInteractEvent.EntityInteract event) -> {
            if (!(event.getTarget() instanceof GuhEntity) && Geesten.isGeest(event.getTarget())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
        });
        TikWacht.post("Geesten.tick", Geesten::tick);
        TikWacht.post("Pensioen.tick", Pensioen::tick);
        NeoForge.EVENT_BUS.addListener(KnabbelveldenFeature::opSchade);
        NeoForge.EVENT_BUS.addListener(KnabbelveldenFeature::opSpelerTick);
        NeoForge.EVENT_BUS.addListener(KnabbelveldenFeature::opBreken);
        NeoForge.EVENT_BUS.addListener(KnabbelveldenFeature::opPlaatsen);
        // Ghosts are matched by owner UUID, so a ghost whose owner logs out is discarded from the
        // Knabbelvelden level.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            // De speler gaat weg: zijn pensioen- en hongergegevens vergeten.
            Pensioen.vergeet(event.getEntity().getUUID());
            ETEN.remove(event.getEntity().getUUID());
            // De gasten: gaat de eigenaar weg, dan gaat z'n geest mee.
            if (event.getEntity().level() instanceof net.minecraft.server.level.ServerLevel overworld) {
                net.minecraft.server.level.ServerLevel velden = Knabbelvelden.level(overworld.getServer());
                if (velden != null) {
                    // The entities are copied into a list first, so discarding ghosts does not
                    // alter the collection while it is being walked.
                    for (net.minecraft.world.entity.Entity g : com.google.common.collect.Lists.newArrayList(
                            nl.qualero.guhs.world.TikWacht.alle(velden.getAllEntities()))) {
                        // isGeest is checked first so that geest() is only asked about entities
                        // that are ghosts.
                        Geesten.Geest geest = Geesten.isGeest(g) ? Geesten.geest(g) : null;
                        if (geest != null && geest.eigenaar().equals(event.getEntity().getUUID())) {
                            g.discard();
                        }
                    }
                }
            }
        });
        // Ghosts, running retirements and all hunger floors are cleared, so nothing carries over
        // to the next server start.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> {
            Geesten.allesWeg(event.getServer());
            Pensioen.stopAlles();
            ETEN.clear();
        });
    }

    /** Op de Knabbelvelden doet niets pijn, behalve schade die onkwetsbaarheid
     * negeert. */
    private static void opSchade(LivingIncomingDamageEvent event) {
        Entity e = event.getEntity();
        // Damage with the bypass tag, such as void or kill damage, still goes through. Resetting
        // the fall distance keeps a fall that started here from counting on a later landing.
        if (Knabbelvelden.in(e) && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setCanceled(true);
            e.resetFallDistance();
        }
    }

    private static void opSpelerTick(PlayerTickEvent.Post event) {
        // The check runs on the server only, on every fifth tick of the player.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 5 != 0) return;
        if (!Knabbelvelden.in(p)) {
            // Leaving the fields drops the floor, so the next visit starts from the player's
            // values at that moment.
            ETEN.remove(p.getUUID());
            return;
        }
        FoodData food = p.getFoodData();
        // Example: a player arrives with food 14 and saturation 3, so the floor is {14, 3}. After
        // eating up to 18 the floor becomes 18, and when hunger later falls to 17 it is set back
        // to 18.
        float[] vloer = ETEN.computeIfAbsent(p.getUUID(), id -> new float[]{food.getFoodLevel(), food.getSaturationLevel()});
        // Honger en verzadiging zakken nooit onder de vloer; hoger mag wel.
        vloer[0] = Math.max(vloer[0], food.getFoodLevel());
        vloer[1] = Math.max(vloer[1], food.getSaturationLevel());
        food.setFoodLevel((int) vloer[0]);
        // Saturation is capped at the food level. With a floor of {6, 10}, for example, saturation
        // becomes 6.
        food.setSaturation(Math.min(vloer[1], vloer[0]));
        p.setAirSupply(p.getMaxAirSupply());
        // Below y -7 the player is moved to the centre of their plot's spawn block. Motion and
        // fall distance are cleared so that the fall does not carry on or hurt on arrival.
        if (p.getY() < -7) {
            BlockPos s = Knabbelvelden.spawn(KnabbelveldenData.get(p.level().getServer()).plot(p.getUUID()));
            p.teleportTo(s.getX() + 0.5, s.getY(), s.getZ() + 0.5);
            p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            p.resetFallDistance();
        }
    }

    /** In de echte Knabbelvelden is alles beschermd, behalve voor spelers in
     * creative. */
    private static boolean beschermd(net.minecraft.world.level.LevelAccessor level, Player p) {
        // Protection applies only in a ServerLevel that Knabbelvelden.echt accepts. A null player
        // is always blocked, and a player with instabuild is never blocked.
        return level instanceof ServerLevel sl && Knabbelvelden.echt(sl)
                && (p == null || !p.getAbilities().instabuild);
    }

    private static void opBreken(BreakBlockEvent event) {
        if (beschermd(event.getLevel(), event.getPlayer())) {
            event.setCanceled(true);
            // The refusal is shown to server players as an overlay message rather than in chat.
            if (event.getPlayer() instanceof ServerPlayer sp) {
                sp.sendOverlayMessage(net.minecraft.network.chat.Component.translatable(
                        "gui.guhs.knabbelvelden.beschermd").withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
            }
        }
    }

    private static void opPlaatsen(BlockEvent.EntityPlaceEvent event) {
        // When the placer is not a player, null is passed, so non-player entities can never place
        // blocks in the fields.
        if (event.getEntity() instanceof Player p ? beschermd(event.getLevel(), p) : beschermd(event.getLevel(), null)) {
            event.setCanceled(true);
        }
    }

    public static ItemStack portaal() {
        return new ItemStack(PORTAAL_ITEM.get());
    }

    /**
     * The class only holds static registrations and handlers.
     */
    private KnabbelveldenFeature() {
    }
}
