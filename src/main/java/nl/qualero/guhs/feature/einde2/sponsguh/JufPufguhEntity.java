/*
 * A creature that keeps its inflated state in the synced flag from SponsguhWezen. setOpgeblazen
 * changes that flag, and the server and clients both rebuild the bounding box from it, at double
 * size while inflated. While inflated it cannot walk.
 */
package nl.qualero.guhs.feature.einde2.sponsguh;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

public class JufPufguhEntity extends SponsguhWezen {
    public JufPufguhEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public boolean isOpgeblazen() {
        return vlag();
    }

    /**
     * Blaast op (of weer leeg): speelt het geluid, stopt met lopen bij opblazen en
     * wisselt van grootte.
     */
    public void setOpgeblazen(boolean opgeblazen) {
        // Returning early keeps the sound and animation from replaying when the state does not
        // change.
        if (opgeblazen == isOpgeblazen()) {
            return;
        }
        if (opgeblazen) {
            super.zetAnimatie("blaas_op");
            playSound(SoundEvents.PUFFER_FISH_BLOW_UP, 1f, 0.8f);
            getNavigation().stop();
        } else {
            playSound(SoundEvents.PUFFER_FISH_BLOW_OUT, 1f, 0.8f);
        }
        // The flag must be set before refreshDimensions, because getDefaultDimensions reads it to
        // pick the size.
        zetVlag(opgeblazen);
        refreshDimensions();
    }

    @Override
    protected boolean magLopen() {
        return !isOpgeblazen() && super.magLopen();
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        EntityDimensions dims = super.getDefaultDimensions(pose);
        return isOpgeblazen() ? dims.scale(2f) : dims;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (isVlagData(key)) {
            // Clients only learn the new flag through synced data, so they recompute their size
            // here.
            refreshDimensions();
        }
    }
}
