package nl.qualero.guhs.feature.einde2.mikas;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Houdt een wezen binnen een straal rond zijn thuis, het punt waar het na het instellen voor het eerst tickte.
 * Een straal van 0 betekent geen honk.
 */
final class Honk {

    /**
     * A value of 0 means no honk. tick() then does nothing and nothing is saved.
     */
    private int straal;
    @Nullable
    private BlockPos thuis;

    int straal() {
        return straal;
    }

    /**
     * Negative values become 0. Clearing thuis makes the next tick take the current position as
     * home.
     */
    void zet(int straal) {
        this.straal = Math.max(0, straal);
        this.thuis = null;
    }

    void lees(ValueInput input) {
        straal = input.getIntOr("Honk", 0);
        thuis = input.read("HonkThuis", BlockPos.CODEC).orElse(null);
    }

    /**
     * With no honk nothing is written, so loading gives 0 and null.
     */
    void bewaar(ValueOutput output) {
        if (straal > 0) {
            output.putInt("Honk", straal);
            output.storeNullable("HonkThuis", BlockPos.CODEC, thuis);
        }
    }

    /** Legt het thuis vast bij de eerste tick en houdt het home-gebied van de mob daarop. */
    void tick(Mob mob) {
        if (straal <= 0) {
            return;
        }
        if (thuis == null) {
            thuis = mob.blockPosition();
        }
        // Home is only set again when it is missing or differs from thuis, for example after
        // another source moved it.
        if (!mob.hasHome() || !mob.getHomePosition().equals(thuis)) {
            mob.setHomeTo(thuis, straal);
        }
    }
}
