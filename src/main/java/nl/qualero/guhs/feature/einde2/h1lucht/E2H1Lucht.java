/*
 * Defines the Guheinde sky-temple storyline as a ten-step `Verhaallijn` whose callbacks supply the
 * text key, required items, rewards and target for each step. The target and teleport helpers
 * resolve named points of the temple structure through `Plekken`. They return null or an empty
 * list for as long as the structure's position is not known. The remaining helpers send titles and
 * player-only particles and move players onto temple points.
 */
package nl.qualero.guhs.feature.einde2.h1lucht;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.gids.VerhaalStand;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Doel;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;

/** Verhaallijn van de zuidelijke luchttempel in Guheinde. */
public final class E2H1Lucht {
    private E2H1Lucht() {
    }

    /**
     * Structure name used for every `Plekken` lookup and for the fallback structure target.
     */
    public static final String STRUCTUUR = "zuidelijke_luchttempel";

    /**
     * Step numbers run from 0 to 9, one per step of the storyline.
     */
    public static final int STAPPEN = 10;
    public static final int KAASBOL = 0;
    public static final int VLUCHT = 1;
    public static final int HAL = 2;
    public static final int LUCHTBAL = 3;
    public static final int SCOOTER = 4;
    public static final int ZWEVEN = 5;
    public static final int MOMO = 6;
    public static final int STAL = 7;
    public static final int DEUR = 8;
    public static final int ZUKA = 9;

    /**
     * Story flag names read with `LIJN.vlag`; `T_APPELS` is a counter name read with
     * `LIJN.teller`.
     */
    public static final String V_VLUCHT = "vlucht";
    public static final String V_SCHIP = "schip";
    public static final String V_ZADEL = "zadel";
    public static final String T_APPELS = "appels";

    /**
     * Translation key prefixes for GUI texts (P) and quest dialogue (Q).
     */
    public static final String P = "gui.guhs.einde2_h1_lucht.";
    public static final String Q = "quest.guhs.einde2_h1_lucht.";
    public static final String KAART = "einde2_h1_lucht";
    public static final String REISKAART = "guhvatar";

    /**
     * The storyline is registered when this class is initialised, wiring the four static callbacks
     * below into it.
     */
    public static final Verhaallijn LIJN = Verhaallijn.maak("guhvatar_lucht", "guheinde").stappen(STAPPEN)
            .icoon("guhs:luchtscooter").doelregel(true)
            .sleutel(E2H1Lucht::sleutel)
            // Stap negen heeft een eigen tekst na de vlucht
            .extraSleutels("9_vlucht")
            .nodig(E2H1Lucht::nodig)
            .beloningen(E2H1Lucht::beloningen)
            .doel(E2H1Lucht::doel)
            .registreer();

    private static String sleutel(final ServerPlayer p, final int st) {
        // Step 9 switches to the extra key once the flight flag is set; all other steps use their
        // number. `doel` reuses this key, so the target text follows the same switch.
        return st == 9 && LIJN.vlag(p, V_VLUCHT) ? "9_vlucht" : String.valueOf(st);
    }

    private static List<VerhaalStand.Nodig> nodig(final ServerPlayer p, final int st) {
        // Only the stable step asks for something: three apples, with progress taken from the
        // apple counter.
        return st == STAL
                ? List.of(Verhaallijn.nodig("minecraft:apple", P + "nodig.appels",
                LIJN.teller(p, T_APPELS), 3))
                : List.of();
    }

    private static List<VerhaalStand.Beloning> beloningen(final ServerPlayer p) {
        // Scarf and scooter rewards show as earned only when the line is finished. The feather
        // also counts as earned once the `geleerd` flag is set.
        final boolean klaar = LIJN.klaar(p);
        final List<VerhaalStand.Beloning> uit = new ArrayList<>();
        uit.add(Verhaallijn.beloning(BuiltInRegistries.ITEM
                .getKey(ModItems.clothingItem(GuhClothes.GUHVATAR_LUCHTNOMADE)).toString(), klaar));
        uit.add(Verhaallijn.beloning("guhs:luchtscooter", klaar));
        uit.add(Verhaallijn.beloning("minecraft:feather", P + "beloning.luchtsturen",
                klaar || LIJN.vlag(p, "geleerd")));
        return uit;
    }

