/*
 * Registers a construction-hut block, its item, its block entity type and four upgrade items under
 * the "guhs" namespace, then hooks game-bus listeners and an operator command tree. The static
 * holders are created when the class loads, but their suppliers only run once register(modBus) has
 * attached the deferred registers and the registry events fire, so get() on any holder is only
 * valid after that. Tick, login, respawn and entity-join events are passed on to the kern classes.
 * The commands start a trial ghost build through Spookbouw or set the level of the hut the player
 * is looking at.
 */
package nl.qualero.guhs.feature.bouwhulp;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.bouwhulp.keet.BouwNiveau;
import nl.qualero.guhs.feature.bouwhulp.keet.Bouwguhs;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwkeetBlock;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwkeetBlockEntity;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwkeetPayloads;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwkeetUpgradeItem;
import nl.qualero.guhs.feature.bouwhulp.keet.KeetTabs;
import nl.qualero.guhs.feature.bouwhulp.kern.KernHaken;
import nl.qualero.guhs.feature.bouwhulp.kern.Spoken;
import nl.qualero.guhs.feature.bouwhulp.kern.Spook;
import nl.qualero.guhs.feature.bouwhulp.kern.SpookPayloads;
import nl.qualero.guhs.feature.bouwhulp.kern.Spookbouw;
import nl.qualero.guhs.feature.vadskracht.MachineDeelBlock;
import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;

