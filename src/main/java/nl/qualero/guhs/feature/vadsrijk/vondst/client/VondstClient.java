/*
 * Mirrors a full list of entries sent by the server as entities that exist only on the client, and
 * lets the player aim at them and right-click them. Each sync payload is handed to the client
 * thread and passed to zet. zet keys every entry as "doel|id", drops map entries that changed or
 * lost their entity, and builds new ones with maak. Every client tick, tick updates glow, rotation
 * and the floating marker of each entry, and shows a hint for the entry found by bekeken. klik
 * uses the same lookup to cancel the use action and send a Pak payload. All state is static and is
 * wiped on logout, on a level change, or when Vadsrijk.in fails.
 */
package nl.qualero.guhs.feature.vadsrijk.vondst.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.vondst.VondstLook;
import nl.qualero.guhs.feature.vadsrijk.vondst.VondstPayloads;

/**
 * Client-kant van het vondst-systeem: toont de vondsten die de server stuurt
 * als entities die alleen op de client bestaan.
 */
public final class VondstClient {

    /**
     * Distances in blocks from the player. A marker appears below MERK and is removed only at MERK
     * + 2 or more. An item glows below GLOED. The aiming ray is REIK long.
     */
    private static final double MERK = 32.0;
    private static final double GLOED = 24.0;
    private static final double REIK = 5.0;

    /**
     * Keyed as doel + "|" + id, for example "a|b" for doel "a" and id "b".
     */
    private static final Map<String, Ding> DINGEN = new HashMap<>();
    /**
     * Counts down, so each client-side entity gets its own negative id, apart from the usual
     * positive ids.
     */
    private static int volgnummer = -5_200_000;
    /**
     * The level the current DINGEN entities were added to; zet and tick wipe everything when the
     * client level differs.
     */
    private static @Nullable ClientLevel van;

    private VondstClient() {}

