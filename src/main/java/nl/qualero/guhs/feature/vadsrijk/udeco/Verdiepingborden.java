package nl.qualero.guhs.feature.vadsrijk.udeco;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display.TextDisplay;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;
import nl.qualero.guhs.storage.Nbt;

/**
 * Zwevende tekstborden bij de zes trapbordessen (Z3-plekken trap_bordes_1‥_6). Een bord bestaat alleen
 * zolang er een speler in de buurt is.
 */
public final class Verdiepingborden {
    /** Hoeveel verdiepingen de trap heeft (Z3-plekken trap_bordes_1‥_6). */
    public static final int AANTAL = 6;

    /**
     * Scoreboard tag put on every sign this class spawns. A second tag, "guhs_vr_getal", is added
     * in maak.
     */
    private static final String TAG = "guhs_udeco_bord";

    /** Naamkleur per verdieping. */
    private static final ChatFormatting[] KLEUR = {
        ChatFormatting.GOLD, ChatFormatting.YELLOW, ChatFormatting.LIGHT_PURPLE,
        ChatFormatting.LIGHT_PURPLE, ChatFormatting.LIGHT_PURPLE, ChatFormatting.WHITE};

    /**
     * One slot per floor, indexed like plek(idx). It is static and shared across levels, so tick
     * drops any entry that belongs to another level or was removed.
     */
    private static final TextDisplay[] BORD = new TextDisplay[AANTAL];

    private Verdiepingborden() {}

    /**
     * De bordplek van verdieping {@code idx} (0 = eerste bordes): naar buiten geschoven tot 21.6 blokken
     * van het torenmidden (1404, -576) en 4.2 boven het bordes. De bovenste verdieping, of een bordes
     * vlak bij het midden, krijgt het bord recht boven het bordes op 2.6 hoogte.
     */
    @Nullable
    public static Vec3 plek(int idx) {
        BlockPos b = Z3WereldPlekken.ALLE.get("trap_bordes_" + (idx + 1));
        if (b == null) {
            return null;
        }
        // Horizontal offset from the tower centre (1404, -576), measured from the block centre
        // (+0.5).
        double dx = b.getX() + 0.5 - 1404.0;
        double dz = b.getZ() + 0.5 - -576.0;
        double d = Math.hypot(dx, dz);
        // Index 5 is the top floor. The d < 1 check also keeps 21.6 / d from blowing up near the
        // centre.
        if (idx == 5 || d < 1) {
            return new Vec3(b.getX() + 0.5, b.getY() + 2.6, b.getZ() + 0.5);
        }
        // The sign is pushed outward along the same direction to exactly 21.6 blocks. Example: d =
        // 10.8 gives f = 2, so an offset of (6, 9) becomes (12, 18).
        double f = 21.6 / d;
        return new Vec3(1404.0 + dx * f, b.getY() + 4.2, -576.0 + dz * f);
    }

    /** De bordtekst van verdieping {@code idx}: naam, nummer en richting uit de taalbestanden. */
    public static Component tekst(int idx) {
        String t = "vadsrijk.udeco.verdieping." + (idx + 1);
        MutableComponent naam = Component.translatable(t + ".naam")
            .withStyle(KLEUR[idx], ChatFormatting.BOLD);
        naam.append(Component.literal("\n"));
        naam.append(Component.translatable("vadsrijk.udeco.verdieping.nummer", idx + 1, AANTAL)
            .withStyle(ChatFormatting.WHITE));
        naam.append(Component.literal("\n"));
        naam.append(Component.translatable(t + ".richting").withStyle(ChatFormatting.GRAY));
        return naam;
    }

    /**
     * Eens per 40 ticks: een bord maken als er een speler in de buurt is, en weghalen als er niemand
     * meer in de buurt is.
     */
    public static void tick(ServerLevel level) {
        // This runs once every 40 ticks, at game times 29, 69, 109 and so on.
        if (level.getGameTime() % 40 != 29) {
            return;
        }
        for (int i = 0; i < AANTAL; i++) {
            Vec3 plek = plek(i);
            if (plek == null) {
                continue;
            }
            // Spectators are ignored. "Near" means within 24 blocks vertically and within 48
            // blocks horizontally. The player's own Y is passed in, so distanceToSqr measures only
            // the horizontal distance.
            boolean nabij = level.players().stream()
                .anyMatch(p -> !p.isSpectator() && Math.abs(p.getY() - plek.y) < 24
                    && p.distanceToSqr(plek.x, p.getY(), plek.z) < 48.0 * 48.0);
            TextDisplay e = BORD[i];
            // This only forgets the reference so that a new sign can be made. The old entity is
            // not discarded here.
            if (e != null && (e.isRemoved() || e.level() != level)) {
                BORD[i] = e = null;
            }
            if (!nabij) {
                if (e != null) {
                    e.discard();
                    BORD[i] = null;
                }
                continue;
            }
            // Signs are never spawned into an unloaded chunk. That floor is retried on the next
            // 40-tick pass.
            if (e == null && level.isLoaded(BlockPos.containing(plek))) {
                // maak may return null. The slot then stays empty and is retried on the next pass.
                BORD[i] = maak(level, plek, tekst(i));
            }
        }
    }

    /** Alle borden weghalen. */
    public static void weg() {
        for (int i = 0; i < AANTAL; i++) {
            if (BORD[i] != null) {
                BORD[i].discard();
                BORD[i] = null;
            }
        }
    }

    @Nullable
    static TextDisplay maak(ServerLevel level, Vec3 plek, Component tekst) {
        // create can return null, and callers must handle a null sign.
        TextDisplay e = EntityType.TEXT_DISPLAY.create(level, EntitySpawnReason.TRIGGERED);
        if (e == null) {
            return null;
        }
        // Alle weergave-instellingen in één compound, vóór het spawnen ingeladen.
        CompoundTag tag = new CompoundTag();
        tag.put("text", ComponentSerialization.CODEC
            .encodeStart(level.registryAccess().createSerializationContext(NbtOps.INSTANCE), tekst)
            .getOrThrow());
        tag.putString("billboard", "center");
        tag.putInt("background", 0x90301808);
        tag.putBoolean("shadow", true);
        tag.putInt("line_width", 220);
        tag.putFloat("view_range", 1.5f);
        // Vaste schaal 1.4 voor elk bord.
        CompoundTag transformatie = new CompoundTag();
        transformatie.put("translation", floats(0, 0, 0));
        transformatie.put("left_rotation", floats(0, 0, 0, 1));
        transformatie.put("scale", floats(1.4f, 1.4f, 1.4f));
        transformatie.put("right_rotation", floats(0, 0, 0, 1));
        tag.put("transformation", transformatie);
        Nbt.load(e, tag);
        // The position is set after loading the tag, and the tag carries no position of its own.
        e.snapTo(plek.x, plek.y, plek.z, 0, 0);
        e.addTag(TAG);
        e.addTag("guhs_vr_getal");
        level.addFreshEntity(e);
        return e;
    }

    /**
     * Builds a list of FloatTags in argument order. The rotations are quaternions (x, y, z, w), so
     * (0, 0, 0, 1) means no rotation.
     */
    private static ListTag floats(float... waarden) {
        ListTag l = new ListTag();
        for (float v : waarden) {
            l.add(FloatTag.valueOf(v));
        }
        return l;
    }
}
