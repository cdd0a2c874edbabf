package nl.qualero.guhs.feature.kermisritten2;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.safari.rit.Pad;

/**
 * Het spookhuis: twee karren rijden een vast spoor af dat met het anker
 * meedraait.
 */
public class SpookhuisBlockEntity extends AnkerBlockEntity {

    /**
     * rit only spawns carts up to this number, counting the carts inside huis() grown by 4.
     */
    public static final int KARREN = 2;
    /** Binnen deze afstand van het huis moet een speler zijn voor er karren komen. */
    static final double NABIJ = 48.0;
    /** Hoe lang het huis leeg moet blijven voor de lege karren opgeruimd worden. */
    static final int LEEG_WEG = 600;

    /** Waar het anker in het huis ligt. */
    private static final int AX = 19, AZ = 11;

    /** Het spoor als hoekpunten in huis-coördinaten (x, z), rondom gesloten. */
    static final int[][] SPOOR = {
            {22, 8}, {13, 8}, {13, 2}, {7, 2},
            {7, 19}, {4, 19}, {4, 9}, {2, 9},
            {2, 21}, {9, 21}, {9, 3},
            {11, 3}, {11, 14}, {22, 14},
            {24, 14},
            {24, 8},
    };
    /** Bij dit hoekpunt stappen de passagiers uit. */
    static final int UIT_I = 13;

    /** Per schrik: vanaf welk hoekpunt, x, z en welke regel. */
    static final double[][] SCHRIK = {
            {1, 15, 5, 0},
            {3, 9, 9, 1},
            {5, 3, 15, 2},
            {7, 3, 13, 3},
            {8, 6, 20, 4},
            {11, 14, 9, 5},
    };

    /** Zoveel boe-regels zijn er. */
    public static final int REGELS = 6;

    /**
     * Counts game ticks with no player nearby, in steps of 20.
     */
    private int leeg;

    public SpookhuisBlockEntity(BlockPos pos, BlockState state) {
        super(Ritten2Feature.SPOOKHUIS_BE.get(), pos, state);
    }

    @Override
    protected Direction ontwerp() {
        return Direction.EAST;
    }

    public Pad pad() {
        List<Vec3> punten = new ArrayList<>();
        for (int[] p : SPOOR) {
            // With dy 1.0 the track lies one block above the anchor.
            punten.add(rel(p[0], p[1], 1.0));
        }
        return new Pad(punten, true);
    }

    /** Een punt in huis-coördinaten, op de eigen stand. */
    Vec3 rel(double x, double z, double dy) {
        // The offsets are taken from AX, AZ, so house point 19, 11 falls on the anchor block. The
        // result then turns with the anchor's rotation.
        return Anker.punt(getBlockPos(), draai(), x - AX, dy, z - AZ);
    }

    /** Waar je uitstapt. */
    public Vec3 uitgang() {
        return rel(21, 16, 1.0);
    }

    /** Het hele huis. */
    AABB huis() {
        // Spans x and z from -2 to 26 and -2 to 24, and 12 high. This covers the whole track (x
        // 2–24, z 2–21) with a margin.
        return new AABB(rel(-2, -2, 0.0), rel(26, 24, 12.0));
    }

    @Override
    protected void rit(ServerLevel level) {
        // Runs once every 20 ticks, so LEEG_WEG 600 means 30 checks in a row without a player.
        if (level.getGameTime() % 20 != 0) return;
        Vec3 midden = huis().getCenter();
        List<SpookkarEntity> karren = level.getEntitiesOfClass(SpookkarEntity.class, huis().inflate(4.0));
        if (level.hasNearbyAlivePlayer(midden.x, midden.y, midden.z, NABIJ)) {
            leeg = 0;
            veegEenmaal(level);
            // k starts at the number of carts already there. k == 0 therefore happens only when
            // the house has no cart at all: that cart starts on the station and any second one
            // starts on the way back.
            for (int k = karren.size(); k < KARREN; k++) {
                SpookkarEntity kar = Ritten2Feature.SPOOKKAR.get().create(level, EntitySpawnReason.TRIGGERED);
                // If creating the cart fails, no further carts are tried this round.
                if (kar == null) return;
                kar.zetSpoor(this, k == 0);
                level.addFreshEntity(kar);
            }
        } else if ((leeg += 20) >= LEEG_WEG) {
            // Only empty carts are removed; a cart with a rider stays.
            karren.stream().filter(k -> !k.isVehicle()).forEach(Entity::discard);
        }
    }

    @Override
    protected void veeg(ServerLevel level) {
        // Only white wool inside house points 1, 1 to 16, 21, heights 1 to 7, is removed. Flag 3
        // updates neighbours and sends the change to clients.
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(rel(1, 1, 1)),
                BlockPos.containing(rel(16, 21, 7)))) {
            if (level.getBlockState(p).is(Blocks.WHITE_WOOL)) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }
}