    public static void init() {
        // Payloads may arrive off the main thread; execute defers zet to the client thread, where
        // the level and DINGEN are touched.
        VondstPayloads.syncOntvanger = s -> Minecraft.getInstance().execute(() -> zet(s.data()));
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
        NeoForge.EVENT_BUS.addListener(VondstClient::klik);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> wis());
    }

    private static void wis() {
        DINGEN.values().forEach(VondstClient::weg);
        DINGEN.clear();
    }

    /**
     * voorwerp is final and is only discarded. merk is also set to null so that tick would create
     * it again if the Ding stayed.
     */
    private static void weg(Ding d) {
        if (d.voorwerp != null) d.voorwerp.discard();
        if (d.merk != null) {
            d.merk.discard();
            d.merk = null;
        }
    }

    /** De server stuurt heel de lijst: dit spiegelt die. */
    private static void zet(net.minecraft.nbt.CompoundTag data) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Entities belonging to a previous level are discarded before anything is added to the new
        // one.
        if (van != level) {
            wis();
            van = level;
        }

        ListTag l = data.getListOrEmpty("l");
        Map<String, CompoundTag> nieuw = new HashMap<>();
        for (int i = 0; i < l.size(); i++) {
            CompoundTag t = l.getCompoundOrEmpty(i);
            // A missing doel or id becomes empty, so entries that share the resulting key collapse
            // and the last one in the list wins.
            nieuw.put(t.getStringOr("doel", "") + "|" + t.getStringOr("id", ""), t);
        }

        // wat weg is, of niet meer klopt
        for (String k : new ArrayList<>(DINGEN.keySet())) {
            Ding d = DINGEN.get(k);
            // The whole source tag is compared, so a change in any field rebuilds the entry; &&
            // binds tighter than ||, so the level and removal checks apply only when a voorwerp
            // exists.
            if (!d.bron.equals(nieuw.get(k)) || d.voorwerp != null && (d.voorwerp.level() != level || d.voorwerp.isRemoved())) {
                weg(d);
                DINGEN.remove(k);
            }
        }
        // wat er nieuw is
        nieuw.forEach((k, t) -> DINGEN.computeIfAbsent(k, x -> maak(level, t)));
    }

    private static Ding maak(ClientLevel level, CompoundTag t) {
        // "muur" gets a fixed display at plain scale; "zweef" and "water" make the item spin in
        // tick; other values, such as the default "grond", lie flat.
        String stand = t.getStringOr("stand", "grond");
        String naam = t.getStringOr("item", "");
        boolean muur = stand.equals("muur");
        float schaal = t.getFloatOr("schaal", 1);

        Vec3 v = new Vec3(
            t.getDoubleOr("x", 0) + t.getFloatOr("dx", 0),
            t.getDoubleOr("y", 0) + t.getFloatOr("hoog", 0),
            t.getDoubleOr("z", 0) + t.getFloatOr("dz", 0));

        Identifier item = naam.isEmpty() ? null : Identifier.tryParse(naam);
        Voorwerp ding = null;
        // If the item id is empty, unparsable or unknown, no voorwerp is made, but the Ding still
        // gets a box and a marker.
        if (item != null && BuiltInRegistries.ITEM.containsKey(item)) {
            ding = new Voorwerp(level);
            CompoundTag c = new CompoundTag();
            c.store("item", ItemStack.CODEC, level.registryAccess().createSerializationContext(NbtOps.INSTANCE),
                new ItemStack(BuiltInRegistries.ITEM.getValue(item)));
            c.putString("item_display", muur ? "fixed" : "ground");
            c.putInt("glow_color_override", t.getIntOr("kleur", 0xFFF27A));

            // On the ground the item is doubled and raised; for schaal 1 that gives scale 2 and
            // translation 0.25, while a wall item gets scale 1 and no lift.
            float s = muur ? schaal : schaal * 2;
            CompoundTag tr = new CompoundTag();
            tr.put("scale", lijst(s, s, s));
            tr.put("translation", lijst(0, muur ? 0 : 0.25f * schaal, 0));
            // (0, 0, 0, 1) is the identity quaternion, so neither rotation turns the item.
            tr.put("left_rotation", lijst(0, 0, 0, 1));
            tr.put("right_rotation", lijst(0, 0, 0, 1));
            c.put("transformation", tr);
            // The tag is read as saved entity data, and any problems are discarded silently.
            ding.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), c));
            zetNeer(level, ding, v, t.getFloatOr("draai", 0));
        }

        // de doos waarop je mikt en klikt
        double r = Math.max(0.35, 0.45 * schaal);
        double onder = muur ? -r : -0.1;
        AABB doos = new AABB(v.x - r, v.y + onder, v.z - r, v.x + r, v.y + onder + 2 * r + 0.1, v.z + r);

        // The marker sits 0.75 * schaal + 0.35 above the item (1.1 for schaal 1), or 1.4 above it
        // when there is no item.
        return new Ding(t, v, doos, ding,
            v.add(0, ding == null ? 1.4 : 0.75 * schaal + 0.35, 0),
            stand.equals("zweef") || stand.equals("water"));
    }

    private static ListTag lijst(float... f) {
        ListTag l = new ListTag();
        for (float x : f) l.add(FloatTag.valueOf(x));
        return l;
    }

    /** Zet een entity die alleen op de client bestaat in de wereld. */
    private static void zetNeer(ClientLevel level, Display d, Vec3 v, float draai) {
        // The id must be set before addEntity. setOldPosAndRot copies the new position into the
        // previous one, so the first frame does not interpolate from the origin.
        d.setId(volgnummer--);
        d.snapTo(v.x, v.y, v.z, draai, 0);
        d.setOldPosAndRot();
        level.addEntity(d);
    }

    private static Display.TextDisplay merk(ClientLevel level, Ding d) {
        Display.TextDisplay m = new Display.TextDisplay(EntityType.TEXT_DISPLAY, level);
        CompoundTag c = new CompoundTag();
        c.store("text", ComponentSerialization.CODEC, level.registryAccess().createSerializationContext(NbtOps.INSTANCE),
            Component.literal("◆").withColor(d.kleur));
        c.putString("billboard", "center");
        c.putInt("background", 0);
        m.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), c));
        zetNeer(level, m, d.merkPlek, 0);
        return m;
    }

    /** Werkt gloed, draaien en merkjes bij en toont de hint voor het bekeken ding. */
    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // With no entries there is nothing to update, and no wipe takes place.
        if (mc.player == null || mc.level == null || DINGEN.isEmpty()) return;
        if (!Vadsrijk.in(mc.player) || van != mc.level) {
            wis();
            return;
        }

        long t = mc.level.getGameTime();
        for (Ding d : DINGEN.values()) {
            // Distance is measured to the item position plek, not to the marker.
            double afstand = Math.sqrt(d.plek.distanceToSqr(mc.player.position()));

            if (d.voorwerp != null) {
                d.voorwerp.gloeit = afstand < GLOED;
                // Spin follows game time at 3 degrees per tick; at t = 130 that is 390, wrapped to
                // 30.
                if (d.draait) d.voorwerp.setYRot(Mth.wrapDegrees(t * 3F));
            }

            // Between MERK and MERK + 2 (32 to 34) nothing changes, which stops the marker from
            // flickering at the edge. A marker removed from elsewhere is recreated.
            if (afstand < MERK && (d.merk == null || d.merk.isRemoved())) {
                d.merk = merk(mc.level, d);
            } else if (afstand >= MERK + 2 && d.merk != null) {
                d.merk.discard();
                d.merk = null;
            }
        }

        Ding d = bekeken(mc);
        // The hint is renewed only on every fourth game tick.
        if (d != null && t % 4 == 0) {
            mc.gui.setOverlayMessage(Component.translatable(
                d.klik ? "vadsrijk.vondst.rechtsklik" : "vadsrijk.vondst.hier",
                Component.translatable(VondstLook.tipKey(d.doel))).withStyle(ChatFormatting.YELLOW), false);
        }
    }

    @Nullable
    private static Ding bekeken(Minecraft mc) {
        // While a screen is open, nothing counts as looked at, so klik also does nothing.
        if (mc.player == null || mc.level == null || mc.screen != null) return null;
        Vec3 oog = mc.player.getEyePosition(1);
        Vec3 eind = oog.add(mc.player.getViewVector(1).scale(REIK));
        HitResult blok = mc.level.clip(new ClipContext(oog, eind, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
        // A block hit caps the search at its distance plus 0.5; a block at 3 allows boxes up to
        // 3.5, so a wall item just behind the surface can still be picked.
        double ver = blok.getType() == HitResult.Type.MISS ? REIK : Math.sqrt(blok.getLocation().distanceToSqr(oog)) + 0.5;
        Ding beste = null;
        for (Ding d : DINGEN.values()) {
            // If the eye is inside a box, that entry counts at distance 0. Otherwise the nearest
            // box entry point below the current limit wins.
            Vec3 hit = d.doos.contains(oog) ? oog : d.doos.clip(oog, eind).orElse(null);
            if (hit != null && Math.sqrt(hit.distanceToSqr(oog)) < ver) {
                ver = Math.sqrt(hit.distanceToSqr(oog));
                beste = d;
            }
        }
        return beste;
    }

    private static void klik(InputEvent.InteractionKeyMappingTriggered e) {
        Minecraft mc = Minecraft.getInstance();
        // Only the use-item key is handled.
        if (!e.isUseItem() || mc.player == null || DINGEN.isEmpty() || !Vadsrijk.in(mc.player)) return;
        Ding d = bekeken(mc);
        if (d == null || !d.klik) return;
        // Cancelling stops the normal use action, while the hand still swings.
        e.setCanceled(true);
        e.setSwingHand(true);
        // bij "altijd" geen oppakgeluid
        if (!d.bron.getBooleanOr("altijd", false)) {
            mc.player.playSound(SoundEvents.ITEM_PICKUP, 0.6F, 1.2F);
        }
        // The entry is not removed here; it disappears only when a later sync from the server no
        // longer lists it.
        ClientPacketDistributor.sendToServer(new VondstPayloads.Pak(d.doel, d.id));
    }

    /**
     * Holds one entry. bron is the full received tag and is used by zet for change detection.
     */
    private static final class Ding {
        final String doel, id;
        final boolean klik, draait;
        final int kleur;
        final Vec3 plek;
        final AABB doos;
        final CompoundTag bron;
        final @Nullable Voorwerp voorwerp;
        final Vec3 merkPlek;
        @Nullable Display.TextDisplay merk;

        Ding(CompoundTag t, Vec3 plek, AABB doos, @Nullable Voorwerp voorwerp, Vec3 merkPlek, boolean draait) {
            this.doel = t.getStringOr("doel", "");
            this.id = t.getStringOr("id", "");
            this.klik = t.getBooleanOr("klik", false);
            this.kleur = t.getIntOr("kleur", 0xFFF27A);
            this.bron = t;
            this.plek = plek;
            this.doos = doos;
            this.voorwerp = voorwerp;
            this.merkPlek = merkPlek;
            this.draait = draait;
        }
    }

    /** Item-display waarvan de client zelf bepaalt of hij gloeit. */
    private static final class Voorwerp extends Display.ItemDisplay {
        /**
         * Set by tick each tick; the isCurrentlyGlowing override makes glowing depend on this
         * field alone.
         */
        boolean gloeit;

        Voorwerp(ClientLevel level) {
            super(EntityType.ITEM_DISPLAY, level);
        }

        @Override
        public boolean isCurrentlyGlowing() {
            return gloeit;
        }
    }
}
