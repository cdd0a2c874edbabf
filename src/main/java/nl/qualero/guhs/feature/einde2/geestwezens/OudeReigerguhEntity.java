package nl.qualero.guhs.feature.einde2.geestwezens;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * De Oude Reigerguh. Slaapt standaard, en kan ontwaken en spreken.
 */
public class OudeReigerguhEntity extends GeestWezen {

    public OudeReigerguhEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // The starting pose is set only on the server side.
        if (!level.isClientSide()) zetAnimatie("slaap");
    }

    public boolean slaapt() { return houding().equals("slaap"); }

    public void slaap()    { zetAnimatie("slaap"); }
    public void ontwaak()  { zetAnimatie("idle"); zetAnimatie("ontwaak"); }
    /**
     * spreek(false) returns to idle rather than to sleep.
     */
    public void spreek(boolean ja) { zetAnimatie(ja ? "spreek" : "idle"); }

    /**
     * Kijkt alleen naar spelers als hij wakker is.
     */
    @Override
    protected boolean kijktNaarSpelers() {
        return !slaapt();
    }
}
