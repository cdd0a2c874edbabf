/*
 * Exposes the emotes feature's zzz particle holder under the sleeping cloud's slice, so both names
 * refer to one registered particle.
 */
package nl.qualero.guhs.feature.bio.bouwwolk2;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.neoforge.registries.DeferredHolder;

import nl.qualero.guhs.feature.emotes.EmotesFeature;

/** De tweede bouwwolk: de slaapwolk. */
public final class BouwWolk2Slice {

    /** The sleepers' zzz is the one particle of the emotes. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> ZZZ = EmotesFeature.GUH_ZZZ;

    private BouwWolk2Slice() {}
}
