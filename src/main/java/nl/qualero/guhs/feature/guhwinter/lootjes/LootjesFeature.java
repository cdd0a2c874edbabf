/*
 * Sets up the Sinterklaas lootjes part of the winter event on a NeoForge server. Static deferred
 * registers declare its blocks, items, block entity types and one item data component. register()
 * attaches them to the mod bus and links the feature to timed moments, plaza stamp hooks, the
 * drawing target, player and server lifecycle events, the build-mode listeners, a per-tick hook
 * and the lootjes command tree. Most work is handed to Lootjes, Bouwen, Bouwvelden,
 * LootjesPlaatsing and the saved LootjesData. The three moment ids are shared between the
 * scheduled handlers and the reset command.
 */
package nl.qualero.guhs.feature.guhwinter.lootjes;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.time.ZonedDateTime;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.guhwinter.Guhwinter;
import nl.qualero.guhs.feature.guhwinter.GuhwinterCommando;
import nl.qualero.guhs.feature.guhwinter.GuhwinterZone;
import nl.qualero.guhs.feature.guhwinter.plein.GuhwinterPlein;
import nl.qualero.guhs.feature.guhwinter.tekenen.Doel;
import nl.qualero.guhs.world.TikWacht;

/**
 * De Sinterklaaslootjes-feature: blokken, items, blokentiteiten, listeners en
 * de commando's onder {@code lootjes}.
 */
public final class LootjesFeature {

    /**
     * The class only holds static members and is never instantiated.
     */
    private LootjesFeature() {
    }

