package nl.qualero.guhs.feature.droomspul;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.blub.BlubFeature;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.dromen.DromenFeature;
import nl.qualero.guhs.feature.dromen.DroomEilanden;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.emotes.GuhEmotes;
import nl.qualero.guhs.feature.vadswoud.VadswoudFeature;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.storage.GuhSavedData;
import nl.qualero.guhs.world.TikWacht;

import org.slf4j.Logger;

/**
 * Keeps the islanders of each dream island in the world, from one JSON list per island, while
 * players are nearby.
 */
public final class DroomBewoners {

    private static final Logger LOG = LogUtils.getLogger();

    /** Tag op elke droombewoner. */
    public static final String TAG = "guhs_droombewoner";

    /** De id van een bewoner: `"<eiland>#<index>"`. */
    public static final String ID = "guhs_droombewoner_id";

    /** Het nest, op de GUH zelf: daar wordt hij naar teruggezet. */
    private static final String NEST_X = "guhs_droombewoner_x";
    private static final String NEST_Y = "guhs_droombewoner_y";
    private static final String NEST_Z = "guhs_droombewoner_z";

    /** Om de zoveel ticks worden de eilanden nagelopen. */
    static final int RONDE = 40;

    /** Hooguit één bewoner per halve minuut bijzetten, per eiland. */
    static final int AANVUL = 600;

    /** Binnen dit bereik (blokken, horizontaal) wordt een eiland bijgehouden. */
    static final double BEREIK = 112;

    /** Een bewoner: wat hij is, waar hij staat, en waar hij kijkt. */
    public record Bewoner(String soort, Vec3 plek, float yaw) {}

    /** Een bewonerslijst met haar versie. */
    public record Lijst(int versie, List<Bewoner> bewoners) {
        static final Lijst LEEG = new Lijst(0, List.of());
    }

    /** Eén lijst per eiland, eenmalig ingelezen. */
    private static final Map<String, Lijst> CACHE = new HashMap<>();

    /** Wanneer er voor het laatst iemand werd bijgezet, per eiland. */
    private static final Map<String, Long> LAATST_AANGEVULD = new HashMap<>();

    /** Aantal grapjes van de postguh. */
    static final int POST_GRAPPEN = 4;

    private DroomBewoners() {}

    static void register() {
        TikWacht.post("DroomBewoners.tick", DroomBewoners::tick);
        NeoForge.EVENT_BUS.addListener(DroomBewoners::onKlik);
    }

    /** De lijst van een eiland: uit de data, of leeg als die ontbreekt of stuk is. */
    public static synchronized Lijst lijst(String eiland) {
        // Synchronized so each island is read only once. A failed read caches the empty list too,
        // so it stays empty until restart.
        return CACHE.computeIfAbsent(eiland, DroomBewoners::lees);
    }

    private static Lijst lees(String eiland) {
        String pad = "/data/guhs/dromen/bewoners/" + eiland + ".json";
        // A missing resource quietly gives the empty list, and only parse errors are logged.
        try (InputStream in = DroomBewoners.class.getResourceAsStream(pad)) {
            if (in != null) {
                return lees(JsonParser
                        .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject());
            }
        } catch (Exception e) {
            LOG.error("Guhdromenland: {} is broken, nobody lives on {}: {}", pad, eiland, e.toString());
        }
        return Lijst.LEEG;
    }

    /** Uit een stuk JSON: `{"versie":2,"bewoners":[{"soort":…,"plek":[x,y,z],(yaw)},…]}`. */
    public static Lijst lees(JsonObject o) {
        List<Bewoner> lijst = new ArrayList<>();
        for (JsonElement el : o.getAsJsonArray("bewoners")) {
            JsonObject b = el.getAsJsonObject();
            JsonArray p = b.getAsJsonArray("plek");
            lijst.add(new Bewoner(
                    b.get("soort").getAsString(),
                    new Vec3(p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble()),
                    b.has("yaw") ? b.get("yaw").getAsFloat() : 0f));
        }
        return new Lijst(o.has("versie") ? o.get("versie").getAsInt() : 1, List.copyOf(lijst));
    }

