package nl.qualero.guhs.feature.einde2.spd1start;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaal;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.registry.ModItems;

/**
 * {@code sp_d1_start}: gedeelde hulpjes voor het begin van het {@code sponsguh_recept}-verhaal in
 * Bikinibodem — de lijn, plekken uit de stencil en presentatie.
 */
public final class E2SpD1Start {

    // ───────────────────────── ids ─────────────────────────

    public static final String P = "gui.guhs.einde2_sp_d1_start.";

    public static final String KAART = "einde2_sp_d1_start";

    public static final String KLEDINGBRON = "einde2_sp_d1_start";

    /** Stencil-id van Bikinibodem. */
    public static final String BB = "bikinibodem";

    public static final String T_BESTELD = "sp_d1_start_besteld";

    public static final String T_BESTE_TIJD = "sp_d1_start_beste_tijd";

    private E2SpD1Start() {}

    // ───────────────────────── de lijn ─────────────────────────

    static Verhaallijn lijn() { return SpVerhaal.RECEPT_LIJN; }

    static int stap(ServerPlayer p) { return lijn().stap(p); }

    /** Staat het recept-verhaal open en actief, en zit de speler op deze stap? */
    static boolean bij(ServerPlayer p, int stap) {
        // Open and active are checked before the step, so the step counts only while the recipe
        // story runs.
        return SpVerhaal.open(p) && SpVerhaal.actief(p, "sponsguh_recept") && stap(p) == stap;
    }

    static MutableComponent tekst(String key, Object... args) {
        return Component.translatable(P + key, args);
    }

    // ───────────────────────── het eiland ─────────────────────────

    static @Nullable ServerLevel guheinde(@Nullable MinecraftServer server) {
        // A null server gives null, so the result can be passed straight to plek or midden.
        return server == null ? null : server.getLevel(GuheindeFeature.GUHEINDE);
    }

    /** Een plek uit de Bikinibodem-stencil in wereldcoördinaten, of {@code null} zolang de stencil ontbreekt. */
    static @Nullable BlockPos plek(@Nullable ServerLevel g, String id) {
        // Until the stencil is known in this level, every lookup returns null, and callers must
        // skip their work.
        return g == null || !Plekken.bekend(g, BB) ? null : Plekken.wereld(g, BB, id);
    }

    static @Nullable Vec3 midden(@Nullable ServerLevel g, String id) {
        BlockPos b = plek(g, id);
        // This gives the block's centre in X and Z at its bottom face. Block (10, 64, -3) becomes
        // (10.5, 64, -2.5).
        return b == null ? null : Vec3.atBottomCenterOf(b);
    }

    /** Een markerzone van de stencil, naar de wereld geschoven. */
    static @Nullable AABB zone(@Nullable ServerLevel g, String id) {
        Plekken.Plek z = Plekken.plek(BB, id);
        BlockPos o = g == null || !Plekken.bekend(g, BB) ? null : Plekken.oorsprong(g, BB);
        if (z == null || o == null) return null;
        // A marker without an end is treated as a single block.
        BlockPos tot = z.tot() == null ? z.pos() : z.tot();
        // The upper bound is one past the last block so that block is inside the box. With origin
        // x 100 and a marker from 0 to 2, x runs from 100 to 103.
        return new AABB(
                Vec3.atLowerCornerOf(o.offset(z.pos())),
                Vec3.atLowerCornerOf(o.offset(tot)).add(1, 1, 1));
    }

    /** Staat de speler in Guheinde binnen (twee blokken rond) de doos van Bikinibodem? */
    static boolean inBikinibodem(ServerPlayer p) {
        if (!GuheindeFeature.isGuheinde(p.level()) || !Plekken.bekend(p.level(), BB)) return false;
        BoundingBox doos = Plekken.doos(p.level(), BB);
        // The box is grown by 2 blocks on every side, so standing just outside the walls still
        // counts.
        return doos != null && doos.inflatedBy(2).isInside(p.blockPosition());
    }

    /** Zet iemand op een plek in Bikinibodem; {@code false} als die plek onbekend is. */
    static boolean zetNaar(ServerPlayer p, String id, float yaw) {
        ServerLevel g = guheinde(p.level().getServer());
        Vec3 naar = midden(g, id);
        if (naar == null) return false;
        // The player is lifted 0.05 above the block so they do not start inside the floor. The
        // fall distance is reset after the move.
        p.teleportTo(g, naar.x, naar.y + 0.05, naar.z, Set.of(), yaw, 0, true);
        p.resetFallDistance();
        return true;
    }

    /** De krattenplekken, één per grilldeel, of leeg zolang er één ontbreekt. */
    static List<BlockPos> kratten(@Nullable ServerLevel g) {
        List<BlockPos> uit = new ArrayList<>();
        // There is one crate per GrillSpel.Deel, numbered from 1. A single missing marker returns
        // an empty list, so callers never get a partial set.
        for (int i = 1; i <= GrillSpel.Deel.values().length; i++) {
            BlockPos b = plek(g, "d1s_krat_" + i);
            if (b == null) return List.of();
            uit.add(b);
        }
        return uit;
    }

    // ───────────────────────── presentatie ─────────────────────────

    /** Een titel met optionele ondertitel midden in beeld; niet voor nepspelers. */
    static void titel(ServerPlayer p, Component titel, @Nullable Component onder, int blijf) {
        // Without a connection, or for a FakePlayer, there is no client to send to.
        if (p.connection == null || p instanceof FakePlayer) return;
        // The timing is in ticks: 5 to fade in, blijf to stay, and 10 to fade out.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(5, blijf, 10));
        // The subtitle goes before the title packet, which puts both on screen. A null subtitle is
        // sent as empty, which clears an earlier one.
        p.connection.send(new ClientboundSetSubtitleTextPacket(onder == null ? Component.empty() : onder));
        p.connection.send(new ClientboundSetTitleTextPacket(titel));
    }

    /** Deeltjes alleen voor deze speler, ook van ver zichtbaar. */
    static void ver(ServerPlayer p, ParticleOptions deeltje,
                    Vec3 plek, int aantal, double dx, double dy, double dz, double snelheid) {
        if (p.connection == null || p instanceof FakePlayer) return;
        // This sends only to this player. The two true flags force the particles to show at long
        // range.
        p.level().sendParticles(p, deeltje, true, true, plek.x, plek.y, plek.z, aantal, dx, dy, dz, snelheid);
    }

    /** Een grijze, cursieve vertelregel in de chat. */
    static void zie(ServerPlayer p, String key, Object... args) {
        p.sendSystemMessage(Component.literal("* ").append(tekst(key, args))
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    /** Geeft eenmalig het knabbelpetje. */
    static void geefPetje(ServerPlayer p) {
        // eenmalig guards the gift, so reaching step 3 again gives no second cap.
        if (lijn().eenmalig(p, "sp_d1_start_petje")) {
            Minigames.give(p, new ItemStack(ModItems.clothingItem(GuhClothes.SPONSGUH_KNABBELPETJE)));
            p.sendSystemMessage(tekst("beloning.petje").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }
}
