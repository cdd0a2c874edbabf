package nl.qualero.guhs.feature.einde2.reizen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.appa.Appa;
import nl.qualero.guhs.feature.einde2.appa.AppaGuhEntity;
import nl.qualero.guhs.feature.einde2.appa.E2AppaFeature;
import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscenes;

/**
 * Reizen met Appa: naar structuren in het Guheinde en naar Appa-platforms,
 * zo nodig via de <b>Leegte</b> naar een andere dimensie.
 */
public final class AppaReis {

    /** Ticks tussen de duik en de sprong naar het doel. */
    static final int DONKER = 24;
    /** Ticks na de sprong voordat Appa verschijnt. */
    static final int NA = 10;
    /** Maximaal aantal ticks wachten op de chunk van de speler. */
    static final int MAX_WACHT = 200;

    /**
     * Eén lopende overzet naar een structuur of platform; meerijdende spelers mee.
     * {@code klaar < 0} = nog vóór de sprong;
     * {@code >= 0} = gesprongen, de tick waarop Appa verschijnt.
     */
    private record Overzet(@Nullable String structuur, ResourceKey<Level> dim, @Nullable BlockPos platform,
            List<UUID> mee, int sprong, int klaar) {}

    /**
     * Keyed by the player who started the trip, so there is at most one overzet each; kan refuses
     * a new one while an entry exists. The concurrent map lets tick remove entries while
     * iterating.
     */
    private static final Map<UUID, Overzet> OVER = new ConcurrentHashMap<>();

    private AppaReis() {}

    /** Vliegt Appa naar {@code structuur}, of via de Leegte als de speler niet in het Guheinde is. */
    public static boolean vliegNaar(ServerPlayer p, String structuur) {
        if (!kan(p)) return false;
        ServerLevel g = p.level().getServer().getLevel(GuheindeFeature.GUHEINDE);
        if (g == null) return false;
        // An unknown structure, or one without an arrival spot, starts a search ahead and reports
        // "not yet".
        if (!Plekken.bekend(g, structuur) || Plekken.aankomst(g, structuur) == null) {
            Plekken.zoekVooruit(g);
            zeg(p, "gui.guhs.einde2_reizen.fluit.nog_niet");
            return false;
        }
        if (p.level() != g) {
            // Speler is niet in het Guheinde: door de Leegte heen.
            return doorDeLeegte(p, g, structuur);
        }
        // A waiting flight to the same structure is resumed; anything else starts a new free
        // flight.
        String[] w = E2Reizen.wachtend(p);
        boolean ok = w != null && w[0].equals(structuur)
                ? E2Reizen.hervat(p)
                : E2Reizen.vlieg(p, structuur, E2Reizen.Vlucht.VRIJ, null);
        if (ok) {
            p.sendSystemMessage(Component.translatable("gui.guhs.einde2_reizen.fluit.op_weg",
                    Component.translatable("structure.guhs." + structuur))
                    .withStyle(ChatFormatting.AQUA));
        } else {
            zeg(p, "gui.guhs.einde2_reizen.fluit.kan_niet");
        }
        return ok;
    }

