package nl.qualero.guhs.feature.einde2.vetbootje;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import nl.qualero.guhs.entity.GuhEntity;

/** Eigen guhs aan en van boord van een vaartuig halen, en zacht landen bij uitstappen. */
final class Meevaren {

    /** Breder dan dit mag een guh niet zijn om mee te kunnen (blokbreedte). */
    static final float TE_VADS = 1.5F;
    /** Zoekafstand rond het vaartuig. */
    static final double BEREIK = 8;

    static boolean eigenGuh(GuhEntity guh, Player player) {
        // An owner that is null never matches the player's UUID.
        return guh.isAlive() && guh.isTame() && player.getUUID().equals(guh.getOwnerUUID());
    }

    /**
     * Zet tot {@code vrij} eigen guhs uit de buurt aan boord, de dichtstbijzijnde eerst. Stapte er niemand in en
     * was er ook niemand te breed, dan gaan de eigen guhs juist van boord. Geeft het aantal ingestapte guhs terug,
     * of minus het aantal uitgestapte.
     */
    static int wissel(Entity vaartuig, ServerPlayer p, int vrij) {
        ServerLevel level = p.level();
        List<GuhEntity> dichtbij = new ArrayList<>(level.getEntitiesOfClass(GuhEntity.class,
                vaartuig.getBoundingBox().inflate(BEREIK), g -> eigenGuh(g, p) && !g.isPassenger() && !g.isVehicle()));
        // This sort makes the closest guhs board first when there are fewer free seats than guhs.
        dichtbij.sort(java.util.Comparator.comparingDouble(g -> g.distanceToSqr(vaartuig)));
        int erin = 0;
        boolean teVads = false;
        for (GuhEntity guh : dichtbij) {
            // When vrij is 0 or less, nobody boards, and the code falls through to unloading.
            if (erin >= vrij) break;
            // A guh that is too wide does not use up a seat. It only blocks the unloading below.
            if (guh.getBbWidth() > TE_VADS) { // te breed om mee te gaan
                teVads = true;
                p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_vetbootje.guh.te_vads", guh.getDisplayName())
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
                continue;
            }
            // Navigation stops first so the guh does not keep walking towards its old target while
            // riding.
            guh.getNavigation().stop(); // niet meer ergens heen lopen
            // Boarding can still fail if the vessel refuses the passenger. Only guhs that really
            // boarded are counted.
            if (guh.startRiding(vaartuig)) {
                erin++;
                level.sendParticles(ParticleTypes.HEART, guh.getX(), guh.getY() + guh.getBbHeight() + 0.2, guh.getZ(), 3, 0.2, 0.1, 0.2, 0);
                p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_vetbootje.guh.aan_boord", guh.getDisplayName())
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
        if (erin > 0) {
            level.playSound(null, vaartuig.blockPosition(), SoundEvents.WOOL_PLACE, SoundSource.NEUTRAL, 0.8F, 1.3F);
            return erin;
        }
        if (teVads) return 0; // alleen te brede guhs gevonden: niemand van boord halen
        // Niemand ingestapt: de eigen guhs gaan van boord.
        int eruit = 0;
        // The copy is needed because stopRiding changes the passenger list during the loop.
        for (Entity e : List.copyOf(vaartuig.getPassengers())) {
            if (e instanceof GuhEntity guh && eigenGuh(guh, p)) {
                guh.stopRiding();
                // A player who is airborne or riding leaves the guh where it stepped off.
                if (p.onGround() && !p.isPassenger()) guh.teleportTo(p.getX(), p.getY(), p.getZ()); // alleen naast de speler als die op de grond staat
                eruit++;
            }
        }
        if (eruit > 0) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_vetbootje.guh.van_boord").withStyle(ChatFormatting.LIGHT_PURPLE));
            return -eruit;
        }
        // "Full" only when there were no free seats; otherwise no guhs were found nearby.
        p.sendOverlayMessage(Component.translatable(vrij <= 0 ? "gui.guhs.einde2_vetbootje.vol" : "gui.guhs.einde2_vetbootje.guh.geen")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return 0;
    }

    /**
     * Server: wie uitstapt terwijl er tot drie blokken onder het vaartuig niets vast is, krijgt een tijdje
     * trage val en verliest zijn opgebouwde valafstand.
     */
    static void zachtLanden(Entity vaartuig, Entity passenger) {
        // The effect is only given on the server and only to living entities.
        if (vaartuig.level().isClientSide() || !(passenger instanceof LivingEntity living)) return;
        net.minecraft.core.BlockPos onder = vaartuig.blockPosition();
        // Four blocks are checked: the vessel's own block and the three below it. Anything solid
        // means the rider can land normally.
        for (int i = 0; i <= 3; i++)
            if (!vaartuig.level().getBlockState(onder.below(i)).getCollisionShape(vaartuig.level(), onder.below(i)).isEmpty()) return;
        // 400 ticks is 20 seconds, at level one, without particles or an icon.
        living.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 400, 0, false, false));
        living.resetFallDistance();
    }

    /** De kist van een vetbootje, alleen bruikbaar zolang de boot leeft, van de speler is en binnen acht blokken staat. */
    static final class Kist implements net.minecraft.world.Container {
        private final net.minecraft.world.Container kist;
        private final VetbootjeEntity boot;

        Kist(net.minecraft.world.Container kist, VetbootjeEntity boot) {
            this.kist = kist;
            this.boot = boot;
        }

        @Override public int getContainerSize() { return kist.getContainerSize(); }
        @Override public boolean isEmpty() { return kist.isEmpty(); }
        @Override public net.minecraft.world.item.ItemStack getItem(int slot) { return kist.getItem(slot); }
        @Override public net.minecraft.world.item.ItemStack removeItem(int slot, int count) { return kist.removeItem(slot, count); }
        @Override public net.minecraft.world.item.ItemStack removeItemNoUpdate(int slot) { return kist.removeItemNoUpdate(slot); }
        @Override public void setItem(int slot, net.minecraft.world.item.ItemStack stack) { kist.setItem(slot, stack); }
        @Override public void setChanged() { kist.setChanged(); }

        @Override
        public boolean stillValid(Player player) {
            // 64 is 8 blocks squared.
            return boot.isAlive() && boot.isVan(player) && player.distanceToSqr(boot) < 64;
        }

        @Override
        public void clearContent() { kist.clearContent(); }
    }

    private Meevaren() {}
}
