package nl.qualero.guhs.feature.mijnhuisje;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.huisje.Huisjes;

/**
 * Laat een bewoner van een mijnhuisje naar zijn werkplek in de mijn lopen. Raakt hij te vaak vast, dan
 * wordt hij naast de werkplek gezet.
 */
public class MijnGoal extends Goal {

    private final GuhEntity guh;
    /** Het mijnhuisje van deze Guh; null als hij er geen heeft. */
    @Nullable private MijnhuisjeBlockEntity thuis;
    /**
     * Game time until which the cached house stays valid.
     */
    private long thuisTot;
    /**
     * Stuck score. At 8 he is placed next to the workplace.
     */
    private int vast;
    /**
     * Counts calls to tick(), not game ticks.
     */
    private int tik;
    /** Waar hij naartoe aan het lopen is. */
    @Nullable private BlockPos doel;

    public MijnGoal(GuhEntity guh) {
        this.guh = guh;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /** Z'n huisje, om de 40 ticks opnieuw opgezocht. */
    @Nullable
    private MijnhuisjeBlockEntity thuis() {
        long nu = guh.level().getGameTime();
        if (nu >= thuisTot) {
            // The house is looked up at most once per 40 ticks, even though canContinueToUse()
            // asks for it on every check.
            thuisTot = nu + 40L;
            thuis = MijnhuisjeBlockEntity.thuisVan(guh);
            //  Geen huisje gevonden en het is weg, te ver, of hij woont elders: uitschrijven.
            if (thuis == null && (MijnhuisjeBlockEntity.thuisWeg(guh)
                    || MijnhuisjeBlockEntity.teVer(guh) || Huisjes.isBewoner(guh)))
                MijnhuisjeBlockEntity.ontruim(guh);
            //  Ver onder z'n huisje terwijl de mijn niet werkt en hij stilstaat: terug naar de deur.
            else if (thuis != null && thuis.status() != 1
                    && guh.getY() < thuis.getBlockPos().getY() - 4
                    && !guh.isOrderedToSit() && !guh.isPassenger() && !guh.isLeashed()
                    && guh.getNavigation().isDone()) {
                // The door spot is the block in front of the house, in the voor direction, or the
                // nearest standing spot around it.
                BlockPos deur = staanBij(guh.level(), thuis.getBlockPos().relative(thuis.voor()));
                if (deur != null) {
                    guh.snapTo(deur.getX() + 0.5, deur.getY(), deur.getZ() + 0.5,
                            guh.getYRot(), guh.getXRot());
                    // Clearing fallDistance means height fallen before the move is not counted on
                    // landing.
                    guh.fallDistance = 0.0;
                }
            }
        }
        return thuis;
    }

    private boolean mag() {
        //  Alleen op de server, voor een vrije, volwassen bewoner.
        if (guh.level().isClientSide() || !MijnhuisjeBlockEntity.isBewoner(guh) || guh.isOrderedToSit()
                || guh.isPassenger() || guh.isVehicle() || guh.isLeashed() || guh.isBaby())
            return false;
        // He only walks while the status is 1.
        MijnhuisjeBlockEntity be = thuis();
        //  De mijn werkt, er is een werkplek en hij is binnen 48 blokken.
        return be != null && be.status() == 1
                && be.werkplek() != null
                && guh.distanceToSqr(be.getBlockPos().getCenter()) <= 48.0 * 48.0;
    }

    @Override
    public boolean canUse() {
        // This is checked on only 2 ticks out of 20, offset by entity id so that residents do not
        // all search on the same tick. For example, id 7 at tickCount 13 passes.
        return (guh.tickCount + guh.getId()) % 20 < 2 && mag();
    }

    @Override
    public boolean canContinueToUse() {
        return mag();
    }

    @Override
    public void start() {
        vast = 0;
        tik = 0;
        doel = null;
    }

    @Override
    public void stop() {
        guh.getNavigation().stop();
        doel = null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Because of this, tick() is not called on every game tick.
        return false;
    }

    /**
     * Kijkt naar de werkplek en loopt er om de 10 ticks naartoe. Blijft hij te lang vastzitten, dan wordt
     * hij op een staanplek bij de werkplek gezet.
     */
    @Override
    public void tick() {
        // This uses the cached house and does no new lookup.
        MijnhuisjeBlockEntity be = thuis;
        BlockPos plek = be == null ? null : be.werkplek();
        if (plek == null) return;
        guh.getLookControl().setLookAt(plek.getX() + 0.5, plek.getY() + 0.5, plek.getZ() + 0.5);
        // Looking happens on every call, while pathing and the stuck check run on every tenth
        // call.
        if (++tik % 10 != 0) return;
        double d = guh.distanceToSqr(plek.getCenter());
        //  Dichtbij genoeg: stoppen.
        if (d <= 2.5 * 2.5) {
            vast = 0;
            guh.getNavigation().stop();
            return;
        }
        //  Zelfde doel en nog onderweg telt als vastzitten; anders een nieuw pad.
        if (plek.equals(doel) && !guh.getNavigation().isDone()) {
            vast++;
        } else {
            doel = plek;
            boolean pad = guh.getNavigation().moveTo(plek.getX() + .5, plek.getY(), plek.getZ() + .5, 1.0);
            //  Geen pad telt zwaarder.
            vast = pad ? Math.max(0, vast - 1) : vast + 2;
        }
        if (vast >= 8) {
            //  Te lang vast: bij de werkplek neerzetten.
            BlockPos staan = staanBij(guh.level(), plek);
            if (staan != null) {
                guh.getNavigation().stop();
                guh.snapTo(staan.getX() + .5, staan.getY(), staan.getZ() + .5, guh.getYRot(), guh.getXRot());
                guh.fallDistance = 0.0;
            }
            // The score is reset even when no standing spot was found, so the next try comes after
            // another full count.
            vast = 0;
        }
    }

    /**
     * Een plek waar voeten kunnen staan: de plek zelf, een blok ernaast of een blok schuin omhoog.
     */
    @Nullable
    static BlockPos staanBij(Level level, BlockPos plek) {
        // The order is the spot itself, then for each horizontal side the neighbour and the block
        // above it. The first match wins.
        if (kanStaan(level, plek)) return plek;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = plek.relative(d);
            if (kanStaan(level, n)) return n;
            if (kanStaan(level, n.above())) return n.above();
        }
        return null;
    }

    static boolean kanStaan(Level level, BlockPos voet) {
        // The block below needs a sturdy top face. The feet block must have no collision and no
        // fluid, and the head block no collision.
        return level.getBlockState(voet.below()).isFaceSturdy(level, voet.below(), Direction.UP)
                && level.getBlockState(voet).getCollisionShape(level, voet).isEmpty()
                && level.getFluidState(voet).isEmpty()
                && level.getBlockState(voet.above()).getCollisionShape(level, voet.above()).isEmpty();
    }
}
