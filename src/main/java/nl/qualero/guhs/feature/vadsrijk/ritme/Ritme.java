package nl.qualero.guhs.feature.vadsrijk.ritme;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.storage.Nbt;
import nl.qualero.guhs.world.GuhTime;

/**
 * Gedeelde hulpjes voor het Uritme — helpers die meer dan een bestand nodig heeft.
 */
public final class Ritme {

    /** Sleutel-prefix van dit feature. */
    public static final String P = "vadsrijk.uritme.";
    /** Tag voor alle entiteiten die dit feature spawnt. */
    public static final String TAG = "guhs_vr_uritme";

    private Ritme() {}

    /** Tijd-van-dag volgens {@link GuhTime}. */
    public static long tijd(Level l) {
        return GuhTime.timeOfDay(l);
    }

    /** Dag-nummer volgens {@link GuhTime}. */
    public static long dag(Level l) {
        return GuhTime.day(l);
    }

    /** Is minstens één (niet-spectator) speler dichtbij op ongeveer dezelfde hoogte? ({@code r} = straal) */
    public static boolean spelerBij(ServerLevel sl, BlockPos pos, double r) {
        for (ServerPlayer p : sl.players()) {
            // Players 48 or more blocks above or below the spot never count, however close they
            // are horizontally.
            if (p.isSpectator() || Math.abs(p.getY() - pos.getY()) >= 48) continue;
            // The player's own Y is used, so this is a horizontal distance to the block centre,
            // compared squared against r².
            if (p.distanceToSqr(pos.getX() + 0.5, p.getY(), pos.getZ() + 0.5) < r * r) return true;
        }
        return false;
    }

    /** Kan hier iets staan: vaste grond eronder, twee blokken ruimte en geen vloeistof? */
    public static boolean vrij(ServerLevel sl, BlockPos b) {
        BlockState onder = sl.getBlockState(b.below());
        // Only the block below must have collision; b and the block above must both have none.
        // Fluid is checked at b only.
        return !onder.getCollisionShape(sl, b.below()).isEmpty()
                && sl.getBlockState(b).getCollisionShape(sl, b).isEmpty()
                && sl.getBlockState(b.above()).getCollisionShape(sl, b.above()).isEmpty()
                && sl.getFluidState(b).isEmpty();
    }

    /**
     * De dichtstbijzijnde vrije plek in de ring {@code min}..{@code max} (in blokken afstand per as)
     * rond {@code rond}. {@code null} betekent: geen plek gevonden.
     */
    @Nullable
    public static BlockPos vrijeplek(ServerLevel sl, BlockPos rond, int min, int max) {
        BlockPos beste = null;
        double bd = Double.MAX_VALUE;
        for (int dx = -max; dx <= max; dx++) {
            for (int dz = -max; dz <= max; dz++) {
                // Chebyshev distance, so the ring is a square band: with min 2, max 3, offset (3,
                // -1) gives d = 3 and is kept, (1, 1) gives 1 and is skipped.
                int d = Math.max(Math.abs(dx), Math.abs(dz));
                if (d < min || d > max) continue;
                // zelfde hoogte eerst, dan afwisselend 1-2 omlaag en omhoog (helling/trap)
                for (int dy : new int[] {0, -1, 1, -2, 2}) {
                    BlockPos b = rond.offset(dx, dy, dz);
                    if (vrij(sl, b)) {
                        // Example: dx 2, dz 1, dy -1 gives 4 + 1 + 4 = 9. It beats the flat spot
                        // dx 3, dz 0 (9) only if found first, because the comparison is strict.
                        double dd = dx * dx + dz * dz + dy * dy * 4; // verticale afwijking weegt zwaarder
                        if (dd < bd) {
                            bd = dd;
                            beste = b;
                        }
                        // The |dy| never decreases along this order, so the first free layer is
                        // also the cheapest in its column.
                        break; // gebruik de eerstgevonden (= dichtstbijzijnde) laag in deze kolom
                    }
                }
            }
        }
        // Stays null when no column in the ring has a free spot, and always when min is greater
        // than max.
        return beste;
    }

    /** Een ListTag met de gegeven floats. */
    static ListTag floats(float... v) { ListTag l = new ListTag(); for (float f : v) l.add(FloatTag.valueOf(f)); return l; }

    /**
     * The translation moves x and z back by half the scale so the scaled block is centred on the
     * entity. For example, scale 0.5 gives -0.25. The ty parameter only shifts it vertically. Both
     * rotations are the identity quaternion.
     */
    static net.minecraft.nbt.CompoundTag transformatie(float schaal, float ty) {
        net.minecraft.nbt.CompoundTag tr = new net.minecraft.nbt.CompoundTag();
        tr.put("translation", floats(-schaal / 2f, ty, -schaal / 2f));
        tr.put("left_rotation", floats(0, 0, 0, 1));
        tr.put("scale", floats(schaal, schaal, schaal));
        tr.put("right_rotation", floats(0, 0, 0, 1));
        return tr;
    }

