/*
 * Defines a chore in which a resident takes cheese snacks from the house storage and brings one to
 * each of up to three hungry tame Guhs or Pieps. eters decides who may eat by comparing a
 * game-time stamp in the entity's persistent data with the current time, and geef sets that stamp
 * when feeding. Taak walks to the storage, takes as many snacks as it has eaters, then walks to
 * each eater in turn and feeds it. stop hands back the snacks that were not given out.
 */
package nl.qualero.guhs.feature.blub.klus;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.blub.BlubFeature;
import nl.qualero.guhs.feature.blub.BlubGeluid;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.emotes.GuhEmotes;
import nl.qualero.guhs.feature.huisje.Huisje;
import nl.qualero.guhs.feature.huisje.Huisjes;
import nl.qualero.guhs.feature.huisje.KlusStand;
import nl.qualero.guhs.feature.huisje.KlusTaak;
import nl.qualero.guhs.feature.klusjes.KlusGebied;
import nl.qualero.guhs.feature.klusjes.StappenTaak;
import nl.qualero.guhs.feature.klusjes.Voorraad;
import nl.qualero.guhs.feature.piep.PiepMaatje;
import nl.qualero.guhs.registry.ModItems;

/**
 * Een bewoner haalt kaasknabbels uit de voorraad en brengt ze naar tamme
 * Guhs en Pieps in het huisje die nog niet gevoerd zijn.
 *
 * <p>Een gevoerd maatje krijgt een rusttijd voordat het weer mag eten.</p>
 */
public class BezorgKlus extends BlubKlusjes.BlubKlus {

    public static final String ID = "blub_bezorgen";

    /** Maximaal aantal eters per keer. */
    public static final int PER_KEER = 3;

    /** Zo lang (in ticks) is een maatje tevreden na knabbels. */
    public static final int RUST = 12000;

    /**
     * Key in the entity's persistent data that holds the game time until which it counts as fed.
     */
    static final String GEVOERD_TOT = "guhs_blub_gevoerd_tot";

    BezorgKlus() {
        super(ID, () -> new ItemStack(BlubFeature.KLUS_ICONEN.get("knabbels").get()), 300);
    }

    static boolean isKnabbel(ItemStack s) {
        return s.is(ModItems.KAAS_KNABBELS.get());
    }

    /** Tamme Guhs en Pieps in het gebied, buiten, die weer mogen eten. */
    static List<LivingEntity> eters(ServerLevel level, Huisje huisje) {
        long nu = level.getGameTime();
        // An entity passes only if it is alive, is a GuhEntity or PiepMaatje but not a
        // BlubGuhEntity, is a tamed TamableAnimal, lies in the area both by block position and by
        // KlusGebied.inTest, is not Huisjes.isBinnen, and has a stamp no later than now; a missing
        // stamp reads as 0, so a never-fed entity qualifies.
        return level.getEntitiesOfClass(LivingEntity.class, huisje.gebied(), e ->
                e.isAlive()
                        && !(e instanceof BlubGuhEntity)
                        && (e instanceof GuhEntity || e instanceof PiepMaatje)
                        && e instanceof TamableAnimal t && t.isTame()
                        && huisje.inGebied(e.blockPosition())
                        && KlusGebied.inTest(huisje, e.position())
                        && !Huisjes.isBinnen(e)
                        && e.getPersistentData().getLongOr(GEVOERD_TOT, 0L) <= nu);
    }

    @Override
    public KlusStand stand(ServerLevel level, Huisje huisje) {
        // The checks run in the same order as in zoek (storage, then snacks, then eaters), so the
        // reason returned names the first thing that is missing.
        if (!Voorraad.heeftOpslag(level, huisje)) return KlusStand.nee("geen_opslag", 0);
        if (Voorraad.tel(level, huisje, BezorgKlus::isKnabbel) <= 0)
            return KlusStand.nee("geen_knabbels", 0);
        int n = eters(level, huisje).size();
        return n > 0 ? KlusStand.ja("hongerig", n) : KlusStand.straks("vol", 0);
    }

