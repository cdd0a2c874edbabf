/*
 * Runs a bumper-car floor around an anchor block. Every tick, `rit` collects the cars near the
 * floor box from `binnen`, marks them active whenever any car has a rider, and calls
 * `BotsguhEntity.bots` on each pair. Every 20 ticks it checks for a nearby player. If one is
 * present, it clears the floor once and tops the cars up to `AUTOS`. After `LEEG_WEG` ticks
 * without a player, it discards the cars that have no rider.
 */
package nl.qualero.guhs.feature.kermisritten2;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// De botsbaan: het anker regelt de auto's op de baan. Zijn er spelers in de
// buurt, dan wordt de baan aangevuld; blijft het lang leeg, dan gaan de lege
// auto's weg.
public class BotsbaanBlockEntity extends AnkerBlockEntity {

    public static final int AUTOS = 7;
    public static final int HOOGTE = 5;
    // het blokken-raster van het ontwerp (X = dwars, Z = in de lengte).
    public static final int ZIJ = 11;
    public static final int VOOR = 7;
    public static final int ACHTER = 8;
    static final double NABIJ = 40;
    static final int LEEG_WEG = 600;

    /**
     * Only changes in steps of 20, since it is updated once every 20 ticks.
     */
    private int leeg; // ticks zonder bezoeker; bij 600 verdwijnen de lege auto's

    public BotsbaanBlockEntity(BlockPos pos, BlockState state) {
        super(Ritten2Feature.BOTSBAAN_BE.get(), pos, state);
    }

    @Override
    protected Direction ontwerp() {
        return Direction.NORTH;
    }

    /**
     * In the design frame the box spans x -11.5..11.5, z -7.5..8.5 and y 1..6 from the anchor
     * centre, and is turned with the facing; AABB sorts the corners, so rotation cannot invert it.
     */
    public AABB binnen() {
        Rotation r = draai();
        Vec3 a = Anker.punt(getBlockPos(), r, -(ZIJ + 0.5), 1, -(VOOR + 0.5));
        Vec3 b = Anker.punt(getBlockPos(), r, ZIJ + 0.5, 1 + HOOGTE, ACHTER + 0.5);
        return new AABB(a, b);
    }

    public Vec3 uitgang() {
        return Anker.punt(getBlockPos(), draai(), 0, 1, -VOOR);
    }

    @Override
    protected void rit(ServerLevel level) {
        AABB baan = binnen();
        // The search area is 2 wider than the floor, so cars that have slid slightly outside still
        // count.
        List<BotsguhEntity> autos = level.getEntitiesOfClass(BotsguhEntity.class, baan.inflate(2));
        if (level.getGameTime() % 20 == 0) {
            Vec3 v = baan.getCenter();
            boolean nabij = level.hasNearbyAlivePlayer(v.x, v.y, v.z, NABIJ);
            // Thirty checks in a row without a player give 600, which triggers the cleanup below.
            leeg = nabij ? 0 : leeg + 20;
            if (nabij) {
                veegEenmaal(level);
                vul(level, baan, autos);
            } else if (leeg >= LEEG_WEG) {
                autos.stream().filter(a -> !a.isVehicle()).forEach(Entity::discard);
            }
        }
        // de baan is actief zodra één auto een rijder heeft.
        boolean actief = autos.stream().anyMatch(BotsguhEntity::heeftRijder);
        for (int i = 0; i < autos.size(); i++) {
            BotsguhEntity a = autos.get(i);
            a.zetActief(actief, autos);
            // Starting `j` at `i + 1` handles each unordered pair once: 7 cars give 21 pairs.
            for (int j = i + 1; j < autos.size(); j++) {
                BotsguhEntity.bots(a, autos.get(j));
            }
        }
    }

    private void vul(ServerLevel level, AABB baan, List<BotsguhEntity> autos) {
        // Only the missing cars are spawned, keeping their slot numbers: with 3 present, slots
        // 3..6 are created.
        for (int k = autos.size(); k < AUTOS; k++) {
            BotsguhEntity auto = Ritten2Feature.BOTSGUH.get().create(level, EntitySpawnReason.TRIGGERED);
            // If `create` returns null, the top-up stops and is tried again at the next check.
            if (auto == null) return;
            // in een kring rond het midden, op de vloer van de baan.
            double hoek = k * 2 * Math.PI / AUTOS;
            double x = baan.getCenter().x + Math.cos(hoek) * baan.getXsize() * 0.33;
            double z = baan.getCenter().z + Math.sin(hoek) * baan.getZsize() * 0.33;
            auto.setPos(x, baan.minY, z);
            auto.setYRot(level.getRandom().nextFloat() * 360f);
            auto.zetBaan(getBlockPos(), baan, uitgang(), k);
            level.addFreshEntity(auto);
        }
    }

    @Override
    protected void veeg(ServerLevel level) {
        AABB b = binnen();
        // Adding and subtracting 0.5 lands on block centres, so the range covers exactly the
        // blocks inside the box: 23 by 16 blocks, 5 layers high.
        BlockPos van = BlockPos.containing(b.minX + 0.5, b.minY, b.minZ + 0.5);
        BlockPos tot = BlockPos.containing(b.maxX - 0.5, b.minY + HOOGTE - 1, b.maxZ - 0.5);
        for (BlockPos p : BlockPos.betweenClosed(van, tot)) {
            if (!level.getBlockState(p).isAir()) {
                // Flag 3 both notifies neighbours and sends the change to clients.
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }
}
