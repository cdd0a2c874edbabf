package nl.qualero.guhs.feature.einde2.geestwezens;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Het Kennisvosje. Rent naar een doel-punt, wacht snuffelend als de speler achterblijft, en wijst zodra het is aangekomen.
 * De speler die dan bij het doel staat wordt doorgegeven aan de luisteraars in [#BIJ_DOEL].
 */
@SuppressWarnings("DataFlowIssue")
public class KennisvosjeEntity extends GeestWezen {

    static final double VOLG = 10;
    static final double ACHTER = 12;
    static final double BIJ = 6;
    static final double SNEL = 0.8;
    static final int WACHT = 200;     // ~10s bij z'n "vondst"

    /**
     * Wordt aangeroepen met `(vos, speler)` zodra het vos bij z'n doel-punt is aangekomen en er een speler in de buurt is.
     */
    public static final List<BiConsumer<KennisvosjeEntity, ServerPlayer>> BIJ_DOEL = new CopyOnWriteArrayList<>();

    @Nullable private BlockPos doel;     // het huidige doel-punt; null = geen doel
    private int aangekomen = -1;         // `>= 0`: aangekomen, telt dit bij (en wijst); `-1`: nog onderweg
    private int snuffelOver;

    public KennisvosjeEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /**
     * Zet het doel-punt (of wist het met null).
     */

    public void zetDoel(@Nullable BlockPos pos) {
        // Stored as an immutable copy, so a mutable position the caller changes later cannot move
        // the target.
        this.doel = pos == null ? null : pos.immutable();
        this.aangekomen = -1;
        this.getNavigation().stop();
    }

    /** Het huidige doel-punt, of null. */
    @Nullable public BlockPos doel() {
        return this.doel;
    }

    /** True zodra het doel bereikt is. */
    public boolean isAangekomen() {
        return this.aangekomen >= 0;
    }

    @Override protected boolean magLopen() {
        // zolang er een doel is, staat het eigen rondlopen uit.
        return this.doel == null && super.magLopen();
    }

    @Override public void tick() {
        super.tick();
        if (this.level().isClientSide() || this.doel == null || this.isNoAi() || this.stil()) return;
        Vec3 bij = Vec3.atBottomCenterOf(this.doel);
        // Looks for a player up to 22 blocks away (ACHTER + 10). Between 12 and 22 blocks the fox
        // waits; beyond 22 it simply stops.
        Player speler = this.level().getNearestPlayer(this, KennisvosjeEntity.ACHTER + 10);
        if (this.aangekomen >= 0) {
            // Arrival counts from 0, so the target is cleared on the 201st tick after arriving.
            if (++this.aangekomen > KennisvosjeEntity.WACHT) this.zetDoel(null);
            return;
        }
        // 2.25 is 1.5 squared, so it arrives within 1.5 blocks of the bottom center of the target.
        if (this.position().distanceToSqr(bij) < 2.25) {
            this.getNavigation().stop();
            this.aangekomen = 0;
            this.zetAnimatie("wijs");
            // de dichtstbijzijnde speler bij het doel wordt aan de luisteraars doorgegeven
            Player bijDoel = this.level().getNearestPlayer(this, KennisvosjeEntity.BIJ);
            if (bijDoel instanceof ServerPlayer sp && !sp.isSpectator()) {
                for (BiConsumer<KennisvosjeEntity, ServerPlayer> l : KennisvosjeEntity.BIJ_DOEL) l.accept(this, sp);
            }
            return;
        }
        if (speler == null || speler.isSpectator()) {
            this.getNavigation().stop();
            return; // niemand om voor te rennen
        }
        if (this.distanceTo(speler) > KennisvosjeEntity.ACHTER) { // speler blijft achter: wachten en snuffelen
            this.getNavigation().stop();
            this.getLookControl().setLookAt(speler);
            // The counter starts at 0, so the first wait sniffs at once and then every 60 ticks.
            if (--this.snuffelOver <= 0) {
                this.zetAnimatie("snuffel");
                this.snuffelOver = 60;
            }
        } else if (this.getNavigation().isDone() || this.tickCount % 20 == 0) {
            this.getNavigation().moveTo(bij.x, bij.y, bij.z, KennisvosjeEntity.SNEL); // pad naar het doel vernieuwen
        }
    }

    @Override protected boolean isBezig() {
        // Only busy while a path toward a target is still running. Waiting and pointing do not
        // count.
        return this.doel != null && !this.getNavigation().isDone();
    }

    @Override public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (this.doel != null) {
            output.putInt("DoelX", this.doel.getX());
            output.putInt("DoelY", this.doel.getY());
            output.putInt("DoelZ", this.doel.getZ());
        }
    }

    @Override public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Integer.MIN_VALUE marks a missing target. Arrival is not saved, so after loading the fox
        // sets out toward its target again.
        int y = input.getIntOr("DoelY", Integer.MIN_VALUE);
        this.doel = y == Integer.MIN_VALUE ? null
                : new BlockPos(input.getIntOr("DoelX", 0), y, input.getIntOr("DoelZ", 0));
    }
}
