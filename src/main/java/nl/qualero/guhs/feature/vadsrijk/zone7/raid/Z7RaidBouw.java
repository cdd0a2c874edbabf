package nl.qualero.guhs.feature.vadsrijk.zone7.raid;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;
import nl.qualero.guhs.storage.Nbt;

import org.slf4j.Logger;

/**
 * Bouw van de raid-wijstoren in zone 7: het template, de poorten, de lampen, de poster-panelen en de
 * tijdelijk grijze ("dode") grond.
 */
public final class Z7RaidBouw {

    private Z7RaidBouw() {
    }

    /** Templateversie; is de opgeslagen versie lager, dan wordt de wijstoren opnieuw geplaatst. */
    public static final int VERSIE = 1;

    public static final Identifier TEMPLATE =
            Guhs.id("vadsrijk/zone7/raid_wijstoren");

    public static final BlockState POORT = Blocks.GRAY_STAINED_GLASS.defaultBlockState();
    public static final BlockState DOOD = Blocks.GRAY_CONCRETE.defaultBlockState();

    /** Label waaraan onze poster-panelen herkend worden. */
    public static final String TAG = "guhs_z7raid_poster";

    /** Achtergrondkleur (ARGB) van de posters in rust. */
    public static final int PAPIER = 0xF0E8DCC0;

    /* ---- Andere achtergrondkleuren (ARGB) voor de posters ---- */

    public static final int PAPIER_ROOD = 0xF0F0B0A8;

    public static final int PAPIER_GRIJS = 0xF0B8B8C0;

    public static final int PAPIER_ROZE = 0xF0FFC8E8;
    private static final Logger LOG = LogUtils.getLogger();

