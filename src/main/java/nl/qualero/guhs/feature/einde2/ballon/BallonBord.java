/*
 * Shows each nearby player a private text display above the peace balloon counter, and passes
 * clicks on the wall behind the counter to Vredesballon.klik. The per-player tick removes the
 * board beyond BEREIK blocks; otherwise it fires the one-time build-site call and refreshes the
 * board. BORDEN maps each player to a display entity and the text it was built with. A board is
 * rebuilt only when that text changes or the entity is gone. The text follows the player's step in
 * Vredesballon.LIJN, and tagged displays loaded from disk are refused on join.
 */
package nl.qualero.guhs.feature.einde2.ballon;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.storage.Nbt;

/**
 * Per-player information board above the peace balloon counter, visible only to that player.
 * Right-clicking the wall behind the counter counts as a click on the counter.
 */
public final class BallonBord {

    /**
     * Entity tag marking board displays, used by opJoin to refuse them when loaded from disk.
     */
    public static final String TAG = "guhs_einde2_trap5_ballon_bord";
    /** Range in blocks within which the board is shown. */
    static final int BEREIK = 22;

    /**
     * UUID of the display entity plus the text key it was built with.
     */
    private record Bord(java.util.UUID display, String tekst) {
    }

    private static final Map<java.util.UUID, Bord> BORDEN = new ConcurrentHashMap<>();
    /** Players who have already heard the call at the build site. */
    private static final Set<java.util.UUID> GEROEPEN = ConcurrentHashMap.newKeySet();

    private BallonBord() {
    }

    /** True when pos lies in the wall directly behind the counter: 7 wide, 4 high. */
    static boolean isBord(net.minecraft.core.BlockPos teller, net.minecraft.core.BlockPos pos) {
        // Example: a counter at (10, 64, 20) matches z 19, x 7 to 13 and y 64 to 67.
        return pos.getZ() == teller.getZ() - 1
                && Math.abs(pos.getX() - teller.getX()) <= 3
                && pos.getY() >= teller.getY() && pos.getY() <= teller.getY() + 3;
    }

