package nl.qualero.guhs.feature.dromen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.feature.guhpixel.Stempel;
import nl.qualero.guhs.storage.GuhSavedData;
import nl.qualero.guhs.world.TikWacht;

import org.slf4j.Logger;

/**
 * De eilanden van de droomwereld: hun ligging, hun opzet (uit json of als placeholder) en het bouwen ervan.
 */
public final class DroomEilanden {
    /**
     * Logs placeholder fallbacks, missing templates and each island build.
     */
    private static final Logger LOG = LogUtils.getLogger();

    public static final String PLEIN = "plein";
    public static final String LIEDJES = "liedjes";
    public static final String STERREN = "sterren";
    public static final String HERINNERING = "herinnering";
    public static final String BADJE = "badje";
    public static final String MOLENTJE = "molentje";
    /**
     * Only this id has a fixed spot in VAST; the other five are placed on the circle, and the
     * plein sits at the origin.
     */
    public static final String VLIEG = "vlieg";

    /** Het plein en de vijf eilanden eromheen. */
    public static final List<String> IDS = List.of(PLEIN, STERREN, MOLENTJE, BADJE, HERINNERING, LIEDJES);

    /** Alles wat de stand krijgt. */
    public static final List<String> ALLE = List.of(PLEIN, STERREN, MOLENTJE, BADJE, HERINNERING, LIEDJES, VLIEG);

    /** Eilanden met een vaste plek, los van de cirkel. */
    public static final Map<String, BlockPos> VAST = Map.of(VLIEG, new BlockPos(0, 200, 0));
    /** Vanaf deze hoogte hoort een plek bij de Vliegreis. */
    public static final int VLIEG_VANAF = 150;

    /** De straal van de cirkel waarop de vijf eilanden rond het plein liggen. */
    public static final int AFSTAND = 120;

    /** De vaste hoeken van de vijf eilanden op de cirkel (graden). */
    public static final Map<String, Integer> HOEK = Map.of(
            STERREN, 0, MOLENTJE, 72, BADJE, 144, HERINNERING, 216, LIEDJES, 288);

    /** De hoogte van het midden van alle eilanden op de cirkel. */
    public static final int Y = 96;
    public static final int ZEE_Y = 0;
    public static final int BUBBEL_Y = 40;
    /** Het blok rond het midden dat voor het bouwen van een eiland wordt leeggemaakt. */
    public static final Vec3i MAX_MAAT = new Vec3i(112, 80, 112);

    /** Een plek t.o.v. het midden van een eiland, met een kijkrichting. */
    public record Punt(Vec3 plek, float yaw) {}

    /** De opzet van een eiland: template, midden, aankomst, steigers en de plek voor de Wekkerguh. */
    public record Opzet(String id, int versie, @Nullable Identifier template, BlockPos midden,
                        Punt aankomst, @Nullable Vec3 steiger, Map<String, Vec3> steigers,
                        @Nullable Punt wekkerguh) {}

    /**
     * Holds placeholders too, so a broken or missing json stays a placeholder until vergeet clears
     * the cache.
     */
    private static final Map<String, Opzet> CACHE = new HashMap<>();

    private DroomEilanden() {}

    /** Bouwt ontbrekende eilanden zolang er spelers in de droomwereld zijn. */
    static void register() {
        // Runs after every server tick; tick itself skips all but one tick in twenty.
        TikWacht.post("DroomEilanden.tick", DroomEilanden::tick);
    }

    /** Waar het midden van dit eiland ligt, in de droomwereld: een vaste plek, anders op de cirkel;
     *  zonder hoek (het plein) in het midden. */
    public static BlockPos midden(String id) {
        BlockPos vast = VAST.get(id);
        if (vast != null)
            return vast;
        Integer hoek = HOEK.get(id);
        if (hoek == null)
            return new BlockPos(0, Y, 0); // het plein
        // Angle 0 gives x 0 and z -120 (north, since z grows southward). At 72 degrees, 120·sin ≈
        // 114.1 floors to 114 and -120·cos ≈ -37.1 floors to -38, so the centre is (114, 96, -38).
        double a = Math.toRadians(hoek);
        return new BlockPos(Mth.floor(AFSTAND * Math.sin(a)), Y,
                Mth.floor(-AFSTAND * Math.cos(a)));
    }

    /** Een punt rel, relatief aan {@link #midden(String)}, naar de echte plek in de droomwereld. */
    public static Vec3 wereld(String id, Vec3 rel) {
        BlockPos m = midden(id);
        return new Vec3(m.getX() + rel.x, m.getY() + rel.y, m.getZ() + rel.z);
    }

