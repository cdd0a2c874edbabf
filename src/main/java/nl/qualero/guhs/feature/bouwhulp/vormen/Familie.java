/*
 * Groups a block with its stair, slab and wall variants, found by registry name, and swaps placed
 * blocks between such groups by shape role. van caches one family per block, built by zoek: it
 * strips a variant suffix, looks up the full block, then tries name stems for each variant. inVorm
 * combines rol on the old block with lid on the new block's family. kleurSoort reads the kind from
 * a vanilla dyed block, and gekleurd builds a block from a kind and a colour.
 */
package nl.qualero.guhs.feature.bouwhulp.vormen;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * vol is never null; trap, plaat and muur are null when no block of the matching class was found.
 */
public record Familie(Block vol, @Nullable Block trap, @Nullable Block plaat, @Nullable Block muur) {

    public enum Rol { VOL, TRAP, PLAAT, MUUR, ANDERS }

    /**
     * Entries are never removed, so each block's family is computed on first request and then
     * reused.
     */
    private static final Map<Block, Familie> CACHE = new ConcurrentHashMap<>();

    public static Familie van(Block b) {
        return CACHE.computeIfAbsent(b, Familie::zoek);
    }

    /** Welke rol speelt dit blok binnen de vormlaag (anders niet aankomen). */
    public static Rol rol(Block b) {
        // Class checks run before the solid-render test, so every stair, slab and wall gets its
        // shape role, and any other non-solid-render block falls to ANDERS.
        if (b instanceof StairBlock) {
            return Rol.TRAP;
        }
        if (b instanceof SlabBlock) {
            return Rol.PLAAT;
        }
        if (b instanceof WallBlock) {
            return Rol.MUUR;
        }
        BlockState s = b.defaultBlockState();
        return s.isSolidRender() ? Rol.VOL : Rol.ANDERS;
    }

    /** Het blok voor een rol; ontbreekt de soortgenoot, dan het volle blok. */
    public Block lid(Rol rol) {
        Block b = switch (rol) {
            case TRAP -> trap;
            case PLAAT -> plaat;
            case MUUR -> muur;
            default -> vol;
        };
        // A missing variant falls back to the full block, so a family without a wall returns vol
        // for MUUR.
        return b != null ? b : vol;
    }

    /**
     * De nieuwe toestand op een oude plek: het lid van de nieuwe familie met
     * dezelfde rol, met de eigenschappen van het oude blok meegenomen.
     */
    @Nullable
    public static BlockState inVorm(BlockState oud, Block nieuw) {
        Rol rol = rol(oud.getBlock());
        if (rol == Rol.ANDERS) {
            return null;
        }
        Block doel = van(nieuw).lid(rol);
        // A null result means leave the block as it is: ANDERS blocks, and blocks already in the
        // right shape.
        if (doel == oud.getBlock()) {
            return null;
        }
        // Only properties both blocks share are copied, so a stair's facing carries over to
        // another stair.
        return doel.withPropertiesOf(oud);
    }

    private static Familie zoek(Block b) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(b);
        String ns = id.getNamespace();
        String p = id.getPath();
        String basis = p;
        // Only the first matching suffix is removed: "stone_brick_stairs" gives basis
        // "stone_brick".
        for (String eind : new String[]{"_stairs", "_slab", "_wall", "_trap", "_plaat", "_muur"}) {
            if (p.endsWith(eind)) {
                basis = p.substring(0, p.length() - eind.length());
                break;
            }
        }

        // For "stone_brick", the candidates are tried in order, and "stone_bricks" is the first
        // one that exists. A block that is not a shape is its own full block.
        Block vol = b instanceof StairBlock || b instanceof SlabBlock || b instanceof WallBlock
                ? eerste(ns, basis, basis + "s", basis + "_planks", basis + "_block", basis + "_bricks")
                : b;
        if (vol == null) {
            vol = b;
        }

