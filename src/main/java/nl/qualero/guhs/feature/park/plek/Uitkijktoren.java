package nl.qualero.guhs.feature.park.plek;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import nl.qualero.guhs.feature.knus.PleinSlot;
import nl.qualero.guhs.feature.wereld.Bezetting;
import nl.qualero.guhs.feature.wereld.Kopieen;

/**
 * De uitkijktoren van het knabbelpark. Het hoogst gelegen plekje dat groot genoeg is
 * wordt met een kans vervangen door de toren. Verder is elk uniek plekje maar één keer
 * aanwezig: een dubbele wordt vervangen door een plekje dat nog ontbreekt, of het vulsel.
 */
public final class Uitkijktoren {

    public static final String TOREN = "knabbelpark/uitkijktoren";
    public static final String VULSEL = "knabbelpark/plek_b_vulsel";
    public static final List<String> UNIEK = List.of(
            "knabbelpark/duivenvoer_oma", "knabbelpark/poppenkast", "knabbelpark/wensboom",
            "knabbelpark/mika_bankje", "knabbelpark/eendenvijver", "knabbelpark/picknickweide",
            "knabbelpark/muziektuin", "knabbelpark/japanse_tuin");
    /** Minimale breedte en diepte van een plekje om de toren te kunnen dragen. */
    public static final int TOREN_MAAT = 9;
    /** Kans op een toren, in vierden. */
    public static final int KANS = 3;

    private Uitkijktoren() {}

    public record Schikking(int vervangen, @Nullable BoundingBox toren, int hoogste) {}

    /**
     * Vervangt dubbele unieke plekjes door ontbrekende (of het vulsel) en zet de toren
     * met een kans op het hoogst gelegen plekje dat groot genoeg is.
     */
    public static Schikking schik(StructurePiecesBuilder builder, StructureTemplateManager mgr, RandomSource random) {
        // This works on a copy of the pieces, because the builder is only cleared after all swaps
        // are known.
        List<StructurePiece> stukken = new ArrayList<>(builder.build().pieces());
        int vervangen = 0;
        // eerst verzamelen welke unieke plekjes er zijn, dan de dubbelen vervangen door ontbrekende
        Set<String> aanwezig = new HashSet<>();
        for (StructurePiece piece : stukken) {
            Identifier id = PleinSlot.template(piece);
            if (id != null && UNIEK.contains(id.getPath()) && plekje(piece, mgr)) aanwezig.add(id.getPath());
        }
        Set<String> gezien = new HashSet<>();
        for (int i = 0; i < stukken.size(); i++) {
            Identifier id = PleinSlot.template(stukken.get(i));
            if (id == null || !UNIEK.contains(id.getPath()) || !plekje(stukken.get(i), mgr)) continue;
            if (!gezien.add(id.getPath())) {
                List<String> ruime = new ArrayList<>(UNIEK);
                // Names already present are excluded, so a swap never creates a new duplicate.
                ruime.removeAll(aanwezig);
                Util.shuffle(ruime, random);
                // The filler is added after the shuffle so it is always tried last; if even that
                // fails, the duplicate stays.
                ruime.add(VULSEL); // als laatste keuze het vulsel
                for (String naam : ruime) {
                    StructurePiece nieuw = wissel((PoolElementStructurePiece) stukken.get(i), naam, mgr);
                    // wissel returns the same instance when a swap fails, so an identity check
                    // tells success from failure.
                    if (nieuw != stukken.get(i)) {
                        stukken.set(i, nieuw);
                        vervangen++;
                        aanwezig.add(naam);
                        gezien.add(naam);
                        break;
                    }
                }
            }
        }

        BoundingBox toren = null;
        int hoogste = Integer.MIN_VALUE;
        int beste = -1;
        for (int i = 0; i < stukken.size(); i++) {
            StructurePiece piece = stukken.get(i);
            // The strict comparison keeps the earliest piece on equal height. If nothing
            // qualifies, hoogste stays at Integer.MIN_VALUE and is returned like that.
            if (plekje(piece, mgr) && past(piece, mgr) && piece.getBoundingBox().minY() > hoogste) {
                hoogste = piece.getBoundingBox().minY();
                beste = i;
            }
        }
        // With KANS 3, nextInt(4) below 3 gives a 3 in 4 chance. Random is only drawn when a
        // candidate exists.
        if (beste >= 0 && random.nextInt(4) < KANS) {
            StructurePiece nieuw = wissel((PoolElementStructurePiece) stukken.get(beste), TOREN, mgr);
            if (nieuw != stukken.get(beste)) {
                stukken.set(beste, nieuw);
                toren = nieuw.getBoundingBox();
            }
        }

        // The builder is only rebuilt when something changed, so its pieces are otherwise left as
        // they are.
        if (vervangen > 0 || toren != null) {
            builder.clear();
            stukken.forEach(builder::addPiece);
        }
        return new Schikking(vervangen, toren, hoogste);
    }

