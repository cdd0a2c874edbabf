/*
 * Carries out one decoration or path action that a player performs on a plot's base, then
 * re-stamps the affected tiles in the world. doe switches on the action code. Buying goes through
 * koop, which can call doe again with code 21 to place the item from stock. Moving and rotating go
 * through verplaats. Each change gathers tile coordinates, either from vak or from a path outcome,
 * and hands them to tegels. tegels either stamps them at once or only sets the base's
 * moetStempelen flag. stempelTegels clears tiles, re-stamps decorations, redraws paths in a padded
 * box and finally lets panes, bars, fences and walls reconnect through verbind.
 */
package nl.qualero.guhs.feature.erfenis;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.erfenis.koppeling.Dorpsbeloningen;
import nl.qualero.guhs.feature.erfenis.vorm.GebouwVormen;

/**
 * De plotversiering: decoraties en paden kopen, plaatsen, verplaatsen en weghalen - en de tegels waar dat
 * iets aan veranderde stempelen.
 */
public final class DecoActies {
    /**
     * Only static helpers; the class is never instantiated.
     */
    private DecoActies() {}

    @Nullable
    static Base.Fout doe(MinecraftServer server, ServerPlayer speler, Base basis, ErfenisPayloads.Actie actie) {
        switch (actie.x2()) {
            // deco weghalen en in de voorraad bergen
            case 1 -> {
                Base.Deco deco = basis.decoOp(actie.x(), actie.z());
                // A tile without a decoration gives the 'weg' error rather than failing further
                // on.
                if (deco == null) return new Base.Fout("erfenis.fout.weg");
                basis.bergDecoOp(deco);
                // The footprint comes from the deco's stored id and rotation, so the stamped area
                // is the one the deco occupied before it was put back into stock.
                int[] maat = Base.decoMaat(deco.id(), deco.rot());
                tegels(server, basis, vak(deco.x(), deco.z(), maat[0], maat[1]));
                Erfenis.melding(speler, "erfenis.ok.deco_weg", true, "erfenis.deco." + deco.id());
                return null;
            }

            // kopen; bit 1 = meteen plaatsen, bit 2 = met bon betalen
            case 2 -> {
                // Example: id 3 means place at once and pay with a coupon; id 1 means place at
                // once and pay normally; id 0 only buys.
                return koop(server, speler, basis, actie.tekst(), actie.x(), actie.z(), actie.rot(),
                        (actie.id() & 1) != 0, (actie.id() & 2) != 0);
            }

            // pad trekken: tekst is "soort:tegels"
            case 3 -> {
                String tekst = actie.tekst();
                int positie = tekst.indexOf(':');
                // This catches both a missing colon (index -1) and an empty sort (colon at index
                // 0); such requests are ignored without an error.
                if (positie <= 0) return null;
                String soort = tekst.substring(0, positie);
                Paden.Uitkomst uitkomst =
                        Paden.trek(basis, soort, Paden.decodeer(tekst.substring(positie + 1)));
                // Tiles are stamped whatever the outcome; tegels returns at once when the changed
                // list is empty.
                tegels(server, basis, uitkomst.veranderd());
                if (uitkomst.gezet() > 0) {
                    geluid(speler, DecoWinkel.isPad(soort) ? SoundEvents.ROOTED_DIRT_PLACE
                            : SoundEvents.BAMBOO_WOOD_PLACE);
                    // Alleen melden als er betaald of uit de voorraad genomen is.
                    if (uitkomst.betaald() > 0 || uitkomst.uitVoorraad() > 0) {
                        Erfenis.melding(speler,
                                uitkomst.uitVoorraad() > 0 ? "erfenis.decowinkel.ok.getrokken_voorraad"
                                        : "erfenis.decowinkel.ok.getrokken", true,
                                Integer.toString(uitkomst.gezet()),
                                DecoWinkel.stuk(soort).naamKey(),
                                Integer.toString(uitkomst.betaald()),
                                Integer.toString(uitkomst.uitVoorraad()));
                    }
                }
                // When money runs out partway, the error reports how many tiles were already set.
                if (uitkomst.geldOp()) {
                    return new Base.Fout("erfenis.decowinkel.fout.geld_op",
                            Integer.toString(uitkomst.gezet()));
                }
                // Nothing was set but tiles were skipped, so the chosen spot itself was
                // unsuitable.
                if (uitkomst.gezet() == 0 && uitkomst.overgeslagen() > 0) {
                    return new Base.Fout("erfenis.decowinkel.fout.hier_niet");
                }
                return null;
            }

            // pad gummen
            case 4 -> {
                Paden.Uitkomst uitkomst =
                        Paden.gum(basis, Paden.decodeer(actie.tekst()));
                tegels(server, basis, uitkomst.veranderd());
                // For erasing, gezet is the count reported in the 'gegumd' message.
                if (uitkomst.gezet() > 0) {
                    geluid(speler, SoundEvents.ROOTED_DIRT_BREAK);
                    Erfenis.melding(speler, "erfenis.decowinkel.ok.gegumd", true,
                            Integer.toString(uitkomst.gezet()));
                }
                return null;
            }

            // deco verplaatsen
            case 5 -> {
                Base.Deco deco = basis.decoOp(actie.x(), actie.z());
                if (deco == null) return new Base.Fout("erfenis.fout.weg");
                // For a move, id and z2 carry the target x and z.
                return verplaats(server, speler, basis, deco, actie.id(), actie.z2(), actie.rot());
            }

            // deco een kwartslag draaien
            case 6 -> {
                Base.Deco deco = basis.decoOp(actie.x(), actie.z());
                if (deco == null) return new Base.Fout("erfenis.fout.weg");
                // Position stays the same and the rotation goes up by one; verplaats masks it with
                // 3, so rotation 3 becomes 4 and then 0.
                return verplaats(server, speler, basis, deco, deco.x(), deco.z(), deco.rot() + 1);
            }

            // deco uit de voorraad plaatsen
            default -> {
                // Placing from stock; a null result means placement succeeded, and only then are
                // the footprint tiles stamped and the chime played.
                Base.Fout fout = basis.plaatsDeco(actie.tekst(), actie.x(), actie.z(), actie.rot());
                if (fout == null) {
                    int[] maat = Base.decoMaat(actie.tekst(), actie.rot());
                    tegels(server, basis, vak(actie.x(), actie.z(), maat[0], maat[1]));
                    geluid(speler, SoundEvents.AMETHYST_BLOCK_CHIME);
                }
                return fout;
            }
        }
    }

