/*
 * Shared helpers for the side lines. They decide whether the lines are open from SpVerhaal
 * progress, and they turn marker names into positions in the guheinde level through Plekken, using
 * BB as the place name. They also test nearness, send chat, overlay and title text, play sounds
 * and hand out items. Every position helper returns null until Plekken knows the BB place, so
 * callers must handle null.
 */
package nl.qualero.guhs.feature.einde2.spzij;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaal;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;

public final class SpZij {
    private SpZij() {}

    public static final String P = "gui.guhs.einde2_sp_zij.";
    public static final String BB = "bikinibodem";
    public static final String EIGEN = "guhs_einde2_sp_zij_eigen";

    /** Open zodra het sponsguhverhaal open is en het recept klaar is of voorbij stap 3. */
    public static boolean open(ServerPlayer p) {
        if (!SpVerhaal.open(p)) {
            return false;
        }
        // A player past step 3 of sponsguh_recept also opens the lines. For example, step 3
        // without receptKlaar stays closed, while step 4 is open.
        return SpVerhaal.receptKlaar(p) || SpVerhaal.stap(p, "sponsguh_recept") > 3;
    }

    @Nullable
    public static ServerLevel guheinde(@Nullable MinecraftServer server) {
        // A null server gives null without any level lookup.
        return server == null ? null : server.getLevel(GuheindeFeature.GUHEINDE);
    }

    @Nullable
    public static BlockPos plek(ServerLevel guheinde, String marker) {
        // Gives null while Plekken does not know BB yet. Otherwise it gives whatever
        // Plekken.wereld returns for this marker.
        return Plekken.bekend(guheinde, BB) ? Plekken.wereld(guheinde, BB, marker) : null;
    }

    /** Midden onder het markerblok, op voethoogte. */
    @Nullable
    public static Vec3 voeten(ServerLevel guheinde, String marker) {
        BlockPos b = plek(guheinde, marker);
        // atBottomCenterOf adds 0.5 to x and z and keeps y, so block (10, 64, -3) gives feet at
        // (10.5, 64, -2.5).
        return b == null ? null : Vec3.atBottomCenterOf(b);
    }

    @Nullable
    public static BlockPos oorsprong(ServerLevel guheinde) {
        return Plekken.bekend(guheinde, BB) ? Plekken.oorsprong(guheinde, BB) : null;
    }

    /** Of de speler in het guheinde binnen de doos van Bikinibodem staat. */
    public static boolean inStad(ServerPlayer p) {
        // The dimension is checked first, so matching coordinates in any other dimension never
        // count as inside.
        if (p.level().dimension() != GuheindeFeature.GUHEINDE || !Plekken.bekend(p.level(), BB)) {
            return false;
        }
        BoundingBox doos = Plekken.doos(p.level(), BB);
        // A known place without a box counts as outside.
        return doos != null && doos.isInside(p.blockPosition());
    }

    /** Horizontaal binnen de straal en hoogstens 3 blokken hoogteverschil. */
    public static boolean bij(Vec3 pos, @Nullable Vec3 doel, double straal) {
        if (doel == null) {
            return false;
        }
        double dx = pos.x - doel.x;
        double dz = pos.z - doel.z;
        // Compares squared distances, so no square root is needed. With straal 4, dx 3 and dz 3,
        // 18 <= 16 fails. A height difference of exactly 3 still passes.
        return dx * dx + dz * dz <= straal * straal && Math.abs(pos.y - doel.y) <= 3.0;
    }

    public static void stem(ServerPlayer p, String naamKey, String key, Object... args) {
        // The light purple style covers the brackets and the name. The spoken text sets white
        // itself, so it does not inherit the purple.
        MutableComponent line = Component.literal("<")
                .append(Component.translatable(naamKey))
                .append("> ")
                .withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(Component.translatable(key, args).withStyle(ChatFormatting.WHITE));
        p.sendSystemMessage(line);
    }

    public static void balk(ServerPlayer p, String key, Object... args) {
        p.sendOverlayMessage(Component.translatable(key, args).withStyle(ChatFormatting.GOLD));
    }

    public static void merk(ServerPlayer p, String key, Object... args) {
        p.sendSystemMessage(Component.translatable(key, args)
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    public static void titel(ServerPlayer p, String titelKey, @Nullable String onderKey, Object... args) {
        // Without a connection nothing is sent.
        if (p.connection == null) {
            return;
        }
        // Fade-in, stay and fade-out in ticks. The same args fill both the title and the subtitle
        // key.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(6, 50, 14));
        // The subtitle goes out before the title, because the client shows the stored subtitle
        // when the title packet arrives.
        if (onderKey != null) {
            p.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.translatable(onderKey, args).withStyle(ChatFormatting.YELLOW)));
        }
        p.connection.send(new ClientboundSetTitleTextPacket(
                Component.translatable(titelKey, args).withStyle(ChatFormatting.GOLD)));
    }

    public static void geluid(ServerPlayer p, SoundEvent s, float volume, float pitch) {
        Schijn.geluid(p, s, p.blockPosition(), volume, pitch);
    }

    public static void geef(ServerPlayer p, ItemStack... stacks) {
        for (ItemStack s : stacks) {
            // Each stack is copied, so the caller's stacks are never handed over and can be
            // reused.
            Minigames.give(p, s.copy());
        }
    }

    /** Geeft de stapels maar één keer per naam op deze lijn. */
    public static boolean eenmalig(Verhaallijn lijn, ServerPlayer p, String naam, ItemStack... stacks) {
        // When the line refuses the name, nothing is given and false is returned. Otherwise every
        // stack is given and true is returned.
        if (!lijn.eenmalig(p, naam)) {
            return false;
        }
        geef(p, stacks);
        return true;
    }

    /** De servertik als tijdbron, anders de speltijd van het level. */
    public static long nu(ServerPlayer p) {
        var s = p.level().getServer();
        // Uses the server tick count when there is a server. Without one it falls back to the
        // level's game time, so values from the two sources should not be mixed.
        return s == null ? p.level().getGameTime() : s.getTickCount();
    }
}
