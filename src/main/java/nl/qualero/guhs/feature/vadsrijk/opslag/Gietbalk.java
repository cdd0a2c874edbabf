package nl.qualero.guhs.feature.vadsrijk.opslag;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;

/** De gietbalk: toont bij spelers en bazen een balk zolang een spreuk wordt
    gegoten. */
public final class Gietbalk {

    /** Een spreuk die gegoten wordt: wat, vanaf wanneer, hoe lang en in welke kleur. */
    public record Kanaal(String naamKey, long begin, int duur, int kleur) {}

    /** Bron van de spreuk die een speler nu giet, of null. De eerste niet-null wint. */
    public interface Bron {
        /**
         * Returns null when this source has nothing being cast for the player.
         */
        @Nullable Kanaal kanaal(ServerPlayer p);
    }

    /** Alle aangemelde kanaal-bronnen. */
    public static final List<Bron> BRONNEN = new CopyOnWriteArrayList<>();

    /** Wat deze speler als laatst kreeg — alleen bij een wissel sturen we een pakket. */
    private static final Map<UUID, Kanaal> GEZIEN = new ConcurrentHashMap<>();

    private Gietbalk() {}

    /** Begin gieten: toon `naamKey` met een balk die in `ticks` vol loopt. */
    public static void speler(ServerPlayer speler, String naamKey, int ticks, int kleur) {
        // The duration is at least 1 tick. Flags 0 mark a player bar.
        PacketDistributor.sendToPlayer(speler,
                new OpslagPayloads.Giet(speler.getId(), naamKey, Math.max(1, ticks), kleur, 0));

    }

    /** Stop de gietbalk van de speler; `onderbroken` zet de onderbroken-vlag. */
    public static void stopSpeler(ServerPlayer speler, boolean onderbroken) {
        PacketDistributor.sendToPlayer(speler,
                new OpslagPayloads.Giet(speler.getId(), "", 0, 0, onderbroken ? 4 : 0));
    }

    /** Laat een baas gieten; spelers binnen `radiusBlokken` zien de balk. */
    public static void baas(LivingEntity bron, String naamKey, int ticks, int kleur,
            boolean onderbreekbaar, double radiusBlokken) {
        if (bron instanceof VadsrijkBaas vb) {
            // Vadsrijk-bazen lopen via de VFX-laag.
            Vfx.cast(vb, naamKey, ticks, onderbreekbaar);
            return;
        }
        int vlaggen = 1 | (onderbreekbaar ? 2 : 0);   // 1 = baas, 2 = onderbreekbaar
        stuurRond(bron, new OpslagPayloads.Giet(bron.getId(), naamKey, Math.max(1, ticks), kleur, vlaggen),
                radiusBlokken);
    }

    /** Stop het gieten van een baas; `onderbroken` zet de onderbroken-vlag. */
    public static void stopBaas(LivingEntity bron, boolean onderbroken, double radiusBlokken) {
        if (bron instanceof VadsrijkBaas vb) {
            Vfx.castStop(vb, onderbroken);
            return;
        }
        int vlaggen = 1 | (onderbroken ? 4 : 0);   // 1 = baas, 4 = onderbroken
        stuurRond(bron, new OpslagPayloads.Giet(bron.getId(), "", 0, 0, vlaggen), radiusBlokken);
    }

    private static void stuurRond(LivingEntity bron, OpslagPayloads.Giet pakket, double radiusBlokken) {
        if (bron.level() instanceof ServerLevel slaag) {
            for (ServerPlayer toeschouwer : slaag.players())
                if (toeschouwer.distanceToSqr(bron) <= radiusBlokken * radiusBlokken)
                    PacketDistributor.sendToPlayer(toeschouwer, pakket);
        }
    }

    /** Stuurt alleen bij een wissel wat deze speler nu giet. Stopt het gieten
     *  voordat de duur (op 2 ticks na) om is, dan geldt het als onderbroken. */
    static void peil(ServerPlayer speler, long nu) {
        Kanaal kanaal = null;
        // The order of BRONNEN decides which source wins.
        for (Bron bron : BRONNEN) { kanaal = bron.kanaal(speler); if (kanaal != null) break; }
        Kanaal oud = GEZIEN.get(speler.getUUID());
        if (kanaal != null) {
            // A channel counts as unchanged when its start and name match; a change of duration or
            // colour alone sends nothing.
            if (oud != null && oud.begin() == kanaal.begin()
                    && oud.naamKey().equals(kanaal.naamKey())) return;  // nog steeds hetzelfde
            GEZIEN.put(speler.getUUID(), kanaal);
            // Alleen de resterende duur gaat mee.
            int rest = (int) Math.max(1, kanaal.duur() - (nu - kanaal.begin()));
            PacketDistributor.sendToPlayer(speler, new OpslagPayloads.Giet(
                    speler.getId(), kanaal.naamKey(), rest, kanaal.kleur(), 0));
        } else if (oud != null) {
            GEZIEN.remove(speler.getUUID());
            // peil runs only every 5 ticks from HudBron, hence the 2-tick slack. Example: duur 60,
            // begin 100 counts as finished from tick 158; a stop before that is sent as
            // interrupted.
            boolean af = nu - oud.begin() >= oud.duur() - 2;
            stopSpeler(speler, !af);
        }
    }

    /** Vergeet een speler (bij uitloggen). */
    static void vergeet(UUID id) { GEZIEN.remove(id); }
}
