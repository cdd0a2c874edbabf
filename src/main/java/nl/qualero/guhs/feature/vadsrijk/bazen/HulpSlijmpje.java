package nl.qualero.guhs.feature.vadsrijk.bazen;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

/**
 * Een klein hulpslijmpje van een speler: het springt naar een Vadsrijk-mob en
 * slaat die namens z'n eigenaar. Na {@link #LEVEN} ticks, of zonder eigenaar
 * of doel, knapt het uit elkaar. Zelf is het onkwetsbaar en wordt het niet
 * opgeslagen.
 */
public class HulpSlijmpje extends PathfinderMob {

    /**
     * 160 ticks, which is 8 seconds at 20 ticks per second. It disappears on the first tick past
     * that (tick 161).
     */
    public static final int LEVEN = 160;

    @Nullable private UUID eigenaar;
    @Nullable private UUID doel;
    /**
     * Damage per hit used until stel is called.
     */
    private double schade = 4;

    public HulpSlijmpje(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributen() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 10).add(Attributes.MOVEMENT_SPEED, 0.34);
    }

    /** Stelt in wie 'm geroepen heeft, wie zijn doel is en hoeveel schade per klap. */
    public void stel(ServerPlayer eigenaar, VadsrijkMob doel, double schade) {
        this.eigenaar = eigenaar.getUUID();
        this.doel = doel.getUUID();
        this.schade = schade;
    }

    @Override
    public void tick() {
        super.tick();
        // On the client only the base tick runs. Target choice, attacks and removal are
        // server-side.
        if (!(level() instanceof ServerLevel sl)) return;
        // The owner only counts while they are a player entity in this same level. Otherwise p is
        // null and the slime pops.
        ServerPlayer p = eigenaar == null ? null
                : sl.getEntity(eigenaar) instanceof ServerPlayer sp ? sp : null;
        // A target that has exploded (geplofd) or is gone from the level counts as no target.
        VadsrijkMob m = doel == null ? null
                : sl.getEntity(doel) instanceof VadsrijkMob vm && !vm.geplofd() ? vm : null;

        // Geen levend doel meer: zoek een ander in de buurt.
        if (m == null && p != null) {
            // A new target is only searched for while the owner is present. The first match within
            // 8 blocks is taken, which is not necessarily the nearest.
            m = sl.getEntitiesOfClass(VadsrijkMob.class, getBoundingBox().inflate(8),
                    x -> !x.geplofd()).stream().findFirst().orElse(null);
            doel = m == null ? null : m.getUUID();
        }
        // Weg na LEVEN ticks, of zonder doel of eigenaar.
        if (tickCount > LEVEN || m == null || p == null) {
            sl.sendParticles(ParticleTypes.CHERRY_LEAVES, getX(), getY() + 0.3, getZ(),
                    12, 0.2, 0.2, 0.2, 0.02);
            discard();
            return;
        }

        getNavigation().moveTo(m, 1.3);
        // Elke 10 ticks een sprongetje richting z'n doel.
        if (onGround() && tickCount % 10 == 0) {
            // Horizontal direction only. The vertical part is zeroed so the jump height is always
            // 0.42.
            Vec3 d = m.position().subtract(position()).multiply(1, 0, 1);
            // Closer than 0.1 blocks (squared length 0.01), normalizing is avoided and it just
            // hops straight up. Otherwise the sideways speed is 0.3.
            d = d.lengthSqr() > 0.01 ? d.normalize().scale(0.3) : Vec3.ZERO;
            setDeltaMovement(d.x, 0.42, d.z);
        }
        // At most one hit every 15 ticks, and only within 2.2 blocks. The damage is credited to
        // the owner p.
        if (tickCount % 15 == 0 && distanceTo(m) < 2.2) {
            Schade.doe(new Schade.Klap(p, m, schade, Element.ROZE, Schade.Soort.MELEE,
                    false, "bazen_hulpslijmpje"));
            sl.sendParticles(ParticleTypes.ITEM_SLIME, m.getX(), m.getY() + 0.6, m.getZ(),
                    8, 0.3, 0.2, 0.3, 0.05);
            sl.playSound(null, blockPosition(), SoundEvents.SLIME_ATTACK, SoundSource.PLAYERS, 0.6f, 1.8f);
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Returning false ignores every source of damage.
        return false; // onkwetsbaar
    }

    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
    }
}
