/*
 * Registers the safari quest blocks and items, wires the game-bus listeners, the server tick hook
 * and the `/guhs safari` commands, and gives other safari code a few small entry points. Clicks on
 * quest animals (entities tagged `guhs_safari_vermomd` or `guhs_safari_dikkie`) come in through
 * the entity and block click events. They all pass through `klik`, which ignores repeat clicks per
 * player using the shared `LAATST` map and hands each click to `VermomdeGuh`, then to
 * `VaheOlifant`. `register` must run on the mod bus before any `DeferredBlock` or `DeferredItem`
 * here is read with `get()`.
 */
package nl.qualero.guhs.feature.safari.quests;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.guhpixel.GuhpixelFeature;
import nl.qualero.guhs.feature.guhpixel.blok.DecoBlock;
import nl.qualero.guhs.feature.guhpixel.blok.LoreBlockItem;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.feature.safari.camera.SafariCameraItem;
import nl.qualero.guhs.feature.safari.kern.SafariSpeler;
import nl.qualero.guhs.world.TikWacht;

/**
 * Registratie van de safari-quest-dingen: blokken, items, events en commando's op één plek.
 */
public final class SafariQuests {

    /**
     * Both registers use the `guhs` namespace, and their entries only resolve after
     * `register(modBus)` has attached them to the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("guhs");

    /**
     * The shape is the union of two boxes in pixel units (0–16): a low base 4 pixels high and an
     * upright panel along the z = 0–3 edge.
     */
    public static final DeferredBlock<DecoBlock> OLIFANTENLOOPBAND =
            BLOCKS.registerBlock("olifantenloopband", p -> new DecoBlock(p, Shapes.or(
                    Block.box(0, 0, 1, 16, 4, 15),
                    Block.box(1, 4, 0, 15, 15, 3))), () -> DecoBlock.props()
                    .mapColor(MapColor.COLOR_GRAY).sound(SoundType.METAL));

    public static final DeferredBlock<DecoBlock> FOTOLIJSTJE =
            BLOCKS.registerBlock("fotolijstje_slanke_olifant", p -> new DecoBlock(p,
                    Block.box(2, 0, 8, 14, 13, 14)),
                    () -> DecoBlock.props().mapColor(MapColor.COLOR_PINK).sound(SoundType.WOOD));

    /**
     * The light level is a fixed 4 for every state, so the trophy glows dimly. The golden statue
     * below uses 6.
     */
    public static final DeferredBlock<DecoBlock> GEHEIMPJES_TROFEE =
            BLOCKS.registerBlock("geheimpjes_trofee", p -> new DecoBlock(p,
                    Block.box(1, 0, 3, 15, 14, 13)),
                    () -> DecoBlock.props().mapColor(MapColor.GOLD).sound(SoundType.METAL)
                            .lightLevel(s -> 4));

    public static final DeferredBlock<DecoBlock> GOUDEN_DIERENBEELD =
            BLOCKS.registerBlock("gouden_dierenbeeld", p -> new DecoBlock(p,
                    Block.box(2, 0, 0, 14, 14, 14)),
                    () -> DecoBlock.props().mapColor(MapColor.GOLD).sound(SoundType.METAL)
                            .lightLevel(s -> 6));

    /**
     * Footprints have no collision, no occlusion and no loot, and can be replaced. A right-click
     * on one can therefore fall through to the search for nearby quest animals in `onBlock`, if
     * nothing else claims it.
     */
    public static final DeferredBlock<PootafdrukBlock> POOTAFDRUK = BLOCKS.registerBlock(
            "pootafdruk", PootafdrukBlock::new, () -> BlockBehaviour.Properties.of()
                    .noCollision().noOcclusion().instabreak().noLootTable().replaceable()
                    .mapColor(MapColor.DIRT).sound(SoundType.MUD));

    /**
     * Each item is made by `blokItem`, so its item id is the same as its block's path.
     */
    public static final DeferredItem<LoreBlockItem> OLIFANTENLOOPBAND_ITEM = blokItem(OLIFANTENLOOPBAND);
    public static final DeferredItem<LoreBlockItem> FOTOLIJSTJE_ITEM = blokItem(FOTOLIJSTJE);
    public static final DeferredItem<LoreBlockItem> GEHEIMPJES_TROFEE_ITEM = blokItem(GEHEIMPJES_TROFEE);
    public static final DeferredItem<LoreBlockItem> GOUDEN_DIERENBEELD_ITEM = blokItem(GOUDEN_DIERENBEELD);