/** Registreert de bouwkeet, de upgrades, de spookbouw en de bijbehorende commando's. */
public final class BouwhulpFeature {
    /**
     * All three registers share the "guhs" namespace, and none of their entries exist until
     * register(modBus) attaches them to the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

    /**
     * Hardness 2.5 and blast resistance 6.0; noOcclusion keeps neighbouring faces rendered, and
     * PushReaction.BLOCK stops pistons from moving the hut.
     */
    public static final DeferredBlock<BouwkeetBlock> BOUWKEET = BLOCKS.registerBlock(
            "bouwkeet", BouwkeetBlock::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_YELLOW).strength(2.5f, 6.0f).noOcclusion()
                    .sound(SoundType.WOOD).pushReaction(PushReaction.BLOCK));

    /**
     * The block item takes the block's id, "bouwkeet".
     */
    public static final DeferredItem<BlockItem> BOUWKEET_ITEM = ITEMS.registerSimpleBlockItem(BOUWKEET);

    /**
     * The supplier runs during registration, when BOUWKEET.get() resolves, and the type is valid
     * only for that one block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BouwkeetBlockEntity>> BOUWKEET_BE =
            BLOCK_ENTITIES.register("bouwkeet",
                    () -> new BlockEntityType<>(BouwkeetBlockEntity::new, BOUWKEET.get()));

    /**
     * Each upgrade item carries the BouwNiveau it leads to, and its rarity rises with the level.
     */
    public static final DeferredItem<BouwkeetUpgradeItem> UPGRADE_GUHRAD =
            upgrade("bouwkeet_upgrade_guhrad", BouwNiveau.GUHRAD, Rarity.COMMON);
    public static final DeferredItem<BouwkeetUpgradeItem> UPGRADE_ZOUT =
            upgrade("bouwkeet_upgrade_zout", BouwNiveau.ZOUT, Rarity.UNCOMMON);
    public static final DeferredItem<BouwkeetUpgradeItem> UPGRADE_SAUS =
            upgrade("bouwkeet_upgrade_saus", BouwNiveau.SAUS, Rarity.RARE);
    public static final DeferredItem<BouwkeetUpgradeItem> UPGRADE_GLOEI =
            upgrade("bouwkeet_upgrade_gloei", BouwNiveau.GLOEI, Rarity.EPIC);

    /**
     * Shared factory for the four upgrades: the target level goes to the item constructor, and
     * every upgrade stacks to 16.
     */
    private static DeferredItem<BouwkeetUpgradeItem> upgrade(String id, BouwNiveau naar, Rarity rarity) {
        return ITEMS.registerItem(id, p -> new BouwkeetUpgradeItem(p, naar),
                () -> new Item.Properties().stacksTo(16).rarity(rarity));
    }

    /**
     * Maps a target level to its upgrade item, with HANDWERK and GUHRAD sharing one item; because
     * this is a switch expression over the enum with no default, a new BouwNiveau constant will
     * not compile until it is handled here.
     */
    public static Item upgrade(BouwNiveau naar) {
        return switch (naar) {
            case HANDWERK, GUHRAD -> UPGRADE_GUHRAD.get();
            case ZOUT -> UPGRADE_ZOUT.get();
            case SAUS -> UPGRADE_SAUS.get();
            case GLOEI -> UPGRADE_GLOEI.get();
        };
    }

    /**
     * Attaches the deferred registers before anything else, then adds the game-bus listeners and
     * the command registration.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        BouwGeluid.register(modBus);
        // The lambda calls BOUWKEET_BE.get() only when the capabilities event fires, by which time
        // the block entity type is registered.
        modBus.addListener((RegisterCapabilitiesEvent event) ->
                VadskrachtFeature.machineCapabilities(event, BOUWKEET_BE.get()));
        KeetTabs.register();
        Bouwguhs.register();

        // Runs after each level tick, and the instanceof check lets only server levels reach
        // KernHaken.tick.
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post event) -> {
            if (event.getLevel() instanceof ServerLevel level) {
                KernHaken.tick(level);
            }
        });
        // On login the payloads are sent first, and then any outstanding credit is paid out from
        // the Spoken of the player's current level.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer p) {
                SpookPayloads.stuurAlles(p);
                // Openstaand tegoed uitkeren bij het inloggen.
                Spoken.van(p.level()).geefTegoed(p.level(), p);
            }
        });
        // On respawn the payloads are sent again, but no credit is paid out.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer p) SpookPayloads.stuurAlles(p);
        });
        // Server side only: an entity for which KernHaken.oudeVlag returns true is cancelled, so
        // it never joins the level.
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent event) -> {
            if (!event.getLevel().isClientSide() && KernHaken.oudeVlag(event.getEntity())) event.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener(BouwhulpFeature::commands);
    }

    /**
     * Both payload sets go onto the same registrar the caller supplies.
     */
    public static void payloads(PayloadRegistrar registrar) {
        SpookPayloads.register(registrar);
        BouwkeetPayloads.register(registrar);
    }

    /**
     * The order of the accept calls sets the order in the creative tab: the hut first, then the
     * upgrades by rising level.
     */
    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(BOUWKEET_ITEM.get()));
        output.accept(new ItemStack(UPGRADE_GUHRAD.get()));
        output.accept(new ItemStack(UPGRADE_ZOUT.get()));
        output.accept(new ItemStack(UPGRADE_SAUS.get()));
        output.accept(new ItemStack(UPGRADE_GLOEI.get()));
    }

    /** Geef iemands naam voor in de chat, ook als hij of zij op dit moment niet online is. */
    public static String naamVan(MinecraftServer server, UUID id) {
        // Uses the server's name cache, so offline players still resolve; a miss falls back to the
        // first 8 characters of the UUID, for example "123e4567-e89b-..." becomes "123e4567".
        return server.services().nameToIdCache().get(id)
                .map(NameAndId::name)
                .orElse(id.toString().substring(0, 8));
    }

    /**
     * Builds /guhs bouwhulp proef, terug and niveau <n>, all behind gamemaster permission;
     * brigadier rejects n outside 0 to 4 before niveau runs, and terug returns 1 only when
     * Spookbouw.ongedaan reports success.
     */
    private static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("bouwhulp")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("proef").executes(ctx -> proef(ctx.getSource())))
                        .then(Commands.literal("terug")
                                .executes(ctx -> Spookbouw.ongedaan(ctx.getSource().getPlayerOrException()) ? 1 : 0))
                        .then(Commands.literal("niveau")
                                .then(Commands.argument("n", IntegerArgumentType.integer(0, 4))
                                        .executes(ctx -> niveau(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "n")))))));
    }

    private static int proef(CommandSourceStack source) throws CommandSyntaxException {
        // getPlayerOrException throws a CommandSyntaxException when the source is not a player, so
        // these commands fail from the console.
        ServerPlayer p = source.getPlayerOrException();
        // For a player at (10,64,10) facing north: 4 blocks ahead is (10,64,6), and the offset
        // (-2,0,-2) gives the build origin (8,64,4).
        BlockPos voor = p.blockPosition().relative(p.getDirection(), 4).offset(-2, 0, -2);
        Spook s = Spookbouw.start(p, KeetTabs.proefhuisje(), voor, Rotation.NONE, Mirror.NONE);
        // A null ghost means nothing was started, so naming and the controls are skipped and the
        // command returns 0.
        if (s == null) return 0;
        // The name is resolved to a plain string on the server through getString.
        Spookbouw.zetNaam(p.level(), s, Component.translatable("gui.guhs.bouwkeet.proefhuisje").getString());
        Spookbouw.toonBediening(p, s);
        return 1;
    }

    /** Zet de bouwkeet waar de speler naar kijkt op het gevraagde niveau. */
    private static int niveau(CommandSourceStack source, int n) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // Picks up to 8 blocks along the look direction, with partial tick 1.0 and fluids ignored.
        HitResult hit = p.pick(8.0, 1.0f, false);
        // A pick that hits nothing still returns a hit result, of type MISS, so the type check is
        // needed as well as the instanceof test.
        if (!(hit instanceof BlockHitResult b) || hit.getType() != HitResult.Type.BLOCK) return 0;
        BlockPos pos = b.getBlockPos();
        // A hit on a machine part is redirected to its core position, where the hut's block entity
        // lives.
        if (p.level().getBlockState(pos).getBlock() instanceof MachineDeelBlock) {
            pos = MachineDeelBlock.kern(p.level().getBlockState(pos), pos);
        }
        // Anything other than a hut block entity at the resolved position gets a failure message
        // and returns 0.
        if (!(p.level().getBlockEntity(pos) instanceof BouwkeetBlockEntity keet)) {
            source.sendFailure(Component.translatable("gui.guhs.bouwkeet.commando.geen"));
            return 0;
        }
        // n reaches zetNiveau unchanged; the false in sendSuccess keeps the message from being
        // broadcast to other operators.
        keet.zetNiveau(n);
        source.sendSuccess(() -> Component.translatable("gui.guhs.bouwkeet.commando.niveau", n), false);
        return 1;
    }

    /**
     * The private constructor prevents instances, since every member is static.
     */
    private BouwhulpFeature() {}
}
