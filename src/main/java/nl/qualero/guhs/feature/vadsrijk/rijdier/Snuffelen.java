package nl.qualero.guhs.feature.vadsrijk.rijdier;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.HuisdierEntity;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;

/**
 * Snuffelen: een huisdier wijst de dichtstbijzijnde plek aan waar de speler nog iets te vinden
 * heeft, met een lichtspoor, en meldt dat eenmalig per plek.
 *
 * <p>Plekken komen uit de geheime {@linkplain Voltooiing.Ding dingen} die nog niet klaar zijn, en
 * uit de bijdragers in {@link #BRONNEN}.
 */
public final class Snuffelen {

    /**
     * Bijdragers van plekken uit andere delen. Een bijdrager die {@code null} teruggeeft of een
     * {@link RuntimeException} gooit, wordt overgeslagen.
     */
    public static final List<BiFunction<ServerPlayer, Double, List<BlockPos>>> BRONNEN =
            new CopyOnWriteArrayList<>();

    private Snuffelen() {
    }

    /** De dichtstbijzijnde plek binnen straal {@code r}; {@code null} = hier is niks meer. */
    @Nullable
    public static BlockPos dichtstbij(ServerPlayer p, double r) {
        BlockPos beste = null;
        // The search starts at r squared, so only places within radius r count. Squared distances
        // are compared throughout, so no square root is needed.
        double bd = r * r;
        for (BlockPos b : plekken(p, r)) {
            double d = b.distToCenterSqr(p.position());
            // With <= a place exactly on the radius still counts, and on equal distance the later
            // place in the list wins.
            if (d <= bd) {
                bd = d;
                beste = b;
            }
        }
        return beste;
    }

    /** Alle plekken rond de speler die nog te vinden zijn, plus wat de bijdragers leveren. */
    public static List<BlockPos> plekken(ServerPlayer p, double r) {
        List<BlockPos> l = new ArrayList<>();
        double r2 = r * r;
        // Geheime dingen binnen de straal die nog niet klaar zijn.
        for (Voltooiing.ZoneBoek z : Voltooiing.zones()) {
            for (Voltooiing.Categorie c : Voltooiing.categorieen(z)) {
                for (Voltooiing.Ding d : c.dingen()) {
                    if (!d.geheim() || d.plek() == null) {
                        continue;
                    }
                    // Only secret things with a position that are within the radius and not yet
                    // KLAAR for this player are added.
                    if (d.plek().distToCenterSqr(p.position()) <= r2
                            && Voltooiing.staat(p, d) != Voltooiing.Staat.KLAAR) {
                        l.add(d.plek());
                    }
                }
            }
        }
        // Contributor results are added without a radius check or deduplication. Only dichtstbij
        // filters them by distance afterwards.
        for (BiFunction<ServerPlayer, Double, List<BlockPos>> f : BRONNEN) {
            try {
                List<BlockPos> x = f.apply(p, r);
                if (x != null) {
                    l.addAll(x);
                }
            } catch (RuntimeException ex) {
                // Een bijdrager van een ander bestand mag dit niet stukmaken.
            }
        }
        return l;
    }

    /**
     * Wijst de dichtstbijzijnde plek aan met deeltjes, en meldt het de eigenaar één keer per plek.
     *
     * @param gemeld plekken die al gemeld zijn; een nieuwe plek wordt hier toegevoegd.
     * @return de aangewezen plek, of {@code null} als er niets is
     */
    @Nullable
    static BlockPos snuffel(ServerPlayer p, HuisdierEntity h, double r, Set<Long> gemeld) {
        BlockPos b = dichtstbij(p, r);
        // Outside a ServerLevel nothing is shown and nothing is reported, even when a place
        // exists.
        if (b == null || !(p.level() instanceof ServerLevel sl)) {
            return null;
        }
        // Een lichtspoor van het dier naar de plek.
        Vec3 a = h.position().add(0, 0.4, 0);
        Vec3 doel = Vec3.atCenterOf(b).add(0, 0.6, 0);
        double lengte = a.distanceTo(doel);
        // About 1.5 steps per block, clamped to 4..40. For example, 10 blocks gives 15 steps, 2
        // blocks gives 4 and 30 blocks gives 40.
        int stappen = (int) Math.min(40, Math.max(4, lengte * 1.5));
        DustParticleOptions goud = new DustParticleOptions(0xFFD84A, 0.8f);
        // Starting at 1 skips the animal's own position, and the last step lands exactly on the
        // target.
        for (int i = 1; i <= stappen; i++) {
            Vec3 v = a.lerp(doel, i / (double) stappen);
            // Schommelt een beetje: een spoor is geen lijn.
            sl.sendParticles(p, goud, true, false, v.x, v.y + Math.sin(i * 0.6) * 0.15, v.z,
                    1, 0.03, 0.03, 0.03, 0);
        }
        // En bij de plek zélf één keer opvallend.
        sl.sendParticles(p, ParticleTypes.WAX_ON, true, false,
                doel.x, doel.y, doel.z, 10, 0.3, 0.4, 0.3, 0.05);

        // Set.add returns false for a place already reported, so the message and sound come once
        // per place while the particles appear on every call.
        if (gemeld.add(b.asLong())) {
            // Without an active pet the message gets an empty name instead of failing.
            Huisdier hd = Huisdieren.actief(p);
            p.sendOverlayMessage(Component.translatable("vadsrijk.huisdier.snuffel",
                    hd == null ? Component.empty() : Component.translatable(hd.naamKey()))
                    .withStyle(ChatFormatting.GOLD));
            sl.playSound(null, h.blockPosition(), SoundEvents.FOX_SNIFF, SoundSource.NEUTRAL,
                    0.7f, 1.6f);
        }
        return b;
    }
}
