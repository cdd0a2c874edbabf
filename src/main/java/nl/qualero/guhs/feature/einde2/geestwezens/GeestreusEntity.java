package nl.qualero.guhs.feature.einde2.geestwezens;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * De Geestreus. Zweeft in een groot rondje rond zijn "thuis". Komt een speler te dichtbij, dan verschuilt hij zich; pas na
 * een tijd zonder speler in de buurt verschijnt hij weer. Botst met niemand.
 */
@SuppressWarnings("DataFlowIssue")
public class GeestreusEntity extends GeestWezen {

    public static final double NABIJ = 64;      // een speler binnen deze afstand laat hem verschuilen
    public static final double TERUG = 96;      // zolang er een speler binnen deze afstand is, blijft hij verscholen
    public static final double RONDJE = 24;     // straal van zijn rondje rond het thuispunt
    public static final double SNEL = 0.0015;   // zwever-snelheid van dat rondje (rad/tick)
    public static final int WACHT = 100;        // ticks zonder speler in de buurt voordat hij weer verschijnt
    @Nullable private Vec3 thuis;
    private int rustig;

    public GeestreusEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    @Override protected boolean kijktNaarSpelers() {
        return false;
    }

    public boolean canBeCollidedWith(@Nullable Entity other) {
        return false;
    }

    @Override public void tick() {
        // Set again before super.tick() on every tick, so the flag is in force whenever the
        // parent's movement runs.
        this.noPhysics = true;
        super.tick();
        if (this.level().isClientSide()) return;

        // The home is fixed where the entity stands on its first server tick, unless a saved home
        // was loaded.
        if (this.thuis == null) this.thuis = this.position();
        if (this.isVerscholen()) {
            // Counts consecutive ticks with nobody within TERUG, and any nearby player resets it
            // to 0. Because TERUG (96) is wider than NABIJ (64), it hides at 64 blocks but only
            // returns after 100 quiet ticks with nobody within 96.
            this.rustig = this.level().getNearestPlayer(this, GeestreusEntity.TERUG) == null ? this.rustig + 1 : 0;
            if (this.rustig >= GeestreusEntity.WACHT) {
                this.zetVerscholen(false);
                this.zetAnimatie("verschijn");
            }
        } else if (this.level().getNearestPlayer(this, GeestreusEntity.NABIJ) != null) {
            this.zetVerscholen(true);
            this.rustig = 0;
        }

        if (this.stil() || this.isNoAi()) return;
        // At 0.0015 rad per tick, one lap takes about 2π/0.0015 ≈ 4189 ticks. The id-based phase
        // keeps several of them from sharing one spot on the circle.
        double a = this.level().getGameTime() * GeestreusEntity.SNEL + this.getId() * 1.7;
        // The height bobs ±2 blocks, three times per lap.
        Vec3 doel = this.thuis.add(Math.cos(a) * GeestreusEntity.RONDJE, Math.sin(a * 3) * 2,
                Math.sin(a) * GeestreusEntity.RONDJE);
        Vec3 stap = doel.subtract(this.position());
        // Covers 5% of the remaining distance each tick, so it eases toward the moving target
        // instead of jumping.
        this.setPos(this.position().add(stap.scale(0.05)));
        // Faces along the circle's tangent, but only once the horizontal offset exceeds 0.01
        // blocks (√1e-4).
        if (stap.horizontalDistanceSqr() > 1.0E-4) this.kijkLangs(new Vec3(-Math.sin(a), 0, Math.cos(a)));
    }

    @Override public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (this.thuis != null) {
            output.putDouble("ThuisX", this.thuis.x);
            output.putDouble("ThuisY", this.thuis.y);
            output.putDouble("ThuisZ", this.thuis.z);
        }
    }

    @Override public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // NaN marks a missing home, and a null home is taken from the current position on the next
        // tick.
        double y = input.getDoubleOr("ThuisY", Double.NaN);
        this.thuis = Double.isNaN(y) ? null : new Vec3(input.getDoubleOr("ThuisX", 0), y, input.getDoubleOr("ThuisZ", 0));
    }
}
