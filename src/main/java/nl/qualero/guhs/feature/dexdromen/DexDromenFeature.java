package nl.qualero.guhs.feature.dexdromen;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.blub.BlubSnoes;
import nl.qualero.guhs.feature.droomwezens.DroomwezensFeature;
import nl.qualero.guhs.quest.GuhDex;
import nl.qualero.guhs.world.GuhWorldData;

/**
 * Dexdromen-uitbreidingen: de sterrenvisje-pagina, het zien van een Blubguh voor de dex en de
 * payloads van de meterkaart.
 */
public final class DexDromenFeature {

    private DexDromenFeature() {
    }

    public static void register(IEventBus modBus) {
        GuhDex.creaturePage(GuhVariant.STERRENVISJE, DroomwezensFeature.STERRENVISJE, 6.0);
        // The tick listener goes on the game bus, not on the mod bus.
        NeoForge.EVENT_BUS.addListener(DexDromenFeature::tick);
    }

    /** Registreert de payloads van deze feature. */
    public static void payloads(PayloadRegistrar registrar) {
        BlubMeterkaart.register(registrar);
    }

    /** Markeert de Blubguh als gezien zodra er een zichtbare binnen 3 blokken van de speler is. */
    static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The check runs once every 10 ticks, at offset 3 within each cycle.
        if (player.tickCount % 10 != 3) return; // eens per 10 ticks
        // Once the Blubguh has been seen, this returns before any entity search is done.
        if (GuhWorldData.get(player.level().getServer()).player(player.getUUID()).seen
                .contains(GuhVariant.BLUBGUH)) return;
        // inflate gives a box, not a sphere, so corners count up to about 5.2 blocks away.
        for (BlubGuhEntity blub : player.level().getEntitiesOfClass(BlubGuhEntity.class,
                player.getBoundingBox().inflate(3.0))) {
            if (!BlubSnoes.zichtbaar(blub, player)) continue;
            GuhDex.zie(player, GuhVariant.BLUBGUH);
            // A single visible Blubguh is enough, so the rest are not checked.
            return;
        }
    }
}