    /** Roept Appa naar de speler. */
    public static boolean roepBij(ServerPlayer p) {
        AppaGuhEntity appa = Appa.roep(p);
        if (appa == null) return false;
        appa.brul();
        p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_appa.fluitje.komt", appa.getDisplayName())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** Zie {@link E2Reizen#verhaalDoel}. */
    @Nullable
    public static String verhaalDoel(ServerPlayer p) {
        return E2Reizen.verhaalDoel(p);
    }

    static boolean inGeestenwereld(ServerPlayer p) {
        return p.level().dimension() == Geestenwereld.DIM;
    }

    /** Reis naar het Appa-platform van de speler in {@code dim}. {@code false} als de reis niet begint. */
    public static boolean naarPlatform(ServerPlayer p, ResourceKey<Level> dim) {
        if (!kan(p)) return false;
        MinecraftServer server = p.level().getServer();
        ServerLevel doel = server.getLevel(dim);
        BlockPos pos = AppaPlatform.van(p, dim);
        if (doel == null || pos == null) {
            zeg(p, "gui.guhs.einde2_reizen.platform.geen");
            return false;
        }
        // Chunk laden voor de controle.
        doel.getChunk(pos);
        AppaPlatform.Controle c = AppaPlatform.controleer(doel, pos);
        if (!c.ok()) {
            // A failure flagged as blok keeps the stored platform; any other failure forgets it.
            if (!c.blok()) AppaPlatform.vergeet(p, dim);
            AppaPlatform.meld(p, doel, pos, c);
            return false;
        }
        Component naam = AppaPlatform.naam(p.getGameProfile().name());
        // In the same dimension Appa flies there directly, without the dive.
        if (p.level() == doel) {
            if (!Appa.vlieg(p, AppaPlatform.landing(pos), true)) {
                zeg(p, "gui.guhs.einde2_reizen.fluit.kan_niet");
                return false;
            }
            p.sendSystemMessage(Component.translatable("gui.guhs.einde2_reizen.fluit.op_weg", naam)
                    .withStyle(ChatFormatting.AQUA));
            return true;
        }
        // sprong 0 is only a placeholder; duik sets the real jump tick. klaar −1 means "before the
        // jump".
        return duik(p, new Overzet(null, dim, pos, meerijders(p), 0, -1), naam);
    }

    /** Kan er een reis beginnen? Meldt de meeste redenen zelf. */
    private static boolean kan(ServerPlayer p) {
        if (inGeestenwereld(p)) { zeg(p, "gui.guhs.einde2_reizen.fluit.niet_hier"); return false; }
        if (!Appa.heeft(p)) { zeg(p, "gui.guhs.einde2_appa.fluitje.geen"); return false; }
        if (Appa.isWeg(p)) { zeg(p, "gui.guhs.einde2_appa.fluitje.weg"); return false; }
        // A running cutscene or a pending overzet refuses silently, without a message.
        return !Cutscenes.bezig(p) && !OVER.containsKey(p.getUUID());
    }

    /** De UUIDs van de spelers die nú op Appa meerijden, behalve de speler zelf. */
    private static List<UUID> meerijders(ServerPlayer p) {
        // Only an Appa that is loaded can have riders. Otherwise nobody rides along.
        AppaGuhEntity appa = Appa.geladen(p);
        List<UUID> uit = new ArrayList<>();
        if (appa == null) return uit;
        for (Entity e : appa.getPassengers()) {
            if (e instanceof ServerPlayer g && g != p) uit.add(g.getUUID());
        }
        return uit;
    }

    /** Speler is niet in het Guheinde: de reis gaat via de Leegte. */
    private static boolean doorDeLeegte(ServerPlayer p, ServerLevel g, String structuur) {
        if (Landingen.van(g, structuur, true) == null) {
            zeg(p, "gui.guhs.einde2_reizen.fluit.nog_niet");
            return false;
        }
        return duik(p, new Overzet(structuur, GuheindeFeature.GUHEINDE, null, meerijders(p), 0, -1),
                Component.translatable("structure.guhs." + structuur));
    }

    /**
     * Start de overzet: iedereen blind, Appa brult, en na {@link #DONKER}
     * ticks volgt de sprong in {@link #tick}.
     */
    private static boolean duik(ServerPlayer p, Overzet o, Component naar) {
        int nu = p.level().getServer().getTickCount();
        for (ServerPlayer w : wie(p, o)) {
            // Blindness lasts DONKER + 40 = 64 ticks, outlasting the jump by 40 ticks, with no
            // particles or icon.
            w.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, DONKER + 40, 0, false, false, false));
            w.sendSystemMessage(Component.translatable("gui.guhs.einde2_reizen.leegte.op_weg", naar)
                    .withStyle(ChatFormatting.AQUA));
        }
        p.level().playSound(null, p.blockPosition(), E2AppaFeature.BRUL.get(),
                SoundSource.NEUTRAL, 1.2f, 0.8f);
        // The jump tick is always now + 24. Any sprong in o is ignored.
        OVER.put(p.getUUID(), new Overzet(o.structuur(), o.dim(), o.platform(), o.mee(), nu + DONKER, -1));
        return true;
    }

    /** De speler plus de meerijders die nog online en in leven zijn. */
    private static List<ServerPlayer> wie(ServerPlayer p, Overzet o) {
        List<ServerPlayer> uit = new ArrayList<>();
        // The starter is always first, because tick gives index 0 the unshifted spot.
        uit.add(p);
        for (UUID u : o.mee()) {
            ServerPlayer g = p.level().getServer().getPlayerList().getPlayer(u);
            // Riders who are offline or dead are skipped, as is the starter if listed again.
            if (g != null && g != p && g.isAlive()) uit.add(g);
        }
        return uit;
    }

    /** Waar de overzet landt: de structuur-landing of naast het platform. */
    @Nullable
    private static Appa.Landing doelVan(ServerLevel l, Overzet o) {
        if (o.structuur() != null) {
            return Landingen.van(l, o.structuur(), true);
        }
        // Alleen als het platformblok er nog staat; de speler staat ernaast.
        if (o.platform() != null && l.getBlockState(o.platform())
                .is(E2ReizenFeature.APPA_PLATFORM.get())) {
            var a = AppaPlatform.landing(o.platform());
            return new Appa.Landing(a.appa(), a.yaw(), AppaPlatform.staanBij(o.platform()), null, false);
        }
        return null;
    }

    private static Component naamVan(ServerPlayer p, Overzet o) {
        return o.structuur() != null
                ? Component.translatable("structure.guhs." + o.structuur())
                : AppaPlatform.naam(p.getGameProfile().name());
    }

    /** Werkt de lopende overzetten bij: springen, daarna Appa laten verschijnen. */
    static void tick(MinecraftServer server) {
        if (OVER.isEmpty()) return;
        int nu = server.getTickCount();
        for (var e : OVER.entrySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            Overzet o = e.getValue();
            ServerLevel g = server.getLevel(o.dim());
            // A player who is offline or dead, or a dimension that is missing, drops the entry.
            // The two-argument remove only removes it if it is unchanged.
            if (p == null || g == null || !p.isAlive()) { OVER.remove(e.getKey(), o); continue; }
            if (o.klaar() < 0) {
                // The jump waits as long as a cutscene runs, even past the jump tick.
                if (nu >= o.sprong() && !Cutscenes.bezig(p)) {
                    if (o.platform() != null) g.getChunk(o.platform());
                    Appa.Landing l = doelVan(g, o);
                    if (l == null) {
                        OVER.remove(e.getKey(), o);
                        // Only a vanished platform is reported; a missing structure landing ends
                        // silently.
                        if (o.platform() != null) zeg(p, "gui.guhs.einde2_reizen.platform.weg");
                        continue;
                    }
                    // Without a player spot, everyone lands 3 blocks +z from Appa's spot.
                    Vec3 naar = l.speler() != null ? l.speler() : l.appa().add(0, 0, 3);
                    // A NaN yaw means the player keeps their own facing.
                    float yaw = Float.isNaN(l.yaw()) ? p.getYRot() : l.yaw();
                    int i = 0;
                    for (ServerPlayer w : wie(p, o)) {
                        // Meerijders los naast de landing, niet bovenop elkaar.
                        double zij = i == 0 ? 0 : (i % 2 == 1 ? 1.2 : -1.2) * ((i + 1) / 2);
                        i++;
                        // Riders are dismounted first so each one teleports on their own.
                        w.stopRiding();
                        // The +0.05 lift keeps players from starting inside the floor.
                        w.teleportTo(g, naar.x + zij, naar.y + 0.05, naar.z, Set.of(), yaw, 0f, true);
                        w.resetFallDistance();
                        w.setDeltaMovement(Vec3.ZERO);
                        w.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 200, 0, false, false, false));
                    }
                    // sprong now holds the actual jump tick, which MAX_WACHT counts from. Appa
                    // appears NA ticks later.
                    OVER.replace(e.getKey(), o,
                            new Overzet(o.structuur(), o.dim(), o.platform(), o.mee(), nu, nu + NA));
                }
                continue;
            }
            // Wachten tot de chunk bij de speler geladen is, hooguit MAX_WACHT ticks.
            if (nu >= o.klaar()
                    && (g.hasChunkAt(BlockPos.containing(p.position())) || nu - o.sprong() >= MAX_WACHT)) {
                // The entry is removed before anything else, so the arrival runs only once.
                OVER.remove(e.getKey(), o);
                // A player who has left the target dimension gets no Appa and no message.
                if (p.level() != g) continue;
                Appa.Landing l = doelVan(g, o);
                AppaGuhEntity appa = Appa.roep(p);
                // If there is no landing or no Appa, the arrival message is still sent.
                if (l != null && appa != null) {
                    float yaw = Float.isNaN(l.yaw()) ? appa.getYRot() : l.yaw();
                    // Loads the chunk at the landing before moving Appa there.
                    g.getChunk(BlockPos.containing(l.appa()));
                    appa.snapTo(l.appa().x, l.appa().y + 0.05, l.appa().z, yaw, 0f);
                    appa.setYBodyRot(yaw);
                    appa.setYHeadRot(yaw);
                    appa.brul();
                    for (ServerPlayer w : wie(p, o)) {
                        if (w.level() != g) continue;
                        Vec3 staan = Appa.vrijePlek(g, w.getType(),
                                w == p && l.speler() != null ? l.speler() : w.position(), 3, true);
                        // Players are moved only if the free spot is more than 0.5 blocks away
                        // (0.25 squared).
                        if (staan != null && staan.distanceToSqr(w.position()) > 0.25) {
                            w.teleportTo(staan.x, staan.y, staan.z);
                            w.resetFallDistance();
                        }
                    }
                }
                for (ServerPlayer w : wie(p, o)) {
                    w.sendOverlayMessage(Component.translatable(
                            "gui.guhs.einde2_reizen.leegte.aangekomen", naamVan(p, o))
                            .withStyle(ChatFormatting.AQUA));
                }
                // Only structure trips are reported to E2Reizen; platform trips are not.
                if (o.structuur() != null) E2Reizen.aangekomenZonderVlucht(p, o.structuur());
            }
        }
    }

    static void vergeet(UUID speler) {
        OVER.remove(speler);
    }

    /** Vergeet alle lopende overzetten. */
    static void leeg() {
        OVER.clear();
    }

    private static void zeg(ServerPlayer p, String key) {
        p.sendOverlayMessage(Component.translatable(key).withStyle(ChatFormatting.LIGHT_PURPLE));
    }
}
