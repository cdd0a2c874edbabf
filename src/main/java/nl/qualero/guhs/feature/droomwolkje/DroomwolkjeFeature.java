/*
 * Adds personal cloud plots ("wolkjes") to the dream dimension. It registers the mailbox block and
 * item, and points the DroomRegels hooks at Wolkjes. It also subscribes tick and interaction
 * listeners: a server tick places the mailbox and returns fallen mobs, and a player tick floats
 * players off the steiger. A right-click handler blocks strangers from block entities on someone
 * else's wolkje. The listeners share the per-level Wolkjes.Stand, which holds the mailbox position
 * and the wolkje records, and they only take effect once register has run with the mod event bus.
 */
package nl.qualero.guhs.feature.droomwolkje;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.dromen.DromenFeature;
import nl.qualero.guhs.feature.dromen.DroomEilanden;
import nl.qualero.guhs.feature.dromen.DroomRegels;
import nl.qualero.guhs.feature.dromen.DroomReis;
import nl.qualero.guhs.world.TikWacht;

/** Eigen wolkjes in de droomwereld: bouwrechten, brievenbus en droomgasten. */
public final class DroomwolkjeFeature {

    /**
     * Both registers use the "guhs" namespace and do nothing until register attaches them to the
     * mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    public static final DeferredBlock<WolkjeBusBlock> BUS = BLOCKS.registerBlock(
            "droombrievenbus_wolkje", WolkjeBusBlock::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).mapColor(MapColor.SNOW)
                    .strength(1.0f).sound(SoundType.WOOL).noOcclusion());
    /**
     * BUS.get() is resolved inside the factory, so the block is looked up when the item is built,
     * not when this class loads.
     */
    public static final DeferredItem<net.minecraft.world.item.BlockItem> BUS_ITEM = ITEMS.registerItem(
            "droombrievenbus_wolkje",
            p -> new net.minecraft.world.item.BlockItem(BUS.get(), p) {
                // The tooltip adds exactly one grey, translated lore line under the item name.
                @Override public void appendHoverText(
                        net.minecraft.world.item.ItemStack s, net.minecraft.world.item.Item.TooltipContext c,
                        net.minecraft.world.item.component.TooltipDisplay d, java.util.function.Consumer<net.minecraft.network.chat.Component> l,
                        net.minecraft.world.item.TooltipFlag f) {
                    l.accept(net.minecraft.network.chat.Component.translatable("block.guhs.droombrievenbus_wolkje.lore")
                            .withStyle(net.minecraft.ChatFormatting.GRAY));
                }
            }, () -> new net.minecraft.world.item.Item.Properties().useBlockDescriptionPrefix());

    private DroomwolkjeFeature() {}

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        // DroomRegels vraagt de wolkjesregels hier op.
        DroomRegels.MAG_HIER = Wolkjes::magBouwen;
        DroomRegels.PLEK = Wolkjes::plek;
        DroomRegels.TERUG = Wolkjes::terug;

        // The tick method filters its own timing, so TikWacht calls it on every post-tick.
        TikWacht.post("DroomwolkjeFeature.tick", DroomwolkjeFeature::tick);
        NeoForge.EVENT_BUS.addListener(DroomwolkjeFeature::spelerTick);
        // HIGH priority lets the cancellation happen before normal-priority listeners see the
        // click.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, DroomwolkjeFeature::klikBlok);