    /**
     * Koopt een decoratie en zet hem desgewenst neer. Ligt het type al in de voorraad, dan wordt
     * 'koop en zet neer' gewoon 'zet neer'.
     */
    @Nullable
    static Base.Fout koop(MinecraftServer server, ServerPlayer speler, Base basis, String id, int x, int z,
            int rot, boolean plaats, boolean bon) {
        // If the type is already in stock, no purchase happens and the request becomes a stock
        // placement (code 21, the default branch of doe).
        if (plaats && basis.decoOpslag.getOrDefault(id, 0) > 0) {
            return doe(server, speler, basis, new ErfenisPayloads.Actie(21, 0,
                    x, z, 0, 0, rot, id));
        }
        if (plaats) {
            // The spot is checked before paying, so a placement that would fail costs nothing.
            Base.Fout plekFout = basis.decoPlekFout(id, x, z, rot, null);
            if (plekFout != null) {
                return plekFout;
            }
        }
        Base.Fout fout = koop(server, basis, id, bon);
        if (fout != null) {
            return fout;
        }
        // The purchase succeeded at this point; the sound plays whether or not the item is placed
        // next.
        geluid(speler, SoundEvents.EXPERIENCE_ORB_PICKUP);
        if (!plaats) {
            Erfenis.melding(speler, "erfenis.decowinkel.ok.gekocht", true,
                    "erfenis.deco." + id);
            return null;
        }
        // Placement reuses the stock branch of doe, so its errors and tile stamping apply here
        // too.
        return doe(server, speler, basis, new ErfenisPayloads.Actie(21, 0,
                x, z, 0, 0, rot, id));
    }

