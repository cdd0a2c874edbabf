/*
 * Tiredness behaviour for a Guh, run from tick on the server only. Each call first nods the head
 * while the stored KNIK_TOT time lies ahead. Once a second it sets hook 4096 for a sleeping Guh,
 * and runs a delayed falling asleep and a delayed lip-smack whose game times sit in persistent
 * data. In the evening, with a living player within 24 blocks, it rolls for a yawn, a nod or a zzz
 * particle. Pending actions are stored as absolute game times, so they fire on the first check at
 * or after that time.
 */
package nl.qualero.guhs.feature.slaapzorg;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.emotes.GuhEmotes;
import nl.qualero.guhs.feature.knus.Dagdeel;
import nl.qualero.guhs.feature.knus.GuhHooks;
import nl.qualero.guhs.feature.vadswoud.VadswoudFeature;

final class Moeheid {

    private Moeheid() {
    }

    /** Game-tijd tot wanneer de Guh knikkebolt. */
    static final String KNIK_TOT = "guhs_slaapzorg_knik_tot";
    static final int GAAP_KANS = 40;
    static final int KNIK_KANS = 30;

    static void tick(GuhEntity guh) {
        if (!(guh.level() instanceof ServerLevel level)) return;
        long nu = level.getGameTime();
        CompoundTag data = guh.getPersistentData();

        // 1. Knikkebollen zolang KNIK_TOT nog niet voorbij is
        if (data.getLongOr(KNIK_TOT, 0L) > nu) {
            // The remaining ticks decide in knik whether the head hangs down or comes back up.
            knik(guh, data.getLongOr(KNIK_TOT, 0L) - nu);
        }

        // 2. De rest eens per seconde; slaapvlag zetten als de Guh slaapt
        if ((guh.tickCount + guh.getId()) % 20 != 0) return;
        // Set only when not yet present, so the hook is written once rather than every second.
        if ((Slapen.isIngezongen(guh) || SlaapplekGoal.slaaptInPlek(guh)) && !GuhHooks.heeft(guh, 4096)) {
            GuhHooks.zet(guh, 4096, true);
        }

        // 3. Uitgesteld inslapen
        long om = data.getLongOr("guhs_slaapzorg_inslaap_om", 0L);
        // Zero means nothing is scheduled; the key is removed before slaapIn, so it fires once.
        if (om != 0L && om <= nu) {
            data.remove("guhs_slaapzorg_inslaap_om");
            Slapen.slaapIn(guh);
        }

        // 4. Smakken
        long smak = data.getLongOr("guhs_slaapzorg_smakken_om", 0L);
        // Scheduled by OntbijtOpBed.geef; hearts appear only if the SMAKKEN emote actually
        // started.
        if (smak != 0L && smak <= nu) {
            data.remove("guhs_slaapzorg_smakken_om");
            if (guh.emotes.start(Emote.SMAKKEN, false, GuhEmotes.Source.SELF)) {
                level.sendParticles(ParticleTypes.HEART, guh.getX(), guh.getY() + guh.getBbHeight() + 0.3, guh.getZ(),
                        3, 0.3, 0.2, 0.3, 0);
            }
        }

        // 5. In de avond soms gapen, knikkebollen of zzz — alleen als
        //    er spelers dichtbij zijn
        if (Slapen.dagdeel(guh) != Dagdeel.AVOND || Slapen.slaapt(guh) || guh.emotes.current() != null
                || !GuhEmotes.canStart(guh) || GuhHooks.isBezig(guh)
                || !level.hasNearbyAlivePlayer(guh.getX(), guh.getY(), guh.getZ(), 24)) {
            return;
        }
        // r runs from 0 to 1199: below 30 gives a yawn (1 in 40), 30 to 69 a nod, 70 to 109 a zzz
        // particle, and the rest nothing, so about 11 in 120 checks do something.
        int r = guh.getRandom().nextInt(1200);
        if (r < 30) {
            guh.emotes.start(Emote.GAPEN, false, GuhEmotes.Source.SELF);
        } else if (r < 70) {
            // A nod lasts 36 ticks; step 1 plays it on the following ticks, every tick.
            data.putLong(KNIK_TOT, nu + 36L);
        } else if (r < 110) {
            level.sendParticles(VadswoudFeature.GUH_ZZZ.get(), guh.getX(),
                    guh.getY() + guh.getBbHeight() + 0.2, guh.getZ(), 1, 0.1, 0.05, 0.1, 0);
        }
    }

    private static void knik(GuhEntity guh, long rest) {
        guh.getNavigation().stop();
        // A point 0.8 blocks ahead along the body direction, at level pitch.
        Vec3 voor = guh.position().add(Vec3.directionFromRotation(0, guh.yBodyRot).scale(0.8));
        // eerst hangt de kop omlaag, de laatste ticks komt hij weer omhoog
        double y = rest > 8 ? guh.getY() - 0.6 : guh.getEyeY();
        guh.getLookControl().setLookAt(voor.x, y, voor.z, 6f, 30f);
    }
}
