package nl.qualero.guhs.feature.einde2.castschurk;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * De maan- of oceaanvis: zwemt in het water rondjes om het midden tussen zichzelf en zijn partner,
 * of zonder partner om zijn thuisplek.
 */
public class CastVisEntity extends CastWezen {

    /** Zoekafstand naar een partner. */
    static final double ZOEK = 8.0;
    /** Grootste straal van het rondje met een partner. */
    static final double MAX_STRAAL = 3.0;
    /** Straal van het rondje zonder partner, om de thuisplek. */
    static final double ALLEEN_STRAAL = 1.5;
    /** Hoekstap per tik, in radialen. */
    static final double HOEKSNELHEID = 0.045;
    /** Grootste stap per tik, in blokken. */
    static final double STAP = 0.2;

    /** De eerste positie op de server; het middelpunt als er geen partner is. */
    @Nullable
    private Vec3 thuis;

    public CastVisEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public boolean canBreatheUnderwater() {
        return true;
    }

    /** De dichtstbijzijnde vis van de andere soort binnen {@link #ZOEK}, of {@code null}. */
    @Nullable
    public CastVisEntity partner() {
        // A MAANVIS looks for an OCEAANVIS; every other fish looks for a MAANVIS.
        Wezens ander = wezen == Wezens.MAANVIS ? Wezens.OCEAANVIS : Wezens.MAANVIS;
        CastVisEntity beste = null;
        // Starts at ZOEK squared (64), so corners of the inflated box beyond 8 blocks are skipped.
        // On equal distance, the later fish wins.
        double bd = ZOEK * ZOEK;
        for (CastVisEntity v : level().getEntitiesOfClass(
                CastVisEntity.class, getBoundingBox().inflate(ZOEK))) {
            double d = v.distanceToSqr(this);
            if (v != this && v.wezen == ander && d <= bd) {
                beste = v;
                bd = d;
            }
        }
        return beste;
    }

    private boolean water(Vec3 p) {
        return level().getFluidState(BlockPos.containing(p)).is(FluidTags.WATER);
    }

    @Override
    public void tick() {
        super.tick();
        // Swimming runs only on the server.
        if (level().isClientSide()) return;
        boolean nat = water(position());
        if (isNoGravity() != nat) setNoGravity(nat); // zonder zwaartekracht zolang hij in het water is
        // Hij zwemt in cirkels om het midden tussen partner en zichzelf, of alleen om zijn thuisplek.
        if (thuis == null) thuis = position();
        // On land the velocity is left alone so gravity works. In water while stil, it is zeroed
        // so the fish hangs in place.
        if (!nat || stil()) {
            // Op het droge of stil: niet zwemmen.
            if (nat) setDeltaMovement(Vec3.ZERO);
            return;
        }
        CastVisEntity ander = partner();
        Vec3 midden;
        double straal;
        if (ander != null) {
            midden = position().add(ander.position()).scale(0.5);
            // Half the horizontal gap, capped at 3. Partners 4 blocks apart give 2, and partners
            // 10 apart give 3.
            straal = Math.min(MAX_STRAAL, Math.sqrt(horizontaal(position(), ander.position())) / 2.0);
        } else {
            midden = thuis;
            straal = ALLEEN_STRAAL;
        }
        // Advances 0.045 rad per tick, which is about 140 ticks per full lap once on the circle.
        double hoek = Math.atan2(getZ() - midden.z, getX() - midden.x) + HOEKSNELHEID;
        // Keeps the current Y, so the fish never changes depth by itself.
        Vec3 doel = new Vec3(midden.x + Math.cos(hoek) * straal, getY(), midden.z + Math.sin(hoek) * straal);
        Vec3 stap = doel.subtract(position());
        // A fish far from its circle closes in at no more than 0.2 blocks per tick.
        if (stap.length() > STAP) stap = stap.normalize().scale(STAP);
        Vec3 naar = position().add(stap);
        setDeltaMovement(Vec3.ZERO); // de positie wordt hieronder direct gezet
        // Skips steps under 0.001 blocks and any step whose target is not water, so swimming never
        // leaves the water.
        if (stap.lengthSqr() > 1.0e-6 && water(naar)) {
            setPos(naar.x, naar.y, naar.z);
            float yaw = hoek(stap.x, stap.z);
            setYRot(yaw);
            yBodyRot = yaw;
            yHeadRot = yaw;
        }
    }

    /**
     * Squared distance in the XZ plane; the caller takes the root.
     */
    private static double horizontaal(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    // Bezig zolang hij in het water is en niet stil staat, ook zonder partner.
    @Override
    protected boolean isBezig() {
        return isInWater() && !stil();
    }
}