    /** Per eiland de sleutel waarmee de bewoners het laatst zijn neergezet. */
    public static final class Stand extends SavedData {
        public static final SavedDataType<Stand> TYPE = GuhSavedData.tagType(
                "dromen_bewoners", Stand::new, Stand::load, Stand::save);

        final Map<String, Integer> sleutels = new HashMap<>();

        private static Stand load(CompoundTag tag) {
            Stand s = new Stand();
            // A key that holds no int loads as -1, which forces a fresh placement.
            for (String k : tag.keySet()) s.sleutels.put(k, tag.getIntOr(k, -1));
            return s;
        }

        private CompoundTag save() {
            CompoundTag t = new CompoundTag();
            sleutels.forEach(t::putInt);
            return t;
        }
    }

    private static Stand stand(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(Stand.TYPE);
    }

    /**
     * De sleutel van een eiland: de versie van de lijst én hoe ver het eiland gebouwd is.
     * Verandert een van beide, dan worden de bewoners opnieuw neergezet.
     */
    static int sleutel(ServerLevel level, String eiland) {
        // Example: list version 2 on an island built to stage 3 gives 2003.
        return lijst(eiland).versie() * 1000 + DroomEilanden.gebouwd(level, eiland);
    }

    private static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs once per 40 ticks, at tick counts with remainder 13.
        if (server.getTickCount() % RONDE != RONDE / 3) return;
        ServerLevel level = server.getLevel(DromenFeature.DIM);
        if (level == null || level.players().isEmpty()) return;
        for (String eiland : DroomEilanden.ALLE) zorg(level, eiland, server.getTickCount());
    }

    /**
     * Houdt de bewoners van dit eiland bij, zolang er een speler in de buurt is. Is de sleutel
     * veranderd, dan verdwijnen de oude bewoners en worden ze allemaal vers neergezet. Anders
     * wordt een ontbrekende bewoner af en toe bijgezet, en gaan `guh_slaapt`-GUH's terug in slaap.
     */
    static void zorg(ServerLevel level, String eiland, long nu) {
        Lijst lijst = lijst(eiland);
        // Nothing happens for an empty list, an unbuilt island, or when no player is within range.
        if (lijst.bewoners().isEmpty() || DroomEilanden.gebouwd(level, eiland) < 1 || !dichtbij(level, eiland)) return;

        // Pas zetten als de plek van elke bewoner geladen is.
        for (Bewoner b : lijst.bewoners()) {
            // If any spot is unloaded, the whole round is skipped, so a fresh placement is never
            // partial.
            if (!level.isLoaded(BlockPos.containing(DroomEilanden.wereld(eiland, b.plek())))) return;
        }

        Stand s = stand(level);
        int sleutel = sleutel(level, eiland);
        Map<Integer, Entity> er = aanwezig(level, eiland);

        // An island with no stored key gets -1, so the first round always places everyone.
        if (s.sleutels.getOrDefault(eiland, -1) != sleutel) {
            // Old islanders go first and the key is stored only after all are placed.
            er.values().forEach(Entity::discard);

            for (int i = 0; i < lijst.bewoners().size(); i++) {
                zet(level, eiland, i, lijst.bewoners().get(i));
            }
            s.sleutels.put(eiland, sleutel);
            s.setDirty();
            LOG.info("Guhdromenland: {} islanders on {} (list {}, island {})",
                    lijst.bewoners().size(), eiland, lijst.versie(), DroomEilanden.gebouwd(level, eiland));
            return;
        }

        // Ontbreekt er een bewoner? Zet er hooguit één bij per AANVUL ticks.
        if (nu - LAATST_AANGEVULD.getOrDefault(eiland, -1_200L) >= AANVUL) {
            for (int i = 0; i < lijst.bewoners().size(); i++) {
                // The lowest missing index is refilled first, one per call.
                if (!er.containsKey(i)) {
                    zet(level, eiland, i, lijst.bewoners().get(i));
                    LAATST_AANGEVULD.put(eiland, nu);
                    break;
                }
            }
        }

        // De slapende GUH's blijven op hun nest en in slaap.
        for (Map.Entry<Integer, Entity> e : er.entrySet()) {
            // Entities whose index lies beyond the current list are left alone.
            if (e.getValue() instanceof GuhEntity guh
                    && e.getKey() < lijst.bewoners().size()
                    && lijst.bewoners().get(e.getKey()).soort().equals("guh_slaapt")) {
                slaap(guh);
                // Een zacht slaap-deeltje, puur voor de sfeer.
                if (level.getRandom().nextInt(3) == 0) {
                    level.sendParticles(VadswoudFeature.GUH_ZZZ.get(),
                            guh.getX(), guh.getY() + guh.getBbHeight() + 0.2, guh.getZ(),
                            1, 0.1, 0.05, 0.1, 0.0);
                }
            }
        }
    }

    /** Is er een speler binnen `BEREIK` (horizontaal) van het midden van het eiland? */
    private static boolean dichtbij(ServerLevel level, String eiland) {
        Vec3 m = Vec3.atCenterOf(DroomEilanden.midden(eiland));
        for (ServerPlayer p : level.players()) {
            double dx = p.getX() - m.x;
            double dz = p.getZ() - m.z;
            // Squared distances are compared: 112² = 12544.
            if (dx * dx + dz * dz < BEREIK * BEREIK) return true;
        }
        return false;
    }

    /** De doos om het eiland, om bewoners in te zoeken. */
    static AABB doos(String eiland) {
        BlockPos m = DroomEilanden.midden(eiland);
        Vec3i max = DroomEilanden.MAX_MAAT;
        // The box spans MAX_MAAT centred on the island middle.
        return new AABB(m.getX() - max.getX() / 2.0, m.getY() - max.getY() / 2.0, m.getZ() - max.getZ() / 2.0,
                m.getX() + max.getX() / 2.0, m.getY() + max.getY() / 2.0, m.getZ() + max.getZ() / 2.0);
    }

    /**
     * De bewoners van dit eiland die in de wereld zijn, op lijst-index. Dubbelen worden
     * verwijderd.
     */
    static Map<Integer, Entity> aanwezig(ServerLevel level, String eiland) {
        Map<Integer, Entity> er = new HashMap<>();
        String voor = eiland + "#";
        // The box grows 64 blocks up and down, to also catch islanders that left the island
        // height.
        for (Entity e : level.getEntities((Entity) null, doos(eiland).inflate(0, 64, 0),
                e -> e.entityTags().contains(TAG))) {
            // The "#" in the prefix keeps an island's name from matching a longer name that starts
            // with it. Ids that do not end in a number are skipped, not removed.
            String id = e.getPersistentData().getStringOr(ID, "");
            if (!id.startsWith(voor)) continue;
            int n;
            try {
                n = Integer.parseInt(id.substring(voor.length()));
            } catch (NumberFormatException x) {
                continue;
            }
            // For a duplicate index the first entity found stays and later ones are discarded.
            if (er.containsKey(n)) {
                e.discard();
                continue;
            }
            er.put(n, e);
        }
        return er;
    }

    /** Zet bewoner {@code i} van {@code eiland} neer op zijn plek uit de lijst. */
    @Nullable
    static Entity zet(ServerLevel level, String eiland, int i, Bewoner b) {
        return zet(level, eiland, i, b, DroomEilanden.wereld(eiland, b.plek()));
    }

    /** Zet bewoner {@code i} neer op {@code w}. */
    @Nullable
    static Entity zet(ServerLevel level, String eiland, int i, Bewoner b, Vec3 w) {
        BlockPos pos = BlockPos.containing(w);

        Entity e = switch (b.soort()) {
            case "guh_slaapt" -> {
                GuhEntity guh = ModEntities.GUH.get().create(level, EntitySpawnReason.STRUCTURE);
                if (guh == null) yield null;
                guh.snapTo(w.x, w.y, w.z, b.yaw(), 0);
                guh.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.STRUCTURE, null);
                // Snelheid nul, en het nest op de GUH zelf bewaard.
                var snelheid = guh.getAttribute(Attributes.MOVEMENT_SPEED);
                // With speed 0 it does not wander, and the stored nest lets slaap put it back.
                if (snelheid != null) snelheid.setBaseValue(0);
                guh.getPersistentData().putDouble(NEST_X, w.x);
                guh.getPersistentData().putDouble(NEST_Y, w.y);
                guh.getPersistentData().putDouble(NEST_Z, w.z);
                yield guh;
            }
            case "blub" -> {
                BlubGuhEntity blub = BlubFeature.BLUBGUH.get().create(level, EntitySpawnReason.STRUCTURE);
                if (blub == null) yield null;
                blub.snapTo(w.x, w.y, w.z, b.yaw(), 0);
                blub.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.STRUCTURE, null);
                yield blub;
            }
            case "postguh" -> {
                GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.STRUCTURE);
                if (npc == null) yield null;
                npc.setKind(GuhNpcEntity.Kind.POSTGUH);
                npc.snapTo(w.x, w.y, w.z, b.yaw(), 0);
                // Head and body get the yaw too, so it faces that way at once.
                npc.yHeadRot = b.yaw();
                npc.yBodyRot = b.yaw();
                npc.setCustomName(Component.translatable("entity.guhs.droompostguh"));
                yield npc;
            }
            default -> null;
        };
        // Both an unknown kind and a failed create end up here.
        if (e == null) {
            LOG.warn("Guhdromenland: unknown islander {} on {}", b.soort(), eiland);
            return null;
        }

        // Persistence keeps the mob from despawning when players leave.
        if (e instanceof Mob mob) mob.setPersistenceRequired();

        e.addTag(TAG);
        e.getPersistentData().putString(ID, eiland + "#" + i);
        level.addFreshEntity(e);
        // Only after it is added to the level, so the sleep emote starts on a live entity.
        if (e instanceof GuhEntity guh && b.soort().equals("guh_slaapt")) slaap(guh);
        return e;
    }

    /** GUH terug naar zijn nest, in de slaaphouding. */
    static void slaap(GuhEntity guh) {
        if (guh.getPersistentData().contains(NEST_X)) {
            Vec3 nest = new Vec3(
                    guh.getPersistentData().getDoubleOr(NEST_X, guh.getX()),
                    guh.getPersistentData().getDoubleOr(NEST_Y, guh.getY()),
                    guh.getPersistentData().getDoubleOr(NEST_Z, guh.getZ()));
            // Pas terugzetten als hij meer dan een half blok weg is.
            if (guh.position().distanceToSqr(nest) > 0.25) {
                guh.teleportTo(nest.x, nest.y, nest.z);
            }
        }
        // The emote is only started when not already running, so each round does not restart it.
        if (guh.emotes.current() != Emote.SLAPEN) {
            guh.emotes.start(Emote.SLAPEN, true, GuhEmotes.Source.SELF);
        }
    }

    /** Herkent een droombewoner aan zijn tag. */
    public static boolean isBewoner(Entity e) {
        return e.entityTags().contains(TAG);
    }

    private static void onKlik(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof GuhNpcEntity npc)
                || !isBewoner(npc) || npc.getKind() != GuhNpcEntity.Kind.POSTGUH) return;

        // Cancelled on every click on the postguh, also client side and with the off hand, before
        // the server-and-main-hand check.
        event.setCanceled(true);
        if (!(event.getEntity() instanceof ServerPlayer p)
                || event.getHand() != InteractionHand.MAIN_HAND) return;

        // Elke klik het volgende grapje.
        int n = npc.getPersistentData().getIntOr("guhs_droompost_grap", 0);
        // Counts 0 to 3 and wraps. The message uses the value before the step, so the first click
        // shows joke 0. The counter lives on the entity and starts over for a newly placed one.
        npc.getPersistentData().putInt("guhs_droompost_grap", (n + 1) % POST_GRAPPEN);

        p.sendSystemMessage(Component
                .translatable("entity.guhs.droompostguh")
                .withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
                .append(Component.translatable("gui.guhs.droomspul.postguh." + n)
                        .withStyle(ChatFormatting.WHITE)));
    }
}
