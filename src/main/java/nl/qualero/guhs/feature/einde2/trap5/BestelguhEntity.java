package nl.qualero.guhs.feature.einde2.trap5;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;

/**
 * De Bestelguh — een NPC die tussen zijn {@link Bestelbalie} en een doelplek heen en weer rent.
 * Wordt niet opgeslagen en verdwijnt als zijn balie een tijdje niet meer te vinden is.
 * Praten met 'm opent de lijst van zijn balie.
 */
public class BestelguhEntity extends GuhNpcEntity {
    @Nullable
    private BlockPos balie;
    @Nullable
    private BlockPos doel;
    /** Ticks dat de balie niet (meer) als balie-blok beschikbaar was. */
    private int geenBalie;

    public BestelguhEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        setKind(Kind.BESTELGUH);
        // Only set when the type has a movement-speed attribute; 0.32 becomes the base speed of
        // every Bestelguh.
        if (getAttribute(Attributes.MOVEMENT_SPEED) != null) {
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.32);
        }
    }

    /** Zet de balie waar deze NPC bij hoort. */
    void zetBalie(BlockPos balie) {
        // immutable() ensures a mutable position passed in cannot shift the stored balie
        // afterwards.
        this.balie = balie.immutable();
    }

    /** De balie waar deze NPC bij hoort. */
    @Nullable
    public BlockPos balie() {
        return balie;
    }

    /** Rent naar een plek, of naar de balie (null); doet niets als dat al het doel is. */
    void ren(@Nullable BlockPos naar) {
        BlockPos nieuw = naar != null ? naar : balie;
        // A repeat of the current target is ignored, so repeated calls don't restart the path or
        // the run animation.
        if (nieuw == null || nieuw.equals(doel)) return;
        doel = nieuw;
        getNavigation().moveTo(nieuw.getX() + 0.5, nieuw.getY(), nieuw.getZ() + 0.5, 1.2);
        speel("ren");
    }

    void bonnetje() {
        speel("bonnetje");
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel server)) return;
        // A balie in an unloaded chunk counts as missing too.
        if (balie == null || !server.isLoaded(balie)
                || !(server.getBlockEntity(balie) instanceof Bestelbalie.BlockEntityImpl)) {
            // Geen balie-blok meer: na 40 ticks zonder balie verdwijnt de NPC.
            if (++geenBalie > 40) {
                discard();
            }
            return;
        }
        // Any tick with a valid balie resets the count, so only an unbroken gap of more than 40
        // ticks (about two seconds) removes the NPC.
        geenBalie = 0;
        if (doel == null) return;
        double d = distanceToSqr(Vec3.atBottomCenterOf(doel));
        // Squared distance: 2.5 means within about 1.6 blocks of the target's bottom centre.
        if (d < 2.5) {
            getNavigation().stop();
            // Aangekomen: de ren-animatie stopt.
            if (!speelt().isEmpty() && speelt().equals("ren")) speel("");
            // Only a balie target is cleared. Any other target stays set, so ren() to that same
            // place is ignored until the NPC is sent elsewhere.
            if (doel.equals(balie)) doel = null;
        } else if (getNavigation().isDone() && tickCount % 20 == 0) {
            // 400 is squared, so this means more than 20 blocks away.
            if (d > 400) {
                // Te ver weg om er nog te komen: direct naar het doel zetten.
                snapTo(doel.getX() + 0.5, doel.getY(), doel.getZ() + 0.5, getYRot(), 0);
            } else {
                getNavigation().moveTo(doel.getX() + 0.5, doel.getY(), doel.getZ() + 0.5, 1.2);
            }
        }
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The off-hand returns PASS so the lijst opens once per click, not once per hand.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp && balie != null
                && level().getBlockEntity(balie) instanceof Bestelbalie.BlockEntityImpl b) {
            b.openLijst(sp);
        }
        return InteractionResult.SUCCESS;
    }
}
