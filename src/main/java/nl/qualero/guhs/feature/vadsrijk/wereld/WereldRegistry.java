/*
 * Registers the Vadsrijk-wide blocks and items in the "guhs" namespace, lists four of them in the
 * mod's creative tab, and wires the server-side hooks for them. The hooks are a per-tick callback,
 * block right-clicks, player login/respawn/logout, server stop, and command registration. register
 * must be called once with the mod event bus during setup, and it also chains the registries for
 * zones 2 to 9 plus the animal and deco registries. payloads declares the three network payloads.
 * commandos builds a "wereld" tree of gamemaster-only dev commands that is passed through
 * VadsrijkCommando.wortel before it reaches the dispatcher.
 */
package nl.qualero.guhs.feature.vadsrijk.wereld;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.wereld.KaartFeature;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone4.dieren.Z4DierenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone4.wereld.Z4WereldRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone5.wereld.Z5WereldRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone6.wereld.Z6WereldRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone7.deco.VwDecoRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone7.wereld.Z7WereldRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9WereldRegistry;
import nl.qualero.guhs.item.SuperkompasItem;
import nl.qualero.guhs.registry.ModCreativeTabs;
import nl.qualero.guhs.world.TikWacht;

/** Blokken/items Vadsrijk-breed + commando's. */
public final class WereldRegistry {
    private WereldRegistry() {}

