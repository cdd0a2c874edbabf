package nl.qualero.guhs.feature.vadsrijk.karakter;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.storage.GuhSavedData;
import nl.qualero.guhs.storage.Nbt;

/**
 * The Resting Knights — a hall with one armour stand per resting knight on the quartz plinths,
 * and two text labels at the entrance.
 *
 * The hall can be built with `/guhs vadsrijk karakter zaal bouw`.
 */
public final class RustendeRidders extends SavedData {

    public static final SavedDataType<RustendeRidders> TYPE =
            GuhSavedData.tagType("vr_rustende_ridders", RustendeRidders::new, RustendeRidders::load, RustendeRidders::save);

    /** Default floor centre of the hall. */
    public static final BlockPos ANKER = new BlockPos(-27, 63, 71);

    /** The build version, stored in {@code gebouwd} after building. */
    public static final int BOUW_VERSIE = 1;

    /**
     * Statues carry exactly this tag, labels this tag plus "_bord".
     */
    public static final String TAG = "vr_rustende_ridder";

    // Hall: hollow "box", floor 9x11 around the anchor (x -4..4, z -5..5).
    static final int HALF_X = 4;
    static final int HALF_Z = 5;
    /**
     * Wall height. The ceiling sits at HOOGTE + 1 and the ridge slab at HOOGTE + 6.
     */
    static final int HOOGTE = 5;

    // ── State ──

    /**
     * One knight in the hall.
     *
     * @param speler    UUID — also used for the head of the statue
     * @param slot      slot number
     * @param naam      knight's name
     * @param spelerNaam player name
     * @param level     level
     * @param klasse    class id (its name comes from the class itself)
     * @param klasseLevel class level
     * @param gebied    area ("" if unknown)
     * @param waarom    the why (empty if none)
     * @param tijd      time the knight came to rest
     */
    public record Ridder(UUID speler, int slot, String naam, String spelerNaam, int level, String klasse,
                         int klasseLevel, String gebied, String waarom, long tijd) {
    }

    final List<Ridder> ridders = new ArrayList<>();
    /** Build version the hall was last built with. */
    int gebouwd;
    /** Where the hall is — null: at the anchor. */
    @Nullable BlockPos plek;

    /** Labels and statues are out of step — repair on the next tick. */
    boolean vies = true;

    private transient boolean geplaatst;
    /**
     * Also only in memory: the missing-hall warning is logged at most once per server run.
     */
    private transient boolean gewaarschuwd;

