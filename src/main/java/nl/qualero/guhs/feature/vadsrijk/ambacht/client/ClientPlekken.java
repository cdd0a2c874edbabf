/*
 * Holds this client's copy of the harvest spots and buff values that the server sends, and answers
 * two lookups against it. zet parses an NBT compound into an unmodifiable list of Plek records and
 * replaces the shared static fields wholesale; wis empties the list and the buff text. opBlok
 * matches spots marked echt by exact block, while bekeken casts a five-block ray from the player's
 * eye against every other non-empty spot's click box and returns the nearest hit. The list is
 * swapped as a whole and never changed in place, so a reader walking it sees one complete list.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.ambacht.Ambacht;
import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtXp;
import nl.qualero.guhs.feature.vadsrijk.ambacht.NodeSoort;

/** De plekken die de server stuurde — wat déze speler ervan ziet. */
public final class ClientPlekken {

    /**
     * One spot as received. The leeg and echt flags decide which lookup can return it: echt spots
     * are found by block position only, the rest only by looking at their box, and bloemen holds
     * positions decoded from packed longs.
     */
    public record Plek(String id, BlockPos pos, NodeSoort soort, int tier, boolean leeg, boolean zeldzaam,
                       boolean lvOk, boolean eigen, int raten, List<BlockPos> bloemen, String honing, int nodig,
                       boolean echt, boolean eigenLv) {
        public Ambacht ambacht() { return soort.ambacht; }

        public boolean duik() { return soort == NodeSoort.DUIK; }

        /** De klikdoos in wereldcoördinaten; voor een vis-spot zweeft hij boven het water. */
        public AABB doos() {
            // The fishing box is 1.4 blocks wide, 0.2 past each side, and spans y+0.5 to y+1.3, so
            // it floats above the block; every other kind gets a 0.8-wide, one-block-high box
            // inset 0.1 on each side.
            if (soort == NodeSoort.VIS)
                return new AABB(pos.getX() - 0.2, pos.getY() + 0.5, pos.getZ() - 0.2,
                        pos.getX() + 1.2, pos.getY() + 1.3, pos.getZ() + 1.2);
            return new AABB(pos.getX() + 0.1, pos.getY(), pos.getZ() + 0.1,
                    pos.getX() + 0.9, pos.getY() + 1.0, pos.getZ() + 0.9);
        }
    }

    /**
     * Starts empty, so both lookups return null until the first zet.
     */
    static volatile List<Plek> PLEKKEN = List.of();
    static volatile String buff = "";
    /**
     * Missing values decode as 0; ontvangen is the local wall-clock time of the last zet, and wis
     * leaves all four untouched.
     */
    static volatile long buffOver, gezellig, uitgerust, ontvangen;

    private ClientPlekken() {}

    /** Vervangt alle plekken en de buff-gegevens door wat de server stuurde. */
    static void zet(CompoundTag d) {
        List<Plek> l = new ArrayList<>();
        ListTag t = d.getListOrEmpty("spots");
        for (int i = 0; i < t.size(); i++) {
            CompoundTag e = t.getCompoundOrEmpty(i);
            // A missing "s" reads as "erts"; van may return null, and the null case further down
            // falls back to ERTS.
            NodeSoort a = NodeSoort.van(e.getStringOr("s", "erts"));
            List<BlockPos> bl = new ArrayList<>();
            ListTag b = e.getListOrEmpty("bloemen");
            // Only LongTag entries are decoded; any other tag type in the list is skipped.
            for (Tag x : b)
                if (x instanceof LongTag lt) bl.add(BlockPos.of(lt.longValue()));
            // het benodigde level stuurt de server mee; anders volgt het uit de tier
            int tier = e.getIntOr("tier", 1);
            // A missing id gives an empty string and a missing pos gives BlockPos.of(0); lvOk
            // defaults to true, every other flag to false.
            l.add(new Plek(e.getStringOr("id", ""), BlockPos.of(e.getLongOr("pos", 0L)),
                    a == null ? NodeSoort.ERTS : a, tier, e.getBooleanOr("leeg", false),
                    e.getBooleanOr("zeldzaam", false), e.getBooleanOr("lvOk", true),
                    e.getBooleanOr("eigen", false), e.getIntOr("raten", 0), bl, e.getStringOr("honing", ""),
                    e.getIntOr("nodig", AmbachtXp.tierLevel(tier)), e.getBooleanOr("echt", false),
                    e.getBooleanOr("eigenLv", false)));
        }
        // Copied into an unmodifiable list before publishing, so readers never see a half-built
        // list.
        PLEKKEN = List.copyOf(l);
        buff = d.getStringOr("buff", "");
        buffOver = d.getLongOr("buffOver", 0L);
        gezellig = d.getLongOr("gezellig", 0L);
        uitgerust = d.getLongOr("uitgerust", 0L);
        ontvangen = System.currentTimeMillis();
    }

    /** Loskoppelen: geen plekken meer, geen buff meer. */
    static void wis() {
        PLEKKEN = List.of();
        buff = "";
    }

    /** De echte plek op dit blok, als die er is. */
    @Nullable
    static Plek opBlok(BlockPos pos) {
        // If two echt spots share a block, the first in server order wins.
        for (Plek p : PLEKKEN)
            if (p.echt() && p.pos().equals(pos)) return p;
        return null;
    }

    /** De dichtstbijzijnde niet-lege, niet-echte plek in de kijklijn (tot 5 blokken). */
    @Nullable
    static Plek bekeken(float pt) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return null;
        Vec3 oog = mc.player.getEyePosition(pt);
        // The ray ends five blocks along the view vector, which caps the reach.
        Vec3 eind = oog.add(mc.player.getViewVector(pt).scale(5.0));
        Plek beste = null;
        double bd = Double.MAX_VALUE;
        for (Plek p : PLEKKEN) {
            // Empty spots cannot be picked, and echt spots belong to opBlok instead.
            if (p.leeg() || p.echt()) continue;
            Optional<Vec3> hit = p.doos().clip(oog, eind);
            if (hit.isPresent()) {
                // Squared distances are enough for comparing; on a tie the earlier spot stays,
                // because the check is a strict less-than.
                double d = hit.get().distanceToSqr(oog);
                if (d < bd) {
                    bd = d;
                    beste = p;
                }
            }
        }
        return beste;
    }
}