    static void register() {
        // Poster-panelen niet van schijf laden: ze worden telkens vers geplaatst.
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            // Only entities loaded from disk are cancelled. Fresh spawns from poster() pass, so
            // after a restart no posters exist until poster() places them again.
            if (!e.getLevel().isClientSide()
                    && e.loadedFromDisk()
                    && e.getEntity().entityTags().contains(TAG)) {
                e.setCanceled(true);
            }
        });
    }

    /**
     * Static and not saved, so it starts at 0 and the first tick checks immediately. One value is
     * shared by every level that calls tick.
     */
    private static long volgendeKijk;

    // =========================================================================================== bouw

    /** Bouwt de wijstoren als de opgeslagen versie te oud is en er een speler in de buurt is. */
    static void tick(ServerLevel sl) {
        long nu = sl.getGameTime();
        if (nu < volgendeKijk && volgendeKijk - nu <= 100L) return;
        // Checks at most once per 100 game ticks.
        volgendeKijk = nu + 100L;
        Z7RaidData d = Z7RaidData.get(sl.getServer());
        // Raising VERSIE above the stored value triggers a rebuild.
        if (d.bouwVersie >= VERSIE) return;
        var a = Z7RaidPlekken.anker();
        for (ServerPlayer p : sl.players())
            if (p.blockPosition().distSqr(a) < 160 * 160) {
                plaats(sl);
                return;
            }
    }

    /** Plaatst de wijstoren en slaat {@link #VERSIE} op als gebouwde versie. */
    public static boolean plaats(ServerLevel sl) {
        // bouwVersie stays unchanged on failure, so tick retries every 100 ticks while a player is
        // near.
        if (!zetTemplate(sl)) return false;   // template ontbreekt → bij een volgende tick opnieuw
        Z7RaidData d = Z7RaidData.get(sl.getServer());
        // The version is stored only after the template was placed.
        d.zet(() -> d.bouwVersie = VERSIE);
        LOG.info("Z7-RAID: wijstoren v{} placed at {}", VERSIE, Z7RaidPlekken.anker()
                .offset(Z7RaidPlekken.TEMPLATE_MIN));
        return true;
    }

    /**
     * Plaatst het template van de wijstoren bij het anker en vergeet de onthouden dode blokken.
     *
     * @return {@code false} als het template niet gevonden werd.
     */
    static boolean zetTemplate(ServerLevel sl) {
        Optional<StructureTemplate> t = sl.getStructureManager().get(TEMPLATE);
        if (t.isEmpty()) {
            LOG.warn("Z7-RAID: template {} missing", TEMPLATE);
            return false;
        }
        StructureTemplate tpl = t.get();
        BlockPos hoek = Z7RaidPlekken.anker().offset(Z7RaidPlekken.TEMPLATE_MIN);
        Vec3i maat = tpl.getSize();

        // Laad eerst alle chunks die het template raakt.
        for (int cx = hoek.getX() >> 4; cx <= (hoek.getX() + maat.getX()) >> 4; cx++)
            for (int cz = hoek.getZ() >> 4; cz <= (hoek.getZ() + maat.getZ()) >> 4; cz++)
                sl.getChunk(cx, cz);
        // BoundingBox corners are inclusive, hence -1. Size 10 from x 0 covers 0..9.
        BoundingBox doos = new BoundingBox(
                hoek.getX(), hoek.getY(), hoek.getZ(),
                hoek.getX() + maat.getX() - 1, hoek.getY() + maat.getY() - 1, hoek.getZ() + maat.getZ() - 1);
        StructurePlaceSettings s = new StructurePlaceSettings()
                .setBoundingBox(doos).setIgnoreEntities(true).setKnownShape(true);
        // UPDATE_CLIENTS sends the changes to clients without neighbour updates.
        tpl.placeInWorld(sl, hoek, hoek, s, sl.getRandom(), Block.UPDATE_CLIENTS);
        // The template has just overwritten this area, so restoring remembered states would break
        // the new tower.
        DOOD_OUD.clear();

        return true;
    }

    // =========================================================================================== poorten

    /**
     * Poort {@code k}: {@code dicht=true} vult lucht in de poortblokken met grijs glas; {@code false} haalt
     * het grijze glas weg en laat confetti en een bel los. Andere blokken blijven onaangeroerd.
     */
    public static void poort(ServerLevel sl, int k, boolean dicht) {
        BlockPos[] l = Z7RaidPlekken.poortBlokken(k);
        for (var b : l) {
            BlockState nu = sl.getBlockState(b);
            // Only air is filled and only gray glass is removed, so anything else in a gate stays.
            if (dicht && nu.isAir()) sl.setBlock(b, POORT, Block.UPDATE_ALL);
            else if (!dicht && nu.is(Blocks.GRAY_STAINED_GLASS))
                sl.setBlock(b, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        if (!dicht) {   // open: confetti en bel bij het middelste blok
            // Index 1 is the block poortOpen also reads, so poortBlokken must return at least two
            // blocks.
            var m = l[1];
            Vfx.deeltjes(sl, Deeltje.CONFETTI, Vec3.atCenterOf(m), 40, 0xFF8AD0, 1.2, 0.08);
            sl.playSound(null, m, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 2f, 1.2f);
        }
    }

    /** Is poort k open (middelste poortblok is lucht)? */
    public static boolean poortOpen(ServerLevel sl, int k) {
        // Only the middle block decides, whatever the other gate blocks are.
        return sl.getBlockState(Z7RaidPlekken.poortBlokken(k)[1]).isAir();
    }

    // =========================================================================================== posters

    /**
     * Plaatst poster {@code i} van paal {@code k}: een vaste tekst-display met {@code tekst} op de
     * achtergrondkleur {@code achtergrond}. Een bestaande poster op die plek wordt eerst weggehaald.
     */
    public static void poster(ServerLevel sl, int k, int i, Component tekst, int achtergrond) {
        Vec3 p = Z7RaidPlekken.poster(k, i);
        BlockPos bp = BlockPos.containing(p);
        // Nothing is removed or spawned while the chunk is unloaded.
        if (!sl.hasChunkAt(bp)) return;   // chunk niet geladen

        // Removing first keeps repeated calls from stacking panels.
        posterWeg(sl, k, i);   // oude poster op deze plek weg
        Display.TextDisplay d = EntityType.TEXT_DISPLAY.create(sl, EntitySpawnReason.TRIGGERED);
        if (d == null) return;
        // Defaults are saved, the listed keys overwritten and the result loaded back, so unset
        // fields keep their defaults.
        CompoundTag tag = Nbt.saveWithoutId(d);
        tag.put("text", ComponentSerialization.CODEC.encodeStart(
                sl.registryAccess().createSerializationContext(NbtOps.INSTANCE), tekst).getOrThrow());
        tag.putInt("background", achtergrond);
        tag.putString("billboard", "fixed");   // vaste richting, draait niet mee met de kijker
        tag.putBoolean("shadow", false);
        tag.putFloat("view_range", 2.0f);
        tag.putInt("line_width", 120);
        // Vol licht, zodat de tekst ook in het donker leesbaar blijft.
        CompoundTag licht = new CompoundTag();
        // 15 is the maximum light level for both channels.
        licht.putInt("block", 15);
        licht.putInt("sky", 15);
        tag.put("brightness", licht);

        // Geen verschuiving of draaiing, 1.6× geschaald.
        CompoundTag tr = new CompoundTag();
        tr.put("translation", floats(0, 0, 0));
        // (0, 0, 0, 1) is the identity quaternion.
        tr.put("left_rotation", floats(0, 0, 0, 1));
        tr.put("scale", floats(1.6f, 1.6f, 1.6f));
        tr.put("right_rotation", floats(0, 0, 0, 1));
        tag.put("transformation", tr);
        Nbt.load(d, tag);

        // Draai het paneel volgens de hoek van deze poster.
        double a = Z7RaidPlekken.posterHoek(i);
        // Gives yaw = degrees(hoek) + 90, wrapped to (-180, 180]. Hoek 0 gives 90 and hoek π/2
        // gives 180.
        float yaw = (float) Math.toDegrees(Math.atan2(Math.cos(a), -Math.sin(a)));
        d.snapTo(p.x, p.y, p.z, yaw, 0f);
        // The shared tag is matched by register, telPosters and allePostersWeg.
        d.addTag(TAG);
        d.addTag(TAG + "_" + k + "_" + i);   // per paal en poster, zodat posterWeg alleen deze vindt
        sl.addFreshEntity(d);
    }

    /** Verwijdert poster {@code i} van paal {@code k}. */
    public static void posterWeg(ServerLevel sl, int k, int i) {
        Vec3 p = Z7RaidPlekken.poster(k, i);
        for (Display.TextDisplay oud : sl.getEntitiesOfClass(Display.TextDisplay.class,
                new AABB(BlockPos.containing(p)).inflate(2.0),
                e -> e.entityTags().contains(TAG + "_" + k + "_" + i)))
            oud.discard();
    }

    /** Zet alle acht posters van paal {@code k} op dezelfde tekst en achtergrond. */
    public static void posters(ServerLevel sl, int k, Component tekst, int achtergrond) {
        for (int i = 0; i < 8; i++) poster(sl, k, i, tekst, achtergrond);
    }

    /** Zet de rust-regels op alle posters van paal {@code k}. */
    public static void rustPosters(ServerLevel sl, int k) {
        for (int i = 0; i < 8; i++)
            poster(sl, k, i, Component.translatable("vadsrijk.z7raid.regel.rust." + i).withColor(0x30303A), PAPIER);
    }

    /** Telt de poster-panelen rond het midden van paal {@code k}. */
    public static int telPosters(ServerLevel sl, int k) {
        var m = Z7RaidPlekken.midden(k);
        return sl.getEntitiesOfClass(Display.TextDisplay.class,
                new AABB(m).inflate(26, 6, 26), e -> e.entityTags().contains(TAG)).size();
    }

    /** Ruimt alle poster-panelen rond de wijstoren op. */
    public static void allePostersWeg(ServerLevel sl) {
        var a = Z7RaidPlekken.anker();
        // Only the anchor chunk is checked before the 61×101×61 block area is searched.
        if (!sl.hasChunkAt(a)) return;
        for (Display.TextDisplay oud : sl.getEntitiesOfClass(Display.TextDisplay.class,
                new AABB(a).inflate(30, 50, 30), e -> e.entityTags().contains(TAG)))
            oud.discard();
    }

    private static ListTag floats(float... f) {
        ListTag l = new ListTag();
        for (float v : f) l.add(FloatTag.valueOf(v));
        return l;
    }

    // =========================================================================================== dode grond

    /** Originele blokken per positie, om ze met {@link #herstelDood} terug te zetten. */
    static final Map<BlockPos, BlockState> DOOD_OUD = new HashMap<>();

    /**
     * Vervangt de volle blokken in een cirkel met straal {@code r} onder {@code midden} door grijs beton en
     * onthoudt de originelen.
     *
     * @return het aantal vervangen blokken
     */
    public static int dood(ServerLevel sl, Vec3 midden, double r) {
        int n = 0;
        // For midden.y 64.3 this is y 63.
        int y = (int) Math.floor(midden.y) - 1;   // de laag onder het midden
        // Walks the bounding square. The circle test below uses block centres, hence + 0.5.
        for (int x = (int) Math.floor(midden.x - r); x <= (int) Math.floor(midden.x + r); x++)
            for (int z = (int) Math.floor(midden.z - r); z <= (int) Math.floor(midden.z + r); z++) {
                double dx = x + 0.5 - midden.x, dz = z + 0.5 - midden.z;
                if (dx * dx + dz * dz > r * r) continue;
                BlockPos b = new BlockPos(x, y, z);
                BlockState s = sl.getBlockState(b);
                // Already-grey blocks are skipped, so a second call never records concrete as an
                // original.
                if (s.isAir() || s.equals(DOOD) || !s.isCollisionShapeFullBlock(sl, b)) continue;
                // putIfAbsent keeps the first original, and immutable() stops a mutable key from
                // changing later.
                DOOD_OUD.putIfAbsent(b.immutable(), s);
                sl.setBlock(b, DOOD, Block.UPDATE_CLIENTS);
                n++;
            }
        return n;
    }

    /**
     * Zet de onthouden originele blokken terug waar nog grijs beton ligt, en vergeet ze daarna.
     *
     * @return het aantal herstelde blokken
     */
    public static int herstelDood(ServerLevel sl) {
        int n = 0;
        // Iterates a copy. Blocks changed since dood() are left as they are.
        for (Map.Entry<BlockPos, BlockState> e : List.copyOf(DOOD_OUD.entrySet()))
            if (sl.hasChunkAt(e.getKey()) && sl.getBlockState(e.getKey()).equals(DOOD)) {
                sl.setBlock(e.getKey(), e.getValue(), Block.UPDATE_CLIENTS);
                n++;
            }
        // Entries in unloaded chunks are dropped with the rest and never restored.
        DOOD_OUD.clear();
        return n;
    }

    // =========================================================================================== reset

    /** Herstelt de dode grond, sluit de poorten, zet de lampen uit en de rust-regels op de posters. */
    static void reset(ServerLevel sl) {
        herstelDood(sl);
        for (int k = 0; k < 3; k++) poort(sl, k, true);
        for (int k = 1; k <= 3; k++) {
            lampen(sl, k, false);
            rustPosters(sl, k);
        }
    }

    // =========================================================================================== lampen

    /**
     * Zet lamp {@code i} van paal {@code k} aan of uit.
     *
     * @return {@code false} als de chunk niet geladen is of het blok geen lamp is
     */
    public static boolean lamp(ServerLevel sl, int k, int i, boolean aan) {
        // floorMod wraps i into 0..15, so -1 gives 15 and 16 gives 0.
        BlockPos b = Z7RaidPlekken.lamp(k, Math.floorMod(i, 16));
        if (!sl.hasChunkAt(b)) return false;
        BlockState s = sl.getBlockState(b);
        // The block is left untouched when it has no LIT property.
        if (!s.hasProperty(BlockStateProperties.LIT)) return false;
        // Writes only on a change, so an unchanged lamp sends no update.
        if (s.getValue(BlockStateProperties.LIT) != aan)
            sl.setBlock(b, s.setValue(BlockStateProperties.LIT, aan), Block.UPDATE_CLIENTS);
        return true;
    }

    /** Alle zestien lampen van paal k aan of uit. */
    public static void lampen(ServerLevel sl, int k, boolean aan) {
        for (int i = 0; i < 16; i++) lamp(sl, k, i, aan);
    }

    /**
     * Zet de lampen van paal {@code k} aan waarvan de hoek binnen {@code breedte} van {@code hoek} ligt,
     * de rest uit.
     */
    public static void sector(ServerLevel sl, int k, double hoek, double breedte) {
        for (int i = 0; i < 16; i++) {
            // atan2(sin, cos) wraps the difference into [-π, π], so abs is the shortest angular
            // distance (0..π). With a lamp at 350° and hoek 10°, the raw -340° becomes 20°. A
            // breedte of π or more switches all lamps on.
            double d = Math.abs(Math.atan2(
                    Math.sin(Z7RaidPlekken.lampHoek(i) - hoek), Math.cos(Z7RaidPlekken.lampHoek(i) - hoek)));
            lamp(sl, k, i, d <= breedte);
        }
    }

    /** Om en om: de even lampen aan als {@code even}, anders de oneven. */
    public static void om(ServerLevel sl, int k, boolean even) {
        // Even lamps turn on when even is true, odd lamps when it is false.
        for (int i = 0; i < 16; i++)
            lamp(sl, k, i, (i % 2 == 0) == even);
    }

    /** Leest of lamp {@code i} van paal {@code k} aan staat. */
    public static boolean lampAan(ServerLevel sl, int k, int i) {
        BlockState s = sl.getBlockState(Z7RaidPlekken.lamp(k, i));
        return s.hasProperty(BlockStateProperties.LIT) && s.getValue(BlockStateProperties.LIT);
    }
}
