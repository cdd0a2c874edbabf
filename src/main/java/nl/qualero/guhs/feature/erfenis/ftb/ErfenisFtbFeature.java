/*
 * Registers one custom stat per name in ErfenisFtb.STATS under the "guhs" namespace and keeps the
 * holders by name for ErfenisFtb.zet to look up. register hooks the checks to erfenis moments, a
 * post-tick callback and player login. payloads registers a client-to-server packet naming the
 * opened screen, which is passed on to ErfenisFtb.geopend.
 */
package nl.qualero.guhs.feature.erfenis.ftb;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.erfenis.ErfenisMomenten;
import nl.qualero.guhs.world.TikWacht;

/**
 * Registreert de statistieken, listeners en het payload; het werk doet {@link ErfenisFtb}.
 */
public final class ErfenisFtbFeature {
    private ErfenisFtbFeature() {
    }

    public static final DeferredRegister<Identifier> STATS =
            DeferredRegister.create(Registries.CUSTOM_STAT, "guhs");

    /**
     * Filled in the static block when the class initialises, in the same order as
     * ErfenisFtb.STATS.
     */
    public static final Map<String, DeferredHolder<Identifier, Identifier>> STAT = new LinkedHashMap<>();

    static {
        for (String naam : ErfenisFtb.STATS) {
            // Each stat's id is Guhs.id of its own name.
            STAT.put(naam, STATS.register(naam, () -> Guhs.id(naam)));
        }
    }

    /** Meldt de server welk scherm de client opende. */
    public record Geopend(String wat) implements CustomPacketPayload {
        public static final Type<Geopend> TYPE = new Type<>(Guhs.id("erfenis_ftb_geopend"));
        public static final StreamCodec<FriendlyByteBuf, Geopend> STREAM_CODEC =
                StreamCodec.ofMember(Geopend::write, Geopend::new);

        private Geopend(FriendlyByteBuf buf) {
            // Reading caps the string at 16 characters, as writing does; "overzicht" and "kaart"
            // both fit.
            this(buf.readUtf(16));
        }

        private void write(FriendlyByteBuf buf) {
            buf.writeUtf(wat, 16);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(IEventBus modBus) {
        STATS.register(modBus);

        // Na ieder erfenismoment opnieuw kijken.
        ErfenisMomenten.luister((p, moment) -> ErfenisFtb.kijk(p));

        TikWacht.post("ErfenisFtb.tick", ErfenisFtb::tick);
        NeoForge.EVENT_BUS.addListener(ErfenisFtb::opLogin);
    }

    public static void payloads(PayloadRegistrar registrar) {
        registrar.playToServer(Geopend.TYPE, Geopend.STREAM_CODEC, ErfenisFtbFeature::opGeopend);
    }

    private static void opGeopend(Geopend g, IPayloadContext context) {
        // Packets whose context has no server player are dropped.
        if (context.player() instanceof ServerPlayer p) {
            ErfenisFtb.geopend(p, g.wat());
        }
    }
}
