/*
 * Registers the weather feature's content in the "guhs" namespace: the Weer vadser block with its
 * item and block entity type, three levels of cloud antennas, one weather jar per unlockable
 * weertje, and five particle types. Static initialisers fill the deferred registers in field
 * order, and each item factory looks up its block only when the registry creates the item.
 * register(modBus) attaches the registers to the mod bus. It also hooks the vadskracht capability,
 * a per-tick update of zones and effects, a zone sync on login and respawn, and the weather
 * commands.
 */
package nl.qualero.guhs.feature.weer;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;
import nl.qualero.guhs.world.TikWacht;

/**
 * Het weerfeature: de Weer vadser, wolkenantennes, weerpotjes en weerdeeltjes.
 */
public final class WeerFeature {
    /**
     * Only static members, so it is never instantiated.
     */
    private WeerFeature() {}

    public static final DeferredRegister.Blocks BLOCKS =
        DeferredRegister.createBlocks("guhs");

    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("guhs");

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

    /**
     * Holds the five weather particle types created through dedeeltje.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
        DeferredRegister.create(Registries.PARTICLE_TYPE, "guhs");

    /** Kracht die de Weer vadser vraagt. */
    public static final int KRACHT = 20;

    /** Kracht per niveau. */
    public static final int[] KRACHTEN = {20, 30, 45, 70};

    /** De droombron van elk weertje. */
    public static final Map<Weertje, String> DROOMBRONNEN = Map.of(
        Weertje.PLUISJES, "Slaapliedjesheuvels (het liedje van Snoes)",
        Weertje.BELLEN, "Wolkenbadje (Snoes' eerste bubbelbad)",
        Weertje.STERREN, "Sterrenkussenveld (de vallende ster gevangen)",
        Weertje.KNUSMIST, "Maanmolentje (droomzand gemalen)",
        Weertje.HARTJES, "Herinneringseiland (de Guh-familiedag)",
        Weertje.REGENBOOG, "Snoes-finale",
        Weertje.KNABBEL, "Droomplein-fontein");

