/*
 * Handles realm campfires and finding a fire to return to. A right-click in the realm on a block
 * with a campfire LIT property is taken over by opKlik, which calls steekAan: it lights the fire
 * if needed, moves the checkpoint to a standable spot from vrijePlek, refills vads and energy, and
 * runs hooks. dichtstbij ranks known fires plus the current checkpoint by distance and skips
 * closed zones. zoekVuur tries the public KLEEDJES set first, then the block itself, then a
 * surrounding cube.
 */
package nl.qualero.guhs.feature.vadsrijk.kern;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;

/**
 * Kampvuren in het rijk: rechtsklikken steekt ze aan en zet je checkpoint ernaast, met volle
 * vads & energie. Daarnaast het zoeken van het dichtstbijzijnde bekende vuur.
 */
public final class Kampvuren {

    private Kampvuren() {
    }

    /**
     * Concurrent set, so it can change while kleedje iterates over it. Every lookup scans all
     * entries.
     */
    public static final Set<BlockPos> KLEEDJES = ConcurrentHashMap.newKeySet();
    /**
     * Limit per axis, so the search area is a cube, not a sphere. A kleedje at offset (3,3,3)
     * still matches, with distSqr 27.
     */
    static final int ZOEK = 3;

    /** dichtstbijgelegen vuur-kleedje in de buurt, als die er ligt. */
    @Nullable
    public static BlockPos kleedje(BlockPos b) {
        BlockPos beste = null;
        for (BlockPos k : KLEEDJES) {
            // With the strict less-than, the first entry found wins a tie. Set order is
            // unspecified, so which one that is can vary.
            if (Math.abs(k.getX() - b.getX()) <= ZOEK && Math.abs(k.getY() - b.getY()) <= ZOEK
                    && Math.abs(k.getZ() - b.getZ()) <= ZOEK
                    && (beste == null || k.distSqr(b) < beste.distSqr(b))) beste = k;
        }
        return beste;
    }