        // Droomgasten: een rechtsklik op een gast handelt Droomgasten af; verder gaat de interactie niet.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH,
                (PlayerInteractEvent.EntityInteract e) -> {
                    // Only when klik reports that it handled the click is the event cancelled,
                    // with SUCCESS as the result.
                    if (Droomgasten.klik(e.getTarget(), e.getEntity(), e.getHand())) {
                        e.setCanceled(true);
                        e.setCancellationResult(InteractionResult.SUCCESS);
                    }
                });
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH,
                (PlayerInteractEvent.EntityInteractSpecific e) -> {
                    // The position-specific variant is swallowed for every guest without calling
                    // klik, so klik only runs through EntityInteract.
                    if (Droomgasten.isGast(e.getTarget())) {
                        e.setCanceled(true);
                        e.setCancellationResult(InteractionResult.SUCCESS);
                    }
                });
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> Droomgasten.opJoin(e));
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> Droomgasten.allesWeg(e.getServer()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                // Messages queued while the owner was offline arrive at login; bezorg hands them
                // over once and empties the queue, as the second gametest checks.
                for (Component m : Droomgasten.bezorg(p.level().getServer(), p.getUUID())) {
                    p.sendSystemMessage(m);
                }
            }
        });

        // Het /droomwolkje-commando.
        NeoForge.EVENT_BUS.addListener(DroomwolkjeCommando::register);
    }

    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(BUS_ITEM.get()));
    }

    /** Elke 40 ticks, alleen als er iemand in de droom is: bus, gevallen wezens en gasten. */
    private static void tick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        int t = server.getTickCount();
        // The phase 11 spreads this work off tick 0. For example, 211 % 40 is 11, so tick 211
        // runs; tick 240 does not.
        if (t % 40 != 11) return;
        ServerLevel droom = server.getLevel(DromenFeature.DIM);
        // The method skips when the dimension is missing or empty, so mobs are not moved and
        // guests do not tick while nobody is dreaming.
        if (droom == null || droom.players().isEmpty()) return;

        // A tick t % 200 == 11 also satisfies t % 40 == 11, so this is every fifth run. The
        // guests' condition (600) is every fifteenth run.
        if (t % 200 == 11) zetBus(droom);
        terugOpWolkjes(droom);
        if (t % 600 == 11) Droomgasten.tick(server);
    }

    private static void spelerTick(PlayerTickEvent.Post e) {
        // Each player's own tickCount is used, so the checks are staggered per player, once every
        // 10 ticks.
        if (!(e.getEntity() instanceof ServerPlayer p) || p.tickCount % 10 != 0) return;
        if (!DroomReis.inDroom(p) || !p.onGround()) return;
        // A player without the arrival tag counts as having arrived at game time 0. Otherwise they
        // wait 60 ticks: arriving at 1000, they are skipped at 1050 and can float at 1060.
        if (p.level().getGameTime() - p.getPersistentData().getLongOr(AANGEKOMEN, 0L) < 60) return;
        if (Wolkjes.opSteiger(p)) DroomReis.zweef(p, "plein");
    }

    /** Wie niet mag bouwen op een wolkje, kan daar ook geen blokken met een block entity gebruiken. */
    private static void klikBlok(PlayerInteractEvent.RightClickBlock e) {
        Player p = e.getEntity();
        // Client-side clicks, clicks outside the dream and instabuild (creative) players are left
        // alone.
        if (!(p.level() instanceof ServerLevel level) || !DromenFeature.isDroom(level) || p.getAbilities().instabuild) return;
        Wolkjes.Stand s = Wolkjes.stand(level);
        BlockPos pos = e.getPos();
        // All three conditions must hold: the block lies on a wolkje, the player may not build
        // there, and it has a block entity. Plain blocks are not stopped here.
        if (s.eigenaarVan(pos) != null && !s.mag(p.getUUID(), pos)
                && level.getBlockEntity(pos) != null) {
            e.setCanceled(true);
            if (p instanceof ServerPlayer sp) {
                sp.sendOverlayMessage(Component.translatable("gui.guhs.droomwolkje.niet_van_jou")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
    }

    /** Zet de brievenbus naast de aankomst op het plein, als hij daar nog niet staat. */
    static void zetBus(ServerLevel droom) {
        // A negative result means the plein is not built yet, so there is nowhere to put the
        // mailbox.
        if (DroomEilanden.gebouwd(droom, "plein") < 0) return;
        Wolkjes.Stand s = Wolkjes.stand(droom);
        // Returns early only if the stored position is loaded and still holds the mailbox block;
        // otherwise a new spot is searched for.
        if (s.bus != null && droom.isLoaded(s.bus) && droom.getBlockState(s.bus).is(BUS.get())) return;

        Vec3 aankomst = DroomEilanden.wereld("plein",
                DroomEilanden.opzet("plein").aankomst().plek());
        // containing rounds the arrival point down to the block that holds it.
        BlockPos mik = BlockPos.containing(aankomst);
        if (!droom.isLoaded(mik)) return;

        // Plekken naast de aankomst, van een laag hoger tot een laag lager.
        int[][] plekken = {{2, 0}, {-2, 0}, {2, 1}, {-2, 1}, {2, -1}, {-2, -1}, {3, 0}, {-3, 0},
                {0, 3}, {3, 2}, {-3, 2}, {1, 3}, {-1, 3}};
        for (int[] d : plekken) {
            // Each offset tries one block higher first, then level, then one lower.
            for (int dy = 1; dy >= -1; dy--) {
                BlockPos pos = mik.offset(d[0], dy, d[1]);
                // The spot needs two free blocks, for the mailbox and the space above it, on a
                // floor with a sturdy top face.
                if (droom.isEmptyBlock(pos) && droom.isEmptyBlock(pos.above())
                        && droom.getBlockState(pos.below()).isFaceSturdy(droom, pos.below(), Direction.UP)) {
                    // The mailbox faces the arrival point. At offset (2, 0) the vector is (-2, 0,
                    // 0), so it faces WEST; at (0, 3) it faces NORTH.
                    Direction kijkt = Direction.getApproximateNearest(
                            mik.getX() - pos.getX(), 0, mik.getZ() - pos.getZ());
                    droom.setBlock(pos, Wolkjes.bus(kijkt.getAxis().isHorizontal() ? kijkt : Direction.NORTH), Block.UPDATE_ALL);
                    s.bus = pos;
                    // setDirty marks the stand as changed so the new mailbox position is saved
                    // with the level.
                    s.setDirty();
                    return;
                }
            }
        }
    }

    /** Een wezen (geen speler) dat onder een gebouwd wolkje valt, komt terug op de aankomstplek. */
    static void terugOpWolkjes(ServerLevel droom) {
        Wolkjes.Stand s = Wolkjes.stand(droom);
        for (Wolkjes.Wolkje w : s.wolkjes.values()) {
            if (!w.gebouwd) continue;
            BlockPos m = Wolkjes.midden(w.nummer);
            if (!droom.isLoaded(m)) continue;
            // The box spans from m-24 to m+24 inclusive in x and z, 49 blocks wide, from the
            // world's bottom up to 30 below the centre.
            AABB onder = new AABB(m.getX() - 24, droom.getMinY(), m.getZ() - 24,
                    m.getX() + 25, m.getY() - 30, m.getZ() + 25);
            Vec3 terug = Wolkjes.wereld(w.nummer, Wolkjes.AANKOMST);
            // Players are excluded; only other living entities are moved.
            for (Entity e : droom.getEntities((Entity) null, onder, wezen -> wezen instanceof LivingEntity && !(wezen instanceof Player))) {
                e.teleportTo(terug.x, terug.y, terug.z);
                e.setDeltaMovement(Vec3.ZERO);
                // Clearing the fall distance keeps the returned mob from taking fall damage on
                // arrival.
                e.fallDistance = 0;
            }
        }
    }

    /**
     * This key in the player's persistent data holds the arrival game time that spelerTick reads.
     */
    static final String AANGEKOMEN = "guhs_droomwolkje_aangekomen";

    /** Eigenaar van het wolkje onder de speler, of null. */
    static UUID eigenaarHier(ServerPlayer p) {
        // The block below the feet decides, so standing on a wolkje's top surface counts as being
        // on it. Outside a server level the result is null.
        return p.level() instanceof ServerLevel level
                ? Wolkjes.stand(level).eigenaarVan(p.blockPosition().below()) : null;
    }
}
