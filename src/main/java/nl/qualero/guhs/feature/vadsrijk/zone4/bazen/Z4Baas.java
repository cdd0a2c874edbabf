/*
 * Supplies the shared behaviour of zone-4 bosses: translation keys built from baasId, zone number
 * 4, a fixed enrage time, zone-4 loot and a defeat notification. verslagen wraps the base call and
 * informs Z4BazenApi only when geplofd changes from false to true, so a repeated defeat call
 * notifies once. opPlof splits the exit effect: Mika bosses leave in smoke, the rest with a burst
 * and sounds.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.bazen;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Baas;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4Vfx;

/**
 * Basis van de zone-4-bazen: eigen titel- en tipsleutels, zone-4-buit en een melding aan
 * {@link Z4BazenApi} zodra de baas verslagen is.
 */
public abstract class Z4Baas extends Z3Baas {

    protected Z4Baas(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    public String titelKey() {
        return "vadsrijk.z4bazen." + baasId();
    }

    @Override
    public int baasZone() {
        return 4;
    }

    @Override
    public void intro(ServerPlayer p, boolean eersteKeer) {
        super.intro(p, eersteKeer);
        Tips.toon(p, "vadsrijk.z4bazen.tip." + baasId());
    }

    @Override
    protected int enrageTicks() {
        // 9600 ticks, or 8 minutes at 20 ticks per second.
        return 600 * 16;
    }

    @Override
    protected LootTabel.Resultaat kistInhoud(ServerPlayer p, boolean eersteKill) {
        // The loot level is clamped to 50–56: level 60 gives 56, level 40 gives 50.
        return Z4BazenLoot.kist(baasId(), p, Math.max(50, Math.min(56, this.mobLevel())), this.getRandom());
    }

    @Override
    public void verslagen(@Nullable LivingEntity laatste) {
        // Records the state before the base call so that only the transition triggers the
        // notification.
        boolean was = geplofd();
        super.verslagen(laatste);
        if (!was && geplofd()) Z4BazenApi.verslagen(this);
    }

    /** Mika-bazen verdwijnen in een rookpluim; de andere met feest en geluid. */
    @Override
    protected void opPlof() {
        if (!(level() instanceof ServerLevel sl)) return;
        if (isMika()) {
            rook(sl, position(), getBbWidth());
            return;
        }
        // The burst size follows the boss width, with a minimum of 1.5.
        Z4Vfx.feest(sl, position().add(0, getBbHeight() / 2f, 0), Math.max(1.5, getBbWidth()));
        sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 2f, 1.2f);
        sl.playSound(null, blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 1f, 1.4f);
    }
}