    /** De Weer vadser: een blok waarop je een weertje zet. */
    public static final DeferredBlock<WeerVadserBlock> WEER_VADSER = BLOCKS.registerBlock(
        "weer_vadser",
        WeerVadserBlock::new,
        () -> BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).mapColor(MapColor.COLOR_PINK)
            .strength(3f, 6f));

    public static final DeferredItem<BlockItem> WEER_VADSER_ITEM = ITEMS.registerItem(
        "weer_vadser",
        props -> new BlockItem(WEER_VADSER.get(), props) {
            @Override
            public void appendHoverText(
                ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                Consumer<Component> tooltip, TooltipFlag flag) {
                tooltip.accept(Component.translatable("block.guhs.weer_vadser.lore")
                    .withStyle(ChatFormatting.GRAY));
                tooltip.accept(Component.translatable("block.guhs.weer_vadser.lore.kracht", KRACHT)
                    .withStyle(ChatFormatting.DARK_PURPLE));
                // Shows the radius at level 0 and at level 3, the two ends of the range that
                // WeerZones.straal is asked for here.
                tooltip.accept(Component.translatable("block.guhs.weer_vadser.lore.straal",
                    WeerZones.straal(0), WeerZones.straal(3))
                    .withStyle(ChatFormatting.DARK_AQUA));
            }
        },
        () -> new Item.Properties().useBlockDescriptionPrefix());

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WeerVadserBlockEntity>>
        WEER_VADSER_BE = BLOCK_ENTITIES.register(
            "weer_vadser",
            () -> new BlockEntityType<>(
                WeerVadserBlockEntity::new, WEER_VADSER.get()));

    /**
     * Wolkenantennes, niveau 1 tot en met 3; het niveau bepaalt straal en kracht
     * (zie {@link #antenneNiveau}).
     */
    public static final List<DeferredBlock<WolkenantenneBlock>> ANTENNES = new java.util.ArrayList<>();

    /**
     * Kept parallel to ANTENNES: index i holds the item for level i + 1.
     */
    public static final List<DeferredItem<BlockItem>> ANTENNE_ITEMS = new java.util.ArrayList<>();

    static {
        // Each pass registers block and item "wolkenantenne_1", "_2" and "_3".
        for (int i = 1; i <= 3; i++) {
            // The lambdas below need an effectively final copy, because i keeps changing after
            // they are created.
            final int niveau = i;
            var blok = BLOCKS.registerBlock(
                "wolkenantenne_" + niveau,
                props -> new WolkenantenneBlock(niveau, props),
                () -> BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BARS)
                    .mapColor(MapColor.SNOW).strength(2f, 6f).noOcclusion());
            ANTENNES.add(blok);
            // blok.get() is deferred into the item factory, so the block is read only after block
            // registration.
            ANTENNE_ITEMS.add(ITEMS.registerItem(
                "wolkenantenne_" + niveau,
                props -> new BlockItem(blok.get(), props) {
                    @Override
                    public void appendHoverText(
                        ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                        Consumer<Component> tooltip, TooltipFlag flag) {
                        // With niveau 1 to 3, this reads 30, 45 or 70 from KRACHTEN.
                        tooltip.accept(Component.translatable("block.guhs.wolkenantenne.lore",
                            WeerZones.straal(niveau), KRACHTEN[niveau])
                            .withStyle(ChatFormatting.GRAY));
                        tooltip.accept(Component.translatable("block.guhs.wolkenantenne.lore.hoe")
                            .withStyle(ChatFormatting.DARK_AQUA));
                    }
                },
                () -> new Item.Properties().useBlockDescriptionPrefix()));
        }
    }

    /** Het niveau van een antenneblok; 0 voor een ander blok. */
    public static int antenneNiveau(BlockState state) {
        // Reads the level stored on the block instance, so all states of one antenna block give
        // the same level.
        return state.getBlock() instanceof WolkenantenneBlock antenne ? antenne.niveau : 0;
    }

    /** Weerpotjes, een per ontgrendelbaar weertje. */
    public static final Map<Weertje, DeferredItem<WeerPotjeItem>> POTJES = new EnumMap<>(Weertje.class);

    static {
        for (Weertje w : Weertje.values()) {
            // Weertjes that cannot be unlocked get no jar, so POTJES has no key for them.
            if (w.ontgrendelbaar()) {
                // Ids follow "weerpotje_" plus the weertje's id, for example "weerpotje_" +
                // PLUISJES.id().
                POTJES.put(w, ITEMS.registerItem(
                    "weerpotje_" + w.id(),
                    props -> new WeerPotjeItem(w, props),
                    () -> new Item.Properties().stacksTo(16)));
            }
        }
    }

    /** Deeltjes voor het weer. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PLUISJE = deeltje("weer_pluisje");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> ZEEPBEL = deeltje("weer_zeepbel");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> HARTJE = deeltje("weer_hartje");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BLOESEM = deeltje("weer_bloesem");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> STER = deeltje("weer_ster");

    private static DeferredHolder<ParticleType<?>, SimpleParticleType> deeltje(String id) {
        // The true argument is SimpleParticleType's override-limiter flag.
        return PARTICLES.register(id, () -> new SimpleParticleType(true));
    }

    /** De item voor een weertje; lucht als het geen potje heeft. */
    public static Item potje(Weertje w) {
        // A weertje without a jar gives null here and Items.AIR below, so a stack built from it is
        // empty.
        var h = POTJES.get(w);
        return h == null ? Items.AIR : h.get();
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        // Items are registered after blocks, which the item factories rely on through
        // WEER_VADSER.get() and blok.get().
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        PARTICLES.register(modBus);
        // Attaches the vadskracht capability to the Weer vadser block entity type, so the block
        // can receive kracht.
        modBus.addListener((RegisterCapabilitiesEvent e) ->
            VadskrachtFeature.knoopCapability(e, WEER_VADSER_BE.get()));
        // Hands tick to TikWacht under the label "WeerFeature.tick"; tick takes the post-phase
        // server tick event.
        TikWacht.post("WeerFeature.tick", WeerFeature::tick);

        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // Only server-side players are sent the zones, once on login and again on respawn,
            // through WeerZones.stuur.
            if (e.getEntity() instanceof ServerPlayer sp) WeerZones.stuur(sp);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp) WeerZones.stuur(sp);
        });

        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> WeerCommando.register(e));
    }

    private static void tick(ServerTickEvent.Post event) {
        // Runs for every loaded level. Zones update before effects, so effects see the zones of
        // the same tick.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            WeerZones.tick(level);
            WeerEffecten.tick(level);
        }
    }

    public static void payloads(PayloadRegistrar registrar) {
        // Delegates payload registration for the weather packets to WeerPayloads.
        WeerPayloads.register(registrar);
    }

    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(WEER_VADSER_ITEM.get()));
        // Antennas are listed in level order, 1 to 3, from the ArrayList.
        for (var antenne : ANTENNE_ITEMS) {
            output.accept(new ItemStack(antenne.get()));
        }
        // EnumMap iterates in enum declaration order, so the jars follow the order of Weertje.
        for (var potje : POTJES.values()) {
            output.accept(new ItemStack(potje.get()));
        }
    }
}
