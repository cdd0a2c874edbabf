/*
 * Breaks three cabbage stands once each per player as the player walks past, then has a cabbage
 * merchant react. On every call, tik first removes temporary merchants that have outlived BLIJFT
 * ticks, then checks each unbroken stand. A stand breaks once its step from VANAF is reached,
 * while the step is still below 15 and the player is on foot inside the stand's box. breek stores
 * the stand's flag, which kapot counts.
 */
package nl.qualero.guhs.feature.einde2.h3aarde;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.einde2.bouwaarde.E2BouwAardeFeature;

/** De drie koolkramen die breken als je er langs loopt, met hun koolman. */
public final class H3Kool {

    private H3Kool() {}

    /** Hoeveel van de drie koolkramen al kapot zijn. */
    public static int kapot(final ServerPlayer p) {
        int n = 0;
        for (int nr = 1; nr <= 3; nr++) if (E2H3Aarde.LIJN.vlag(p, "kool_" + nr)) n++;
        return n;
    }

    /** Vanaf welke stap elk kraam kan breken. */
    static final int[] VANAF = {2, 5, 10};
    static final double NABIJ = 3.5;
    static final int BLIJFT = 120;

    static void tik(final ServerPlayer p, final E2H3Aarde.Stad stad, final int stap) {
        for (int nr = 1; nr <= 3; nr++) {
            // een tijdelijke koolman verdwijnt weer na BLIJFT tikken
            final Entity tijdelijk = H3Acteurs.van(p, "koolman_" + nr);
            if (tijdelijk != null && tijdelijk.tickCount > BLIJFT) H3Acteurs.weg(p, "koolman_" + nr);

            // For example, stand 2 has VANAF[1] = 5, so it is skipped at step 4 and can break at
            // steps 5 to 14.
            if (stap < VANAF[nr - 1] || stap >= 15 || E2H3Aarde.LIJN.vlag(p, "kool_" + nr)) continue;
            final BlockPos hoek = stad.pos("koolkraam_" + nr);
            if (hoek == null) continue;
            // The box starts at the corner block, grows 4 blocks in x and 3 in y and z, then 3.5
            // on every side; a corner at 0,0,0 gives x from -3.5 to 8.5.
            final AABB kraam = new AABB(hoek).expandTowards(4, 3, 3).inflate(NABIJ);
            if (kraam.contains(p.position()) && p.getVehicle() == null) breek(p, stad, nr, hoek);
        }
    }

    static void breek(final ServerPlayer p, final E2H3Aarde.Stad stad, final int nr, final BlockPos hoek) {
        // The flag is set before the effects, so later ticks skip this stand at the continue in
        // tik.
        E2H3Aarde.LIJN.vlag(p, "kool_" + nr, true);
        H3Schijn.ververs(p);

        final Vec3 plof = Vec3.atCenterOf(hoek.offset(2, 0, 1));
        Schijn.deeltjes(p, new BlockParticleOption(ParticleTypes.BLOCK,
                E2BouwAardeFeature.KOOL.get().defaultBlockState()), plof, 40, 1.2, 0.2);
        Schijn.geluid(p, SoundEvents.WOOD_BREAK, hoek, 1, 0.8f);
        Schijn.geluid(p, SoundEvents.SLIME_SQUISH, hoek, 1, 0.7f);
        E2Audio.stinger(p, "stinger.kolen");

        final GuhNpcEntity koolman =
                nr == 1 ? eigen(stad) : null; // bij kraam 1 staat de vaste koolman al; die wordt gebruikt
        // For stands 2 and 3, or when no fixed merchant is found, a temporary actor is placed 5
        // blocks in x and 1 in z from the corner; tik removes it after BLIJFT ticks.
        final GuhNpcEntity d = koolman != null ? koolman : H3Acteurs.npc(p, "koolman_" + nr,
                GuhNpcEntity.Kind.KOOLMAN, stad.level(),
                Vec3.atBottomCenterOf(hoek.offset(5, 0, 1)),
                90.0f, "ba_sing_guh/koolman", false);
        // If no merchant is available, only the narrator line below is sent.
        if (d != null) {
            d.speel("mijn_kolen");
            E2H3Aarde.zeg(p, d, "kool.kapot." + nr);
        }
        E2H3Aarde.verteller(p, "kool.oorzaak." + nr);
    }

    /** De vaste koolman bij zijn plek, geen tijdelijke acteur; null als die er niet is. */
    private static GuhNpcEntity eigen(final E2H3Aarde.Stad stad) {
        final net.minecraft.world.phys.Vec3 plek = stad.voet("koolman");
        if (plek == null) return null;
        // Returns the first cabbage merchant within 6 blocks of the marker; the actor tag excludes
        // temporary merchants.
        for (final GuhNpcEntity n : stad.level().getEntitiesOfClass(GuhNpcEntity.class,
                new AABB(BlockPos.containing(plek)).inflate(6),
                n -> n.getKind() == GuhNpcEntity.Kind.KOOLMAN
                        && !n.entityTags().contains("guhs_einde2_h3_aarde_acteur")))
            return n;
        return null;
    }
}