    // ---- blokken, items, blokentiteiten ----------------------------------------

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "guhs");

    /** Onbreekbaar, ontplofbestendig, met eigen kleur. */
    private static BlockBehaviour.Properties vast(MapColor kleur) {
        // A hardness of -1 makes the block impossible to mine in survival, and the very large
        // resistance keeps explosions from removing it.
        return BlockBehaviour.Properties.of()
                .mapColor(kleur)
                .strength(-1.0F, 3_600_000.0F)
                .sound(SoundType.WOOD)
                // Zuigers kunnen het blok niet verplaatsen.
                .pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK);
    }

    /**
     * noOcclusion keeps neighbouring faces rendered, because the book is not drawn as a full cube.
     */
    public static final DeferredBlock<GroteBoekBlok> GROTE_BOEK = BLOCKS.registerBlock(
            "guhwinter_grote_boek", GroteBoekBlok::new,
            () -> vast(MapColor.WOOD).noOcclusion());

    /**
     * A plain vanilla spruce standing sign with the unbreakable properties and no collision; it
     * only works as a sign because register() adds it to the vanilla sign block entity type, and
     * right clicks on it are taken over by opBordKlik.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.StandingSignBlock> BOUWBORD =
            BLOCKS.registerBlock("guhwinter_bouwbord",
                    gout -> new net.minecraft.world.level.block.StandingSignBlock(
                            net.minecraft.world.level.block.state.properties.WoodType.SPRUCE, gout),
                    () -> vast(MapColor.PODZOL).forceSolidOn().noCollision());

    /**
     * Shared by the core and the part block: no drops from a loot table, never a redstone
     * conductor, no suffocation or view blocking despite forceSolidOn, and light read from the
     * LICHT state property, so each block built with these properties must have LICHT in its state
     * definition or getValue throws.
     */
    private static BlockBehaviour.Properties surprise() {
        return vast(MapColor.COLOR_PINK).noOcclusion().dynamicShape().forceSolidOn().noLootTable()
                .pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK)
                .isRedstoneConductor((s, l, p) -> false)
                .isSuffocating((s, l, p) -> false)
                .isViewBlocking((s, l, p) -> false)
                .lightLevel(s -> s.getValue(SurpriseBlok.LICHT));
    }

    /**
     * Core and part are separate blocks with their own block entity types, created through
     * SurpriseBlokEntity::kern and SurpriseBlokEntity::deel.
     */
    public static final DeferredBlock<SurpriseBlok.Kern> SURPRISE =
            BLOCKS.registerBlock("guhwinter_surprise", SurpriseBlok.Kern::new,
                    LootjesFeature::surprise);
    public static final DeferredBlock<SurpriseBlok.Deel> SURPRISE_DEEL =
            BLOCKS.registerBlock("guhwinter_surprise_deel", SurpriseBlok.Deel::new,
                    LootjesFeature::surprise);

    public static final DeferredItem<BlockItem> GROTE_BOEK_ITEM =
            ITEMS.registerSimpleBlockItem(GROTE_BOEK);
    public static final DeferredItem<BlockItem> BOUWBORD_ITEM =
            ITEMS.registerSimpleBlockItem(BOUWBORD);
    /**
     * Shares its registry name with the SURPRISE block, which is allowed because items and blocks
     * live in separate registries; it is not a BlockItem, and a stack size of one means two
     * surprises never merge.
     */
    public static final DeferredItem<SurpriseItem> SURPRISE_ITEM =
            ITEMS.registerItem("guhwinter_surprise", SurpriseItem::new,
                    () -> new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));
    public static final DeferredItem<ZakItem> ZAK =
            ITEMS.registerItem("guhwinter_zak", ZakItem::new,
                    () -> new Item.Properties().stacksTo(1).rarity(Rarity.RARE));

    /**
     * The suppliers call SURPRISE.get() and SURPRISE_DEEL.get(), so they may only run after the
     * block registry is filled, which NeoForge does before block entity types.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SurpriseBlokEntity>> SURPRISE_BE =
            BLOCK_ENTITIES.register("guhwinter_surprise",
                    () -> new BlockEntityType<>(SurpriseBlokEntity::kern, SURPRISE.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SurpriseBlokEntity>> SURPRISE_DEEL_BE =
            BLOCK_ENTITIES.register("guhwinter_surprise_deel",
                    () -> new BlockEntityType<>(SurpriseBlokEntity::deel, SURPRISE_DEEL.get()));

    /**
     * persistent makes the component save with the item through CODEC, and networkSynchronized
     * sends it to clients through STREAM_CODEC.
     */
    public static final DeferredHolder<net.minecraft.core.component.DataComponentType<?>,
            net.minecraft.core.component.DataComponentType<SurpriseData>> SURPRISE_DATA =
            COMPONENTS.registerComponentType("guhwinter_surprise",
                    b -> b.persistent(SurpriseData.CODEC).networkSynchronized(SurpriseData.STREAM_CODEC));

    // ---- momenten ---------------------------------------------------------------

    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();

    /**
     * reset() cuts each id at its first colon to get the key into Guhwinter.MOMENTEN, e.g.
     * "trekking:lootjes" gives "trekking", so every id here must contain a colon or substring
     * throws.
     */
    static final String TREKKING = "trekking:lootjes";
    static final String BOUWEN_DICHT = "bouwen_dicht:lootjes";
    static final String PAKJESAVOND = "pakjesavond:lootjes";

    // ---- listeners --------------------------------------------------------------

    public static void register(IEventBus modBus) {
        // All four registers must be attached to the mod bus, or their entries are never created
        // and every get() on them fails.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        COMPONENTS.register(modBus);

        // Het bouwbord krijgt de gewone bord-blokentiteit.
        modBus.addListener(BlockEntityTypeAddBlocksEvent.class, e ->
                e.modify(BlockEntityType.SIGN, BOUWBORD.get()));

        // Each moment logs the status string that trek, vang or bezorg returns; the dev commands
        // trek, vang and bezorg call the same methods and show that string to the sender.
        Guhwinter.opMoment(TREKKING, server ->
                LOGGER.info("Guhwinter lootjes: {}", Lootjes.trek(server)));
        Guhwinter.opMoment(BOUWEN_DICHT, server ->
                LOGGER.info("Guhwinter lootjes: {}", Lootjes.vang(server)));
        Guhwinter.opMoment(PAKJESAVOND, server ->
                LOGGER.info("Guhwinter lootjes: {}", Lootjes.bezorg(server)));

        GuhwinterZone.uitzondering(Bouwen::uitzondering);

        // Voor het stempelen gaan alle bouwers terug.
        GuhwinterPlein.voorStempel((level, welke) ->
                "lootjes: " + Bouwen.iedereenTerug(level.getServer()) + " bouwers terug");
        // Na het winterstempel wordt de lootjesplaatsing neergezet.
        GuhwinterPlein.naStempel((level, welke) ->
                welke.equals(GuhwinterPlein.WINTER) ? LootjesPlaatsing.plaats(level) : null);

        // Het lootjesdoel: alleen opslaan voor wie mag tekenen.
        Doel.LOOTJE.magOpslaan((speler, bestaande) ->
                Lootjes.magTekenen(speler.level().getServer(), speler.getUUID()));
        Doel.LOOTJE.opOpslaan(Lootjes::tekeningOpgeslagen);

        // Only server-side players are forwarded; on the client the entity is not a ServerPlayer.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> {
            if (e.getEntity() instanceof ServerPlayer speler) Lootjes.opLogin(speler);
        });
        // Bouwen handles the logout event before Lootjes drops what it keeps for that player's
        // UUID.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, e -> {
            Bouwen.opUitloggen(e);
            Lootjes.uitgelogd(e.getEntity().getUUID());
        });

        // Bij het stoppen gaan alle bouwers terug.
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class,
                e -> Bouwen.iedereenTerug(e.getServer()));
        // Na de stop: alles in het geheugen vergeten.
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, e -> {
            // The static state in these three classes would otherwise carry over into the next
            // server started in the same process.
            Lootjes.vergeetAlles();
            Bouwen.vergeet();
            Bouwvelden.vergeet();
        });

        // -- de bouwmodus --
        NeoForge.EVENT_BUS.addListener(Bouwen::opReis);
        // With a method reference, NeoForge infers the event type from the method's parameter, so
        // each Bouwen handler must take exactly one event parameter.
        NeoForge.EVENT_BUS.addListener(Bouwen::opDood);
        NeoForge.EVENT_BUS.addListener(Bouwen::opModus);
        NeoForge.EVENT_BUS.addListener(Bouwen::opGooien);

        NeoForge.EVENT_BUS.addListener(Bouwen::opEntiteit);
        NeoForge.EVENT_BUS.addListener(Bouwen::opPlaats);
        NeoForge.EVENT_BUS.addListener(Bouwen::opKlikBlok);
        NeoForge.EVENT_BUS.addListener(Bouwen::opKlikItem);
        NeoForge.EVENT_BUS.addListener(Bouwen::opEntiteitKlik);
        NeoForge.EVENT_BUS.addListener(Bouwen::opEntiteitKlikPrecies);
        NeoForge.EVENT_BUS.addListener(Bouwen::opSlaan);

        // -- surprises en het bouwbord --
        NeoForge.EVENT_BUS.addListener(
                net.neoforged.bus.api.EventPriority.HIGH, SurprisePlaatsen::opKlik);
        // Same HIGH priority as SurprisePlaatsen::opKlik, registered after it; within one priority
        // the bus calls listeners in registration order, and both run before normal-priority
        // listeners.
        NeoForge.EVENT_BUS.addListener(
                net.neoforged.bus.api.EventPriority.HIGH, LootjesFeature::opBordKlik);
        NeoForge.EVENT_BUS.addListener(SurprisePlaatsen::opBreek);

        // -- de klok --
        TikWacht.post("GuhwinterLootjes", e -> {
            var server = e.getServer();
            // Bouwen ticks before Lootjes on every server tick.
            Bouwen.tick(server);
            Lootjes.tick(server);
            // Eens per 200 ticks: controleer de plaatsing in de Guhmension.
            if (server.getTickCount() % 200 == 37 && Guhwinter.bezig(server)) {
                // Reached when the tick count is 37, 237, 437 and so on, and only while
                // Guhwinter.bezig holds; getLevel gives null when the dimension does not exist,
                // and then the check is skipped.
                var level = server.getLevel(GuhwinterZone.DIMENSIE);
                if (level != null) LootjesPlaatsing.controleer(level);
            }
        });
        // A lambda rather than a ready tree, so a fresh builder is made whenever GuhwinterCommando
        // asks for it.
        GuhwinterCommando.voegToe(ctx -> commandos());
    }

    public static void payloads(net.neoforged.neoforge.network.registration.PayloadRegistrar registrar) {
        LootjesPayloads.register(registrar);
    }

    /**
     * Adds the four items to a creative tab in this order.
     */
    public static void creative(java.util.function.Consumer<ItemStack> output) {
        output.accept(new ItemStack(GROTE_BOEK_ITEM.get()));
        output.accept(new ItemStack(BOUWBORD_ITEM.get()));
        output.accept(new ItemStack(SURPRISE_ITEM.get()));
        output.accept(new ItemStack(ZAK.get()));
    }

    // ---- het bouwbord -----------------------------------------------------------

    static void opBordKlik(PlayerInteractEvent.RightClickBlock event) {
        var wereld = event.getLevel();
        // Clicks on any other block return before the event is touched, so other listeners see it
        // unchanged.
        if (!wereld.getBlockState(event.getPos()).is(BOUWBORD.get())) return;

        // Cancelled on both sides and for both hands before any other check, so the vanilla sign
        // editor never opens on the bouwbord even when nothing else happens.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The client stops here, after cancelling; only the server goes on.
        if (!(event.getEntity() instanceof ServerPlayer speler)) return;
        // Right click fires once per hand; dropping the off-hand event keeps one click from acting
        // twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        // Null when this sign position does not belong to a known building field; the click then
        // does nothing beyond the cancel.
        var veld = Bouwvelden.vanBord(event.getPos());
        if (veld == null) return;

        var server = speler.level().getServer();
        var data = LootjesData.get(server);
        // Null when no one owns the field, which selects the "info_vrij" message below.
        var eigenaar = data.eigenaarVanVeld(veld.i());

        // De eigenaar mag tekenen zolang het bouwen open is.
        if (speler.getUUID().equals(eigenaar) && Guhwinter.bouwenOpen(server)) {
            Lootjes.teken(speler);
            return;
        }

        // Anders: laat zien van wie het bouwplekje is.
        var uitleg = eigenaar == null
                ? Component.translatable("guhwinter.lootjes.bord.info_vrij", veld.i() + 1)
                : Component.translatable("guhwinter.lootjes.bord.info", veld.i() + 1, data.naam(eigenaar));
        // Field indexes are 0-based and shown 1-based, so field i() = 0 appears as 1.
        speler.sendOverlayMessage(uitleg.withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    // ---- commando's -------------------------------------------------------------

    /** Stuurt een statusregel terug. */
    private static int zeg(CommandSourceStack bron, String tekst) {
        // The false flag keeps the message from being broadcast to other operators.
        bron.sendSuccess(() -> Component.literal("[winter lootjes] " + tekst)
                .withStyle(ChatFormatting.AQUA), false);
        // Always 1, so refusals such as "het boek is vol" still count as a successful command.
        return 1;
    }

    /** Voert een actie uit op de speler die het commando geeft. */
    private static int speler(CommandContext<CommandSourceStack> c, SpelerActie a)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // getPlayerOrException throws CommandSyntaxException when the source is not a player, e.g.
        // the console, and Brigadier reports it as a command error.
        a.doe(c.getSource().getPlayerOrException());
        return 1;
    }

    /**
     * Lets Lootjes methods that take a ServerPlayer be passed as method references to speler().
     */
    @FunctionalInterface
    private interface SpelerActie {
        void doe(ServerPlayer speler);
    }

    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> commandos() {
        // The four player subcommands are built with Commands.literal, and all others through
        // GuhwinterCommando.dev.
        var l = Commands.literal("lootjes");

        // -- voor spelers --
        l.then(Commands.literal("boek").executes(c -> speler(c, Lootjes::openBoek)));
        l.then(Commands.literal("inschrijven").executes(c -> speler(c, Lootjes::inschrijven)));
        l.then(Commands.literal("uitschrijven").executes(c -> speler(c, Lootjes::uitschrijven)));
        l.then(Commands.literal("teken").executes(c -> speler(c, Lootjes::teken)));

        // -- dev --
        l.then(GuhwinterCommando.dev("lijst").executes(c ->
                lijst(c.getSource())));
        l.then(GuhwinterCommando.dev("nep").then(Commands.argument("naam", StringArgumentType.word())
                .executes(c -> {
                    String naam = StringArgumentType.getString(c, "naam");
                    var data = LootjesData.get(c.getSource().getServer());
                    // The capacity of eight is checked before the duplicate check, so a full book
                    // answers "vol" even for a name already in it.
                    if (data.ingeschreven.size() >= 8) {
                        return zeg(c.getSource(), "het boek is vol (8)");
                    }
                    // Een vaste UUID uit de naam: dezelfde nep-naam geeft steeds dezelfde id.
                    var id = java.util.UUID.nameUUIDFromBytes(
                            ("guhwinter_nep:" + naam).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    // The derived id makes a repeated name land here instead of adding a second
                    // entry.
                    if (data.isIngeschreven(id)) {
                        return zeg(c.getSource(), naam + " staat er al in");
                    }
                    // The list is edited directly, so the change is flagged with setDirty on the
                    // next line; the true marks the entry as a fake name.
                    data.ingeschreven.add(new LootjesData.Deelnemer(id, naam, true));
                    data.setDirty();
                    return zeg(c.getSource(), "nep-naam " + naam + " ingeschreven ("
                            + data.ingeschreven.size() + "/8)");
                })));
        // Jezelf inschrijven, ook buiten de inschrijftijd.
        l.then(GuhwinterCommando.dev("erbij").executes(c -> {
            // If the player is already registered or the list holds eight, nothing changes, but
            // the reply still shows the current count.
            var speler = c.getSource().getPlayerOrException();
            var data = LootjesData.get(c.getSource().getServer());
            if (!data.isIngeschreven(speler.getUUID())
                    && data.ingeschreven.size() < 8) {
                data.ingeschreven.add(new LootjesData.Deelnemer(
                        speler.getUUID(), speler.getGameProfile().name(), false));
                data.setDirty();
            }
            return zeg(c.getSource(),
                    "ingeschreven (ook buiten de tijd): " + data.ingeschreven.size()
                            + "/8");
        }));
        // These three run the moment actions at once, whatever the date.
        l.then(GuhwinterCommando.dev("trek").executes(c ->
                zeg(c.getSource(), Lootjes.trek(c.getSource().getServer()))));
        l.then(GuhwinterCommando.dev("vang").executes(c ->
                zeg(c.getSource(), Lootjes.vang(c.getSource().getServer()))));
        l.then(GuhwinterCommando.dev("bezorg").executes(c ->
                zeg(c.getSource(), Lootjes.bezorg(c.getSource().getServer()))));

        // Wist de lootjesdata en laat nog komende momenten weer vuren.
        l.then(GuhwinterCommando.dev("reset").executes(c ->
                zeg(c.getSource(), reset(c.getSource().getServer()))));

        // Zet de lootjesplaatsing in de Guhmension neer.
        l.then(GuhwinterCommando.dev("plaats").executes(c -> {
            var level = c.getSource().getServer().getLevel(GuhwinterZone.DIMENSIE);
            // Without the winter dimension nothing is placed and only a message is returned.
            return zeg(c.getSource(), level == null
                    ? "geen Guhmension"
                    : LootjesPlaatsing.plaats(level));
        }));
        // Een test-surprise van een bouwplekje in je tas.
        l.then(GuhwinterCommando.dev("surprise")
                .then(Commands.argument("veld", IntegerArgumentType.integer(1, 8))
                        .executes(c -> {
                            ServerPlayer speler = c.getSource().getPlayerOrException();
                            // The argument is limited to 1..8 and turned into a 0-based index, so
                            // /lootjes surprise 3 asks for field 2; null means that field does not
                            // exist.
                            var kist = Lootjes.testSurprise(c.getSource().getServer(),
                                    IntegerArgumentType.getInteger(c, "veld") - 1,
                                    speler.getGameProfile().name());
                            if (kist == null) {
                                return zeg(c.getSource(), "dat bouwplekje is er niet (ankers?)");
                            }
                            speler.getInventory().add(kist);
                            return zeg(c.getSource(), "Surprise van bouwplekje "
                                    + IntegerArgumentType.getInteger(c, "veld") + " in je tas");
                        })));

        // Een kopie van de eigen Zak van Sinterklaas.
        l.then(GuhwinterCommando.dev("zak").executes(c -> {
            ServerPlayer speler = c.getSource().getPlayerOrException();
            // Null when no registrant holds this player's lootje, which needs a draw that included
            // the player.
            var zak = Lootjes.maakZak(c.getSource().getServer(), speler.getUUID());
            if (zak == null) {
                return zeg(c.getSource(), "niemand heeft jouw lootje (trek eerst, met jezelf erin)");
            }
            speler.getInventory().add(zak);
            return zeg(c.getSource(), "een kopie van jouw Zak van Sinterklaas in je tas");
        }));

        // Teleporteert naar de uitgang van een bouwplekje.
        l.then(GuhwinterCommando.dev("veld")
                .then(Commands.argument("veld", IntegerArgumentType.integer(1, 8))
                        .executes(c -> {
                            ServerPlayer speler = c.getSource().getPlayerOrException();
                            // Same 1..8 to 0-based conversion as the surprise command; both the
                            // field and the dimension must exist.
                            var veld = Bouwvelden.veld(IntegerArgumentType.getInteger(c, "veld") - 1);
                            var level = c.getSource().getServer().getLevel(GuhwinterZone.DIMENSIE);
                            if (veld == null || level == null) {
                                return zeg(c.getSource(), "dat bouwplekje is er niet (ankers?)");
                            }
                            // An empty relative set makes the coordinates absolute; pitch is reset
                            // to 0 and yaw comes from the field's exit.
                            speler.teleportTo(level, veld.uitgang().x, veld.uitgang().y, veld.uitgang().z,
                                    Set.of(), veld.uitgangYaw(), 0f, true);
                            // Returns 1 without a status message.
                            return 1;
                        })));
        return l;
    }

    /** De lijst: wie, wat, wie wacht op zijn zak. */
    private static int lijst(CommandSourceStack bron) {
        MinecraftServer server = bron.getServer();
        var data = LootjesData.get(server);
        // One summary line with phase, open or closed registration and building, and the draw,
        // catch and delivery values from the saved data.
        zeg(bron, "fase " + Guhwinter.fase(server)
                + ", inschrijven " + (Guhwinter.inschrijvenOpen(server) ? "open" : "dicht")
                + ", bouwen " + (Guhwinter.bouwenOpen(server) ? "open" : "dicht")
                + "; getrokken " + data.getrokken + (data.mislukt ? " (mislukt)" : "")
                + ", gevangen " + data.gevangen + ", bezorgd " + data.bezorgd);
        zeg(bron, "ingeschreven " + data.ingeschreven.size() + "/8:");
        // One line per registrant, each extra part shown only when it applies.
        for (var x : data.ingeschreven) {
            var veldhouder = data.lootjeVan(x.id());
            // The field index is stored 0-based and printed with one added.
            int veld = data.veldVan(x.id());
            var regel = "  " + x.naam()
                    + (x.nep() ? " (nep)" : "")
                    + (veldhouder == null ? "" : " -> " + data.naam(veldhouder) + ", bouwplekje " + (veld + 1))
                    + (data.tekening.containsKey(x.id()) ? ", tekening" : "")
                    + (data.cadeau.containsKey(x.id()) ? ", cadeau " + Inhoud.aantal(data.cadeau.get(x.id())) + " blokjes" : "")
                    + (data.teBezorgen.contains(x.id()) ? ", zak WACHT" : "")
                    + (data.klaar.contains(x.id()) ? ", klaar" : "")
                    + ", status " + Lootjes.status(server, x.id());
            zeg(bron, regel);
        }
        // Counts online players for whom Bouwkist.bouwt is true.
        long bouwers = server.getPlayerList().getPlayers().stream()
                .filter(Bouwkist::bouwt).count();
        zeg(bron, "nu aan het bouwen: " + bouwers + "; reservekopieën van tassen: " + data.kist.size());
        return 1;
    }

    private static String reset(MinecraftServer server) {
        // Eerst iedereen terug die nu bouwt, dan de data wissen.
        int terug = Bouwen.iedereenTerug(server);
        // Builders are sent back first, while the data that knows where they came from still
        // exists, then the data is wiped.
        LootjesData.get(server).wis();
        // Alleen de momenten die nog moeten komen worden vergeten.
        ZonedDateTime nu = Guhwinter.nu(server);
        int vergeten = 0;
        for (String id : new String[]{TREKKING, BOUWEN_DICHT, PAKJESAVOND}) {
            // The lookup key is the id part before the colon, e.g. "pakjesavond".
            ZonedDateTime t = Guhwinter.MOMENTEN.get(id.substring(0, id.indexOf(':')));
            // A moment with no time, or one not after now, is skipped; only a successful
            // vergeetMoment adds to the count, so with one moment still ahead and forgotten the
            // message reads 1.
            if (t != null && t.isAfter(nu) && Guhwinter.vergeetMoment(server, id)) vergeten++;
        }
        // De borden opnieuw beschrijven.
        var level = server.getLevel(GuhwinterZone.DIMENSIE);
        // The field signs are written again after the wipe; skipped when the dimension is missing.
        if (level != null) LootjesPlaatsing.schrijfBorden(level);
        return "gewist; " + terug + " bouwers terug; " + vergeten
                + " momenten kunnen weer vuren (zet eerst /guhs winter datum terug"
                + " om een gepasseerd moment opnieuw te laten vuren)";
    }
}
