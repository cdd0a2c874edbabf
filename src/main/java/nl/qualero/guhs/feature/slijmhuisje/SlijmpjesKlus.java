package nl.qualero.guhs.feature.slijmhuisje;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.huisje.Huisje;
import nl.qualero.guhs.feature.huisje.KlusStand;
import nl.qualero.guhs.feature.huisje.KlusTaak;
import nl.qualero.guhs.feature.klusjes.BasisKlus;
import nl.qualero.guhs.feature.klusjes.KlusGebied;
import nl.qualero.guhs.feature.klusjes.StappenTaak;
import nl.qualero.guhs.feature.wereld.Bescherming;

/**
 * De klus waarbij een guh de slijmballetjes uit een slijmhuisje ophaalt. Zodra
 * er minstens {@link #GENOEG} ballen in de schaal liggen, loopt een guh erheen,
 * aait de slak en neemt de ballen mee.
 */
public class SlijmpjesKlus extends BasisKlus {

    public static final String ID = "slijmpjes";

    /** Vanaf dit aantal ballen in de schaal komt een guh ze ophalen. */
    public static final int GENOEG = 4;

    /** Zo lang aait de guh de slak voordat hij de schaal leeghaalt. */
    public static final int AAI_TICKS = 40;

    SlijmpjesKlus() {
        super(ID, () -> new ItemStack(SlijmhuisjeFeature.SLIJMHUISJE_ITEM.get()), 300);
    }

    @Override
    public boolean kan(Mob bewoner) {
        // Alleen guhs doen deze klus.
        return isGuh(bewoner);
    }

    @Override
    public String doeners() {
        return "guhs";
    }

    /** De slijmhuisjes van dit huisje die geladen, niet weggehaald en niet beschermd zijn. */
    public static List<SlijmhuisjeBlockEntity> huisjes(ServerLevel level, Huisje h) {
        List<SlijmhuisjeBlockEntity> uit = new ArrayList<>();
        // Only positions that huisje() still accepts end up in the list, so an empty list means no
        // usable slak.
        for (BlockPos p : KlusGebied.van(level, h, "slijmhuisje")) {
            SlijmhuisjeBlockEntity s = huisje(level, h, p);
            if (s != null) uit.add(s);
        }
        return uit;
    }

    /** De slak op {@code kern}, als er een van dit huisje in werking staat. */
    @Nullable
    static SlijmhuisjeBlockEntity huisje(ServerLevel level, Huisje h, BlockPos kern) {
        // Checks unloaded first so no block entity is looked up there. A slak with no owner counts
        // for every huisje; one with an owner only for the huisje with the same owner.
        if (!level.isLoaded(kern)
                || !(level.getBlockEntity(kern) instanceof SlijmhuisjeBlockEntity s)
                || s.isRemoved()
                || (s.eigenaar() != null && !s.eigenaar().equals(h.eigenaar()))
                || Bescherming.beschermd(level, kern))
            return null;
        return s;
    }

    /** Heeft deze slak minstens {@link #GENOEG} onaangeroerde ballen? */
    static boolean wilVerzorging(SlijmhuisjeBlockEntity s) {
        // Exactly GENOEG counts: four balls is enough.
        return s.schaal() >= GENOEG;
    }

    // ------------------------------------------------------------------
    // Hetzelfde oordeel als de guh zelf, zonder hem erheen te sturen.
    // ------------------------------------------------------------------

