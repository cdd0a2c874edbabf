/*
 * Play task in which a mob walks to a bubble-blower block and then, for DUUR ticks, chases random
 * bubble spots around it and hops when it reaches one. speel is called repeatedly and has two
 * phases, marked by daar: walking until loopNaar reports arrival, then a play phase counted in
 * spel. SOORT plugs the task into the house toy system, using the POI query in blazers both to
 * pick the nearest blower and to count blowers.
 */
package nl.qualero.guhs.feature.einde2.sponsguh;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.band.BandFeature;
import nl.qualero.guhs.feature.huisje.KlusTaak;
import nl.qualero.guhs.feature.huisje.Speeltje;
import nl.qualero.guhs.feature.speelgoed.SpeelTaak;

/** Speeltaak: loop naar een bellenblaas en jaag de bellen na. */
public class BellenSpel extends SpeelTaak {
    public static final String ID = "einde2_sponsguh_wezens_bellenblaas";
    /** Hoe lang er bij de blazer gespeeld wordt, in ticks. */
    public static final int DUUR = 240;

    private final BlockPos blazer;
    private boolean daar;
    private int spel;
    /**
     * Starts at the blower's bottom centre, so the look target is valid before the first bubble is
     * placed at spel 1.
     */
    private Vec3 bel;

    public BellenSpel(Mob mob, ServerLevel level, BlockPos blazer) {
        super(mob, level);
        this.blazer = blazer.immutable();
        this.bel = Vec3.atBottomCenterOf(blazer);
    }

    public BlockPos blazer() {
        return blazer;
    }

    public boolean speelt() {
        return daar;
    }

    @Override
    public int maxTicks() {
        return 540;
    }

    @Override
    protected boolean speel() {
        // Checked on every call, so if the blower block is removed or replaced the task returns
        // false in either phase.
        if (!level.getBlockState(blazer).is(E2SponsguhFeature.BELLENBLAAS.get())) {
            return false;
        }
        if (!daar) {
            if (vast()) {
                return false;
            }
            // While walking, each call returns true; daar turns true only when loopNaar reports
            // arrival, and the play phase starts on the next call.
            daar = loopNaar(Vec3.atBottomCenterOf(blazer), 1.15, 2.2);
            return true;
        }
        // Aan het spelen: stop na DUUR ticks.
        if (++spel > DUUR) {
            // tevreden: een hartje boven het hoofd
            level.sendParticles(BandFeature.HARTJE.get(), mob.getX(),
                    mob.getY() + mob.getBbHeight() + 0.3, mob.getZ(), 3, 0.3, 0.15, 0.3, 0.0);
            // Because of the pre-increment, spel runs from 1 to 240 while playing; the 241st play
            // call shows the hearts and returns false.
            return false;
        }
        // True at spel 1, 41, 81, 121, 161 and 201, which gives six bubbles per play phase.
        if (spel % 40 == 1) {
            // elke 2 s een nieuwe bel op een willekeurige plek rond de blazer
            SponsguhBlokken.BellenblaasBlock.blaas(level, blazer, 10);
            double hoek = mob.getRandom().nextDouble() * Math.PI * 2.0;
            // A full-circle angle and a distance of 1.5 to 3.3 blocks put the target on a ring
            // around the blower, at the blower's height.
            double ver = 1.5 + mob.getRandom().nextDouble() * 1.8;
            bel = Vec3.atBottomCenterOf(blazer).add(Math.cos(hoek) * ver, 0.0, Math.sin(hoek) * ver);
        }
        // speel de bel achterna, en als je dicht genoeg bij bent: hop
        mob.getLookControl().setLookAt(bel.x, bel.y + 1.4, bel.z);
        // 0.8 is a squared distance, about 0.89 blocks; outside it the mob paths to the bubble at
        // speed 1.25.
        if (mob.position().distanceToSqr(bel) > 0.8) {
            mob.getNavigation().moveTo(bel.x, bel.y, bel.z, 1.25);
        } else if (mob.onGround() && spel % 10 == 0) {
            mob.getJumpControl().jump();
            level.sendParticles(ParticleTypes.BUBBLE_POP, mob.getX(),
                    mob.getY() + mob.getBbHeight() + 0.5, mob.getZ(), 2, 0.2, 0.1, 0.2, 0.0);
        }
        return true;
    }

    /** Speeltje-soort voor huisjes; alleen guhs spelen ermee. */
    public static final Speeltje SOORT = new Speeltje() {
        @Override
        public String id() {
            return ID;
        }

        @Override
        @Nullable
        public KlusTaak zoek(ServerLevel level, Mob guh, BlockPos rond, int bereik) {
            // Mobs that are not a GuhEntity get null, and so does a search that finds no blower in
            // range.
            if (!(guh instanceof GuhEntity)) {
                return null;
            }
            return blazers(level, rond, bereik)
                    .min(Comparator.comparingDouble(p -> p.distSqr(guh.blockPosition())))
                    .map(p -> new BellenSpel(guh, level, p))
                    .orElse(null);
        }

        @Override
        public List<Telling> tel(ServerLevel level, BlockPos rond, int bereik, Predicate<BlockPos> binnen) {
            return List.of(new Telling("bellenblaas",
                    new ItemStack(E2SponsguhFeature.BELLENBLAAS.get()),
                    (int) blazers(level, rond, bereik).filter(binnen).count()));
        }
    };

    public static Stream<BlockPos> blazers(ServerLevel level, BlockPos rond, int bereik) {
        // Occupancy.ANY also returns occupied blowers, both for the search and for the count.
        return level.getPoiManager().getInRange(
                h -> h.is(E2SponsguhFeature.BELLENBLAAS_POI.getKey()), rond, bereik,
                PoiManager.Occupancy.ANY).map(PoiRecord::getPos);
    }
}