    /** Bij welk eiland hoort deze plek? Vanaf {@link #VLIEG_VANAF} in de lucht is dat de Vliegreis,
     *  anders het eiland met het dichtstbijzijnde midden. */
    public static String dichtstbij(Vec3 pos) {
        // At or above this height the horizontal distance is ignored.
        if (pos.y >= VLIEG_VANAF) return VLIEG;
        String beste = PLEIN;
        double d = Double.MAX_VALUE;
        for (String id : IDS) {
            BlockPos m = midden(id);
            // The 0.5 measures to the middle of the centre block, not its corner. Only x and z
            // count.
            double dd = Mth.square(pos.x - m.getX() - 0.5) + Mth.square(pos.z - m.getZ() - 0.5);
            if (dd < d) {
                d = dd;
                beste = id;
            }
        }
        return beste;
    }

    /** De kijkrichting van het ene eiland naar het andere (graden, Minecraft-stijl, zoals Entity.yaw). */
    static float yawNaar(String van, String naar) {
        BlockPos a = midden(van);
        BlockPos b = midden(naar);
        // atan2 gives the math angle from +x. Minus 90 turns it into yaw, where 0 faces +z. Plein
        // to sterren: atan2(-120, 0) is -90, so the yaw is -180, facing north.
        return (float) (Mth.atan2(b.getZ() - a.getZ(), b.getX() - a.getX()) * (180.0 / Math.PI)) - 90.0f;
    }

    /** De opzet van een eiland: de json, of een placeholder als de json ontbreekt of kapot is. */
    public static synchronized Opzet opzet(String id) {
        // Synchronized together with vergeet, because the cache is a plain HashMap.
        return CACHE.computeIfAbsent(id, DroomEilanden::lees);
    }

    static synchronized void vergeet() {
        CACHE.clear();
    }

    private static Opzet lees(String id) {
        String pad = "/data/guhs/dromen/eiland/" + id + ".json";
        // Reads from the mod's own classpath, not from a datapack.
        try (InputStream in = DroomEilanden.class.getResourceAsStream(pad)) {
            if (in != null)
                return lees(id, JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject());
        } catch (Exception e) {
            LOG.error("Guhdromenland: {} is broken, using the placeholder: {}", pad, e.toString());
        }
        return placeholder(id);
    }

    public static Opzet lees(String id, JsonObject o) {
        // Without a template key the default is guhs:dromen/eiland_ followed by the id, so a
        // template is always set here. Whether it exists is checked later by zorg.
        var template = Identifier.parse(o.has("template")
                ? o.get("template").getAsString() : "guhs:dromen/eiland_" + id);
        var steigers = new LinkedHashMap<String, Vec3>();
        if (o.has("steigers"))
            for (var e : o.getAsJsonObject("steigers").entrySet())
                steigers.put(e.getKey(), punt(e.getValue().getAsJsonArray()));
        // midden and aankomst are required. versie defaults to 1, and steiger and wekkerguh may be
        // left out.
        return new Opzet(id, o.has("versie") ? o.get("versie").getAsInt() : 1, template,
                blok(o.getAsJsonArray("midden")), puntMetYaw(o.getAsJsonObject("aankomst")),
                o.has("steiger") ? punt(o.getAsJsonArray("steiger")) : null, steigers,
                o.has("wekkerguh") ? puntMetYaw(o.getAsJsonObject("wekkerguh")) : null);
    }

    private static BlockPos blok(JsonArray a) {
        return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
    }

    private static Vec3 punt(JsonArray a) {
        return new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }

    private static Punt puntMetYaw(JsonObject o) {
        // A missing yaw counts as 0.
        return new Punt(punt(o.getAsJsonArray("plek")), o.has("yaw") ? o.get("yaw").getAsFloat() : 0f);
    }

    /** Een opzet zonder template: aankomst in het midden, op het plein een steiger naar ieder eiland,
     *  op de andere eilanden een steiger richting het plein. */
    public static Opzet placeholder(String id) {
        boolean plein = id.equals(PLEIN);
        // r - 1 keeps each steiger one block inside the disk that bouwPlaceholder fills.
        int r = plein ? STRAAL_PLEIN : STRAAL_EILAND;
        var steigers = new LinkedHashMap<String, Vec3>();
        Vec3 steiger = null;
        if (plein) {
            for (String e : IDS)
                if (!e.equals(PLEIN))
                    steigers.put(e, rand(PLEIN, e, r - 1));
        } else {
            steiger = rand(id, PLEIN, r - 1);
        }
        // The arrival yaw on a side island faces the plein.
        var aankomst = new Punt(new Vec3(0.5, 1, 0.5), plein ? 180f : yawNaar(id, PLEIN));
        var wekker = plein ? new Punt(new Vec3(4.5, 1, 4.5), 135f) : null;
        // Version 0 and midden ZERO: zorg records a placeholder as version 0, and bouw only stamps
        // a template when the version is above 0.
        return new Opzet(id, 0, null, BlockPos.ZERO, aankomst, steiger, steigers, wekker);
    }