    /** Een `TextDisplay` op (x, y, z); gecentreerd, met schaduw. {@code null}
     *  als de entiteit niet aangemaakt kon worden — de aanroeper moet daarop checken. */
    @Nullable
    static Display.TextDisplay tekst(ServerLevel sl, double x, double y, double z,
                                              net.minecraft.network.chat.Component t, float schaal, int achtergrond) {
        Display.TextDisplay d = EntityType.TEXT_DISPLAY.create(sl, EntitySpawnReason.TRIGGERED);
        if (d == null) return null;
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.put("text", net.minecraft.network.chat.ComponentSerialization.CODEC
                .encodeStart(sl.registryAccess().createSerializationContext(NbtOps.INSTANCE), t).getOrThrow());
        tag.putString("billboard", "center");
        tag.putInt("background", achtergrond);
        tag.putBoolean("shadow", true);
        tag.putFloat("view_range", 0.6f);
        net.minecraft.nbt.CompoundTag tr = new net.minecraft.nbt.CompoundTag();
        tr.put("translation", floats(0f, 0f, 0f));
        tr.put("left_rotation", floats(0f, 0f, 0f, 1f));
        tr.put("scale", floats(schaal, schaal, schaal));
        tr.put("right_rotation", floats(0f, 0f, 0f, 1f));
        tag.put("transformation", tr);
        Nbt.load(d, tag);
        // The position is set after the NBT load, and the tag holds no position of its own.
        d.snapTo(x, y, z, 0f, 0f);
        // The entity is tagged before it is added to the level, so it already carries TAG when it
        // appears.
        d.addTag(TAG);
        sl.addFreshEntity(d);
        return d;
    }
    /** Een `BlockDisplay` die {@code s} geschaald en gecentreerd neerzet, gedraaid met {@code yaw};
     *  {@code helder} geeft volle belichting. {@code null} als de entiteit niet aangemaakt kon worden.
     */
    @Nullable
    static Display.BlockDisplay blok(ServerLevel sl, double x, double y, double z, BlockState s,
                                                 float schaal, float yaw, boolean helder) {
        Display.BlockDisplay d = EntityType.BLOCK_DISPLAY.create(sl, EntitySpawnReason.TRIGGERED);
        if (d == null) return null;
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.put("block_state", net.minecraft.nbt.NbtUtils.writeBlockState(s));
        tag.putFloat("view_range", 0.8f);
        tag.put("transformation", transformatie(schaal, 0f));
        if (helder) {
            net.minecraft.nbt.CompoundTag br = new net.minecraft.nbt.CompoundTag();
            // 15 is the maximum light level, so the display is fully lit regardless of its
            // surroundings.
            br.putInt("block", 15); br.putInt("sky", 15);
            tag.put("brightness", br);
        }
        Nbt.load(d, tag);
        // Yaw is applied as the entity's rotation; the transformation rotations stay identity.
        d.snapTo(x, y, z, yaw, 0f);
        d.addTag(TAG);
        sl.addFreshEntity(d);
        return d;
    }

    /** Een klikbare `Interaction` op (x, y, z), extra getagd met {@code soort}.
     *  {@code null} als de entiteit niet aangemaakt kon worden. */
    @Nullable
    static Interaction klikvak(ServerLevel sl, double x, double y, double z, float breed, float hoog, String soort) {
        Interaction i = EntityType.INTERACTION.create(sl, EntitySpawnReason.TRIGGERED);
        if (i == null) return null;
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.putFloat("width", breed);
        tag.putFloat("height", hoog);
        tag.putBoolean("response", true);
        Nbt.load(i, tag);
        i.snapTo(x, y, z, 0f, 0f);
        i.addTag(TAG);
        // The second tag marks the kind: soort "x" gives "guhs_vr_uritme_x".
        i.addTag(TAG + "_" + soort);
        sl.addFreshEntity(i);
        return i;
    }

    /** Ruim de entiteiten uit de lijst op en leeg de lijst. Veilig als ze al weg zijn. */
    static void weg(ServerLevel sl, List<UUID> ids) {
        for (UUID u : ids) {
            net.minecraft.world.entity.Entity e = sl.getEntity(u);
            // Ids that resolve to no entity are skipped.
            if (e != null) e.discard();
        }
        // The list is cleared even for ids that were not found, so they are never looked up again.
        ids.clear();
    }

    /** Bestaan alle entiteiten uit de lijst nog? false als de lijst leeg is
     *  of als er ook maar één weg is. */
    static boolean leeft(ServerLevel sl, List<UUID> ids) {
        // An empty list counts as not alive.
        if (ids.isEmpty()) return false;
        for (UUID u : ids) {
            net.minecraft.world.entity.Entity e = sl.getEntity(u);
            // One missing or removed entity makes the whole set count as gone.
            if (e == null || e.isRemoved()) return false;
        }
        return true;
    }

    /** Een verse, veranderlijke id-lijst. */
    static List<UUID> lijst() { return new ArrayList<>(); }
}
