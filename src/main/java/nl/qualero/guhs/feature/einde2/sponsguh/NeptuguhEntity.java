/*
 * Neptuguh uses the flag inherited from SponsguhWezen to mean he wears a crown, and the
 * constructor sets it to true.
 */
package nl.qualero.guhs.feature.einde2.sponsguh;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * Neptuguh, standaard met kroon.
 */
public class NeptuguhEntity extends SponsguhWezen {
    public NeptuguhEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        zetVlag(true);
    }

    /// Draagt hij zijn kroon?
    public boolean heeftKroon() {
        return vlag();
    }
    public void setKroon(boolean kroon) {
        zetVlag(kroon);
    }

    @Override
    protected boolean standaardVlag() {
        // This matches the constructor's zetVlag(true).
        return true;
    }
}
