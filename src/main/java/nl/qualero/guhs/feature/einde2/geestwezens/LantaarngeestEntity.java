package nl.qualero.guhs.feature.einde2.geestwezens;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * De Lantaarngeest. Drijft traag naar willekeurige punten rond zijn thuispunt, zonder te vallen.
 */
@SuppressWarnings("DataFlowIssue")
public class LantaarngeestEntity extends GeestWezen {

    static final double DRIJF = 2.5;      // straal rond het thuispunt als er geen honk is
    static final double SNEL = 0.03;      // blokken per tick — traag, drijvend
    @Nullable private Vec3 thuis;
    @Nullable private Vec3 doel;
    private int wachtTot;

    public LantaarngeestEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override public void tick() {
        super.tick();
        if (this.level().isClientSide()) return;

        if (this.thuis == null) this.thuis = this.position();
        // Motion is zeroed while still, so it does not drift or fall.
        if (this.stil() || this.isNoAi()) { this.setDeltaMovement(Vec3.ZERO); return; }

        // kies (of bereik) een willekeurig zwever-doel rond het thuispunt
        if (this.doel == null || (this.tickCount >= this.wachtTot && this.position().distanceToSqr(this.doel) < 0.05)) {
            // Uses the home radius capped at 5 blocks, or 2.5 when there is no home radius.
            double straal = this.honk() > 0 ? Math.min(this.honk(), 5.0) : LantaarngeestEntity.DRIJF;
            double a = this.random.nextDouble() * Math.PI * 2;
            // A uniform radius bunches targets toward the center. Height varies by ±0.8 blocks.
            double r = this.random.nextDouble() * straal;
            this.doel = this.thuis.add(Math.cos(a) * r, (this.random.nextDouble() * 1.6) - 0.8, Math.sin(a) * r);
            // Each target is held for at least 80–159 ticks before a new one may be picked, even
            // if it is reached earlier.
            this.wachtTot = this.tickCount + 80 + this.random.nextInt(80);
        }
        Vec3 stap = this.doel.subtract(this.position());
        // Each step is capped at 0.03 blocks per tick. A target 1 block away takes about 34 ticks.
        if (stap.length() > LantaarngeestEntity.SNEL) stap = stap.normalize().scale(LantaarngeestEntity.SNEL);
        this.move(MoverType.SELF, stap);
        // een doel achter een blok wordt na de wachttijd losgelaten
        if (this.tickCount >= this.wachtTot && (this.horizontalCollision || this.verticalCollision)) this.doel = null;
        // move() still collides with blocks, and clearing the motion afterwards stops gravity from
        // building up.
        this.setDeltaMovement(Vec3.ZERO); // geen vallen of glijden — hij blijft drijven
    }
}
