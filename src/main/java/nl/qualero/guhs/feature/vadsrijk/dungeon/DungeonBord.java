/*
 * Places and maintains two floating text displays above each dungeon door: the dungeon name, in
 * bold and in the theme colour, and a subtitle below it. zorg finds a free spot outward from the
 * door cells, reuses or recreates each display through the keyed lookup in Dubbel, puts a light
 * block at the spot and sends glow particles when a player is near. Every display carries TAG, so
 * opJoin can drop copies loaded from disk and borden can find them around the door.
 */
package nl.qualero.guhs.feature.vadsrijk.dungeon;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel;
import nl.qualero.guhs.storage.Nbt;

public final class DungeonBord {
    public static final String TAG = "guhs_vr_dungeonbord";
    public static final float SCHAAL_NAAM = 1.7F;
    public static final float SCHAAL_ONDER = 0.95F;
    public static final double HOOG_ONDER = 0.32;

    /**
     * Glow particles are only sent when a player is within this many blocks of the door-cell
     * centroid.
     */
    static final double VONK_AFSTAND = 24;

    private DungeonBord() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(DungeonBord::opJoin);
    }

    // Borden worden niet van schijf geladen; zorg() zet ze opnieuw neer.
    static void opJoin(EntityJoinLevelEvent e) {
        if (!e.getLevel().isClientSide() && e.loadedFromDisk()
                && e.getEntity().entityTags().contains(TAG)) {
            e.setCanceled(true);
        }
    }

    /**
     * Any theme not listed here, including null-free unknown names, gets the default pale pink.
     */
    static int kleur(String thema) {
        return switch (thema) {
            case "kristal" -> 0xC9A8FF;
            case "koraal" -> 0xFF9E8A;
            case "wortel" -> 0xA8E07A;
            case "zout" -> 0xFFC6D0;
            case "wolk" -> 0xFFE7A0;
            case "zwam" -> 0xFF7A8C;
            default -> 0xFFD7F0;
        };
    }

    /**
     * Always returns exactly two lines, name first and subtitle second, and zorg pairs them by
     * index with its heights and scales. A sealed door shows the per-dungeon seal text, an unknown
     * dungeon id shows the raw id with the short subtitle, and otherwise the subtitle carries type
     * and level range.
     */
    public static List<Component> regels(DungeonDeurData.Deur d) {
        Dungeon k = Dungeons.van(d.dungeon());
        Component naam = k != null ? k.naam() : Component.literal(d.dungeon());
        MutableComponent groot = naam.copy().withStyle(s -> s.withBold(true).withColor(kleur(d.thema())));
        Component onder;
        if (d.zegel()) {
            onder = Component.translatable("vadsrijk.dungeon.zegel.bord." + d.dungeon())
                    .withStyle(ChatFormatting.GRAY);
        } else if (k != null) {
            onder = Component.translatable("vadsrijk.dungeon.bord.onder",
                    k.type().label(), k.minLv(), k.maxLv()).withStyle(ChatFormatting.WHITE);
        } else {
            onder = Component.translatable("vadsrijk.dungeon.bord.onder.kort")
                    .withStyle(ChatFormatting.WHITE);
        }
        return List.of(groot, onder);
    }

    static String sleutel(DungeonDeurData.Deur d, int nr, int regel) {
        return "dungeonbord:" + d.dungeon() + ":" + nr + ":" + regel;
    }

    /**
     * Gives the horizontal unit vector from the centroid of the cell centres to the centre of the
     * voor block. Cells (10,64,5) and (10,65,5) give centroid x 10.5, z 5.5; with voor at
     * (10,64,7) that is dx 0, dz 2, so the result is (0,0,1). Vec3.ZERO is returned when both
     * points coincide.
     */
    static Vec3 uit(DungeonDeurData.Deur d) {
        double mx = 0;
        double mz = 0;
        for (int[] c : d.cellen()) {
            mx += c[0] + 0.5;
            mz += c[2] + 0.5;
        }
        int n = Math.max(1, d.cellen().size());
        mx /= n;
        mz /= n;
        double dx = d.voor().getX() + 0.5 - mx;
        double dz = d.voor().getZ() + 0.5 - mz;
        double l = Math.hypot(dx, dz);
        return l < 0.001 ? Vec3.ZERO : new Vec3(dx / l, 0, dz / l);
    }

    /**
     * x and z use cell centres, but y averages the cell floors without +0.5. An empty cell list
     * yields the origin, because the divisor is clamped to 1.
     */
    static Vec3 midden(DungeonDeurData.Deur d) {
        double x = 0;
        double y = 0;
        double z = 0;
        for (int[] c : d.cellen()) {
            x += c[0] + 0.5;
            y += c[1];
            z += c[2] + 0.5;
        }
        int n = Math.max(1, d.cellen().size());
        return new Vec3(x / n, y / n, z / n);
    }

    /**
     * With no cells this returns Integer.MIN_VALUE.
     */
    static int topY(DungeonDeurData.Deur d) {
        int t = Integer.MIN_VALUE;
        for (int[] c : d.cellen()) t = Math.max(t, c[1]);
        return t;
    }

    static int bodemY(DungeonDeurData.Deur d) {
        int t = Integer.MAX_VALUE;
        for (int[] c : d.cellen()) t = Math.min(t, c[1]);
        return t;
    }

    @Nullable
    public static Vec3 plek(ServerLevel sl, DungeonDeurData.Deur d) {
        if (d.luik()) {
            Vec3 v = new Vec3(d.voor().getX() + 0.5, d.voor().getY() + 2.2, d.voor().getZ() + 0.5);
            return vrij(sl, v) ? v : null;
        }
        Vec3 m = midden(d);
        Vec3 u = uit(d);
        int top = topY(d) + 1;
        int bodem = bodemY(d) + 1;
        for (int y = top; y >= bodem; y--) {
            for (double ver : new double[] {1.0, 2.0, 3.0}) {
                Vec3 v = new Vec3(m.x + u.x * ver, y + 0.05, m.z + u.z * ver);
                if (vrij(sl, v)) return v;
            }
        }
        return null;
    }

    /**
     * Both the block containing the point and the block above it must be open, leaving two blocks
     * of clearance for the sign.
     */
    static boolean vrij(ServerLevel sl, Vec3 v) {
        BlockPos a = BlockPos.containing(v);
        return open(sl.getBlockState(a), sl, a)
                && open(sl.getBlockState(a.above()), sl, a.above());
    }

    private static boolean open(BlockState s,
                               ServerLevel sl, BlockPos p) {
        // Door blocks count as closed even when their collision shape is empty.
        return s.getCollisionShape(sl, p).isEmpty() && !s.is(DungeonDeur.BLOK.get());
    }

    public static void zorg(ServerLevel sl, DungeonDeurData.Deur d, int nr) {
        zorg(sl, d, nr, true);
    }

    /**
     * With wacht set, nothing is placed until Dubbel.klaar reports true for the door centre. Each
     * line keeps its existing display when it lies within 0.2 blocks (squared distance 0.04) of
     * the target; otherwise the old one is discarded and a new one is made under the same key.
     */
    public static void zorg(ServerLevel sl, DungeonDeurData.Deur d, int nr, boolean wacht) {
        BlockPos m = DungeonDeur.midden(d);
        if (wacht && !Dubbel.klaar(sl, m)) return;
        Vec3 v = plek(sl, d);
        if (v == null) return;
        List<Component> r = regels(d);
        // Index 0, the name, sits HOOG_ONDER above the spot at SCHAAL_NAAM, and index 1, the
        // subtitle, sits at the spot itself.
        double[] hoog = {HOOG_ONDER, 0.0};
        float[] schaal = {SCHAAL_NAAM, SCHAAL_ONDER};
        for (int i = 0; i < 2; i++) {
            Vec3 p = v.add(0, hoog[i], 0);
            String k = sleutel(d, nr, i);
            Entity e = Dubbel.zoek(sl, k);
            if (e == null || !(e.position().distanceToSqr(p) < 0.04)) {
                if (e != null) e.discard();
                maak(sl, p, r.get(i), schaal[i], k);
            }
        }
        BlockPos lp = BlockPos.containing(v);
        BlockState ls = sl.getBlockState(lp);
        // The light block is placed only into air, so no existing block is overwritten; flag 2
        // sends the change to clients without neighbour updates.
        if (ls.isAir()) {
            sl.setBlock(lp, Blocks.LIGHT
                    .defaultBlockState().setValue(LightBlock.LEVEL, 11), 2);
        }
        vonken(sl, d, v);
    }

    static void vonken(ServerLevel sl, DungeonDeurData.Deur d, Vec3 bord) {
        Vec3 m = midden(d);
        if (sl.getNearestPlayer(m.x, m.y, m.z, VONK_AFSTAND, false) == null) return;
        // Hatch doors get 5 particles spread 1.6 blocks horizontally, 1.2 above the centroid.
        if (d.luik()) {
            sl.sendParticles(ParticleTypes.GLOW,
                    m.x, m.y + 1.2, m.z, 5, 1.6, 0.2, 1.6, 0.0);
            return;
        }
        Vec3 u = uit(d);
        // Half the cell height centres the particles vertically: cells at y 64 to 66 give h 1.5,
        // so the centre is at 65.5 with a vertical spread of 1.2. The horizontal spreads swap the
        // axes of the outward vector, so a door facing z spreads 1.1 along x and 0.1 along z.
        double h = (topY(d) - bodemY(d) + 1) / 2.0;
        sl.sendParticles(ParticleTypes.GLOW,
                m.x + u.x * 0.65, bodemY(d) + h, m.z + u.z * 0.65,
                4, Math.abs(u.z) * 1.0 + 0.1, h * 0.8,
                Math.abs(u.x) * 1.0 + 0.1, 0.0);
    }

    /**
     * Builds the display by saving a fresh entity to NBT, filling in text, style, full brightness
     * and a transformation with identity rotations and uniform scale, then loading the tag back.
     * It returns null if the entity cannot be created. Position, TAG and the Dubbel key are set
     * before the entity is added to the level.
     */
    public static Display.TextDisplay maak(ServerLevel sl, Vec3 p, Component tekst, float schaal, String sleutel) {
        Display.TextDisplay d = EntityType.TEXT_DISPLAY.create(sl, EntitySpawnReason.TRIGGERED);
        if (d == null) return null;
        CompoundTag tag = Nbt.saveWithoutId(d);
        tag.put("text", ComponentSerialization.CODEC
                .encodeStart(sl.registryAccess().createSerializationContext(NbtOps.INSTANCE), tekst)
                .getOrThrow());
        tag.putInt("background", 0x99201028);
        tag.putString("billboard", "vertical");
        tag.putBoolean("shadow", true);
        tag.putFloat("view_range", 2.0F);
        tag.putInt("line_width", 400);
        CompoundTag licht = new CompoundTag();
        licht.putInt("block", 15);
        licht.putInt("sky", 15);
        tag.put("brightness", licht);
        CompoundTag tr = new CompoundTag();
        tr.put("translation", floats(0, 0, 0));
        tr.put("left_rotation", floats(0, 0, 0, 1));
        tr.put("scale", floats(schaal, schaal, schaal));
        tr.put("right_rotation", floats(0, 0, 0, 1));
        tag.put("transformation", tr);
        Nbt.load(d, tag);
        d.snapTo(p.x, p.y, p.z, 0, 0);
        d.addTag(TAG);
        Dubbel.merk(d, sleutel);
        sl.addFreshEntity(d);
        return d;
    }

    private static ListTag floats(float... f) {
        ListTag l = new ListTag();
        for (float v : f) l.add(FloatTag.valueOf(v));
        return l;
    }

    /**
     * Finds every tagged text display that has not been removed, inside the door-centre block box
     * grown by 8 in all directions, and returns it in a new mutable list.
     */
    public static List<Display.TextDisplay> borden(ServerLevel sl, DungeonDeurData.Deur d) {
        BlockPos m = DungeonDeur.midden(d);
        return new ArrayList<>(sl.getEntitiesOfClass(Display.TextDisplay.class,
                new AABB(m).inflate(8),
                e -> e.entityTags().contains(TAG) && !e.isRemoved()));
    }
}
