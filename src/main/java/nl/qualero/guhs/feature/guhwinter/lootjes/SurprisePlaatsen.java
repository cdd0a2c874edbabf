/*
 * Puts a surprise build from a held item into the world, lets it be picked up again, and guards it
 * on the server. plaats checks the stack, the range and the rotation. It then asks vrij whether
 * every non-air cell of the rotated build may be filled, and only then calls zet. zet writes one
 * core block entity that holds the whole SurpriseData, plus part blocks that store only the core
 * position. kern resolves any cell to its core. pak and haalWeg undo a placement, while opKlik and
 * opBreek are event hooks that send sneak right-clicks to pak and cancel breaking of cells that
 * still have a core.
 */
package nl.qualero.guhs.feature.guhwinter.lootjes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

import nl.qualero.guhs.feature.Protected;
import nl.qualero.guhs.feature.guhwinter.GuhwinterZone;

/**
 * Plaatsen, oppakken en beschermen van surprises in de wereld.
 */


public final class SurprisePlaatsen {

    /**
     * Prefix for every translation key used in the messages of this class.
     */
    private static final String T = "guhwinter.lootjes.surprise.";

    /** Maximale afstand van de ogen tot het midden van de bouw bij plaatsen. */
    static final double BEREIK = 14.0d;

    /**
     * Holds only static methods and is never instantiated.
     */
    private SurprisePlaatsen() {
    }