    static void opKlik(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !Vadsrijk.in(p)) return;
        if (!(p.level() instanceof ServerLevel sl)) return;
        BlockPos pos = e.getPos();
        BlockState s = sl.getBlockState(pos);
        if (!(s.getBlock() instanceof CampfireBlock) || !s.hasProperty(CampfireBlock.LIT)) return;
        // Cancelling stops the normal campfire use, so the click only sets the checkpoint.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
        steekAan(p, pos);
        // These click hooks run on every click. KAMPVUUR hooks run only when the fire was newly
        // lit or the checkpoint moved.
        Haken.KAMPVUUR_KLIK.forEach(h -> h.accept(p, pos));
    }

    /** steekt aan (als het uit is) en zet je checkpoint naast het vuur. */
    public static void steekAan(ServerPlayer p, BlockPos pos) {
        ServerLevel sl = p.level();
        BlockState s = sl.getBlockState(pos);
        // Only an unlit campfire counts as new. Flag 3 updates neighbours and sends the change to
        // clients.
        boolean nieuw = s.hasProperty(CampfireBlock.LIT) && !s.getValue(CampfireBlock.LIT);
        if (nieuw) {
            sl.setBlock(pos, s.setValue(CampfireBlock.LIT, true), 3);
            sl.playSound(null, pos, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 1.0F, 1.2F);
        }
        SpelerData d = Spelers.data(p);
        BlockPos plek = vrijePlek(sl, pos);
        // Compared before overwriting. A null previous checkpoint counts as different.
        boolean anders = !plek.equals(d.checkpoint);
        d.checkpoint = plek;
        // vads & energie weer vol
        d.vads = Spelers.maxVads(p);
        d.energie = Spelers.maxEnergie(p);
        sl.sendParticles(ParticleTypes.CHERRY_LEAVES, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, 25, 0.8, 0.5, 0.8, 0.02);
        sl.sendParticles(ParticleTypes.HEART, pos.getX() + 0.5, pos.getY() + 1.5, pos.getZ() + 0.5, 3, 0.4, 0.2, 0.4, 0.0);
        // Resting again at the same spot only shows the rest message, but the refill above has
        // already happened.
        if (!anders && !nieuw) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.kern.kampvuur.rust").withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            sl.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.0F, 1.4F);
            p.sendOverlayMessage(Component.translatable("vadsrijk.kern.kampvuur.checkpoint").withStyle(ChatFormatting.GOLD));
            Tips.toon(p, "vadsrijk.kern.tip.kampvuur");
            Haken.KAMPVUUR.forEach(h -> h.accept(p, pos));
        }
        // Sent last, after checkpoint and refill are set, so the client gets the final values.
        Spelers.sync(p);
    }

    /** de plek bij het dichtstbijzijnde bekende vuur of checkpoint buiten gesloten zones. */
    @Nullable
    public static BlockPos dichtstbij(ServerPlayer p, Vec3 van) {
        if (!(p.level() instanceof ServerLevel sl)) return null;
        List<BlockPos> kandidaten = new ArrayList<>(Voltooiing.vuren(p));
        BlockPos cp = Spelers.data(p).checkpoint; // het laatste checkpoint (niet altijd in de lijst)
        if (cp != null) kandidaten.add(cp);
        // Nearest first, by squared distance from van to each block centre.
        kandidaten.sort(Comparator.comparingDouble(b -> b.distToCenterSqr(van)));
        for (BlockPos b : kandidaten) {
            // The zone is looked up at the block's horizontal centre. Candidates in a closed zone
            // are skipped entirely.
            if (ZonePoort.dicht(p, ZonePoort.zoneOp(b.getX() + 0.5, b.getY(), b.getZ() + 0.5))) continue; // zone nog dicht
            // The checkpoint is already a standing spot, so no fire search is needed.
            if (b.equals(cp)) return cp;
            BlockPos vuur = zoekVuur(sl, b);
            if (vuur != null) {
                BlockPos plek = vrijePlek(sl, vuur);
                // ligt het checkpoint vlak bij dit vuur, dan dat gebruiken
                return cp != null && cp.distSqr(vuur) <= 9 ? cp : plek;
            }
        }
        // Reached when every candidate is in a closed zone or has no campfire nearby.
        return null;
    }

    /** zoekt een vuur rond een opgeslagen plek (aan of uit maakt niet uit). */
    @Nullable
    public static BlockPos zoekVuur(ServerLevel sl, BlockPos b) {
        BlockPos kleed = kleedje(b);
        if (kleed != null) return kleed;
        if (sl.getBlockState(b).getBlock() instanceof CampfireBlock) return b;
        BlockPos beste = null;
        double d = Double.MAX_VALUE;
        // A 7x7x7 cube of 343 positions. immutable() is needed because betweenClosed reuses one
        // mutable position.
        for (BlockPos x : BlockPos.betweenClosed(b.offset(-3, -3, -3), b.offset(3, 3, 3))) {
            if (sl.getBlockState(x).getBlock() instanceof CampfireBlock && x.distSqr(b) < d) {
                d = x.distSqr(b);
                beste = x.immutable();
            }
        }
        return beste;
    }

    /** een vrije plek om te staan naast het vuur, anders er bovenop. */
    static BlockPos vrijePlek(ServerLevel sl, BlockPos vuur) {
        // Tried in this order, and the first spot with free feet and head space and a solid block
        // below wins.
        for (BlockPos b : new BlockPos[]{vuur.south(2), vuur.north(2), vuur.east(2), vuur.west(2), vuur.south()}) {
            if (sl.getBlockState(b).getCollisionShape(sl, b).isEmpty()
                    && sl.getBlockState(b.above()).getCollisionShape(sl, b.above()).isEmpty()
                    && !sl.getBlockState(b.below()).getCollisionShape(sl, b.below()).isEmpty()) {
                return b;
            }
        }
        // Fallback when no side spot fits: stand on top of the fire.
        return vuur.above();
    }

}
