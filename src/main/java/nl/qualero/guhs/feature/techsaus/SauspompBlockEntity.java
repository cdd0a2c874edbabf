/*
 * A pump that fills its own tank from the fluid source directly below it and pushes that fluid
 * outward through pipes. Every ELKE calls of werk it takes one stroke of SLAG mB from the source,
 * but only if the tank is empty or already holds that fluid. It then runs a breadth-first search
 * over connected SausbuisBlock positions, starting at the pump itself. Every non-pipe neighbour
 * that exposes a fluid handler, and is not another pump, is offered the whole tank. Whatever that
 * neighbour accepts is drained from the tank. The search is bounded by MAX_BUIZEN visited
 * positions and by the tank running dry.
 */
package nl.qualero.guhs.feature.techsaus;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

import nl.qualero.guhs.feature.vadskracht.SausTank;
import nl.qualero.guhs.feature.vadskracht.Sauzen;

/**
 * De sauspomp: pompt met vadskracht de saus uit de bron onder zich (de bron blijft) en duwt die
 * door de {@link SausbuisBlock sausbuizen} naar wat er aan het eind saus opneemt.
 */
public class SauspompBlockEntity extends SausMachineBlockEntity {
    /** Millibuckets per pompslag. */
    public static final int SLAG = 250;
    /** Tikken tussen twee slagen. */
    public static final int ELKE = 10;
    /** Zo ver reikt een buizennet. */
    public static final int MAX_BUIZEN = 256;

    /**
     * Filled by werk and drained by duw; those two are its only writers here.
     */
    private final SausTank tank = maakTank(4000, null);
    /**
     * Counts calls of werk since the last stroke and is reset to 0 at each stroke.
     */
    private int teller;

    public SauspompBlockEntity(BlockPos pos, BlockState state) {
        super(TechsausFeature.SAUSPOMP_BE.get(), pos, state, 4, 0);
    }

    public SausTank tank() {
        return tank;
    }

    private FluidResource bron() {
        if (level == null) return FluidResource.EMPTY;
        // Only a source block counts, so flowing fluid yields EMPTY; the block is only read and
        // never removed.
        FluidState f = level.getFluidState(worldPosition.below());
        return f.isSource() ? FluidResource.of(f.getType()) : FluidResource.EMPTY;
    }

    @Override
    protected boolean kanWerken() {
        // Keeps working while there is a source to pump from or fluid left to push.
        return !bron().isEmpty() || !tank.isLeeg();
    }

    @Override
    protected boolean isVol() {
        return false;
    }

    @Override
    protected void werk() {
        // The pattern check comes first, so the counter only advances on the server. With ELKE 10,
        // the tenth call reaches 10 and strokes, which averages 25 mB per call.
        if (!(level instanceof ServerLevel server) || ++teller < ELKE) return;
        teller = 0;
        FluidResource bron = bron();
        // A different fluid below is ignored until the tank is empty, so two fluids never mix in
        // the tank.
        if (!bron.isEmpty() && (tank.isLeeg() || tank.saus().equals(bron))) {
            tank.zet(bron, tank.inhoud() + SLAG);
        }
        if (!tank.isLeeg()) duw(server);
    }

    /** Duwt de saus door de buizen naar de eerste opslag die hem aanneemt. */
    private void duw(ServerLevel server) {
        // Holds every position checked, pipes and non-pipes alike, so each neighbour is offered
        // fluid at most once per push. The pump's own position is added so it is never revisited.
        Set<BlockPos> gezien = new HashSet<>();
        ArrayDeque<BlockPos> rij = new ArrayDeque<>();
        rij.add(worldPosition);
        gezien.add(worldPosition);
        // The size limit counts all visited positions, not just pipes, so the real reach is less
        // than 256 pipes. The pump alone already adds six. The limit is checked once per poll, so
        // a single poll can push the count up to five past it.
        while (!rij.isEmpty() && gezien.size() < MAX_BUIZEN && !tank.isLeeg()) {
            BlockPos p = rij.poll();
            for (Direction d : Direction.values()) {
                BlockPos q = p.relative(d);
                // A false return from add means the position was already checked.
                if (!gezien.add(q)) continue;
                if (server.getBlockState(q).getBlock() instanceof SausbuisBlock) {
                    rij.add(q);
                    continue;
                }
                // The handler is asked for on the face that points back toward the pipe or pump
                // being expanded.
                ResourceHandler<FluidResource> daar = Sauzen.van(server, q, d.getOpposite());
                // Skipping pumps stops neighbouring pumps from filling each other.
                if (daar == null || server.getBlockEntity(q) instanceof SauspompBlockEntity) continue;
                int erin = Sauzen.stop(daar, tank.saus(), tank.inhoud(), false);
                // Only the amount the target reports as accepted is drained from the tank.
                if (erin > 0) tank.tap(erin, false);
            }
        }
    }
}