    /** Right-click on the board counts as a click on the counter. */
    static void opKlik(PlayerInteractEvent.RightClickBlock event) {
        // Server players and main hand only, so a single click is not handled twice.
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)
                || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        net.minecraft.core.BlockPos teller = Vredesballon.plek(p.level(), "vredesballon_teller");
        if (teller == null || !isBord(teller, event.getPos())) {
            return;
        }
        // Canceled with SUCCESS so the wall block gets no normal interaction.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The last click time lives in the player's persistent data. Example: a click at tick 100,
        // then one at 105, is ignored; one at 108 passes.
        long nu = p.level().getGameTime();
        String sleutel = "guhs_einde2_trap5_ballon_klik";
        // Ignore clicks within 8 ticks of the previous one.
        if (nu - p.getPersistentData().getLongOr(sleutel, 0) < 8) {
            return;
        }
        p.getPersistentData().putLong(sleutel, nu);
        Vredesballon.klik(p);
    }

    /** Boards loaded from disk are stale; boards are rebuilt per player, so drop these on load. */
    static void opJoin(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) {
        if (event.loadedFromDisk() && event.getEntity().entityTags().contains(TAG)) {
            event.setCanceled(true);
        }
    }

    /** Server tick per player; cheap when there is nothing to do. */
    static void tick(ServerPlayer p) {
        net.minecraft.core.BlockPos teller = Vredesballon.plek(p.level(), "vredesballon_teller");
        // Squared comparison: 22 × 22 = 484, cast to double to match distSqr.
        if (teller == null || teller.distSqr(p.blockPosition()) > BEREIK * (double) BEREIK) {
            weg(p);
            return;
        }
        roep(p);
        ververs(p);
    }

    /** Checks the content, replaces the text/display when something has shifted. */
    static void ververs(ServerPlayer p) {
        net.minecraft.core.BlockPos teller = Vredesballon.plek(p.level(), "vredesballon_teller");
        // Repeats the range check so the method holds when called on its own.
        if (teller == null || teller.distSqr(p.blockPosition()) > BEREIK * (double) BEREIK) {
            return;
        }
        Component tekst = tekst(p);
        // The component's toString serves as the key for detecting changed text.
        String sleutel = tekst.toString();
        Bord had = BORDEN.get(p.getUUID());
        // Same text and a live display entity: nothing to rebuild.
        if (had != null && had.tekst().equals(sleutel)
                && p.level().getEntity(had.display()) != null) {
            return;
        }
        weg(p);
        Display.TextDisplay d = maak(p.level(), teller, tekst);
        if (d != null) {
            // Restricted to this player before being added to the world.
            Zicht.alleenVoor(d, p.getUUID());
            p.level().addFreshEntity(d);
            BORDEN.put(p.getUUID(), new Bord(d.getUUID(), sleutel));
        }
    }

    /** Removes the player's board display. */
    static void weg(ServerPlayer p) {
        Bord had = BORDEN.remove(p.getUUID());
        if (had == null || p.level().getServer() == null) {
            return;
        }
        // Every level is searched because the display may be in another dimension than the player;
        // stops at the first match.
        for (ServerLevel level : p.level().getServer().getAllLevels()) {
            Entity e = level.getEntity(had.display());
            if (e != null) {
                e.discard();
                return;
            }
        }
    }

    private static void roep(ServerPlayer p) {
        // Only at step 0, once per player, and only when Vredesballon allows starting.
        if (Vredesballon.LIJN.stap(p) != 0 || GEROEPEN.contains(p.getUUID())
                || !Vredesballon.magBeginnen(p)) {
            return;
        }
        // Once per player, when standing in the build site zone.
        Plekken.Plek zone = Plekken.plek("zuidelijke_luchttempel", "vredesballon_bouwplaats");
        net.minecraft.core.BlockPos o = Plekken.oorsprong(p.level(), "zuidelijke_luchttempel");
        if (zone == null || zone.tot() == null || o == null) {
            return;
        }
        // Zone corners are offsets from the temple origin; min and max make the box independent of
        // corner order.
        net.minecraft.core.BlockPos a = o.offset(zone.pos());
        net.minecraft.core.BlockPos b = o.offset(zone.tot());
        net.minecraft.core.BlockPos q = p.blockPosition();
        // The box reaches 2 blocks below its lowest corner, so a player slightly under it still
        // counts.
        if (q.getX() >= Math.min(a.getX(), b.getX()) && q.getX() <= Math.max(a.getX(), b.getX())
                && q.getZ() >= Math.min(a.getZ(), b.getZ()) && q.getZ() <= Math.max(a.getZ(), b.getZ())
                && q.getY() >= Math.min(a.getY(), b.getY()) - 2 && q.getY() <= Math.max(a.getY(), b.getY())) {
            GEROEPEN.add(p.getUUID());
            Vredesballon.zeg(p, "wg.roep");
        }
    }

    /** All board text, from the phased state of this player. */
    static Component tekst(ServerPlayer p) {
        String t = "gui.guhs.einde2_trap5_ballon.bord.";
        MutableComponent uit = Component.translatable(t + "titel")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
        // Step 0 shows start or closed; 1 to 5 a phase title with delivery lines; 6 done; above 6
        // finished plus the bag status.
        int stap = Vredesballon.LIJN.stap(p);
        if (stap == 0) {
            regel(uit, Component.translatable(t + (Vredesballon.magBeginnen(p) ? "begin" : "dicht"))
                    .withStyle(ChatFormatting.WHITE));
        } else if (stap <= 5) {
            regel(uit, Component.translatable(t + "fase", stap,
                    Component.translatable("gui.guhs.einde2_trap5_ballon.fase." + stap))
                    .withStyle(ChatFormatting.YELLOW));
            for (Vredesballon.Levering l : Vredesballon.leveringen(stap)) {
                // A line turns green once the delivered count reaches the required amount, for
                // example 3 of 3.
                int heeft = Vredesballon.geleverd(p, stap, l);
                regel(uit, Component.translatable(t + "regel", Component.translatable(l.tekst()),
                        heeft, l.aantal())
                        .withStyle(heeft >= l.aantal() ? ChatFormatting.GREEN : ChatFormatting.WHITE));
            }
        } else if (stap == 6) {
            regel(uit, Component.translatable(t + "klaar").withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            regel(uit, Component.translatable(t + "af").withStyle(ChatFormatting.WHITE));
            regel(uit, Component.translatable(t + (Vredesballon.zakjeKlaar(p) ? "zakje" : "morgen"))
                    .withStyle(Vredesballon.zakjeKlaar(p) ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        }
        return uit;
    }

    private static void regel(MutableComponent uit, Component regel) {
        // Each line goes on a new line under the title.
        uit.append(Component.literal("\n")).append(regel);
    }

    @Nullable
    private static Display.TextDisplay maak(ServerLevel level, net.minecraft.core.BlockPos teller, Component tekst) {
        // If create gives null, BORDEN gets no entry, so ververs tries again on the next tick.
        Display.TextDisplay d = EntityType.TEXT_DISPLAY.create(level, EntitySpawnReason.TRIGGERED);
        if (d == null) {
            return null;
        }
        // Text display settings as NBT, loaded onto the entity.
        var tag = new CompoundTag();
        // Encoded with the level's registry context so translatable parts serialize as components.
        tag.put("text", ComponentSerialization.CODEC
                .encodeStart(level.registryAccess().createSerializationContext(NbtOps.INSTANCE), tekst)
                .getOrThrow());
        tag.putString("billboard", "vertical");
        tag.putInt("background", 0x90241A12); // dark and semi-transparent
        tag.putInt("line_width", 220);
        // Scaled down so the text fits over the board.
        var transform = new CompoundTag();
        transform.put("translation", floats(0f, 0f, 0f));
        transform.put("left_rotation", floats(0f, 0f, 0f, 1f));
        // Scale 0.62 on every axis, with identity rotations and no translation.
        transform.put("scale", floats(0.62f, 0.62f, 0.62f));
        transform.put("right_rotation", floats(0f, 0f, 0f, 1f));
        tag.put("transformation", transform);
        Nbt.load(d, tag);
        // Centered on the counter block, 0.95 up and 0.25 toward positive Z.
        d.snapTo(teller.getX() + 0.5, teller.getY() + 0.95, teller.getZ() + 0.25, 0f, 0f);
        // The tag lets opJoin recognize the display after a reload.
        d.addTag(TAG);
        return d;
    }

    private static net.minecraft.nbt.ListTag floats(float... values) {
        var list = new net.minecraft.nbt.ListTag();
        for (float v : values) {
            list.add(net.minecraft.nbt.FloatTag.valueOf(v));
        }
        return list;
    }

    /**
     * Removes the board and forgets the call, so roep can fire again for this player.
     */
    static void vergeet(ServerPlayer p) {
        weg(p);
        GEROEPEN.remove(p.getUUID());
    }
}