    /**
     * The camera stacks to 1, like the dikdik voucher below.
     */
    public static final DeferredItem<SafariCameraItem.Goud> GOUDEN_SAFARICAMERA =
            ITEMS.registerItem("gouden_safaricamera", SafariCameraItem.Goud::new,
                    () -> new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));

    public static final DeferredItem<GuhpixelFeature.LoreItem> BORDBON_GOUDEN_DIKDIK =
            ITEMS.registerItem("bordbon_gouden_dikdik", GuhpixelFeature.LoreItem::new,
                    () -> new Item.Properties().stacksTo(1).rarity(Rarity.RARE));

    /** Standaard heeft niemand een verrekijker; kan van elders vervangen worden. */
    public static volatile java.util.function.Predicate<Player> VERREKIJKER = p -> false;

    /**
     * The item id comes from the block's registry path, so the block must already be declared in
     * `BLOCKS`. `blok.get()` is only called inside the factory because the block does not exist
     * until registration runs.
     */
    private static DeferredItem<LoreBlockItem> blokItem(DeferredBlock<DecoBlock> blok) {
        // `useBlockDescriptionPrefix` makes the item use its block's translation key, so block and
        // item share one name.
        return ITEMS.registerItem(blok.getId().getPath(),
                p -> new LoreBlockItem(blok.get(), p),
                () -> new Item.Properties().useBlockDescriptionPrefix());
    }

    private SafariQuests() {
    }

    /**
     * The two registers are attached to the mod bus, and the listeners go on the NeoForge game
     * bus. The tick hook goes through `TikWacht` under the label `SafariQuests.onTick`.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        NeoForge.EVENT_BUS.addListener(SafariQuests::onEntity);
        NeoForge.EVENT_BUS.addListener(SafariQuests::onEntitySpecifiek);
        NeoForge.EVENT_BUS.addListener(SafariQuests::onBlock);
        TikWacht.post("SafariQuests.onTick", SafariQuests::onTick);
        NeoForge.EVENT_BUS.addListener(SafariQuests::onLogin);
        NeoForge.EVENT_BUS.addListener(SafariQuests::commands);
        Beloningen.register();
        SafariDialoog.register();
        // De safari-pakjes in de kledingkast een herkomst geven.
        for (var c : java.util.List.of(GuhClothes.ZEBRAPAKJE, GuhClothes.PANDAPAKJE,
                GuhClothes.PINGUINPAKJE)) {
            // Each of the three costumes gets the same source, `safari_quests`, and the same hint
            // key.
            KledingBronnen.bron(c, "safari_quests", KledingBronnen.prijs(
                    "gui.guhs.kleding.prijs.hint.vind_de_vermomde_guh"));
        }
    }

    /**
     * Items are offered in this order. Each `get()` needs registration to have finished.
     */
    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(OLIFANTENLOOPBAND_ITEM.get()));
        output.accept(new ItemStack(FOTOLIJSTJE_ITEM.get()));
        output.accept(new ItemStack(GEHEIMPJES_TROFEE_ITEM.get()));
        output.accept(new ItemStack(GOUDEN_DIERENBEELD_ITEM.get()));
        output.accept(new ItemStack(GOUDEN_SAFARICAMERA.get()));
        output.accept(new ItemStack(BORDBON_GOUDEN_DIKDIK.get()));
    }

    /**
     * Forwards `null` as the ranger, for callers that have no specific ranger entity.
     */
    public static boolean hoofdranger(ServerPlayer p) {
        return hoofdranger(p, null);
    }

    public static boolean hoofdranger(ServerPlayer p, @Nullable net.minecraft.world.entity.Entity ranger) {
        return VermomdeGuh.ranger(p, ranger);
    }

    public static void aaihoekKlusje(ServerPlayer p) {
        Beloningen.adv(p, "safari_aaihoek");
    }

    /**
     * Returns whatever `Beloningen.beverdam` reports for this player, unchanged.
     */
    public static int beverdamGebouwd(ServerPlayer p) {
        return Beloningen.beverdam(p);
    }

    /** Hoofdhand: quest-klik proberen; andere hand: quest-dieren reageren niet. */
    private static void onEntity(PlayerInteractEvent.EntityInteract event) {
        // A main-hand click by a server player becomes a quest click, and the vanilla interaction
        // is cancelled only if `klik` reports a hit. Any other click on a quest animal is
        // cancelled with `SUCCESS`, so the animal does nothing.
        if (event.getHand() == InteractionHand.MAIN_HAND && event.getEntity() instanceof ServerPlayer p) {
            if (klik(p, event.getTarget())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
        } else if (event.getTarget().entityTags().contains("guhs_safari_vermomd")
                || event.getTarget().entityTags().contains("guhs_safari_dikkie")) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * This event carries the exact hit position. Quest animals always cancel it, and a main-hand
     * click also runs `klik`, whose result is ignored here.
     */
    private static void onEntitySpecifiek(PlayerInteractEvent.EntityInteractSpecific event) {
        boolean questDier = event.getTarget().entityTags().contains("guhs_safari_vermomd")
                || event.getTarget().entityTags().contains("guhs_safari_dikkie");
        if (!questDier) {
            return;
        }
        // Een quest-dier reageert nooit gewoon; alleen de hoofdhand telt als quest-klik.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getHand() == InteractionHand.MAIN_HAND && event.getEntity() instanceof ServerPlayer p) {
            klik(p, event.getTarget());
        }
    }

    /** Welke tick dit uuid een dier voor het laatst mocht rekenen. */
    private static final java.util.Map<java.util.UUID, Long> LAATST = new java.util.concurrent.ConcurrentHashMap<>();

    /** Meer dan één quest-klik op één dier in één smak = één klik. */
    private static boolean klik(ServerPlayer p, net.minecraft.world.entity.Entity doel) {
        // Game time of the player's level, in ticks, is the clock for the repeat-click window.
        long nu = p.level().getGameTime();
        boolean questDier = doel.entityTags().contains("guhs_safari_vermomd")
                || doel.entityTags().contains("guhs_safari_dikkie");
        // The window is keyed on the player, not the animal, so any quest animal clicked within 5
        // ticks of a recorded hit returns `true` without a new check. For a hit at tick 1000, a
        // click at 1004 is swallowed (1000 > 999), but one at 1005 is processed (1000 > 1000 is
        // false). The default of -100 lets a first click through.
        if (questDier && LAATST.getOrDefault(p.getUUID(), -100L) > nu - 5) {
            return true;
        }
        // Short-circuit: `VaheOlifant` is only asked if `VermomdeGuh` did not claim the click.
        boolean raak = VermomdeGuh.klik(p, doel) || VaheOlifant.klik(p, doel);
        if (raak) {
            // Only hits are recorded, so a miss never opens the 5-tick window.
            LAATST.put(p.getUUID(), nu);
        }
        return raak;
    }

    private static void onBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only main-hand clicks by server players count, and only in levels where `Safari.echt`
        // holds.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer p)
                || !nl.qualero.guhs.feature.safari.Safari.echt(p.level())) {
            return;
        }
        // Secrets are checked before the treadmill, and either one claims the click on its own.
        if (Geheimpjes.klik(p, event.getPos()) || VaheOlifant.loopband(p, event.getPos())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        // Only replaceable blocks, such as grass or a footprint, go on to the animal search.
        if (!p.level().getBlockState(event.getPos()).canBeReplaced()) {
            return;
        }
        // Klik op gras e.d.: een quest-dier dat daar staat telt als geraakt.
        AABB rond = new AABB(event.getPos()).inflate(0.75);
        // The box is the clicked block grown by 0.75 on every side, so it is 2.5 blocks wide. Only
        // tagged animals are returned, and the first one whose `klik` hits ends the loop.
        for (Entity e : p.level().getEntities((Entity) null, rond,
                e1 -> e1.entityTags().contains("guhs_safari_vermomd")
                        || e1.entityTags().contains("guhs_safari_dikkie"))) {
            if (klik(p, e)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                return;
            }
        }
    }

    /** Elke 100 tikken de quest-dieren bewaken. */
    private static void onTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        var server = event.getServer();
        // Runs on ticks 37, 137, 237 and so on, once every 100 server ticks.
        if (server.getTickCount() % 100 == 37) {
            VermomdeGuh.bewaak(server);
            VaheOlifant.bewaak(server);
        }
    }

    /** Bij het inloggen gemiste beloningen inhalen. */
    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // `Beloningen.inhalen` hands out the rewards missed while offline.
            Beloningen.inhalen(p);
        }
    }

    private static void commands(RegisterCommandsEvent event) {
        // Builds `/guhs safari quests` and `/guhs safari quest <naam> <stand> [speler]`. The
        // gamemaster check sits on the `safari` node, so it covers both. Without `speler`, the
        // command targets the source's own player, so from the console it fails through
        // `getPlayerOrException`.
        event.getDispatcher().register(net.minecraft.commands.Commands.literal("guhs")
                .then(net.minecraft.commands.Commands.literal("safari")
                        .requires(net.minecraft.commands.Commands.hasPermission(
                                net.minecraft.commands.Commands.LEVEL_GAMEMASTERS))
                        .then(net.minecraft.commands.Commands.literal("quests")
                                .executes(ctx -> status(ctx.getSource(),
                                        ctx.getSource().getPlayerOrException())))
                        .then(net.minecraft.commands.Commands.literal("quest")
                                .then(net.minecraft.commands.Commands.argument("naam",
                                                com.mojang.brigadier.arguments.StringArgumentType.word())
                                        .then(net.minecraft.commands.Commands.argument("stand",
                                                        com.mojang.brigadier.arguments.StringArgumentType.word())
                                                .executes(ctx -> zet(ctx.getSource(),
                                                        ctx.getSource().getPlayerOrException(),
                                                        com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "naam"),
                                                        com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "stand")))
                                                .then(net.minecraft.commands.Commands.argument("speler",
                                                                net.minecraft.commands.arguments.EntityArgument.player())
                                                        .executes(ctx -> zet(ctx.getSource(),
                                                                net.minecraft.commands.arguments.EntityArgument.getPlayer(ctx, "speler"),
                                                                com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "naam"),
                                                                com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "stand")))))))));
    }

    /** Zet een willekeurige quest op een stand — "leeg" wist hem. */
    private static int zet(net.minecraft.commands.CommandSourceStack src, ServerPlayer p, String naam, String stand) {
        // `leeg` is stored as an empty string, but the feedback still shows the word `leeg`.
        // `true` also broadcasts the feedback to other operators.
        String waarde = stand.equals("leeg") ? "" : stand;
        SafariSpeler.zetQuest(p.level().getServer(), p.getUUID(), naam, waarde);
        src.sendSuccess(() -> net.minecraft.network.chat.Component.translatable(
                "commands.guhs.safari.quest", naam, stand), true);
        // 1 is the Brigadier success count.
        return 1;
    }

    /** De stand van beide quests, plus gevonden geheimpjes en beverdammen. */
    private static int status(net.minecraft.commands.CommandSourceStack src, ServerPlayer p) {
        // Shows both quest stages with empty ones as `-`, the secrets found out of the total in
        // `QuestData`, and the beaver dams built. `false` keeps the message to the sender only.
        var server = p.level().getServer();
        src.sendSuccess(() -> net.minecraft.network.chat.Component.translatable(
                        "commands.guhs.safari.quests",
                        leeg(SafariSpeler.quest(server, p.getUUID(), "vermomde_guh")),
                        leeg(SafariSpeler.quest(server, p.getUUID(), "vahe_olifant")),
                        Geheimpjes.gevonden(p),
                        QuestData.get().geheimpjes.size(),
                        Beloningen.beverdammen(p)),
                false);
        return 1;
    }

    /**
     * Turns the empty string from an unset quest into `-` for display.
     */
    private static String leeg(String s) {
        return s.isEmpty() ? "-" : s;
    }

    /** Laat het park iets zeggen in de dialoog. */
    static void zeg(ServerPlayer p, String sleutel, Object... args) {
        // The speaker is `null` and the title key is the park's, so the text reads as coming from
        // the park, not from an animal or ranger.
        SafariDialoog.zeg(p, null, "gui.guhs.safari.dialoog.park", sleutel, args);
    }

    /** Meldt de beloning in de dialoog en geeft hem aan de speler. */
    static void geef(ServerPlayer p, ItemStack stack) {
        // The reward is announced in the dialogue first, then handed over through
        // `Minigames.give`.
        SafariDialoog.beloning(p, stack);
        Minigames.give(p, stack);
    }

    static ItemStack stuk(BlockItem item) {
        return new ItemStack(item);
    }
}