    public static RustendeRidders get(MinecraftServer s) {
        return s.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public List<Ridder> ridders() {
        // An unmodifiable snapshot; changes go through voegToe.
        return List.copyOf(ridders);
    }

    public BlockPos plek() {
        return plek == null ? ANKER : plek;
    }

    /** A new knight to rest — redraws the statues. Null-safe before the world exists. */
    public static void voegToe(@Nullable MinecraftServer s, Ridder r) {
        // Without a server the knight is not recorded at all.
        if (s == null) return;
        RustendeRidders d = get(s);
        d.ridders.add(r);
        d.vies = true;
        d.setDirty();
        var sl = Vadsrijk.level(s);
        // If the level is missing, vies stays true and the next tick redraws.
        if (sl != null) d.beelden(sl);
    }

    private CompoundTag save() {
        var t = new CompoundTag();
        var l = new ListTag();
        for (var r : ridders) {
            var c = new CompoundTag();
            c.store("Speler", UUIDUtil.CODEC, r.speler());
            c.putInt("Slot", r.slot());
            c.putString("Naam", r.naam());
            c.putString("SpelerNaam", r.spelerNaam());
            c.putInt("Level", r.level());
            c.putString("Klasse", r.klasse());
            c.putInt("KlasseLevel", r.klasseLevel());
            c.putString("Gebied", r.gebied());
            c.putString("Waarom", r.waarom());
            c.putLong("Tijd", r.tijd());
            l.add(c);
        }
        t.put("Ridders", l);
        t.putInt("Gebouwd", gebouwd);
        // Written only when set, so a hall at the anchor stores no position.
        if (plek != null) t.putLong("Plek", plek.asLong());
        return t;
    }

    private static RustendeRidders load(CompoundTag t) {
        var d = new RustendeRidders();
        var l = t.getListOrEmpty("Ridders");
        for (int i = 0; i < l.size(); i++) {
            var c = l.getCompoundOrEmpty(i);
            // Entries without a readable UUID are dropped; every other field falls back to a
            // default.
            UUID id = c.read("Speler", UUIDUtil.CODEC).orElse(null);
            if (id == null) continue;
            d.ridders.add(new Ridder(id, c.getIntOr("Slot", 0), c.getStringOr("Naam", "?"),
                    c.getStringOr("SpelerNaam", "?"), c.getIntOr("Level", 1),
                    c.getStringOr("Klasse", "knuffelridder"), c.getIntOr("KlasseLevel", 1),
                    c.getStringOr("Gebied", ""), c.getStringOr("Waarom", ""), c.getLongOr("Tijd", 0L)));
        }
        d.gebouwd = t.getIntOr("Gebouwd", 0);
        // No stored position means the hall is at ANKER.
        d.plek = t.getLong("Plek").map(BlockPos::of).orElse(null);
        return d;
    }

    // ── Upkeep ──

    static void tick(MinecraftServer s) {
        var sl = Vadsrijk.level(s);
        if (sl == null) return;

        RustendeRidders d = get(s);
        // Besides the centre, the corners checked next are (+5, +9) and (-5, -6) from it. They
        // cover the roof overhang and the path, which reaches z+8.
        BlockPos a = d.plek();
        // Only when the whole hall is loaded; repair when not yet placed or out of step.
        if (!sl.isLoaded(a) || !sl.isLoaded(a.offset(HALF_X + 1, 0, HALF_Z + 4)) || !sl.isLoaded(a.offset(-HALF_X - 1, 0, -HALF_Z - 1))) return;

        // Nothing to do once statues stand and no change is pending. Both flags are only in
        // memory, so after a restart the hall is always checked and redrawn once.
        if (d.geplaatst && !d.vies) return;

        // Only place labels if the hall was actually built; otherwise warn once.
        if (!staat(sl, a)) {
            if (!d.gewaarschuwd) {
                d.gewaarschuwd = true;
                LogUtils.getLogger().warn("[U-KARAKTER] Rustende Ridders-zaal: no hall at {} (map generated before round U?). Use /guhs vadsrijk karakter zaal bouw", a);
            }
            return;
        }

        d.beelden(sl);
        d.geplaatst = true;
    }

    /** Is there a hall (at least eight of the quartz plinths) at the spot? */
    static boolean staat(ServerLevel sl, BlockPos a) {
        int n = 0;
        for (var b : sokkels(a)) if (sl.getBlockState(b).is(Blocks.QUARTZ_PILLAR)) n++;
        // Eight of the eleven plinths are enough, so a hall with up to three broken plinths still
        // counts as built.
        return n >= 8;
    }

    // ── Command hooks ──

    /** `/guhs vadsrijk karakter zaal bouw` — builds the hall where you stand, and redraws the labels and statues. */
    public static void bouwHier(ServerLevel sl, BlockPos voeten) {
        RustendeRidders d = get(sl.getServer());
        d.plek = voeten.below();
        bouw(sl, d.plek);
        // Reset so the next loaded tick checks the hall and redraws again, even if the call below
        // succeeds.
        d.geplaatst = false;
        d.gebouwd = BOUW_VERSIE;
        d.vies = true;
        d.setDirty();
        d.beelden(sl);
    }

    /** Builds the hall at the anchor spot. */
    public static void bouwAnker(ServerLevel sl) {
        RustendeRidders d = get(sl.getServer());
        d.plek = null;
        bouw(sl, ANKER);
        d.geplaatst = false;
        d.gebouwd = BOUW_VERSIE;
        d.vies = true;
        d.setDirty();
        d.beelden(sl);
    }

    // ── The hall, in bricks ──

    /** Registered GUHs block through the registry, or the vanilla fallback if a registered block is ever missing. */
    private static Block blok(String id, Block anders) {
        Block b = BuiltInRegistries.BLOCK.getValue(Guhs.id(id));
        // The block registry answers an unknown id with air, which is why air means "not
        // registered".
        return b == Blocks.AIR ? anders : b;
    }

    /** Builds the hall around the floor centre `a`, clearing the space above it first. */
    static void bouw(ServerLevel sl, BlockPos a) {
        Block muur = blok("pastelbaksteen_roze", Blocks.PINK_TERRACOTTA);
        Block vloer = blok("tegel_hartjes", Blocks.SMOOTH_QUARTZ);
        Block ruit = blok("glasinlood_guh", Blocks.PINK_STAINED_GLASS);
        Block bestraat = blok("knuffelklinkers", Blocks.BRICKS);
        Block naald = Blocks.QUARTZ_PILLAR;
        BlockState balk = Blocks.STRIPPED_CHERRY_LOG.defaultBlockState();

        int x0 = -HALF_X, x1 = HALF_X, z0 = -HALF_Z, z1 = HALF_Z;

        // ── Clear the space above the ground, lay the floor and fill holes below it ──
        for (int x = x0 - 1; x <= x1 + 1; x++) {
            for (int z = z0 - 1; z <= z1 + 1; z++) {
                // Clears y 1..12 over a footprint one wider on every side (x -5..5, z -6..6). That
                // covers the eave and gable overhang and the ridge slab at HOOGTE + 6.
                for (int y = 1; y <= HOOGTE + 7; y++) zet(sl, a.offset(x, y, z), Blocks.AIR.defaultBlockState());

                // The outer ring only gets cleared; floor and fill stop at the wall line.
                if (x < x0 || x > x1 || z < z0 || z > z1) continue;
                zet(sl, a.offset(x, 0, z), vloer.defaultBlockState());
                for (int y = -1; y >= -3; y--) {
                    // Only air is filled, up to three deep, so the floor never floats and existing
                    // ground is kept.
                    if (sl.getBlockState(a.offset(x, y, z)).isAir()) zet(sl, a.offset(x, y, z), Blocks.DIRT.defaultBlockState());
                }
            }
        }

        // ── Shell: walls five high, roof built separately ──
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                boolean zij = x == x0 || x == x1, achter = z == z0, voor = z == z1;
                if (!zij && !achter && !voor) continue;
                boolean hoek = zij && (achter || voor);
                // The door is three wide (x -1..1) and three high. Wall continues above it at y 4
                // and 5.
                boolean deur = voor && Math.abs(x) <= 1;
                // Window columns: side walls at z = ±2, back wall at x = ±2, front wall at x = ±3.
                // Panes sit at y 2 and 3; corners always get the beam.
                boolean ramen = zij ? Math.abs(z) == 2 : Math.abs(x) == (voor ? 3 : 2);

                for (int y = 1; y <= HOOGTE; y++) {
                    BlockPos b = a.offset(x, y, z);
                    if (deur && y <= 3) continue;
                    zet(sl, b, hoek ? balk
                            : (!deur && ramen && (y == 2 || y == 3)) ? ruit.defaultBlockState() : muur.defaultBlockState());
                }
            }
        }

