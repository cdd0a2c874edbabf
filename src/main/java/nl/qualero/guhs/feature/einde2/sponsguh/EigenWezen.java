package nl.qualero.guhs.feature.einde2.sponsguh;

import java.util.EnumSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Basis voor de wezens die je krijgt: ze horen bij een speler, lopen met hem mee en blijven
 * in de buurt van hun plek als je ze thuis zet.
 */
public abstract class EigenWezen extends SponsguhWezen {
    /**
     * Null means no owner: clicks fall through to the base class, the twenty-tick check is skipped
     * and the follow goal never starts.
     */
    @Nullable
    private UUID eigenaar;
    private boolean thuis;

    protected EigenWezen(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /** Hoe dit wezen heet, voor de taal- en maatjes-sleutels ("gerrit"…). */
    protected abstract String soortNaam();

    protected double volgSnelheid() {
        return 1.3;
    }

    @Nullable
    public UUID eigenaar() {
        return eigenaar;
    }

    public boolean heeftEigenaar() {
        return eigenaar != null;
    }

    public boolean isVan(ServerPlayer player) {
        return player.getUUID().equals(eigenaar);
    }

    void zetEigenaar(@Nullable UUID eigenaar) {
        this.eigenaar = eigenaar;
    }

    public boolean thuis() {
        return thuis;
    }

    /**
     * Stops the current path so the creature doesn't walk past its new home, then keeps it within
     * 6 blocks of the block it stands on.
     */
    public void zetThuis(boolean thuis) {
        this.thuis = thuis;
        if (thuis) {
            getNavigation().stop();
            setHomeTo(blockPosition(), 6);
        } else {
            clearHome();
        }
    }

    @Nullable
    protected ServerPlayer baas() {
        // Only finds the owner on the server and in this same level, so an owner in another
        // dimension gives null here.
        return eigenaar != null && level() instanceof ServerLevel level
                && level.getPlayerByUUID(eigenaar) instanceof ServerPlayer p ? p : null;
    }

    @Override
    public void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        if (eigenaar != null) {
            tag.store("Eigenaar", UUIDUtil.CODEC, eigenaar);
        }
        tag.putBoolean("Thuis", thuis);
    }

    @Override
    public void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        // A missing key gives no owner and not home; save only writes the key when there is an
        // owner, so a null owner survives a reload.
        eigenaar = tag.read("Eigenaar", UUIDUtil.CODEC).orElse(null);
        thuis = tag.getBooleanOr("Thuis", false);
    }

    @Override
    protected void eigenDoelen() {
        goalSelector.addGoal(3, new VolgBaasGoal());
    }

    @Override
    protected boolean magLopen() {
        return super.magLopen();
    }

    @Override
    public void tick() {
        super.tick();
        // Om de twintig ticks checken of dit nog het echte maatje van de baas is; zo niet, weg ermee.
        if (level().isClientSide() || eigenaar == null || (tickCount + getId()) % 20 != 0) {
            return;
        }
        // Searches the whole server, unlike baas(). An offline owner gives null, and the creature
        // is kept.
        ServerPlayer baas = ((ServerLevel) level()).getServer().getPlayerList().getPlayer(eigenaar);
        if (baas != null && !Maatjes.isDeEchte(baas, soortNaam(), getUUID())) {
            discard();
        }
    }

    @Override
    protected boolean eigenKlik(ServerPlayer player) {
        if (eigenaar == null) {
            return false; // zonder eigenaar handelt de basis de klik af
        }
        if (!isVan(player)) {
            player.sendOverlayMessage(Component.translatable(
                            "gui.guhs.einde2_sponsguh_wezens." + soortNaam() + ".van_ander", getDisplayName())
                    .withStyle(ChatFormatting.GRAY));
            return true;
        }
        if (player.isShiftKeyDown()) {
            // Goes through Maatjes with the player and kind instead of flipping this entity's own
            // flag.
            Maatjes.zetThuis(player, soortNaam(), !thuis);
            return true;
        }
        geaaid(player);
        return true;
    }

    /** Wat er gebeurt als je je maatje aait – elk wezen heeft z'n eigen kuurtje. */
    protected void geaaid(ServerPlayer player) {
        ((ServerLevel) level()).sendParticles(ParticleTypes.HEART,
                getX(), getY() + getBbHeight() + 0.2, getZ(), 2, 0.2, 0.1, 0.2, 0.0);
    }

    /** Volgt de baas; is die te ver weg, dan springt het wezen naar een vaste plek bij hem. */
    private class VolgBaasGoal extends Goal {
        @Nullable
        private ServerPlayer baas;
        private int wacht;

        VolgBaasGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // EigenWezen.super skips the magLopen override here and in subclasses, so a subclass
            // blocking walking doesn't stop following.
            if (thuis || stil() || isPassenger() || !EigenWezen.super.magLopen()) {
                return false;
            }
            baas = EigenWezen.this.baas();
            // Op 5 blokken of minder hoef je niet te volgen.
            return baas != null && !baas.isSpectator() && distanceToSqr(baas) > 25;
        }

        @Override
        public boolean canContinueToUse() {
            // Also ends when the owner dies or changes level, or the creature is put home.
            return baas != null && baas.isAlive() && !thuis && !stil()
                    && baas.level() == level() && distanceToSqr(baas) > 6.25;
        }

        @Override
        public void start() {
            wacht = 0;
        }

        @Override
        public void stop() {
            baas = null;
            getNavigation().stop();
        }

        @Override
        public void tick() {
            if (baas == null) {
                return;
            }
            getLookControl().setLookAt(baas, 10.0F, getMaxHeadXRot());
            // wacht starts at 0, so the first tick paths at once; after that it repaths about
            // every 10 ticks.
            if (--wacht > 0) {
                return;
            }
            wacht = adjustedTickDelay(10);
            // 24 * 24 = 576, so this jumps beyond 24 blocks. Without a fixed spot it stays where
            // it is and only stops navigating.
            if (distanceToSqr(baas) > 24 * 24) {
                BlockPos bij = Maatjes.vastePlekBij(baas); // te ver weg: naar een vaste plek bij de baas
                if (bij != null) {
                    snapTo(bij.getX() + 0.5, bij.getY(), bij.getZ() + 0.5, getYRot(), getXRot());
                }
                getNavigation().stop();
            } else {
                getNavigation().moveTo(baas, volgSnelheid());
            }
        }
    }
}