    @Nullable
    private static Doel doel(final ServerPlayer p, final int st) {
        // The first step points at the cheese ball, and gives no target when the level or its
        // position is unknown.
        if (st == KAASBOL) {
            final ServerLevel g = guheinde(p.level().getServer());
            final BlockPos bol = g == null ? null : Kaasbol.plek(g);
            return bol == null ? null : Doel.plek(GuheindeFeature.GUHEINDE, bol,
                    Component.translatable(P + "doel.kaasbol"));
        }
        // VLUCHT has no point of its own and falls to the default.
        final String plek = switch (st) {
            case HAL -> "roku_beeld";
            case LUCHTBAL -> "guhatso";
            case SCOOTER -> "scooter_start";
            case ZWEVEN -> "zweef_landing";
            case MOMO -> "monnikenverblijf";
            case STAL -> "zadel";
            case DEUR -> "werkplaatsdeur";
            case ZUKA -> LIJN.vlag(p, V_VLUCHT) ? "appa_kamp" : "steiger";
            default -> null;
        };
        final ServerLevel g = plek == null ? null : guheinde(p.level().getServer());
        final BlockPos waar = g == null ? null : plek(g, plek);
        // If the point resolved, the target is that exact spot. Otherwise, for example for VLUCHT
        // or before the temple is known, the target is the temple structure as a whole.
        return waar != null
                ? Doel.plek(GuheindeFeature.GUHEINDE, waar,
                Component.translatable(P + "doel.stap." + sleutel(p, st)))
                : Doel.structuur(GuheindeFeature.GUHEINDE, STRUCTUUR,
                Component.translatable(P + "doel.tempel"));
    }

    public static void koningguh(final ServerPlayer player, final GuhEntity koning) {
        GuhQuests.say(player, koning, Q + "koning.oog");
    }

    /* Plekken uit de structuur */

    /** Het Guheinde-level, of null zonder server. */
    @Nullable
    public static ServerLevel guheinde(@Nullable final MinecraftServer server) {
        return server == null ? null : server.getLevel(GuheindeFeature.GUHEINDE);
    }

    /** Wereldpositie van een plek in de tempel, of null zolang de tempel niet bekend is. */
    @Nullable
    public static BlockPos plek(final ServerLevel guheinde, final String id) {
        // Returns null until the temple's location is known in this level.
        return Plekken.bekend(guheinde, STRUCTUUR) ? Plekken.wereld(guheinde, STRUCTUUR, id) : null;
    }

    @Nullable
    public static Vec3 midden(final ServerLevel guheinde, final String id) {
        final BlockPos b = plek(guheinde, id);
        return b == null ? null : Vec3.atBottomCenterOf(b);
    }

    /** Doos van pos tot tot (of alleen het blok op pos), in wereldcoördinaten. */
    @Nullable
    public static AABB zone(final ServerLevel guheinde, final String id) {
        // Points are stored relative to the structure origin. The optional `tot` marks the far
        // corner, and 1 is added so that block is included: a point with no `tot` yields a 1×1×1
        // box.
        final Plekken.Plek z = Plekken.plek(STRUCTUUR, id);
        final BlockPos o = Plekken.bekend(guheinde, STRUCTUUR) ? Plekken.oorsprong(guheinde, STRUCTUUR) : null;
        if (z == null || o == null) return null;
        final BlockPos tot = z.tot() == null ? z.pos() : z.tot();
        return new AABB(Vec3.atLowerCornerOf(o.offset(z.pos())),
                Vec3.atLowerCornerOf(o.offset(tot)).add(1D, 1D, 1D));
    }

