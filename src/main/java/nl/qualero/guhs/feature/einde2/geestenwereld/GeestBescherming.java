package nl.qualero.guhs.feature.einde2.geestenwereld;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.Protected;

/**
 * The Geestenwereld as a protected zone: players that are not in creative
 * cannot break or place blocks there, nor use buckets, block items or bone
 * meal. Explosions and mob griefing leave its blocks standing, and natural
 * monster spawns are cancelled in its dimension.
 */
public final class GeestBescherming {

    private GeestBescherming() {
    }

    /**
     * Listeners go on the NeoForge game bus. Geestenwereld::in is also handed to Protected, so
     * other features can test the same zone.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener(GeestBescherming::opBreken);
        NeoForge.EVENT_BUS.addListener(GeestBescherming::opPlaatsen);
        NeoForge.EVENT_BUS.addListener(GeestBescherming::opBlokKlik);
        NeoForge.EVENT_BUS.addListener(GeestBescherming::opItemKlik);
        NeoForge.EVENT_BUS.addListener(GeestBescherming::opExplosie);
        NeoForge.EVENT_BUS.addListener(GeestBescherming::opGrief);
        NeoForge.EVENT_BUS.addListener(GeestBescherming::opSchade);
        NeoForge.EVENT_BUS.addListener(GeestBescherming::opSpawn);
        NeoForge.EVENT_BUS.addListener(GeestBescherming::opTick);

        Protected.add(Geestenwereld::in);
    }

    /** Whether this player is kept from changing that block; tells them why unless {@code stil}. */
    public static boolean nee(Player player, BlockPos pos, boolean stil) {
        // Creative (instabuild) players are never held back. Outside the zone the answer is always
        // false, and no message is sent.
        if (player.getAbilities().instabuild || !Geestenwereld.in(player.level(), pos)) {
            return false;
        }
        // Callers that check several blocks pass stil for all but one, so the bar gets at most one
        // message per action.
        if (!stil) {
            player.sendOverlayMessage(Component.translatable("gui.guhs.einde2_geestenwereld.beschermd")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        return true;
    }

    /** Breaking: the block stays, the bar is told why. */
    private static void opBreken(BreakBlockEvent event) {
        if (nee(event.getPlayer(), event.getPos(), false)) {
            event.setCanceled(true);
        }
    }

    /** Placing blocks, by players or by other entities. */
    private static void opPlaatsen(BlockEvent.EntityPlaceEvent event) {
        Entity entity = event.getEntity();
        // Only players get the message. Any other entity is refused in the zone without one. A
        // null entity is never refused.
        boolean nee = entity instanceof Player player
                ? nee(player, event.getPos(), false)
                : entity != null && Geestenwereld.in(entity.level(), event.getPos());
        if (nee) {
            event.setCanceled(true);
        }
    }

    /** Using block items, buckets or bone meal on a block. */
    private static void opBlokKlik(PlayerInteractEvent.RightClickBlock event) {
        ItemStack stack = event.getItemStack();
        // Only the server side decides, so the message is sent once. An empty hand is never
        // blocked here.
        if (event.getLevel().isClientSide() || stack.isEmpty()) {
            return;
        }
        if (!(stack.getItem() instanceof BlockItem)
                && !(stack.getItem() instanceof BucketItem)
                && !stack.is(Items.BONE_MEAL)) {
            return;
        }
        // A missing face falls back to UP, so the block above the clicked one is the one checked.
        Direction richting = event.getFace() == null ? Direction.UP : event.getFace();
        // The clicked block is checked silently; the message comes for the block in front of it.
        if (nee(event.getEntity(), event.getPos(), true)
                || nee(event.getEntity(), event.getPos().relative(richting), false)) {
            // Only the item use is denied. The clicked block's own interaction is left to the
            // event's default.
            event.setUseItem(TriState.FALSE);
        }
    }

    /** Using a bucket in the air. */
    private static void opItemKlik(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        // There is no hit block, so the player's own block position stands for where the bucket
        // would act.
        if (event.getItemStack().getItem() instanceof BucketItem
                && nee(event.getEntity(), event.getEntity().blockPosition(), false)) {
            event.setCanceled(true);
        }
    }

    /** Explosions leave the blocks of the Geestenwereld standing. */
    private static void opExplosie(ExplosionEvent.Detonate event) {
        // Only the block list is trimmed. Entities caught in the blast are still affected.
        if (event.getLevel() instanceof ServerLevel level) {
            event.getAffectedBlocks().removeIf(pos -> Geestenwereld.in(level, pos));
        }
    }

    /** A mob may frighten but not pull blocks down. */
    private static void opGrief(EntityMobGriefingEvent event) {
        // Players are left out: only non-player mobs lose griefing in the zone.
        if (event.getEntity() != null
                && !(event.getEntity() instanceof Player)
                && Geestenwereld.in(event.getEntity())) {
            event.setCanGrief(false);
        }
    }

    /** No damage where the Geestenwereld says it does not hurt. */
    private static void opSchade(LivingIncomingDamageEvent event) {
        if (Geestenwereld.doetGeenPijn(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
        }
    }

    /** No natural, chunk generation, patrol or reinforcement monsters in the dimension. */
    private static void opSpawn(FinalizeSpawnEvent event) {
        EntitySpawnReason reden = event.getSpawnType();
        if (!(event.getEntity() instanceof Enemy)
                || event.getLevel().getLevel().dimension() != Geestenwereld.DIM) {
            return;
        }
        // Other reasons, such as spawners, spawn eggs or commands, still spawn monsters here.
        // Non-Enemy entities are never cancelled.
        if (reden == EntitySpawnReason.NATURAL
                || reden == EntitySpawnReason.CHUNK_GENERATION
                || reden == EntitySpawnReason.PATROL
                || reden == EntitySpawnReason.REINFORCEMENT) {
            event.setSpawnCancelled(true);
        }
    }

    /** Lets the Geestenwereld check every server player each tick. */
    private static void opTick(PlayerTickEvent.Post event) {
        // Client-side player ticks are skipped.
        if (event.getEntity() instanceof ServerPlayer p) {
            Geestenwereld.vangOp(p);
        }
    }
}