        // ── Ceiling: a flat cherry cap with three froglights ──
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                boolean licht = x == 0 && (z == -3 || z == 0 || z == 3);
                zet(sl, a.offset(x, HOOGTE + 1, z), licht ? Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState()
                        : Blocks.CHERRY_PLANKS.defaultBlockState());
            }
        }

        // ── Pitched roof: stairs slope up from both side walls to the ridge ──
        {
            BlockState trapO = Blocks.CHERRY_STAIRS.defaultBlockState()
                    .setValue(net.minecraft.world.level.block.StairBlock.FACING, net.minecraft.core.Direction.EAST)
                    .setValue(net.minecraft.world.level.block.StairBlock.HALF, net.minecraft.world.level.block.state.properties.Half.BOTTOM);
            BlockState trapW = Blocks.CHERRY_STAIRS.defaultBlockState()
                    .setValue(net.minecraft.world.level.block.StairBlock.FACING, net.minecraft.core.Direction.WEST)
                    .setValue(net.minecraft.world.level.block.StairBlock.HALF, net.minecraft.world.level.block.state.properties.Half.BOTTOM);
            // One block beyond the front and back walls, giving the roof its gable overhang.
            for (int z = z0 - 1; z <= z1 + 1; z++) {
                // i = 0..4 steps one block in and one up per side. Example: west stairs run from x
                // -5 at y 6 to x -1 at y 10, and the ridge at x 0 is planks 7..10 with the slab at
                // 11.
                for (int i = 0; i <= HALF_X; i++) {
                    int y = HOOGTE + 1 + i;
                    zet(sl, a.offset(x0 - 1 + i, y, z), trapO);
                    zet(sl, a.offset(x1 + 1 - i, y, z), trapW);
                    // solid planks under the slope — no hollow triangle
                    for (int yy = HOOGTE + 2; yy < y; yy++) {
                        zet(sl, a.offset(x0 - 1 + i, yy, z), Blocks.CHERRY_PLANKS.defaultBlockState());
                        zet(sl, a.offset(x1 + 1 - i, yy, z), Blocks.CHERRY_PLANKS.defaultBlockState());
                    }
                }
                // centre line up to the ridge, capped with a slab
                for (int yy = HOOGTE + 2; yy <= HOOGTE + 5; yy++) zet(sl, a.offset(0, yy, z), Blocks.CHERRY_PLANKS.defaultBlockState());
                zet(sl, a.offset(0, HOOGTE + 6, z), Blocks.CHERRY_SLAB.defaultBlockState());
            }
        }

        // ── Quartz plinths for the statues ──
        for (var s : sokkels(a)) zet(sl, s, naald.defaultBlockState());

        // ── Four hanging lanterns under the ceiling ──
        BlockState hangt = Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
        for (int z : new int[]{-2, 2}) {
            // Placed at y = HOOGTE, directly under the ceiling at HOOGTE + 1, so they hang from
            // it.
            zet(sl, a.offset(-2, HOOGTE, z), hangt);
            zet(sl, a.offset(2, HOOGTE, z), hangt);
        }

        // ── Path in front of the door, with two lanterns ──
        for (int z = z1 + 1; z <= z1 + 3; z++) for (int x = -1; x <= 1; x++) zet(sl, a.offset(x, 0, z), bestraat.defaultBlockState());
        zet(sl, a.offset(-2, 1, z1 + 1), Blocks.LANTERN.defaultBlockState());
        zet(sl, a.offset(2, 1, z1 + 1), Blocks.LANTERN.defaultBlockState());
    }

    /** Two text labels at the front — the hall's name above, the words underneath. Removes old ones first. */
    static void borden(ServerLevel sl, BlockPos a) {
        ruimTekst(sl, a);
        // name outside above the entrance, the words just inside
        tekst(sl, a.getX() + 0.5, a.getY() + HOOGTE + 0.7, a.getZ() + HALF_Z + 1.3,
                Component.translatable("vadsrijk.karakter.zaal.naam").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), 1.1F);
        // 4.5 above the floor is the wall block over the door; z+4.4 is 0.6 inside the wall's
        // inner face.
        tekst(sl, a.getX() + 0.5, a.getY() + HOOGTE - 0.5, a.getZ() + HALF_Z - 0.6,
                Component.translatable("vadsrijk.karakter.zaal.onder").withStyle(ChatFormatting.LIGHT_PURPLE), 0.8F);
    }

    /** The plinths: two rows of four along the side walls, then three along the back wall. */
    static List<BlockPos> sokkels(BlockPos a) {
        List<BlockPos> l = new ArrayList<>();
        // Order matters: the newest knight takes index 0, the west plinth at z -3, then east,
        // moving towards the front. The back-wall three come last.
        for (int z : new int[]{-3, -1, 1, 3}) {
            // One in from each side wall, one block above the floor; statues stand on top at y 2.
            l.add(a.offset(-HALF_X + 1, 1, z));
            l.add(a.offset(HALF_X - 1, 1, z));
        }
        for (int x : new int[]{-2, 0, 2}) l.add(a.offset(x, 1, -HALF_Z + 1));
        return l;
    }

    /** Place with the state shaped by Verbind, updating clients only. */
    private static void zet(ServerLevel sl, BlockPos b, BlockState s) {
        // UPDATE_CLIENTS sends the change to clients without notifying neighbours. The placed
        // state must already be the final shape.
        sl.setBlock(b, nl.qualero.guhs.feature.vadsrijk.verbind.Verbind.vorm(sl, b, s), Block.UPDATE_CLIENTS);
    }

    private static void ruimTekst(ServerLevel sl, BlockPos a) {
        // From a one-block box: ±7 in x, ±11 in y, ±9 in z. This reaches the outside label at z +
        // 6.3.
        AABB box = new AABB(a).inflate(HALF_X + 3, HOOGTE + 6, HALF_Z + 4);
        for (var e : sl.getEntitiesOfClass(Display.TextDisplay.class, box, e -> e.entityTags().contains(TAG + "_bord")))
            e.discard();
    }

    private static void tekst(ServerLevel sl, double x, double y, double z, Component c, float schaal) {
        var d = EntityType.TEXT_DISPLAY.create(sl, EntitySpawnReason.TRIGGERED);
        if (d == null) return;
        var tag = Nbt.saveWithoutId(d);
        tag.put("text", ComponentSerialization.CODEC.encodeStart(sl.registryAccess().createSerializationContext(NbtOps.INSTANCE), c).getOrThrow());
        // ARGB: alpha 0x40 = 64 of 255, about a quarter-opaque black behind the text.
        tag.putInt("background", 0x40000000);
        tag.putString("billboard", "center"); // always faces the viewer so the text stays readable
        tag.putBoolean("shadow", true);
        var tr = new CompoundTag();
        tr.put("translation", floats(0, 0, 0));
        tr.put("left_rotation", floats(0, 0, 0, 1));
        tr.put("scale", floats(schaal, schaal, schaal));
        tr.put("right_rotation", floats(0, 0, 0, 1));
        tag.put("transformation", tr);
        Nbt.load(d, tag);
        // Positioned after Nbt.load for the same reason: the loaded tag carries the entity's
        // original position.
        d.snapTo(x, y, z, 0, 0);
        d.addTag(TAG + "_bord");
        sl.addFreshEntity(d);
    }

    private static ListTag floats(float... f) {
        var l = new ListTag();
        for (float v : f) l.add(FloatTag.valueOf(v));
        return l;
    }

    /** Armour stands on the fixed plinths: newest first, eldest at the end, names above their heads. */
    void beelden(ServerLevel sl) {
        BlockPos a = plek();
        // When this reports not ready, vies stays true and the next tick tries again.
        if (!Dubbel.klaar(sl, a)) { // not ready yet — try again later
            vies = true;
            return;
        }
        borden(sl, a);
        // clear our stands around the hall (but not other features' entities)
        AABB box = new AABB(a).inflate(HALF_X + 2, HOOGTE + 2, HALF_Z + 2);
        // Entity tags match as whole strings, so the labels' "_bord" tag is not hit here; borden()
        // has already replaced them.
        for (var e : sl.getEntitiesOfClass(Entity.class, box, e -> e.entityTags().contains(TAG))) e.discard();

        List<BlockPos> plekken = sokkels(a);
        List<Ridder> l = new ArrayList<>(ridders);
        // Knights are appended in arrival order, so reversing puts the newest first. Only the
        // first eleven get a statue; older ones stay in the list.
        Collections.reverse(l); // newest first

        for (int i = 0; i < Math.min(plekken.size(), l.size()); i++) {
            // Not written by save(), so each server start begins unplaced and the first loaded
            // tick redraws.
            BlockPos s = plekken.get(i);
            Ridder r = l.get(i);
            // Stands left of the centre line get -90 (facing east), right of it 90 (facing west).
            // Only the middle back plinth gets 0, facing south towards the door.
            float yaw = s.getX() < a.getX() ? -90 : s.getX() > a.getX() ? 90 : 0;
            beeld(sl, s.above(), yaw, r);
        }
        vies = false;
    }

    private static void beeld(ServerLevel sl, BlockPos voet, float yaw, Ridder r) {
        var st = new net.minecraft.world.entity.decoration.ArmorStand(net.minecraft.world.entity.EntityType.ARMOR_STAND, sl);
        var t = Nbt.saveWithoutId(st);
        t.putBoolean("ShowArms", true);
        t.putBoolean("NoBasePlate", true);
        t.putBoolean("Invulnerable", true);
        t.putBoolean("NoGravity", true);
        // 0x3F in each of the three bytes covers all six equipment slots for each kind of
        // interaction.
        t.putInt("DisabledSlots", 0x3F3F3F); // visitors cannot change a knight's armour
        Nbt.load(st, t);

        // Must come after Nbt.load. The loaded tag holds the fresh stand's own position, which
        // would otherwise overwrite this one.
        st.snapTo(voet.getX() + 0.5, voet.getY(), voet.getZ() + 0.5, yaw, 0);
        st.setYHeadRot(yaw);
        st.setYBodyRot(yaw);

        var hoofd = new ItemStack(Items.PLAYER_HEAD);
        hoofd.set(DataComponents.PROFILE, ResolvableProfile.createUnresolved(r.speler()));
        st.setItemSlot(EquipmentSlot.HEAD, hoofd);
        st.setItemSlot(EquipmentSlot.CHEST, roze(Items.LEATHER_CHESTPLATE));
        st.setItemSlot(EquipmentSlot.LEGS, roze(Items.LEATHER_LEGGINGS));
        st.setItemSlot(EquipmentSlot.FEET, roze(Items.LEATHER_BOOTS));
        st.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.GOLDEN_SWORD));

        Component klasse = Component.translatable(Klassen.ofRidder(r.klasse()).naamKey());
        st.setCustomName(Component.literal("✦ ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(r.naam()).withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD))
                .append(Component.literal("  ").append(Component.translatable("vadsrijk.karakter.zaal.plaat", r.level(), klasse, r.spelerNaam()))
                        .withStyle(ChatFormatting.GRAY)));
        st.setCustomNameVisible(true);
        st.addTag(TAG);
        sl.addFreshEntity(st);
    }

    private static ItemStack roze(Item item) {
        var s = new ItemStack(item);
        s.set(DataComponents.DYED_COLOR, new net.minecraft.world.item.component.DyedItemColor(0xFF8CC8));
        return s;
    }
}
