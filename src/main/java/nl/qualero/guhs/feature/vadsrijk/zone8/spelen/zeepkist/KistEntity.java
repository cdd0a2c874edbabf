package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.zeepkist;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.baltoslee.BaltoSleeFeature;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn.Baan;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn.LijnEntity;

public class KistEntity extends LijnEntity {
    private static final EntityDataAccessor<CompoundTag> DATA_GLAD =
            SynchedEntityData.defineId(KistEntity.class, BaltoSleeFeature.COMPOUND_TAG);
    /// Deze kist is een geest: niet te berijden en botst niet met andere kisten.
    private static final EntityDataAccessor<Boolean> DATA_GEEST =
            SynchedEntityData.defineId(KistEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> DATA_BEL =
            SynchedEntityData.defineId(KistEntity.class, EntityDataSerializers.BOOLEAN);

    /// Bij welke race de kist hoort; alleen kisten uit dezelfde race duwen elkaar.
    private static final EntityDataAccessor<Integer> DATA_RACE =
            SynchedEntityData.defineId(KistEntity.class, EntityDataSerializers.INT);

    /// Tot hoe ver de toeter deze kist al heeft opgezocht.
    public double vrij = -1.0;

    /// Van wie deze geest is; alleen die speler ziet hem.
    @Nullable
    public UUID geestVan;

    @Nullable
    private CompoundTag gladTag;
    private double[] glad = new double[0];

    public KistEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    public RijdierSoort soort() {
        return RijdierSoort.ZEEPKIST;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DATA_GLAD, new CompoundTag());
        b.define(DATA_GEEST, false);
        b.define(DATA_BEL, false);
        b.define(DATA_RACE, 0);
    }

    public void zetGlad(CompoundTag t) {
        entityData.set(DATA_GLAD, t);
    }

    public void zetGeest(UUID van) {
        geestVan = van;
        entityData.set(DATA_GEEST, true);
    }

    public boolean geest() {
        return entityData.get(DATA_GEEST);
    }

    public boolean bel() {
        return entityData.get(DATA_BEL);
    }

    public void zetBel(boolean b) {
        entityData.set(DATA_BEL, b);
    }

    public int race() {
        return entityData.get(DATA_RACE);
    }

    public void zetRace(int r) {
        entityData.set(DATA_RACE, r);
    }

    /// De gladde stukken uit de gesynchroniseerde tag, in drietallen; opnieuw gelezen zodra de tag verandert.
    public double[] glad() {
        CompoundTag t = entityData.get(DATA_GLAD);
        // This is a check on identity, not content: the array is only decoded again when the
        // synced value is a different tag object.
        if (t != gladTag) {
            gladTag = t;
            int[] d = t.getIntArray("g").orElse(new int[0]);
            glad = new double[d.length];
            // Worked example: [32, 48, 5] becomes 2.0, 3.0, 5. A trailing group shorter than three
            // values is left at 0.
            for (int i = 0; i + 2 < d.length; i += 3) {
                glad[i] = d[i] / 16.0;
                glad[i + 1] = d[i + 1] / 16.0;
                glad[i + 2] = d[i + 2];
            }
        }
        return glad;
    }

    /// Toetert naar kippen in de komende 15 blokken die nog niet eerder betoeterd zijn.
    /// Was er een, dan krijgt de kist een klein zetje vaart.
    public boolean toeter() {
        double tot = st.s + 15.0;
        boolean kip = false;
        for (Zeepkistbaan.Ding d : Zeepkistbaan.nu().dingen) {
            // Only chickens past both the kist and the last honked range count, so no chicken
            // triggers a second boost.
            kip |= d.soort() == Zeepkistbaan.Soort.KIP && d.s() > Math.max(st.s, vrij) && d.s() < tot;
        }
        // vrij only moves forward, even when no chicken was found.
        vrij = Math.max(vrij, tot);
        if (kip) {
            // Each boost adds 0.03 to the speed, but never above 0.95.
            st.v = Math.min(0.95, st.v + 0.03);
        }
        return kip;
    }

    @Override
    protected void stap(Baan b, Stand st, Invoer in) {
        //Echte kisten uit dezelfde race duwen elkaar opzij; geesten doen niet mee.
        if (!geest()) {
            // Every kist starts with race 0, so kists that never got zetRace push each other as
            // one race.
            for (KistEntity k : this.level().getEntitiesOfClass(KistEntity.class, this.getBoundingBox().inflate(2.5), other -> other != this && !other.geest() && other.race() == this.race())) {
                st.lat += ZeepkistRijden.duw(st.s, st.lat, k.st.s, k.st.lat);
            }
        }
        // The push from nearby kists is added to lat before the step runs on the same stand.
        ZeepkistRijden.stap(Zeepkistbaan.nu(), st, in, glad(), getId(), vrij);
    }

    @Override
    public double maxV() {
        return 1.0133333333333334;
    }

    @Override
    public double halveBreedte() {
        return Zeepkistbaan.nu().half();
    }

    /// Een geest is alleen zichtbaar voor zijn eigenaar.
    @Override
    public boolean broadcastToPlayer(ServerPlayer p) {
        // A kist with no owner is visible to everyone; geestVan is a plain field, not synced data.
        return super.broadcastToPlayer(p) && (geestVan == null || geestVan.equals(p.getUUID()));
    }

    /// In een geest kan niemand stappen.
    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return !geest() && super.canAddPassenger(passenger);
    }
}
