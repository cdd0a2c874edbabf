package nl.qualero.guhs.feature.vadsrijk.ritme.client;

/**
 * Client-kant van het ritme van het Vadsrijk: registreert de config, ontvangt forceer-berichten van de
 * server, levert de regenboog-sterkte en de stadpleinen aan
 * {@link nl.qualero.guhs.feature.vadsrijk.wereld.sfeer.client.SfeerClient} en laat {@link WeerBeeld} elke tick
 * en bij de fog-kleur en -afstand meedoen.
 */
public final class RitmeClient {

    private RitmeClient() {}

    /** Registreert config, forceer-ontvanger, shader-schakels en client-listeners. @param modBus wordt door het ritme niet gebruikt. */
    public static void init(net.neoforged.bus.api.IEventBus modBus) {
        // Registration only runs when a mod container with id "guhs" is loaded; otherwise the
        // config stays unloaded and RitmeConfig uses its fallbacks.
        net.neoforged.fml.ModList.get().getModContainerById("guhs").ifPresent(c ->
                c.registerConfig(net.neoforged.fml.config.ModConfig.Type.CLIENT, RitmeConfig.SPEC,
                        "guhs-vadsrijk-ritme.toml"));
        // The handler queues its work with execute; level is read again inside the task because it
        // can be null by the time the task runs.
        nl.qualero.guhs.feature.vadsrijk.ritme.RitmePayloads.forceer = v ->
                net.minecraft.client.Minecraft.getInstance().execute(() -> {
                    if (net.minecraft.client.Minecraft.getInstance().level != null)
                        WeerBeeld.forceer(net.minecraft.client.Minecraft.getInstance().level, v.wat());
                });
        // Outside the Vadsrijk, or without a world or player, the shader gets 0, so no bow is
        // drawn there.
        nl.qualero.guhs.feature.vadsrijk.wereld.sfeer.client.SfeerClient.U_REGENBOOG =
                () -> actief() ? WeerBeeld.boogNu() : 0.0;
        nl.qualero.guhs.feature.vadsrijk.wereld.sfeer.client.SfeerClient.U_STADPLEIN = RitmeClient::plein;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientTickEvent.Post e) -> tick());
        // LOW priority runs after normal-priority listeners, so this blend applies on top of the
        // fog colour and distance they set.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOW,
                (net.neoforged.neoforge.client.event.ViewportEvent.ComputeFogColor e) -> {
                    if (actief()) WeerBeeld.kleur(e);
                });
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOW,
                (net.neoforged.neoforge.client.event.ViewportEvent.RenderFog e) -> {
                    if (actief()) WeerBeeld.afstand(e);
                });
    }

    /**
     * Positie (markt voorkeur, anders bord, anders het midden) van de stad waar dit punt in ligt, voor de
     * stadpleinshader. Zwamzoet en honingtak tellen niet mee. Bij {@code y == NaN} wordt alleen op x/z getoetst.
     */
    static net.minecraft.core.BlockPos plein(double x, double y, double z) {
        for (nl.qualero.guhs.feature.vadsrijk.ritme.Steden.Stad s : nl.qualero.guhs.feature.vadsrijk.ritme.Steden.ALLE) {
            // These two cities are skipped before the containment test, so a point inside them
            // gets a later matching city or null.
            if (s.id().equals("zwamzoet") || s.id().equals("honingtak")) continue;
            if (Double.isNaN(y) ? !s.bevatXZ(x, z) : !s.bevat(x, y, z)) continue;
            // The first match in Steden.ALLE order wins if cities overlap.
            if (s.markt() != null) return s.markt().get();
            return s.bord() != null ? s.bord().get() : s.midden();
        }
        return null;
    }

    private static boolean actief() {
        var mc = net.minecraft.client.Minecraft.getInstance();
        return mc.level != null && mc.player != null && nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk.in(mc.level);
    }

    // Wereld van de vorige tick; bij een wissel worden de weereffecten gewist.
    private static net.minecraft.client.multiplayer.ClientLevel vorig;

    private static void tick() {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Compared by reference and checked before actief(), so leaving the world (level null) or
        // switching worlds clears effects even while paused.
        if (mc.level != vorig) { vorig = mc.level; WeerBeeld.wis(); }
        if (!actief() || mc.isPaused()) return;
        WeerBeeld.tick(mc);
    }
}