        /*
         * De stam van het volle blok ("stone_brick" voor "stone_bricks") geeft
         * de juiste trap- en plaatnamen; de basis staat er als laatste in de rij.
         */
        String volPad = BuiltInRegistries.BLOCK.getKey(vol).getPath();
        // For "oak_planks" the stems are oak_planks, oak, null, oak_plank, oak. The nulls from
        // strip are skipped below.
        String[] stammen = {volPad, strip(volPad, "_planks"), strip(volPad, "_block"),
                strip(volPad, "s"), basis};

        Block trap = null;
        Block plaat = null;
        Block muur = null;
        for (String st : stammen) {
            if (st == null) {
                continue;
            }
            // Each variant keeps its first hit, so earlier stems win over later ones.
            trap = trap != null ? trap : eerste(ns, st + "_stairs", st + "_trap");
            plaat = plaat != null ? plaat : eerste(ns, st + "_slab", st + "_plaat");
            muur = muur != null ? muur : eerste(ns, st + "_wall", st + "_muur");
        }

        // A name match of the wrong class is dropped.
        return new Familie(vol,
                trap instanceof StairBlock ? trap : null,
                plaat instanceof SlabBlock ? plaat : null,
                muur instanceof WallBlock ? muur : null);
    }

    @Nullable
    private static String strip(String p, String eind) {
        return p.endsWith(eind) ? p.substring(0, p.length() - eind.length()) : null;
    }

    @Nullable
    private static Block eerste(String ns, String... paden) {
        for (String p : paden) {
            // The block's own namespace is tried before minecraft. Ids that tryParse rejects are
            // skipped.
            for (String n : new String[]{ns, "minecraft"}) {
                Identifier i = Identifier.tryParse(n + ":" + p);
                if (i == null) {
                    continue;
                }
                Optional<Block> b = BuiltInRegistries.BLOCK.getOptional(i);
                if (b.isPresent() && b.get() != Blocks.AIR) {
                    return b.get();
                }
            }
        }
        return null;
    }

    /** Blok op id; AIR en onbekende ids komen als null terug. */
    @Nullable
    public static Block blok(String id) {
        return Mix.blok(id);
    }

    /** De kleur-soortpaden ("wool", "stained_glass", …) die een gekleurd blok kan hebben. */
    public static final String[] KLEURSOORTEN = {"wool", "concrete", "terracotta",
            "stained_glass", "stained_glass_pane", "carpet", "concrete_powder",
            "glazed_terracotta"};

    /**
     * Returns the kind for a dyed vanilla block, so "red_concrete_powder" gives "concrete_powder"
     * by exact match. Other namespaces and unmatched paths give null.
     */
    @Nullable
    public static String kleurSoort(Block b) {
        /* Ongekleurd glas en terracotta horen bij dezelfde kleurenreeks. */
        if (b == Blocks.TERRACOTTA) {
            return "terracotta";
        }
        if (b == Blocks.GLASS) {
            return "stained_glass";
        }
        if (b == Blocks.GLASS_PANE) {
            return "stained_glass_pane";
        }
        String p = BuiltInRegistries.BLOCK.getKey(b).getPath();
        if (!BuiltInRegistries.BLOCK.getKey(b).getNamespace().equals("minecraft")) {
            return null;
        }
        for (DyeColor c : DyeColor.values()) {
            String voor = c.getSerializedName() + "_";
            if (p.startsWith(voor)) {
                String rest = p.substring(voor.length());
                for (String s : KLEURSOORTEN) {
                    if (s.equals(rest)) {
                        return s;
                    }
                }
            }
        }
        return null;
    }

    /** Het blok met deze kleur en dit soort ("wool", "stained_glass", …). */
    public static Block gekleurd(String soort, DyeColor kleur) {
        // An unregistered combination of kind and colour gives white wool.
        Block b = eerste("minecraft", kleur.getSerializedName() + "_" + soort);
        return b != null ? b : Blocks.WHITE_WOOL;
    }
}