    /**
     * van and naar must have different centres, or l is 0. placeholder never passes the plein to
     * itself.
     */
    private static Vec3 rand(String van, String naar, int r) {
        BlockPos a = midden(van);
        BlockPos b = midden(naar);
        double dx = b.getX() - a.getX();
        double dz = b.getZ() - a.getZ();
        double l = Math.sqrt(dx * dx + dz * dz);
        // Plein to sterren with r 15: dx 0, dz -120, l 120, giving (0.5, 1, -14.5), the middle of
        // the block at the edge facing north.
        return new Vec3(Math.floor(dx / l * r) + 0.5, 1, Math.floor(dz / l * r) + 0.5);
    }

    static final int STRAAL_PLEIN = 16;
    static final int STRAAL_EILAND = 11;

    // --- De stand: welke versie ligt er per eiland ------------------------------------------------

    /** Onthoudt per eiland de versie die al gebouwd is. */
    public static final class Stand extends SavedData {
        public static final SavedDataType<Stand> TYPE = GuhSavedData.tagType("dromen_eilanden",
                Stand::new, Stand::load, Stand::save);

        final Map<String, Integer> versies = new HashMap<>();

        private static Stand load(CompoundTag tag) {
            Stand s = new Stand();
            for (String k : tag.keySet())
                s.versies.put(k, tag.getIntOr(k, -1));
            return s;
        }

        private CompoundTag save() {
            CompoundTag t = new CompoundTag();
            versies.forEach(t::putInt);
            return t;
        }
    }

    private static Stand stand(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(Stand.TYPE);
    }

    /** De versie van dit eiland die in de stand ligt (-1: nog helemaal niet gebouwd). */
    public static int gebouwd(ServerLevel level, String id) {
        return stand(level).versies.getOrDefault(id, -1);
    }

    /** Bouwt ontbrekende eilanden. */
    public static void zorg(ServerLevel level) {
        for (String id : ALLE)
            zorg(level, id);
    }

    /**
     * Bouwt dit eiland opnieuw als de gebouwde versie niet klopt. Zolang de template ontbreekt, wordt het
     * een placeholder (versie 0).
     */
    public static boolean zorg(ServerLevel level, String id) {
        Opzet o = opzet(id);
        // A template counts only if Stempel finds a size for it. Otherwise the placeholder is
        // used, recorded as version 0.
        boolean echt = o.template() != null && Stempel.maat(level, o.template()) != null;
        int versie = echt ? o.versie() : 0;
        // Equal versions mean nothing to do. A json version bump, or a template showing up later,
        // makes them differ and triggers a rebuild.
        if (gebouwd(level, id) == versie)
            return true;
        // Logged only when a rebuild happens. After that the stand holds 0, so the warning does
        // not repeat every second.
        if (o.template() != null && !echt)
            LOG.warn("Guhdromenland: template {} of island {} is missing, a placeholder stands there", o.template(), id);
        bouw(level, id, echt ? o : placeholder(id));
        Stand s = stand(level);
        // Recorded after building. The stand is what prevents the next tick from rebuilding again.
        s.versies.put(id, versie);
        s.setDirty();
        return true;
    }

    /** Maakt het blok leeg, ruimt op, en stempelt de template of bouwt de placeholder. */
    static void bouw(ServerLevel level, String id, Opzet o) {
        BlockPos m = midden(id);
        BlockPos min = m.offset(-MAX_MAAT.getX() / 2, -MAX_MAAT.getY() / 2, -MAX_MAAT.getZ() / 2);
        Stempel.leeg(level, min, MAX_MAAT);
        // The box is cleared before anything is placed, so leftovers of an older version or a
        // larger island do not remain.
        Stempel.ruim(level, Stempel.doos(min, MAX_MAAT));
        LOG.info("Guhdromenland: building island {} (version {})", id, o.versie());
        if (o.template() != null && o.versie() > 0)
            Stempel.plaats(level, o.template(), m.subtract(o.midden()));
        else
            bouwPlaceholder(level, id, o);
    }