    /** Zet de surprise uit de gegeven hand gedraaid neer vanaf de oorsprong. */
    public static void plaats(ServerPlayer p, boolean hoofdhand, BlockPos oorsprong, int draai) {
        // The boolean picks the hand. If the stack is not the surprise item or carries no data,
        // the call returns without any message.
        InteractionHand hand = hoofdhand ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        ItemStack stack = p.getItemInHand(hand);
        SurpriseData d = stack.get(LootjesFeature.SURPRISE_DATA.get());
        if (!stack.is(LootjesFeature.SURPRISE_ITEM.get()) || d == null) return;
        if (d.leeg()) {
            melding(p, T + "leeg");
            return;
        }
        // Placing is refused while Bouwkist.bouwt reports the player or while the player is
        // spectating.
        if (Bouwkist.bouwt(p) || p.isSpectator()) {
            melding(p, T + "niet_nu");
            return;
        }

        // Range is measured to a point 3.5 in on X and Z and one block up from the origin. For
        // example, origin (0,64,0) gives (3.5,65,3.5), and eyes more than 14 blocks from that
        // point are rejected before any block is checked.
        Vec3 mid = new Vec3(oorsprong.getX() + 3.5d, oorsprong.getY() + 1, oorsprong.getZ() + 3.5d);
        if (mid.distanceTo(p.getEyePosition()) > BEREIK) {
            melding(p, T + "te_ver");
            return;
        }

        // floorMod maps any int, negatives included, onto the four Rotation values, so -1 becomes
        // 3. The build is rotated once here, so vrij and zet see the same cells.
        Rotation r = Rotation.values()[Math.floorMod(draai, 4)];
        Inhoud in = d.lees().gedraaid(r);
        ServerLevel level = p.level();
        // vrij returns the first reason found. On failure the stack is left untouched and only the
        // message and the refusal sound follow.
        Component fout = vrij(p, level, oorsprong, in);
        if (fout != null) {
            p.sendOverlayMessage(fout.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
            level.playSound(null, p.blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.PLAYERS,
                    0.5f, 1.4f);
            return;
        }

        // The normalised rotation ordinal is stored in the core, so haalWeg can later rebuild the
        // same cells. The item is consumed after zet, which itself reports no failure.
        zet(level, oorsprong, in, d, r.ordinal(), p.getUUID());
        stack.shrink(1);

        level.playSound(null, BlockPos.containing(mid), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.0f, 1.2f);
        level.playSound(null, BlockPos.containing(mid), SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 1.0f, 0.9f);
        p.sendOverlayMessage(Component.translatable(T + "geplaatst", d.maker())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Mag de bouw hier staan? Geeft de reden waarom niet, of {@code null} als alles vrij is.
     */
    @Nullable
    static Component vrij(ServerPlayer p, ServerLevel level, BlockPos oorsprong, Inhoud in) {
        // One single-block box for each cell that will be filled, used after the loop for the
        // entity overlap test.
        List<AABB> dozen = new ArrayList<>();
        for (int i = 0; i < 343; i++) {
            // Air cells are skipped, so only cells the build actually fills are checked.
            if (in.get(i).isAir()) continue;
            BlockPos pos = oorsprong.offset(Inhoud.x(i), Inhoud.y(i), Inhoud.z(i));
            // Each cell is checked in a fixed order and the first failure is returned: world
            // bounds, loaded chunk, plaza, occupied, protected, and finally the posted event.
            if (!level.isInWorldBounds(pos)) return Component.translatable(T + "fout.buiten");
            if (!level.hasChunkAt(pos)) return Component.translatable(T + "fout.laden");
            // Niet op het plein van de Guhwinter-zone.
            if (level.dimension() == GuhwinterZone.DIMENSIE && GuhwinterZone.binnen(pos))
                return Component.translatable(T + "fout.plein");
            BlockState s = level.getBlockState(pos);
            // A cell must be replaceable, hold no fluid and not already be a surprise block, so
            // two builds can never overlap.
            if (!s.canBeReplaced() || !s.getFluidState().isEmpty() || s.getBlock() instanceof SurpriseBlok)
                return Component.translatable(T + "fout.in_de_weg", s.getBlock().getName());
            if (!level.mayInteract(p, pos) || Protected.at(level, pos))
                return Component.translatable(T + "fout.beschermd");

            // Andere mods mogen het plaatsen weigeren.
            BlockEvent.EntityPlaceEvent e = new BlockEvent.EntityPlaceEvent(BlockSnapshot.create(level.dimension(), level, pos),
                    level.getBlockState(pos.below()), p);
            // A place event is posted for each cell, with the block below as the placed-against
            // state. If any listener cancels it, the whole build is refused and reported as
            // protected.
            if (NeoForge.EVENT_BUS.post(e).isCanceled())
                return Component.translatable(T + "fout.beschermd");

            dozen.add(new AABB(pos));
        }
        // Geen levende wezens of voertuigen in de weg.
        AABB alles = new AABB(oorsprong).expandTowards(6, 6, 6);
        // The search box starts as the origin block and is stretched 6 further on each axis, so it
        // spans 7 blocks per axis. Only living entities and vehicles are considered, and
        // spectators are ignored.
        for (var e : level.getEntities((Entity) null, alles,
                x -> x instanceof LivingEntity || x instanceof VehicleEntity)) {
            if (e.isSpectator()) continue;
            for (AABB b : dozen) {
                // An entity blocks placement only when its bounding box touches a filled cell, not
                // just the surrounding area.
                if (b.intersects(e.getBoundingBox()))
                    return Component.translatable(T + "fout.iemand", e.getDisplayName());
            }
        }
        // null means every filled cell passed and nothing stands in the way.
        return null;
    }

    /**
     * De daadwerkelijke bouw. De kern komt op het eerste niet-lege vakje en houdt de hele
     * {@link SurpriseData}; daarna volgen de delen, die naar de kern wijzen.
     */
    static void zet(ServerLevel level, BlockPos oorsprong, Inhoud in, SurpriseData d, int draai, UUID plaatser) {
        // eerste is the index of the first non-air cell. A negative value means there is nothing
        // to place.
        int eerste = in.eerste();
        if (eerste < 0) return;
        BlockPos kern = oorsprong.offset(Inhoud.x(eerste), Inhoud.y(eerste), Inhoud.z(eerste));
        BlockState ks = in.get(eerste);

        // Flag 3 updates neighbours and sends the change to clients. LICHT copies the light
        // emission of the imitated state, so the surprise block gives the same light.
        level.setBlock(kern, LootjesFeature.SURPRISE.get().defaultBlockState()
                .setValue(SurpriseBlok.LICHT, licht(ks)), 3);
        // The block entity only exists after setBlock. zetKern fills it, and sendBlockUpdated
        // pushes its data to clients via the update packet.
        if (level.getBlockEntity(kern) instanceof SurpriseBlokEntity be) {
            be.zetKern(ks, d, draai, oorsprong, plaatser);
            level.sendBlockUpdated(kern, be.getBlockState(), be.getBlockState(), 3);
        }

        // Parts start after the core index, because every cell before eerste is air. Each part
        // stores only the core position.
        for (int i = eerste + 1; i < 343; i++) {
            BlockState s = in.get(i);
            if (s.isAir()) continue;
            BlockPos pos = oorsprong.offset(Inhoud.x(i), Inhoud.y(i), Inhoud.z(i));
            level.setBlock(pos, LootjesFeature.SURPRISE_DEEL.get().defaultBlockState()
                    .setValue(SurpriseBlok.LICHT, licht(s)), 3);
            if (level.getBlockEntity(pos) instanceof SurpriseBlokEntity be) {
                be.zetDeel(s, kern);
                level.sendBlockUpdated(pos, be.getBlockState(), be.getBlockState(), 3);
            }
        }
    }

    /** Lichtniveau van de blokstate, begrensd op 0 tot 15. */
    private static int licht(BlockState s) {
        // Clamping keeps the value inside the 0..15 range of the light property.
        return Math.max(0, Math.min(15, s.getLightEmission()));
    }


    /** De kern achter een vakje — een deel wijst er gewoon naartoe. */
    @Nullable
    static SurpriseBlokEntity kern(ServerLevel level, BlockPos pos) {
        // Resolves in one hop. A core returns itself, and a part follows kernPos, which is
        // accepted only if that position still holds a core. Anything else gives null.
        if (!(level.getBlockEntity(pos) instanceof SurpriseBlokEntity be)) return null;
        if (be.isKern()) return be;
        BlockPos k = be.kernPos();
        return (k != null && level.getBlockEntity(k) instanceof SurpriseBlokEntity kb && kb.isKern()) ? kb : null;
    }

    /** Pakt de surprise weer op als item; alleen de plaatser mag dat. */
    public static boolean pak(ServerPlayer p, BlockPos pos) {
        ServerLevel level = p.level();
        SurpriseBlokEntity k = kern(level, pos);
        // A cell with no reachable core is an orphan and is removed instead. true is still
        // returned, so the click counts as handled.
        if (k == null) {
            weesWeg(level, pos);
            return true;
        }
        // A core with no recorded placer can be picked up by anyone.
        if (k.plaatser != null && !k.plaatser.equals(p.getUUID())) {
            melding(p, T + "niet_van_jou");
            return true;
        }
        // A fully free slot is required, and getFreeSlot returns -1 when there is none.
        if (p.getInventory().getFreeSlot() < 0) {
            melding(p, T + "tas_vol");
            return true;
        }
        // The data is read before haalWeg clears the blocks, since clearing the core discards its
        // block entity.
        SurpriseData d = k.gift;
        haalWeg(level, k);
        ItemStack s = SurpriseItem.maak(d);
        p.getInventory().add(s);
        level.playSound(null, pos, SoundEvents.BUNDLE_INSERT, SoundSource.PLAYERS, 1.0f, 1.0f);
        p.sendOverlayMessage(Component.translatable(T + "opgepakt", d.maker())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** Haal de bouw weg — de kern en al haar delen. */
    static void haalWeg(ServerLevel level, SurpriseBlokEntity k) {
        BlockPos o = k.oorsprong();
        BlockPos kp = k.getBlockPos();
        // Part positions are recomputed from the stored origin, with the stored rotation applied
        // to the build again, so they match the cells zet filled. Without an origin or data, only
        // the core is removed.
        if (o != null && k.gift != null) {
            Inhoud in = k.gift.lees().gedraaid(k.draai());
            for (int i = 0; i < 343; i++) {
                if (in.get(i).isAir()) continue;
                BlockPos pos = o.offset(Inhoud.x(i), Inhoud.y(i), Inhoud.z(i));
                // The core itself is cleared after the loop.
                if (pos.equals(kp)) continue;
                // Alleen vakjes weghalen die naar deze kern wijzen.
                if (level.getBlockEntity(pos) instanceof SurpriseBlokEntity be && kp.equals(be.kernPos())) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        level.setBlock(kp, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Een surprise-vakje zonder kern wordt weggehaald. */
    private static void weesWeg(ServerLevel level, BlockPos pos) {
        // The position is cleared only if it still holds a surprise block, so any other block is
        // left alone.
        if (level.getBlockState(pos).getBlock() instanceof SurpriseBlok)
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Toon wie de surprise gemaakt heeft, met een eigen tekst voor de plaatser. */
    static void toon(ServerPlayer p, BlockPos pos) {
        SurpriseBlokEntity k = kern(p.level(), pos);
        if (k == null || k.gift == null) return;
        // The placer, or anyone when no placer was recorded, gets the ".eigen" variant of the info
        // key.
        boolean eigen = k.plaatser == null || k.plaatser.equals(p.getUUID());
        p.sendOverlayMessage(Component.translatable(T + "info" + (eigen ? ".eigen" : ""), k.gift.maker())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** Sneak-rechts-klik op een vakje pakt de surprise op. */
    static void opKlik(PlayerInteractEvent.RightClickBlock event) {
        // Only server players holding sneak are handled. Other clicks pass through unchanged.
        if (!(event.getEntity() instanceof ServerPlayer p) || !p.isShiftKeyDown()) return;
        if (!(event.getLevel().getBlockState(event.getPos()).getBlock() instanceof SurpriseBlok))
            return;
        // Alleen de hoofdhand pakt op; de klik wordt voor beide handen afgevangen.
        if (event.getHand() == InteractionHand.MAIN_HAND) pak(p, event.getPos());
        // Cancelling with SUCCESS stops the normal block and item use, so the off-hand event ends
        // here without doing anything.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /** Slopen van een surprise met kern wordt geweigerd. */
    static void opBreek(BreakBlockEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getState().getBlock() instanceof SurpriseBlok)) return;
        // Cells that no longer resolve to a core can be broken normally. Only cells with a core
        // are protected.
        if (kern(level, event.getPos()) == null) return;
        event.setCanceled(true);
        if (event.getPlayer() instanceof ServerPlayer p) melding(p, T + "niet_slopen");
    }

    /**
     * Sends an overlay message for the given key and arguments in the colour used throughout this
     * class.
     */
    static void melding(ServerPlayer p, String sleutel, Object... args) {
        p.sendOverlayMessage(Component.translatable(sleutel, args).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

}