    /**
     * Both deferred registers only take effect once register attaches them to the mod bus, so
     * get() on any holder below is valid only after registries are populated.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * Strength -1 makes the portal unbreakable by hand, and PushReaction.BLOCK stops pistons from
     * moving it. Light is 11 while the WAKKER state is true and 4 otherwise. No mob can spawn on
     * it, and it drops nothing.
     */
    public static final DeferredBlock<PortaalBlok> PORTAAL = BLOCKS.registerBlock("vr_w_portaal", PortaalBlok::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).noCollision().noLootTable()
                    .noOcclusion().strength(-1F, 3600000F).sound(SoundType.GLASS)
                    .lightLevel(s -> s.getValue(PortaalBlok.WAKKER) ? 11 : 4)
                    .pushReaction(PushReaction.BLOCK)
                    .isValidSpawn((s, l, p, e) -> false));

    /**
     * Gives off a constant light level of 3, regardless of state.
     */
    public static final DeferredBlock<Block> POORTSTEEN = BLOCKS.registerSimpleBlock("vr_w_poortsteen",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).strength(2.5F, 6F)
                    .sound(SoundType.STONE).lightLevel(s -> 3));

    public static final DeferredBlock<Block> LITTEKEN_GRAS = BLOCKS.registerSimpleBlock("vr_w_litteken_gras",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_GRAY).strength(0.6F)
                    .sound(SoundType.GRASS));

    /**
     * Walk-through, instantly broken and replaceable like tall grass, with a random XZ offset per
     * position; a piston destroys it instead of moving it.
     */
    public static final DeferredBlock<PlantBlok> LITTEKEN_PLANT = BLOCKS.registerBlock(
            "vr_w_litteken_plant", PlantBlok::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_GRAY).noCollision().instabreak()
                    .sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).replaceable()
                    .pushReaction(PushReaction.DESTROY));

    /**
     * Only these three blocks get items, so the portal block has no item form here.
     */
    public static final DeferredItem<BlockItem> POORTSTEEN_ITEM = ITEMS.registerSimpleBlockItem(POORTSTEEN);
    public static final DeferredItem<BlockItem> LITTEKEN_GRAS_ITEM = ITEMS.registerSimpleBlockItem(LITTEKEN_GRAS);
    public static final DeferredItem<BlockItem> LITTEKEN_PLANT_ITEM = ITEMS.registerSimpleBlockItem(LITTEKEN_PLANT);

    /**
     * Stacks to 16 instead of the default 64.
     */
    public static final DeferredItem<VonkItem> VONK = ITEMS.registerItem("vr_w_vonk", VonkItem::new,
            () -> new Item.Properties().stacksTo(16));

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        // Ignores every tab except the guhs tab and adds the four items in this order.
        modBus.addListener((BuildCreativeModeTabContentsEvent e) -> {
            if (e.getTabKey() != ModCreativeTabs.GUHS_TAB.getKey()) {
                return;
            }
            e.accept(new ItemStack(POORTSTEEN_ITEM.get()));
            e.accept(new ItemStack(VONK.get()));
            e.accept(new ItemStack(LITTEKEN_GRAS_ITEM.get()));
            e.accept(new ItemStack(LITTEKEN_PLANT_ITEM.get()));
        });

        // Later and WereldDeuren tick before the Vadsrijk level lookup, so they keep running even
        // when that level is absent; everything after the null check needs the level.
        TikWacht.post("WereldRegistry:89", e -> {
            Later.tick(e.getServer());
            WereldDeuren.tick(e.getServer());
            ServerLevel sl = Vadsrijk.level(e.getServer());
            if (sl == null) {
                return;
            }
            Uitkijken.tick(sl);
            // Runs once every 40 game ticks: game time 80 and 120 pass, 100 does not. The check
            // uses false here, whereas login and respawn use true.
            if (sl.getGameTime() % 40L == 0L) {
                for (ServerPlayer p : sl.players()) {
                    Littekens.controleer(p, false);
                    Uitkijken.markeerBinnen(p);
                }
            }
            // Kaart-opruim hooguit eens per 1200 ticks.
            if (sl.getGameTime() - laatsteOpruim > 1200L) {
                // laatsteOpruim starts at 0, so the first cleanup runs once game time exceeds
                // 1200; because the test is strict, a last value of 0 fires at 1201.
                laatsteOpruim = sl.getGameTime();
                KaartFeature.ruimOp(sl);
            }
        });
        // Handles only server players inside Vadsrijk and only the main hand, so one click is not
        // processed twice.
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock e) -> {
            if (!(e.getEntity() instanceof ServerPlayer p) || !Vadsrijk.in(p)
                    || e.getHand() != InteractionHand.MAIN_HAND) {
                return;
            }
            // Door clicks are tried first; when a door handles the click, the travel check is
            // skipped. Cancelling with SUCCESS stops the normal block interaction from also
            // running.
            if (WereldDeuren.klik(p, e.getPos()) || WereldReizen.klik(p, e.getPos())) {
                e.setCanceled(true);
                e.setCancellationResult(InteractionResult.SUCCESS);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                // Same check as the periodic one, but with true on login.
                Littekens.controleer(p, true);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                // Respawn repeats the login check with true.
                Littekens.controleer(p, true);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // Drops the per-player state keyed by UUID in both helpers when the player leaves.
            Littekens.vergeet(e.getEntity().getUUID());
            WereldReizen.vergeet(e.getEntity().getUUID());
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            // Clears the helpers' state once the server has stopped, so nothing carries over to a
            // server started later in the same process.
            Later.wis();
            WereldDeuren.wis();
            WereldStempel.wis();
        });
        NeoForge.EVENT_BUS.addListener(WereldRegistry::commandos);
        NeoForge.EVENT_BUS.addListener(TempelCommando::register);
        NeoForge.EVENT_BUS.addListener(PatchCommando::register);
        // The event type for this listener is taken from the signature of WereldStempel.tick.
        NeoForge.EVENT_BUS.addListener(WereldStempel::tick);

        SuperkompasItem.voegToe("avontuur", "vr_w_portaaltempel");
        // All zone registries receive the same mod bus, so this single register call sets up every
        // zone.
        Z2WereldRegistry.register(modBus);
        Z3WereldRegistry.register(modBus);
        Z4WereldRegistry.register(modBus);
        Z5WereldRegistry.register(modBus);
        Z6WereldRegistry.register(modBus);
        Z7WereldRegistry.register(modBus);
        Z8WereldRegistry.register(modBus);
        Z9WereldRegistry.register(modBus);
        Z4DierenRegistry.register(modBus);
        VwDecoRegistry.register(modBus);
    }

    // -- Payloads -----------------------------------------------------------

    public static void payloads(PayloadRegistrar registrar) {
        // Two payloads go server to client and one goes client to server. Each client handler
        // passes one decoded field to the consumer held in the matching class.
        registrar.playToClient(Littekens.Vlag.TYPE, Littekens.Vlag.STREAM_CODEC,
                (p, ctx) -> Littekens.ontvanger.accept(p.klaar()));
        registrar.playToClient(WereldReizen.Info.TYPE, WereldReizen.Info.STREAM_CODEC,
                (p, ctx) -> WereldReizen.ontvanger.accept(p.overslaanTicks()));
        // Decoding and handling of the client's request stay inside WereldReizen.Overslaan.
        registrar.playToServer(WereldReizen.Overslaan.TYPE, WereldReizen.Overslaan.STREAM_CODEC,
                (p, ctx) -> WereldReizen.Overslaan.handle(p, ctx));
    }

    // -- Dev-commando's -----------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        // Every dev subcommand requires gamemaster permission (level 2).
        return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    /**
     * Game time of the last map cleanup; it is only written by the tick callback.
     */
    private static long laatsteOpruim;

    private static void commandos(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> w = Commands.literal("wereld");
        // string() also accepts quoted ids. Suggestions list every key of WereldPlekken.ALLE.
        w.then(dev("plek").then(Commands.argument("id", StringArgumentType.string())
                .suggests((c, b) -> {
                    WereldPlekken.ALLE.keySet().forEach(b::suggest);
                    return b.buildFuture();
                }).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    var plek = WereldPlekken.ALLE.get(StringArgumentType.getString(c, "id"));
                    ServerLevel sl = Vadsrijk.level(p.level().getServer());
                    // An unknown id or a missing Vadsrijk level fails with result 0.
                    if (plek == null || sl == null) {
                        c.getSource().sendFailure(Component.literal("Onbekende plek (zie POI_VADSRIJK.md)"));
                        return 0;
                    }
                    if (!Vadsrijk.in(p)) {
                        // Players outside Vadsrijk are first moved inside, then teleported to the
                        // bottom center of the place's block with zero velocity, keeping their yaw
                        // and resetting pitch to 0.
                        VadsrijkCommando.naarBinnen(p, false);
                    }
                    p.teleport(new TeleportTransition(sl, Vec3.atBottomCenterOf(plek), Vec3.ZERO,
                            p.getYRot(), 0F, TeleportTransition.DO_NOTHING));
                    return 1;
                })));
        // word() limits ids to unquoted single words. open reports 1 or 0 from WereldDeuren.open;
        // dicht always reports 1, even when no level exists and nothing is closed.
        w.then(dev("deur").then(Commands.argument("id", StringArgumentType.word())
                .suggests((c, b) -> {
                    WereldPlekken.DEUREN.forEach(d -> b.suggest(d.id()));
                    return b.buildFuture();
                })
                .then(Commands.literal("open").executes(c -> WereldDeuren.open(
                        StringArgumentType.getString(c, "id"), c.getSource().getPlayerOrException()) ? 1 : 0))
                .then(Commands.literal("dicht").executes(c -> {
                    ServerLevel sl = Vadsrijk.level(c.getSource().getServer());
                    if (sl != null) {
                        WereldDeuren.sluit(sl, StringArgumentType.getString(c, "id"), false);
                    }
                    return 1;
                }))
                .then(Commands.literal("vergeet").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    String id = StringArgumentType.getString(c, "id");
                    // Forgets both records of the door for the calling player: for id x,
                    // "vr_w_deur_x" in gezien and "deur_x" in the "wereld" extra data.
                    Spelers.data(p).gezien.remove("vr_w_deur_" + id);
                    Spelers.data(p).extra("wereld").remove("deur_" + id);
                    return 1;
                }))));
        w.then(dev("vlieg").then(Commands.literal("kamp").executes(c -> {
            // kamp flies from HAVEN to KAMP, and haven flies the reverse route.
            WereldReizen.vlieg(c.getSource().getPlayerOrException(), WereldReizen.Dok.HAVEN, WereldReizen.Dok.KAMP, true);
            return 1;
        })).then(Commands.literal("haven").executes(c -> {
            WereldReizen.vlieg(c.getSource().getPlayerOrException(), WereldReizen.Dok.KAMP, WereldReizen.Dok.HAVEN, true);
            return 1;
        })));
        w.then(dev("littekens")
                .then(Commands.literal("heel").executes(c -> {
                    // heel sets the flag to true and grijs sets it to false, for the calling
                    // player only.
                    Littekens.zetKlaar(c.getSource().getPlayerOrException(), true);
                    return 1;
                }))
                .then(Commands.literal("grijs").executes(c -> {
                    Littekens.zetKlaar(c.getSource().getPlayerOrException(), false);
                    return 1;
                })));
        w.then(dev("uitkijk").then(Commands.argument("id", StringArgumentType.word())
                .suggests((c, b) -> {
                    WereldPlekken.UITKIJKEN.forEach(u -> b.suggest(u.id()));
                    return b.buildFuture();
                }).executes(c -> {
                    String id = StringArgumentType.getString(c, "id");
                    // Linear search over UITKIJKEN; an id that matches none returns 0 without a
                    // message.
                    for (var u : WereldPlekken.UITKIJKEN) {
                        if (u.id().equals(id)) {
                            Uitkijken.panorama(c.getSource().getPlayerOrException(), u);
                            return 1;
                        }
                    }
                    return 0;
                })));
        w.then(dev("vergeetportaal").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Removes the three seen flags for portal awakening, first entry and the recruiter
            // conversation.
            Spelers.data(p).gezien.remove("vr_w_portaal_ontwaakt");
            Spelers.data(p).gezien.remove("vr_w_binnen_geweest");
            Spelers.data(p).gezien.remove("vr_npc_werver_gesproken");
            return 1;
        }));
        // Registers the whole tree once, as wrapped by VadsrijkCommando.wortel.
        event.getDispatcher().register(VadsrijkCommando.wortel(w));
    }
}