    /** Vergeet alle opzetten en gebouwde versies en bouwt alle eilanden opnieuw. */
    static void opnieuw(ServerLevel level) {
        // The cache is cleared first, so edited json is read again.
        vergeet();
        Stand s = stand(level);
        // With no entries every island reads -1, so zorg rebuilds all of them.
        s.versies.clear();
        s.setDirty();
        zorg(level);
    }

    private static BlockState blok(String id, Block anders) {
        // Falls back to the vanilla block when the mod's id is not registered.
        return BuiltInRegistries.BLOCK.getOptional(Identifier.parse(id))
                .orElse(anders).defaultBlockState();
    }

    /** Een rond wolkeneiland met lantaarns en steigers, dat naar de rand toe ondieper wordt. */
    static void bouwPlaceholder(ServerLevel level, String id, Opzet o) {
        boolean plein = id.equals(PLEIN);
        int r = plein ? STRAAL_PLEIN : STRAAL_EILAND;
        BlockPos m = midden(id);
        var top = blok("guhs:pluiswolblok", Blocks.PINK_WOOL);
        var onder = blok("guhs:wolkenblok_roze", Blocks.PINK_WOOL);
        var wit = blok("guhs:wolkenblok_wit", Blocks.WHITE_WOOL);
        var rand = blok(plein ? "guhs:wolkenblok_wit" : KLEUR.getOrDefault(id, "minecraft:white_wool"), Blocks.WHITE_WOOL);
        var bel = blok("guhs:zeepbel", Blocks.LIGHT_BLUE_STAINED_GLASS);
        var licht = blok("guhs:sterrenlantaarn", Blocks.LANTERN);
        // The area spans 2r+5 blocks starting at -r-2, which covers the disk plus a two-block
        // margin. For the plein that is 37 wide, from -18 to +18.
        Stempel.laad(level, m.offset(-r - 2, 0, -r - 2), new Vec3i(2 * r + 5, 1, 2 * r + 5));
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                // The 0.3 lets edge blocks just past r in.
                if (d > r + 0.3) continue;
                // The island is deepest in the middle and shallowest at the rim. On the plein the
                // centre gets depth 10 (11 layers). At d = 16, (1 - 16/16.5)·9 ≈ 0.27 rounds to 0,
                // so depth 1 (two layers).
                int diepte = 1 + (int) Math.round((1 - d / (r + 0.5)) * (plein ? 9 : 7));
                for (int dy = -diepte; dy <= 0; dy++) {
                    // Surface blocks in the outer ring take the island colour, the bottom layer is
                    // white, and the layers between use the pink underside.
                    var s = (dy == 0 ? (d > r - 1.2 ? rand : top) : (dy == -diepte ? wit : onder));
                    // Flags 2 | 16: send the change to clients without updating neighbouring block
                    // shapes.
                    level.setBlock(m.offset(dx, dy, dz), s, 18);
                }
            }
        for (int i = 0; i < 6; i++) {
            // Six lanterns, 60 degrees apart, on radius r - 4, one block above the surface.
            double a = Math.TAU * i / 6;
            level.setBlock(m.offset((int) Math.round(Math.cos(a) * (r - 4)), 1,
                    (int) Math.round(Math.sin(a) * (r - 4))), licht, 18);
        }
        Consumer<Vec3> steiger = rel -> {
            // rel.y - 1 lays the platform in the surface layer, because steiger points are stored
            // one block up (y 1).
            BlockPos s = BlockPos.containing(m.getX() + rel.x, m.getY() + rel.y - 1, m.getZ() + rel.z);
            for (var d : Direction.Plane.HORIZONTAL)
                level.setBlock(s.relative(d), wit, 18);
            level.setBlock(s, wit, 18);
            // The bubble floats four blocks above the platform.
            level.setBlock(s.above(4), bel, 18);
        };
        if (o.steiger() != null) steiger.accept(o.steiger());
        o.steigers().values().forEach(steiger);
    }

    private static final Map<String, String> KLEUR = Map.of(
            LIEDJES, "minecraft:purple_wool", STERREN, "minecraft:yellow_wool",
            BADJE, "minecraft:light_blue_wool", HERINNERING, "minecraft:brown_wool",
            MOLENTJE, "minecraft:light_gray_wool");

    private static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Once per 20 ticks (one second at normal speed), on the tick where the count mod 20 is 7.
        if (server.getTickCount() % 20 != 7)
            return;
        ServerLevel level = server.getLevel(DromenFeature.DIM);
        // Islands are only checked and built while someone is in the dream dimension.
        if (level != null && !level.players().isEmpty())
            zorg(level);
    }
}
