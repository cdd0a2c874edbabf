package nl.qualero.guhs.feature.vadsrijk.zone8.kerker.baas;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.vadsrijk.zone8.bazen.Z8Baas;

/**
 * Basis voor de baasjes van de z8-kerker: eigen taalsleutels, niet te duwen, en bij verslaan gemeld bij de
 * kroonruïne onder hun arenanaam.
 */
public abstract class Z8KerkerBaas extends Z8Baas {
    protected Z8KerkerBaas(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected String taal() {
        return "z8kerker";
    }

    /** De naam waaronder de arena bij de kroonruïne als verslagen wordt gemeld. */
    protected abstract String arenaNaam();

    @Override
    protected double xpDeel() {
        return 0.2;
    }

    @Override
    protected int plofDuur() {
        return 160;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void opgevrolijktAlle(ServerLevel sl, java.util.Set<ServerPlayer> wie) {
        // Everyone who cleared him is reported under this arena's name.
        nl.qualero.guhs.feature.vadsrijk.zone8.kerker.Kroonruine.verslagen(sl, arenaNaam(), wie);
    }

    @Override
    public void tick() {
        super.tick();
        // Na het ploffen blijft hij op zijn plek: geen zijwaartse beweging en hooguit een trage stijging.
        if (geplofd() && !level().isClientSide()) {
            // Sideways movement is zeroed and upward speed is capped at 0.3, while falling stays
            // unlimited.
            setDeltaMovement(0, Math.min(0.3, getDeltaMovement().y), 0);
        }
    }
}
