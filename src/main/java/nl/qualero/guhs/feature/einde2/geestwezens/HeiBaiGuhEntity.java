package nl.qualero.guhs.feature.einde2.geestwezens;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

/**
 * De Hei-bai-guh. Twee soorten: klein en rustig, of boos en veel groter. Als hij boos is loopt hij niet en staat zijn
 * navigatie stil; kalmeren brengt hem na de kalm-animatie terug naar de kleine soort.
 */
public class HeiBaiGuhEntity extends GeestWezen {

    public static final int KLEIN = 0;                    // kleine, rustige soort
    public static final int BOOS = 1;                     // grote, boze soort
    public static final EntityDimensions GROOT = EntityDimensions.scalable(3, 5).withEyeHeight(4.4F);

    /**
     * -1 means no shrink is pending; otherwise it holds the game time at which it turns KLEIN
     * again.
     */
    private long kleinOp = -1;

    public HeiBaiGuhEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public boolean isBoos() {
        return this.soort() == HeiBaiGuhEntity.BOOS;
    }

    /** Wordt meteen boos en groeit. */
    public void wordBoos() {
        // Cancels a pending shrink, so a calm animation started earlier cannot shrink it after it
        // has grown again.
        this.kleinOp = -1;
        this.zetSoort(HeiBaiGuhEntity.BOOS);
        this.zetAnimatie("groei");
    }

    /**
     * Speelt de kalm-animatie; een boze Hei-bai-guh wordt aan het eind daarvan weer klein.
     */
    public void kalmeer() {
        // When not angry, only the animation plays and no shrink is scheduled.
        if (!this.isBoos()) {
            this.zetAnimatie("kalm");
            return;
        }
        this.zetAnimatie("kalm");
        // The shrink lands at the end of the animation. Started at game time 1000 with a duration
        // of 40, it turns KLEIN at 1040.
        this.kleinOp = this.level().getGameTime() + this.wezen.duur("kalm");
    }

    @Override public void tick() {
        super.tick();
        if (this.level().isClientSide()) return;
        if (this.kleinOp >= 0 && this.level().getGameTime() >= this.kleinOp) {
            this.kleinOp = -1;
            this.zetSoort(HeiBaiGuhEntity.KLEIN);
        }
    }

    @Override protected boolean soortGezet() {
        // Calls the parent directly, so this override's resize and navigation stop are skipped.
        // Clients resize through onSyncedDataUpdated. Always reports the kind as set.
        if (!super.soortGezet() && !this.level().isClientSide()) super.zetSoort(HeiBaiGuhEntity.KLEIN); // ontbrekend: klein
        return true;
    }

    @Override public void zetSoort(int soort) {
        super.zetSoort(soort);
        // Needed because getDefaultDimensions depends on isBoos(), and the box would otherwise
        // keep its old size.
        this.refreshDimensions();
        if (this.isBoos()) this.getNavigation().stop();
    }

    @Override protected boolean magLopen() {
        return !this.isBoos() && super.magLopen();
    }

    @Override protected EntityDimensions getDefaultDimensions(Pose pose) {
        return this.isBoos() ? HeiBaiGuhEntity.GROOT : super.getDefaultDimensions(pose);
    }

    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Clients learn of the kind only through synced data, so they resize here.
        if (this.isSoortData(key)) this.refreshDimensions();
    }
}
