/*
 * Pays out a loot result's coins, spawns its items in the world for one player, and records each
 * spawned entity in a static list. Each call to tick walks that list. It draws a particle column,
 * coloured by rarity, above every entity whose stack reads as Uitrusting, and drops entries that
 * are removed or no longer in a server level. laatVallen fills the list and tick drains it, so
 * tick must keep running for entries to be cleared.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.loot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;

/** Laat de buit van een {@link LootTabel.Resultaat} vallen en laat die oplichten. */
public final class LootBundel {

    private LootBundel() {}

    /** Gevallen buit die nog deeltjes krijgt. */
    private static final List<ItemEntity> BUIT = new ArrayList<>();

    /** Geeft de munten en laat de items bij {@code pos} vallen voor deze speler. */
    public static void laatVallen(ServerPlayer speler, Vec3 pos, LootTabel.Resultaat resultaat,
                                  int extraHoog) {
        // Coins are paid before the level check, so they are given even when no items can spawn.
        // Zero or negative amounts are skipped.
        if (resultaat.munten() > 0) Spelers.geefMunten(speler, resultaat.munten());

        if (!(speler.level() instanceof ServerLevel sl)) return;

        for (ItemStack s : resultaat.items()) {
            ItemEntity e = new ItemEntity(sl, pos.x, pos.y, pos.z, s);
            // Horizontal speed is random in [-0.125, 0.125). Vertical speed rises by 0.05 for each
            // step of extraHoog, so extraHoog 2 gives 0.45.
            e.setDeltaMovement((sl.getRandom().nextDouble() - 0.5) * 0.25,
                0.35 + 0.05 * extraHoog,
                (sl.getRandom().nextDouble() - 0.5) * 0.25);
            e.setTarget(speler.getUUID());   // bestemd voor deze speler
            e.setPickUpDelay(15);            // 15 ticks
            // With no despawn timer, the entity stays in BUIT until it is removed, for example by
            // being picked up.
            e.setUnlimitedLifetime();
            sl.addFreshEntity(e);
            BUIT.add(e);

            // geluid bij zeldzame buit
            Uitrusting u = Rollen.van(s);
            // GUHDDELIJK is tested before the ordinal check so it gets its own pair of sounds
            // instead of the resonate sound.
            if (u != null && u.zeldzaamheid() == Zeldzaamheid.GUHDDELIJK) {
                sl.playSound(null, speler.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                    SoundSource.PLAYERS, 1.0F, 1.6F);
                sl.playSound(null, speler.blockPosition(), SoundEvents.AMETHYST_CLUSTER_BREAK,
                    SoundSource.PLAYERS, 1.0F, 1.2F);
            } else if (u != null && u.zeldzaamheid().ordinal() >= Zeldzaamheid.EPISCH.ordinal()) {
                sl.playSound(null, speler.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.PLAYERS, 1.0F, 1.2F);
            }

            // Every hook and the tip run once per dropped stack, not once per call.
            Haken.LOOT.forEach(h -> h.accept(speler, s));
            Tips.toon(speler, "vadsrijk.kern.tip.loot");
        }
    }

    /** Tekent een lichtzuil boven gevallen buit, hoger naarmate die zeldzamer is. */
    public static void tick() {
        // An explicit iterator lets entries be removed while looping without a
        // ConcurrentModificationException.
        Iterator<ItemEntity> it = BUIT.iterator();
        while (it.hasNext()) {
            ItemEntity e = it.next();
            if (e.isRemoved() || !(e.level() instanceof ServerLevel sl)) {
                it.remove();
                continue;
            }
            Uitrusting u = Rollen.van(e.getItem());
            // Stacks that are not equipment stay in the list but get no particles.
            if (u == null) continue;

            Zeldzaamheid z = u.zeldzaamheid();
            // Ordinal 0 gives 2 particles and ordinal 3 gives 8, stacked 0.5 apart starting 0.3
            // above the item.
            int hoogte = 2 + z.ordinal() * 2;
            DustParticleOptions stof = new DustParticleOptions(z.rgb, 1.4F);
            for (int i = 0; i < hoogte; i++) {
                sl.sendParticles(stof, e.getX(), e.getY() + 0.3 + i * 0.5, e.getZ(),
                    1, 0.03, 0.1, 0.03, 0.0);
            }
            if (z == Zeldzaamheid.GUHDDELIJK) {
                sl.sendParticles(ParticleTypes.END_ROD, e.getX(), e.getY() + 1.0, e.getZ(),
                    2, 0.4, 1.2, 0.4, 0.01);
                sl.sendParticles(ParticleTypes.CHERRY_LEAVES, e.getX(), e.getY() + 2.0, e.getZ(),
                    1, 0.5, 0.5, 0.5, 0.01);
            }
        }
    }

    public static Component naam(ItemStack s) {
        return s.getHoverName();
    }
}