    /**
     * Koopt de decoratie {@code id}, met of zonder bon.
     */
    @Nullable
    public static Base.Fout koop(MinecraftServer server, Base basis, String id, boolean bon) {
        // A base without an owner counts as having zero coupons.
        int bonnen = basis.eigenaar == null ? 0
                : Dorpsbeloningen.decobonnen(server, basis.eigenaar);
        Base.Fout fout = DecoWinkel.kanKopen(basis, id, bon, bonnen);
        if (fout != null) {
            return fout;
        }
        // The coupon is taken only after kanKopen has passed, and a failed take gives the
        // 'geen_bon' error before anything is bought.
        if (bon && !Dorpsbeloningen.neemDecobon(server, basis.eigenaar)) {
            return new Base.Fout("erfenis.decowinkel.fout.geen_bon");
        }
        // Buys a single item.
        return DecoWinkel.koop(basis, id, bon, 1);
    }

    /** Verplaatst een neergezette decoratie: plek checken, dan oude en nieuwe tegels stempelen. */
    @Nullable
    private static Base.Fout verplaats(MinecraftServer server, ServerPlayer speler, Base basis,
            Base.Deco deco, int x, int z, int rot) {
        // The old footprint is taken before the move, and deco.x() and deco.z() below serve as the
        // old corner.
        int[] oud = Base.decoMaat(deco.id(), deco.rot());
        // The mask keeps the rotation in 0 to 3 for both the move and the new footprint.
        Base.Fout fout = basis.verplaatsDeco(deco, x, z, rot & 3);
        if (fout != null) {
            return fout;
        }
        int[] maat = Base.decoMaat(deco.id(), rot & 3);
        // Both the old and the new area are stamped, so vacated tiles are cleared and new ones
        // filled; overlapping tiles are removed by Paden.uniek later.
        List<int[]> l = vak(deco.x(), deco.z(), oud[0], oud[1]);
        l.addAll(vak(x, z, maat[0], maat[1]));
        tegels(server, basis, l);
        geluid(speler, SoundEvents.WOOD_PLACE);
        return null;
    }

    // --- Het stempelen van gewijzigde tegels ---

    static void tegels(MinecraftServer server, Base basis, List<int[]> tegels) {
        ServerLevel level = Erfenis.level(server);
        if (level == null || tegels.isEmpty()) return;
        // If stamping is already pending or the plot is not visited, only the flag is set, and the
        // deferred stamp covers these tiles.
        if (basis.moetStempelen || !Erfenis.bezocht(server, basis)) {
            basis.moetStempelen = true;
            return;
        }
        stempelTegels(level, Plot.oorsprong(basis.cx, basis.cz), basis, tegels);
    }

    /**
     * Stempelt een verzameling plottegels opnieuw - en werkt de paden eromheen mee bij.
     */
    public static void stempelTegels(ServerLevel level, BlockPos oorsprong, Base basis,
            List<int[]> tegels) {
        // The bounds start inverted so the first on-plot tile sets them; if no tile is on the
        // plot, x0 stays MAX_VALUE and the method stops below.
        int x0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        List<Base.Deco> gedaan = new ArrayList<>();
        for (int[] tegel : Paden.uniek(tegels)) {
            int x = tegel[0], z = tegel[1];
            if (!Plot.opPlot(x, z)) continue; // tegels buiten het plot overslaan
            x0 = Math.min(x0, x); z0 = Math.min(z0, z);
            x1 = Math.max(x1, x); z1 = Math.max(z1, z);
            // Building tiles still widen the bounds, so paths and connections around them are
            // refreshed, but their blocks are left alone.
            if (basis.op(x, z) != null) continue; // gebouwtegel: niet aanraken
            Base.Deco deco = basis.decoOp(x, z);
            if (deco != null) {
                // Tiles of the same deco are collected once, so a multi-tile deco is stamped a
                // single time after the clearing loop.
                if (!gedaan.contains(deco)) gedaan.add(deco); // elke deco hieronder één keer stempelen
                continue;
            }
            // Geen gebouw, deco of pad: tegel leegmaken.
            if (Paden.padOp(basis, x, z) == null) GebouwVormen.wis(level, oorsprong.offset(x, 0, z), 1, 1);
        }
        if (x0 == Integer.MAX_VALUE) return;
        for (Base.Deco deco : gedaan) {
            GebouwVormen.stempelDeco(level, deco.id(), oorsprong.offset(deco.x(), 0, deco.z()), deco.rot());
        }
        // The path box runs from one tile before to one tile past the bounds, clamped to 0 to 104.
        // Example: x0=10 and x1=12 give start 9 and width 14-9=5, so columns 9 to 13.
        Stempel.paden(level, oorsprong, basis,
                Math.max(0, x0 - 1), Math.max(0, z0 - 1),
                Math.min(104, x1 + 2) - Math.max(0, x0 - 1), Math.min(104, z1 + 2) - Math.max(0, z0 - 1));
        // Not clamped; it covers x0-1 through x1+1 inclusive.
        verbind(level, oorsprong, x0 - 1, z0 - 1, x1 + 1, z1 + 1);
    }