    @Nullable
    @Override
    public KlusTaak zoek(ServerLevel level, Huisje huisje, Mob bewoner) {
        if (!Voorraad.heeftOpslag(level, huisje)) return null;
        if (Voorraad.tel(level, huisje, BezorgKlus::isKnabbel) <= 0) return null;
        List<LivingEntity> eters = eters(level, huisje);
        if (eters.isEmpty()) return null;
        // Takes the first eaters in list order, at most PER_KEER; five eaters give a task for the
        // first three.
        return new Taak(level, huisje, bewoner, eters.subList(0, Math.min(PER_KEER, eters.size())));
    }

    /**
     * Geeft één knabbel: rusttijd, wat genezing, deeltjes en bij een Guh
     * een smak-emote.
     */
    public static void geef(ServerLevel level, LivingEntity eter) {
        // Example: an entity fed at game time 1000 gets the stamp 13000, and eters skips it until
        // the game time reaches 13000.
        eter.getPersistentData().putLong(GEVOERD_TOT, level.getGameTime() + RUST);
        eter.heal(2.0F);
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, ModItems.KAAS_KNABBELS.get()),
                eter.getX(), eter.getY() + eter.getBbHeight() * 0.7D, eter.getZ(),
                6, 0.15D, 0.05D, 0.15D, 0.03D);
        level.sendParticles(ParticleTypes.HEART, eter.getX(), eter.getY() + eter.getBbHeight() + 0.2D,
                eter.getZ(), 3, 0.3D, 0.2D, 0.3D, 0.0D);
        // Only a GuhEntity gets the emote; a PiepMaatje gets the stamp, the healing and the
        // particles only.
        if (eter instanceof GuhEntity g) g.emotes.start(Emote.SMAKKEN, false, GuhEmotes.Source.SELF);
    }

    private class Taak extends StappenTaak {
        private final List<LivingEntity> eters;
        private ItemStack knabbels = ItemStack.EMPTY;

        Taak(ServerLevel level, Huisje huisje, Mob mob, List<LivingEntity> eters) {
            super(level, huisje, mob, BezorgKlus.this);
            // The list from zoek is a subList view of the eters result; copying it keeps the
            // task's eaters fixed.
            this.eters = List.copyOf(eters);
        }

        @Override
        protected void begin() {
            erbij(loop(Voorraad.brengPlek(level, huisje), 2.3));
            erbij(doe(() -> {
                // Asks for one snack per eater; if fewer come back, the later eaters are skipped
                // by the check in their feeding step.
                knabbels = Voorraad.neem(level, huisje, BezorgKlus::isKnabbel, eters.size());
                if (knabbels.isEmpty()) afbreken(); // voorraad is leeg
            }));
            for (LivingEntity eter : eters) {
                // The eater is passed through a supplier, so the walk aims at the entity itself
                // rather than at the spot where it stood when the task was built.
                erbij(loopNaar(() -> eter, 1.6));
                erbij(doe(() -> {
                    // Example: with three eaters and two snacks, the third step finds knabbels
                    // empty and returns without counting. A dead eater is skipped the same way and
                    // its snack is kept.
                    if (knabbels.isEmpty() || !eter.isAlive()) return;
                    knabbels.shrink(1);
                    geef(level, eter);
                    if (mob instanceof BlubGuhEntity b) BlubGeluid.KLUS_BEZORGEN.speel(b);
                    hartjes(mob, 1);
                    aantal++;
                    gelukt();
                }));
            }
        }

        @Override
        public void stop() {
            // Snacks left over, whether from skipped or dead eaters or an early stop, go to pak
            // before the base stop runs, and the field is emptied so they are not handed over
            // twice.
            if (!knabbels.isEmpty()) {
                pak(knabbels);
                knabbels = ItemStack.EMPTY;
            }
            super.stop();
        }
    }
}
