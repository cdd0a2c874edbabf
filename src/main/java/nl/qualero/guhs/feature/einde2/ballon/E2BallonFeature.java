/*
 * Registers the vredesballon block and its item, plus the entity type that serves as the balloon
 * actor in the cutscene. At mod setup it also wires the cutscene, a title, a layer filler and the
 * game event listeners. register() must be called with the mod event bus, and it touches
 * Vredesballon and BallonScene so that their static setup runs then. Periodic per-player work for
 * the board and layers is driven from a staggered player tick. Respawn and logout call the
 * per-player forget hooks of BallonBord, BallonLagen and, on respawn, Vredesballon.
 */
package nl.qualero.guhs.feature.einde2.ballon;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.trap5.WerktuigguhRol;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.guhpad.GroteVerhalen;
import nl.qualero.guhs.feature.kaasmijn.LoreItem;
import nl.qualero.guhs.feature.titels.Titels;

/**
 * De vredesballon: het blok met item, de ballon-acteur voor de cutscene ([BallonScene]), de titel en de
 * luisteraars voor het bord en de lagen.
 */
public final class E2BallonFeature {
    // ── het beeldje ──
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES
            = DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    /**
     * Hardness is 1.0 and blast resistance 3.0. noOcclusion keeps neighbouring faces rendered
     * around the non-full model, and PushReaction.DESTROY makes a piston break the block instead
     * of moving it.
     */
    public static final DeferredBlock<BeeldjeBlock> VREDESBALLON = BLOCKS.registerBlock("vredesballon", BeeldjeBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE)
                    .strength(1.0f, 3.0f).sound(SoundType.WOOL).noOcclusion().pushReaction(PushReaction.DESTROY));

    /**
     * The block is fetched inside the factory, at item registration time, when the block holder
     * already resolves rather than at class load.
     */
    public static final DeferredItem<LoreItem.Block> VREDESBALLON_ITEM = ITEMS.registerItem("vredesballon",
            props -> new LoreItem.Block(VREDESBALLON.get(), props),
            () -> new Item.Properties().rarity(Rarity.RARE));

    // ── de ballon zelf (de cutscene-acteur) ──
    public static final DeferredHolder<EntityType<?>, EntityType<BallonActeur>> VREDESBALLON_ACTEUR
            = ENTITY_TYPES.register("einde2_trap5_ballon_vredesballon", () -> EntityType.Builder
                    .of(BallonActeur::new, MobCategory.MISC)
                    .sized(7.0f, 3.0f).eyeHeight(1.5f).fireImmune().clientTrackingRange(16)
                    .build(ResourceKey.create(
                            Registries.ENTITY_TYPE, Guhs.id("einde2_trap5_ballon_vredesballon"))));

    /** Registreert de registers, de cutscene, de titel en de luisteraars. */
    public static void register(IEventBus modBus) {
        // The three deferred registers must be attached to the mod bus before the registry events
        // fire, or their holders never resolve.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITY_TYPES.register(modBus);
        // Reading LIJN initialises Vredesballon now, and the returned id is discarded.
        Vredesballon.LIJN.id();
        // This forces BallonScene's static initialisation, which builds and registers the
        // VREDESBALLON cutscene.
        BallonScene.laad();
        GroteVerhalen.zetLijn("vredesballon", GroteVerhalen.Wereld.GUHEINDE);

        // The title becomes available to a player once the vredesballon story line reports them as
        // done.
        Titels.registreer(new Titels.Titel("vredesbrenger", "gui.guhs.titel.vredesbrenger",
                ChatFormatting.GOLD, "guhs:vredesballon", p -> Vredesballon.LIJN.klaar(p)));

        Schijn.registreer(BallonLagen::vul);
        Vredesballon.luister();

        // na het eindfeest wijst de werktuigguh naar het bord
        WerktuigguhRol.NA_KLAAR.add((npc, p) -> Vredesballon.wijsNaarBord(p));

        // HIGH priority plus receiveCanceled=true means this handler also sees right-clicks that
        // another listener has already cancelled.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, true,
                PlayerInteractEvent.RightClickBlock.class, BallonBord::opKlik);
        NeoForge.EVENT_BUS.addListener(BallonBord::opJoin);
        // The explicit parameter type on each lambda is how addListener knows which event class to
        // subscribe to.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> opSpelerTick(e));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> {
            // Only server-side players are handled, so client player entities are ignored.
            if (e.getEntity() instanceof ServerPlayer p) {
                BallonBord.vergeet(p);
                BallonLagen.vergeet(p);
                Vredesballon.vergeet(p.getUUID());
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                // On logout the board uses weg instead of vergeet, and Vredesballon is not told.
                BallonBord.weg(p);
                BallonLagen.vergeet(p);
            }
        });
        NeoForge.EVENT_BUS.addListener(BallonCommando::register);
    }

    /** Werkt het bord en de lagen bij, gespreid over spelers; buiten Guheinde worden de lagen vergeten. */
    private static void opSpelerTick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Adding the entity id staggers players across ticks. For example, tickCount 100 with id 7
        // gives t = 107, and 107 % 20 == 7, so that player's board updates on this tick.
        int t = p.tickCount + p.getId();
        if (!GuheindeFeature.isGuheinde(p.level())) {
            // Outside Guheinde the layers are dropped once every 100 ticks (5 s), and the board
            // and layers are not updated.
            if (t % 100 == 3) BallonLagen.vergeet(p);
            return;
        }
        // 1×/s
        if (t % 20 == 7) BallonBord.tick(p);
        // Layers update twice a second on a different phase (3) from the board (7), so the two
        // never run in the same tick for one player.
        if (t % 10 == 3) BallonLagen.tick(p);
    }

    /** Geen eigen berichten. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** Het beeldje in de creatieve tab. */
    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(VREDESBALLON_ITEM.get()));
    }

    private E2BallonFeature() {
    }
}
