/*
 * A rideable animal that runs along a fixed track (Baan) with its speed, half-width and a speed
 * multiplier kept in synced entity data, so the client sees the same values as the server. The
 * rider controller in this package sets them through zet and factor. Each tick, stap passes speed
 * times multiplier and the width into the static galop. galop eases velocity toward a target,
 * moves the distance along the track without passing its end, smooths sideways steering within
 * plus or minus the width, and runs the jump through hup.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;

public class LijnpaardEntity extends LijnEntity {

    /**
     * Backward input below -0.1 lowers the target speed to 60 percent rather than to zero.
     */
    public static final double REM = 0.60;

    private static final EntityDataAccessor<Float> DATA_SNEL =
            SynchedEntityData.defineId(LijnpaardEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_BREED =
            SynchedEntityData.defineId(LijnpaardEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_FACTOR =
            SynchedEntityData.defineId(LijnpaardEntity.class, EntityDataSerializers.FLOAT);

    public LijnpaardEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    public RijdierSoort soort() {
        return RijdierSoort.RIDDERPAARD;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // These defaults (speed 0.5, half-width 3, multiplier 1) hold until zet or factor is
        // called.
        b.define(DATA_SNEL, 0.5f);
        b.define(DATA_BREED, 3f);
        b.define(DATA_FACTOR, 1f);
    }

    void zet(double snelheid, double breedte) {
        entityData.set(DATA_SNEL, (float) snelheid);
        entityData.set(DATA_BREED, (float) breedte);
    }

    void factor(double f) {
        entityData.set(DATA_FACTOR, (float) f);
    }

    @Override
    public double maxV() {
        // A multiplier below 1 is ignored here, so a slowdown never lowers the cap; 5 percent
        // headroom and a floor of 0.1 apply. Example: speed 0.5, factor 2 gives 0.5*2*1.05 = 1.05.
        return Math.max(0.1, entityData.get(DATA_SNEL) * Math.max(1f, entityData.get(DATA_FACTOR)) * 1.05);
    }

    @Override
    public double halveBreedte() {
        return entityData.get(DATA_BREED);
    }

    @Override
    protected void stap(Baan b, Stand st, Invoer in) {
        galop(b, st, in, entityData.get(DATA_SNEL) * entityData.get(DATA_FACTOR),
                entityData.get(DATA_BREED));
    }

    /** De galopfysica: remmen sneller dan gas geeft, sturen geeft zijwaartse zwaai. */
    public static void galop(Baan b, Stand st, Invoer in, double snelheid, double breedte) {
        double doel = snelheid * (in.vooruit() < -0.1 ? REM : 1.0);
        // Speeding up is limited to 0.022 per tick and slowing down to 0.035, so braking is
        // faster; from v 0 toward 0.5 the first tick gives 0.022.
        st.v += Mth.clamp(doel - st.v, -0.035, 0.022);

        st.s = Math.min(b.lengte, st.s + st.v);

        double dStuur = Mth.clamp(in.stuur(), -1, 1) * 0.17;
        // Sideways velocity closes 30 percent of the gap to the steering target each tick; full
        // steering aims at 0.17.
        st.latV += (dStuur - st.latV) * 0.30;
        // Position is clamped to the half-width, but latV is not reset at the edge.
        st.lat = Mth.clamp(st.lat + st.latV, -breedte, breedte);

        hup(st, in.spring(), 0.32);
    }

    /** Eén springhup; geeft true op de tik waarin het dier weer landt. */
    public static boolean hup(Stand st, boolean spring, double kracht) {
        // The cooldown counts down every tick, in the air or not.
        if (st.wacht > 0) st.wacht--;
        boolean lucht = st.hup > 0 || st.hupV > 0;
        // A jump starts only on the ground, with the button held and the cooldown at zero.
        if (!lucht && spring && st.wacht <= 0) {
            st.hupV = kracht;
            // With strength 0.32 and 0.045 gravity the hop lands on its 16th airborne tick, so
            // this 18-tick cooldown outlasts the flight by two ticks.
            st.wacht = 18;
            lucht = true;
        }
        if (!lucht) return false;
        // Height rises by the current upward speed before gravity lowers that speed, so the first
        // airborne tick already reaches the full strength.
        st.hup += st.hupV;
        st.hupV -= 0.045;
        if (st.hup <= 0) {
            st.hup = 0;
            st.hupV = 0;
            return true;
        }
        return false;
    }
}