    @Override
    public nl.qualero.guhs.feature.huisje.KlusStand stand(ServerLevel level, Huisje huisje) {
        List<SlijmhuisjeBlockEntity> lijst = huisjes(level, huisje);
        if (lijst.isEmpty()) return nl.qualero.guhs.feature.huisje.KlusStand.nee("geen", 0);

        int klaar = 0, leeg = 0, slaapt = 0;
        // Each slak lands in at most one bucket, and ready comes first. A full schaal counts as
        // ready even if the slak is empty or asleep.
        for (SlijmhuisjeBlockEntity s : lijst) {
            if (wilVerzorging(s)) klaar++;
            else if (!s.heeftSlijm()) leeg++;
            else if (!s.heeftKracht()) slaapt++;
        }
        // Verdict order: any ready wins. Next, all empty. Next, all asleep or empty. Otherwise the
        // rest are still making balls. Example: one empty, one asleep, one active with two balls
        // gives straks("maakt", 1).
        if (klaar > 0) return nl.qualero.guhs.feature.huisje.KlusStand.ja("ophalen", klaar);
        if (leeg == lijst.size()) return nl.qualero.guhs.feature.huisje.KlusStand.nee("geen_slijm", leeg);
        if (slaapt + leeg == lijst.size()) return nl.qualero.guhs.feature.huisje.KlusStand.nee("geen_kracht", slaapt);
        return nl.qualero.guhs.feature.huisje.KlusStand.straks("maakt", lijst.size() - slaapt - leeg);
    }

    @Override
    @Nullable
    public KlusTaak zoek(ServerLevel level, Huisje huisje, Mob bewoner) {
        // The filter is the same test that stand() counts as ready, so a task is only made for a
        // slak that stand() would report as ophalen.
        BlockPos kern = KlusGebied.kies(level, huisje, "slijmhuisje", bewoner,
            p -> {
                SlijmhuisjeBlockEntity s = huisje(level, huisje, p);
                return s != null && wilVerzorging(s);
            });
        return kern == null ? null : new Taak(level, huisje, bewoner, kern);
    }

    // ------------------------------------------------------------------
    private class Taak extends StappenTaak {

        private final BlockPos kern;

        Taak(ServerLevel level, Huisje huisje, Mob mob, BlockPos kern) {
            super(level, huisje, mob, SlijmpjesKlus.this);
            this.kern = kern;
        }

        @Nullable
        private SlijmhuisjeBlockEntity huisje() {
            return SlijmpjesKlus.huisje(level, huisje, kern);
        }

        private BlockPos voor() {
            SlijmhuisjeBlockEntity s = huisje();
            // Falls back to the core itself when the slak is gone, so the walk always has a
            // target.
            return s == null ? kern : kern.relative(s.voor());
        }

        @Override
        protected void begin() {
            claim(kern, 600);

            SlijmhuisjeBlockEntity s = huisje();
            // The slak can be gone or protected between zoek and begin; then nothing is queued.
            if (s == null) { afbreken(); return; }

            // Taken once here and used as the target and heart spot for the whole petting step.
            Vec3 kussen = Vec3.atCenterOf(s.kussen());

            // Heen.
            erbij(loop(voor(), 1.8));

            // De slak aaien.
            erbij(werk(AAI_TICKS, kussen, t -> {
                // With AAI_TICKS at 40 this gives about four swings, squishes and hearts.
                if (t % 10 == 0) {
                    mob.swing(InteractionHand.MAIN_HAND);
                    // Pitch varies between 1.3 and 1.6 so repeated squishes don't sound identical.
                    level.playSound(null, kern, SoundEvents.SLIME_SQUISH_SMALL,
                        SoundSource.NEUTRAL, 0.5F, 1.3F + mob.getRandom().nextFloat() * 0.3F);
                    // Een hartje boven het kussen.
                    level.sendParticles(ParticleTypes.HEART,
                        kussen.x, kussen.y + 0.4, kussen.z, 1, 0.3, 0.2, 0.3, 0.0);
                }
            }));

            // Schaal leeghalen en meenemen.
            erbij(doe(this::leeg));
        }

        private void leeg() {
            // Checked again because the slak can be removed or protected during the walk or
            // petting. Then the task ends without gelukt().
            SlijmhuisjeBlockEntity s = huisje();
            if (s == null) return;

            hartjes(mob, 3);

            ItemStack ballen = s.leegSchaal();
            // An already emptied schaal gives hearts but no pickup and no success.
            if (ballen.isEmpty()) return;

            // The count is read before pak() takes the stack.
            aantal = ballen.getCount();
            pak(ballen);

            level.playSound(null, kern, SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL, 0.5F, 1.4F);
            sprankel(Vec3.atCenterOf(s.kussen()), 5);
            gelukt();
        }
    }
}
