package nl.qualero.guhs.feature.einde2.h2water;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.MikaEntity;
import nl.qualero.guhs.feature.Minigames;

/**
 * Een geworpen boemerang: vliegt een bocht en keert terug naar de werper, en pikt onderweg losse items op.
 *
 * <p>Van boven: <b>1</b> de heenvlucht (geen zwaartekracht, buigt een beetje af), <b>2</b> omkeren na
 * {@value #UIT} tikken, bij te grote afstand tot de werper of bij een treffer, <b>3</b> terug naar de werper,
 * <b>4</b> bij de werper: alles wat hij heeft opgepikt (hooguit {@code MAX_DINGEN} stuks) gaat in diens
 * inventaris; is de werper weg, dan vallen de dingen als items op de plek van de boemerang.
 */
public class BoemerangEntity extends ThrowableItemProjectile {
    /** Na zo veel tikken keert hij om. */
    public static final int UIT = 14;
    /** Hoeveel dingen hij onderweg hooguit meeneemt. */
    public static final int MAX_DINGEN = 8;
    /** Te ver van de werper? Terug. */
    public static final double MAX_AFSTAND = 15.0;

    private boolean terug;
    private final List<ItemStack> dingen = new ArrayList<>();
    private boolean afgeleverd;

    public BoemerangEntity(EntityType<? extends BoemerangEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true); // een boemerang valt niet
    }

    public BoemerangEntity(Level level, LivingEntity werper) {
        super(E2H2WaterFeature.BOEMERANG_VLUCHT.get(), werper, level,
                new ItemStack(E2H2WaterFeature.BOEMERANG.get()));
        this.setNoGravity(true);
    }

    @Override
    protected Item getDefaultItem() {
        return E2H2WaterFeature.BOEMERANG.get();
    }

    // ================================================================= de vlucht

    /** Is hij op de terugweg? */
    public boolean terug() {
        return terug;
    }

    /** Wat hij onderweg heeft opgepikt, als kopieen. */
    public List<ItemStack> dingen() {
        // Copies, so callers can't change the carried stacks.
        return dingen.stream().map(ItemStack::copy).toList();
    }

    @Nullable
    private ServerPlayer werper() {
        // The owner only counts while it is a living ServerPlayer in this same level; otherwise
        // the flight acts as if there is no thrower.
        return getOwner() instanceof ServerPlayer p && p.isAlive() && p.level() == level() ? p : null;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        ServerPlayer werper = werper();
        if (werper == null) {
            // Geen werper meer: laat vallen wat hij bij zich heeft en verdwijn
            if (tickCount > 2) {
                lever(null);
                discard();
            }
            return;
        }

        // De draai: na de heenvlucht of te ver van de werper
        if (!terug && (tickCount >= UIT || distanceToSqr(werper) > MAX_AFSTAND * MAX_AFSTAND)) {
            draai();
        }
        if (terug) {
            Vec3 naar = werper.position().add(0, werper.getBbHeight() * 0.6, 0).subtract(position());
            double l = naar.length();
            // Delivery happens within 1.4 blocks of 60% of the thrower's height, or after 200
            // ticks in any case, so an unreachable thrower never keeps it flying.
            if (l < 1.4 || tickCount > 200) {
                lever(werper);
                discard();
                return;
            }
            // Op de werper af, deels nog met de oude snelheid, begrensd
            Vec3 v = getDeltaMovement().scale(0.7).add(naar.normalize().scale(0.45));
            // Keeps 70% of the old speed plus 0.45 toward the thrower, capped at 1.2 blocks per
            // tick. Old (1,0,0) aimed at +z gives (0.7,0,0.45).
            setDeltaMovement(v.length() > 1.2 ? v.normalize().scale(1.2) : v);
        } else {
            // De heenvlucht buigt een beetje af
            Vec3 v = getDeltaMovement();
            // (-z,0,x) is the horizontal velocity turned 90 degrees, so the path always bends to
            // the same side. (1,0,0) gains (0,0,0.04) per tick, and the speed creeps up slightly.
            setDeltaMovement(v.add(new Vec3(-v.z, 0, v.x).scale(0.04)));
        }

        // Onderweg losse items oppikken
        if (dingen.size() < MAX_DINGEN) {
            for (ItemEntity item : server.getEntitiesOfClass(
                    ItemEntity.class, getBoundingBox().inflate(0.9))) {
                // The limit is checked again per item so one sweep stops at MAX_DINGEN. A whole
                // stack counts as one ding.
                if (item.isAlive() && !item.hasPickUpDelay() && dingen.size() < MAX_DINGEN) {
                    dingen.add(item.getItem().copy());
                    // Discarding the picked-up entity keeps the same item from being taken twice.
                    item.discard();
                }
            }
        }
        if (tickCount % 4 == 0) {
            server.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.25F,
                    1.6F + (tickCount % 8) * 0.05F);
        }
        if (tickCount % 2 == 0) {
            server.sendParticles(ParticleTypes.CLOUD, getX(), getY(), getZ(), 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    /** Omkeren: op weg terug, met een afgeremde tegenbeweging. */
    private void draai() {
        terug = true;
        // Reverses and keeps 30%: (1,0,0) becomes (-0.3,0,0). The return steering takes over from
        // the next tick.
        setDeltaMovement(getDeltaMovement().scale(-0.3));
    }

    // Bij een treffer keert hij om; een Mika wordt weggeduwd
    @Override
    protected void onHit(HitResult result) {
        if (level().isClientSide()) {
            return;
        }
        if (result instanceof EntityHitResult eh) {
            if (eh.getEntity() == getOwner()) {
                return; // de werper zelf
            }
            if (eh.getEntity() instanceof MikaEntity mika) {
                Vec3 d = new Vec3(mika.getX() - getX(), 0, mika.getZ() - getZ());
                // When Mika is straight above or below, the xz vector is near zero and can't be
                // normalized, so +z is used instead.
                d = d.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : d.normalize();
                mika.push(d.x * 0.6, 0.3, d.z * 0.6);
                // Marks the velocity change to be sent to clients.
                mika.hurtMarked = true;
            }
        }
        // Block hits also turn it around. A boomerang already returning is never flipped a second
        // time.
        if (!terug) {
            draai();
        }
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        return target != getOwner() && super.canHitEntity(target);
    }

    // ============================================================ thuiskomst

    /**
     * Geeft alles wat hij heeft opgepikt aan de werper.
     *
     * <p>Zonder werper vallen de dingen als items op de plek van de boemerang. Gebeurt maar een keer.
     */
    private void lever(@Nullable ServerPlayer werper) {
        if (afgeleverd) {
            return; // al afgeleverd
        }
        // Set before handing anything out, so the lever() call from remove() after discard() does
        // nothing.
        afgeleverd = true;
        for (ItemStack s : dingen) {
            if (werper != null) {
                Minigames.give(werper, s.copy());
            } else if (level() instanceof ServerLevel server) {
                server.addFreshEntity(new ItemEntity(server, getX(), getY(), getZ(), s.copy()));
            }
        }
        dingen.clear();
        if (werper != null) {
            level().playSound(null, werper.blockPosition(), SoundEvents.ITEM_PICKUP,
                    SoundSource.PLAYERS, 0.6F, 1.4F);
        }
    }

    /** Bij verwijderen wordt wat nog niet afgeleverd is alsnog afgeleverd, ook aan een levende werper elders. */
    @Override
    public void remove(RemovalReason reason) {
        if (!level().isClientSide() && !afgeleverd && !dingen.isEmpty()) {
            ServerPlayer werper = werper();
            // On removal a living owner in another level still gets the items, unlike werper(),
            // which requires the same level.
            if (werper == null && getOwner() instanceof ServerPlayer p && p.isAlive()) {
                werper = p;
            }
            lever(werper);
        }
        super.remove(reason);
    }

    // Een vlucht wordt niet opgeslagen
    @Override
    public boolean shouldBeSaved() {
        // Never written to disk, so carried items can only leave through lever().
        return false;
    }

    /** De UUID van de werper, of null zonder werper. */
    @Nullable
    UUID werperId() {
        Entity o = getOwner();
        return o == null ? null : o.getUUID();
    }
}