    /**
     * Werkt de paden en de verbindende blokken bij rond een vak dat net veranderd is.
     */
    static void rand(MinecraftServer server, Base basis, int x, int z, int w, int h) {
        ServerLevel level = Erfenis.level(server);
        // Nothing is done while a full stamp is pending or the plot is not visited.
        if (level == null || basis.moetStempelen || !Erfenis.bezocht(server, basis)) return;
        BlockPos oorsprong = Plot.oorsprong(basis.cx, basis.cz);
        // Example: x=5 and w=3 give bx0=4 and width min(104,9)-4=5, so columns 4 to 8, one tile
        // beyond each side of the area.
        int bx0 = Math.max(0, x - 1), bz0 = Math.max(0, z - 1);
        Stempel.paden(level, oorsprong, basis, bx0, bz0,
                Math.min(104, x + w + 1) - bx0, Math.min(104, z + h + 1) - bz0);
        verbind(level, oorsprong, x - 1, z - 1, x + w, z + h);
    }

    /**
     * Koppelt ramen, tralies, hekken en muren in het vak aan hun buren; hun vorm hangt af van wie ernaast
     * staat.
     */
    static void verbind(ServerLevel level, BlockPos oorsprong, int x0, int z0, int x1, int z1) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // Only the two block layers directly above the origin height are examined.
                for (int y = 1; y <= 2; y++) {
                    BlockPos positie = oorsprong.offset(x, y, z);
                    BlockState staat = level.getBlockState(positie);
                    if (staat.getBlock() instanceof CrossCollisionBlock
                            || staat.getBlock() instanceof WallBlock) {
                        BlockState nieuw =
                                Block.updateFromNeighbourShapes(
                                        staat, level, positie);
                        // States are compared by reference; only a changed shape is written back.
                        if (nieuw != staat) {
                            // Flag 18 is Block.UPDATE_CLIENTS plus UPDATE_KNOWN_SHAPE: clients are
                            // told, and no further neighbour shape updates are triggered.
                            level.setBlock(positie, nieuw, 18);
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists the w*h tiles of the rectangle with corner (x, z); a width or height of zero or less
     * gives an empty list. Example: vak(3,4,2,1) gives (3,4) and (4,4).
     */
    static List<int[]> vak(int x, int z, int w, int h) {
        List<int[]> l = new ArrayList<>();
        for (int dx = 0; dx < w; dx++) {
            for (int dz = 0; dz < h; dz++) {
                l.add(new int[]{x + dx, z + dz});
            }
        }
        return l;
    }

    private static void geluid(ServerPlayer speler, SoundEvent geluid) {
        // With a null player the sound goes to every nearby player, the acting player included, at
        // volume 0.6 and pitch 1.1.
        speler.level().playSound(null, speler.blockPosition(), geluid, SoundSource.PLAYERS, 0.6F, 1.1F);
    }
}