    /** Een vast (rigide) knabbelpark-stuk met een park_plek-ingang. */
    static boolean plekje(StructurePiece piece, StructureTemplateManager mgr) {
        if (piece instanceof PoolElementStructurePiece pool
                && pool.getElement().getProjection() == StructureTemplatePool.Projection.RIGID) {
            Identifier id = PleinSlot.template(piece);
            return id != null && id.getPath().startsWith("knabbelpark/")
                    && ingang(pool.getElement(), mgr, pool.getRotation()) != null;
        }
        return false;
    }

    static boolean past(StructurePiece piece, StructureTemplateManager mgr) {
        Identifier id = PleinSlot.template(piece);
        // A tower piece counts as fitting without loading its size; a piece without a template
        // never does.
        if (id == null || id.getPath().equals(TOREN)) return id != null;
        Vec3i formaat = mgr.getOrCreate(id).getSize();
        return formaat.getX() >= TOREN_MAAT && formaat.getZ() >= TOREN_MAAT;
    }

    /** De ingang van het stuk: de positie van zijn guhs:park_plek-blok, of null. */
    @Nullable
    static BlockPos ingang(StructurePoolElement element, StructureTemplateManager manager, Rotation rotation) {
        for (StructureTemplate.JigsawBlockInfo jigsaw
                : element.getShuffledJigsawBlocks(manager, BlockPos.ZERO, rotation, RandomSource.create(0L))) {
            if (jigsaw.name().toString().equals("guhs:park_plek")) return jigsaw.info().pos();
        }
        return null;
    }

    /** Wissel een plekje voor een ander in dezelfde rotatie, uitgelijnd op de ingang.
     *  Past het andere stuk er niet binnen, dan blijft het oude. */
    static StructurePiece wissel(PoolElementStructurePiece oud, String naam,
                                 StructureTemplateManager manager) {
        StructurePoolElement nieuw = StructurePoolElement.single("guhs:" + naam)
                .apply(StructureTemplatePool.Projection.RIGID);
        Rotation rotatie = oud.getRotation();
        BlockPos enOud = ingang(oud.getElement(), manager, rotatie);
        BlockPos enNieuw = ingang(nieuw, manager, rotatie);
        if (enOud == null || enNieuw == null) return oud;
        // The new piece is shifted so its park_plek block lands where the old one was: position
        // plus old entrance minus new entrance. For example, old at (100,64,200) with entrance
        // (4,0,0) and new entrance (2,0,0) gives (102,64,200).
        BlockPos positie = oud.getPosition().offset(enOud).subtract(enNieuw);
        BoundingBox box = nieuw.getBoundingBox(manager, positie, rotatie);
        BoundingBox was = oud.getBoundingBox();
        // Only X and Z are checked against the old box, so the new piece may be taller or lower
        // than the one it replaces.
        if (box.minX() < was.minX() || box.maxX() > was.maxX()
                || box.minZ() < was.minZ() || box.maxZ() > was.maxZ()) {
            return oud; // past niet binnen het oude stuk: het oude plekje blijft
        }
        PoolElementStructurePiece wisseling = new PoolElementStructurePiece(
                manager, nieuw, positie, oud.getGroundLevelDelta(), rotatie, box, LiquidSettings.IGNORE_WATERLOGGING);
        // Junctions are carried over so the connections of the old piece keep their place.
        oud.getJunctions().forEach(wisseling::addJunction);
        return wisseling;
    }

    /** Ligt deze positie in de uitkijktoren van een knabbelpark? */
    public static boolean opToren(ServerLevel level, BlockPos pos) {
        StructureStart start = Bezetting.start(level, "knabbelpark", pos);
        String stuk = start == null ? null : Kopieen.stukBij(start, pos);
        return stuk != null && stuk.equals(TOREN);
    }
}