    /** Alle punten van de plek in wereldcoördinaten. */
    public static java.util.List<Vec3> pad(final ServerLevel guheinde, final String id) {
        final Plekken.Plek z = Plekken.plek(STRUCTUUR, id);
        final BlockPos o = Plekken.bekend(guheinde, STRUCTUUR) ? Plekken.oorsprong(guheinde, STRUCTUUR) : null;
        if (z == null || o == null) return java.util.List.of();
        final java.util.List<Vec3> uit = new ArrayList<>();
        // Each relative point becomes the bottom centre of its block in the world.
        for (final BlockPos b : z.punten()) uit.add(Vec3.atBottomCenterOf(o.offset(b)));
        return uit;
    }

    /** Of de speler binnen de tempeldoos staat, met twee blokken marge. */
    public static boolean inTempel(final ServerPlayer p) {
        return inTempel(p, p.blockPosition());
    }

    /** Of pos binnen de tempeldoos ligt, met twee blokken marge. */
    public static boolean inTempel(final ServerPlayer p, final BlockPos pos) {
        // False outside the Guheinde dimension or while the temple's location is unknown.
        if (!GuheindeFeature.isGuheinde(p.level()) || !Plekken.bekend(p.level(), STRUCTUUR)) return false;
        final BoundingBox doos = Plekken.doos(p.level(), STRUCTUUR);
        return doos != null && doos.inflatedBy(2).isInside(pos);
    }

    /* Titels en deeltjes */

    /** Titel met ondertitel: 4 ticks in, blijf ticks zichtbaar, 8 ticks uit. */
    public static void titel(final ServerPlayer p, final Component titel, @Nullable final Component onder,
                              final int blijf) {
        // A player without a connection gets nothing.
        if (p.connection == null) return;
        // The timing and the subtitle are sent before the title text, so they are already in place
        // when that text shows.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(4, blijf, 8));
        p.connection.send(new ClientboundSetSubtitleTextPacket(onder == null ? Component.empty() : onder));
        p.connection.send(new ClientboundSetTitleTextPacket(titel));
    }

    /** Deeltjes alleen voor deze speler, ook van ver zichtbaar. */
    public static void ver(final ServerPlayer p, final ParticleOptions deeltje,
                            final Vec3 plek, final int aantal, final double spreiding, final double snelheid) {
        // Fake players and players without a connection receive no particles.
        if (p.connection == null || p instanceof FakePlayer) return;
        // The same spread is used on all three axes, and the flags request long-range display for
        // this one player.
        p.level().sendParticles(p, deeltje, true, true, plek.x, plek.y, plek.z, aantal, spreiding, spreiding,
                spreiding, snelheid);
    }

    /** Zet de speler op de plek met de gegeven kijkrichting. */
    public static boolean zetNaar(final ServerPlayer p, final String id, final float yaw) {
        // Uses the point itself, with no offset.
        return zetNaar(p, id, 0, 0, 0, yaw);
    }

    public static boolean zetNaar(final ServerPlayer p, final String id, final int dx, final int dy, final int dz,
                               final float yaw) {
        // Returns false without moving the player when the level or the point cannot be resolved.
        final ServerLevel g = guheinde(p.level().getServer());
        final Vec3 naar = g == null ? null : midden(g, id);
        if (naar == null) return false;
        final Vec3 doel = naar.add(dx, dy, dz);
        // The extra 0.05 keeps the feet just above the block surface. An empty relative set makes
        // all coordinates absolute, and pitch is reset to level.
        p.teleportTo(g, doel.x, doel.y + 0.05D, doel.z, Set.of(), yaw, 0F, true);
        // Clears fall distance built up before the teleport, so the landing does not cause damage.
        p.resetFallDistance();
        return true;
    }
}
