package nl.qualero.guhs.feature.einde2.geestwezens;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * Koh: een wezen met wisselende gezichten (soort-index = gezicht). Een gezichtswissel speelt eerst de wissel-animatie en
 * zet het nieuwe gezicht na [#WISSEL_MIDDEN] ticks. Kan strak blijven kijken naar een bepaalde entity. Basis = masker (0).
 */
@SuppressWarnings("DataFlowIssue")
public class KohEntity extends GeestWezen {

    public static final int MASKER = 0;
    public static final int GUH = 1;
    public static final int MIKA = 2;
    public static final int LACH = 3;
    public static final int VERDRIET = 4;
    public static final int BLANCO = 5;
    static final int WISSEL_MIDDEN = 9; // ticks na de start van de wissel-animatie waarop het nieuwe gezicht verschijnt
    private int nieuwGezicht = -1;
    private long wisselOp;
    @Nullable private UUID strak;

    public KohEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /**
     * Start de gezichtswissel: de animatie speelt en het nieuwe gezicht wordt na [#WISSEL_MIDDEN] ticks gezet.
     */

    public void wissel(int gezicht) {
        // Only the server schedules a face change.
        if (this.level().isClientSide()) return;
        this.zetAnimatie("wissel");
        // floorMod wraps any value, including negatives, into 0..soorten−1. With 6 faces, -1
        // becomes 5. A soorten of 0 would throw ArithmeticException.
        this.nieuwGezicht = Math.floorMod(gezicht, this.wezen.soorten);
        // Calling wissel again before the midpoint replaces the pending face and restarts the
        // 9-tick wait.
        this.wisselOp = this.level().getGameTime() + KohEntity.WISSEL_MIDDEN;
    }

    //
    //  Strak kijken — blijft gericht op een bepaalde entity
    //

    public void kijkStrak(@Nullable Entity wie) {
        // Passing null only ends the staring and leaves the standing-still state as it is.
        this.strak = wie == null ? null : wie.getUUID();
        if (wie != null) {
            this.zetStil(true);     // staat stil en kijkt naar wie
            this.richtOp(wie);
        }
    }

    public boolean kijktStrak() {
        return this.strak != null;
    }

    private void richtOp(Entity wie) {
        double dx = wie.getX() - this.getX();
        double dz = wie.getZ() - this.getZ();
        // Under 0.01 blocks apart horizontally there is no usable direction, so the rotation is
        // left unchanged.
        if (dx * dx + dz * dz < 1.0e-4) return; // (bijna) op dezelfde plek: geen richting
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90);
        this.setYRot(yaw);          // lichaam en hoofd samen naar wie draaien
        this.yRotO = yaw;       // ook de vorige waarden, zodat er niet wordt geïnterpoleerd
        this.setYBodyRot(yaw);
        this.yBodyRotO = yaw;
        this.setYHeadRot(yaw);
        this.yHeadRotO = yaw;
        this.setXRot(0);
        this.getNavigation().stop();
    }

    @Override protected boolean kijktNaarSpelers() {
        return this.strak == null && super.kijktNaarSpelers();
    }

    /** Het huidige gezicht = de soort. */
    public int gezicht() {
        return this.soort();
    }

    @Override public void tick() {
        super.tick();
        if (!this.level().isClientSide() && this.strak != null) {
            Entity wie = this.level() instanceof ServerLevel sl ? sl.getEntity(this.strak) : null;
            // 2304 is 48 squared. The stare ends beyond 48 blocks, on death, or when the entity
            // cannot be found in this level.
            if (wie == null || !wie.isAlive() || wie.distanceToSqr(this) > 2304.0) {
                this.strak = null;
            } else {
                this.richtOp(wie);
            }
        }
        // Applies the pending face once game time reaches the midpoint, then marks nothing
        // pending.
        if (!this.level().isClientSide() && this.nieuwGezicht >= 0 && this.level().getGameTime() >= this.wisselOp) {
            this.zetSoort(this.nieuwGezicht);
            this.nieuwGezicht = -1;
        }
    }

    @Override protected boolean soortGezet() {
        // A missing kind becomes the mask (0) on the server. The method always reports the kind as
        // set.
        if (!super.soortGezet() && !this.level().isClientSide()) super.zetSoort(0); // ontbrekend: masker
        return true;
    }
}
