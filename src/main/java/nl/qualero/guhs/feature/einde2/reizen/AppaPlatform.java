/*
 * Checks, remembers and reports a player's own Appa landing platform per dimension. controleer
 * inspects the 5x5 floor and the air above it, and meld turns the result into chat messages. zet,
 * van, vergeet and alle keep one centre position per dimension in the player's saved quest data.
 * geplaatst and geschenkTick tie this to the finished story, and fluit uses the stored platform to
 * call Appa. The remaining helpers build the menu row id, the dimension key and the platform's
 * possessive name.
 */
package nl.qualero.guhs.feature.einde2.reizen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.einde2.appa.Appa;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Het eigen Appa-platform: een vloer van 5x5 met het Appa-platformblok op het midden en drie
 * blokken lucht erboven. Na het einde van het verhaal onthoudt de speler per dimensie één
 * platform; buiten de Guheinde komt Appa op de fluit alleen daarheen, en alleen van binnen
 * {@link #BEREIK} blokken.
 */
public final class AppaPlatform {

    /** Waar de platforms van een speler staan: per dimensie de positie van het midden. */
    static final String KEY = "guhs_einde2_reizen_platform";
    /** Of de speler zijn platformblok al gekregen heeft. */
    static final String GESCHENK = "guhs_einde2_reizen_platform_geschenk";
    /** Het id van een perron-rij in Appa's menu: dit voorvoegsel en dan de dimensie. */
    static final String RIJ = "#platform:";
    /** Halve breedte van de vloer: 2 geeft 5x5. */
    static final int HALF = 2;
    /** Zo veel blokken lucht boven elk vloerblok. */
    static final int HOOG = 3;
    /** Binnen zo veel blokken van het midden komt Appa op de fluit. */
    public static final double BEREIK = 20.0;

    private AppaPlatform() {}

    /**
     * Wat de controle van een platform vond.
     *
     * @param blok of het Appa-platformblok op het midden staat
     * @param vloer de vloerblokken die ontbreken (lucht, vloeistof, geen heel blok)
     * @param inDeWeg de blokken in de lucht boven de vloer
     */
    public record Controle(boolean blok, List<BlockPos> vloer, List<BlockPos> inDeWeg) {
        /** Een platform: het blok staat er, de vloer is heel en de lucht erboven vrij. */
        public boolean ok() {
            // All three conditions must hold, so a missing platform block alone is enough to fail.
            return blok && vloer.isEmpty() && inDeWeg.isEmpty();
        }
    }

    /** Controleert het platform met het midden op {@code m}. */
    public static Controle controleer(Level level, BlockPos m) {
        // Only the centre block's type is checked here; the other 24 floor blocks are judged
        // below.
        boolean blok = level.getBlockState(m).is(E2ReizenFeature.APPA_PLATFORM.get());
        List<BlockPos> vloer = new ArrayList<>();
        List<BlockPos> weg = new ArrayList<>();
        for (int dx = -HALF; dx <= HALF; dx++) {
            for (int dz = -HALF; dz <= HALF; dz++) {
                // Loops over 25 columns from -2 to 2 on x and z. Every column, the centre
                // included, also gets its three air blocks checked.
                BlockPos q = m.offset(dx, 0, dz);
                // The middle is the platform block itself, checked above.
                if (!(dx == 0 && dz == 0)) {
                    BlockState s = level.getBlockState(q);
                    // A floor block fails when it is air, holds any fluid or lacks a full
                    // collision box, so slabs and waterlogged blocks count as missing.
                    if (s.isAir() || !s.getFluidState().isEmpty() || !s.isCollisionShapeFullBlock(level, q)) {
                        vloer.add(q);
                    }
                }
                // Any block other than air from 1 to 3 above counts as in the way, even one
                // without collision.
                for (int dy = 1; dy <= HOOG; dy++) {
                    BlockPos boven = q.above(dy);
                    if (!level.getBlockState(boven).isAir()) weg.add(boven);
                }
            }
        }
        // Immutable copies, so a Controle cannot change after it is made.
        return new Controle(blok, List.copyOf(vloer), List.copyOf(weg));
    }

    /** Zegt wat er aan het platform mist, of dat het klopt. */
    public static void meld(ServerPlayer p, Level level, BlockPos m, Controle c) {
        // A missing platform block is reported on its own and ends the report. Otherwise the floor
        // and air messages can both be sent in one go.
        if (c.ok()) {
            zeg(p, Component.translatable("gui.guhs.einde2_reizen.platform.ok"), ChatFormatting.GREEN);
            return;
        }
        if (!c.blok()) {
            zeg(p, Component.translatable("gui.guhs.einde2_reizen.platform.geen_blok"), ChatFormatting.RED);
            return;
        }
        if (!c.vloer().isEmpty()) {
            zeg(p, Component.translatable("gui.guhs.einde2_reizen.platform.vloer", c.vloer().size(),
                    plekken(c.vloer(), m)), ChatFormatting.RED);
        }
        if (!c.inDeWeg().isEmpty()) {
            zeg(p, Component.translatable("gui.guhs.einde2_reizen.platform.in_de_weg", c.inDeWeg().size(),
                    plekken(c.inDeWeg(), m)), ChatFormatting.RED);
        }
    }

    /** De plekken ten opzichte van het midden, als "dx dy dz" gescheiden door komma's. */
    private static String plekken(List<BlockPos> lijst, BlockPos m) {
        StringBuilder b = new StringBuilder();
        for (BlockPos q : lijst) {
            if (!b.isEmpty()) b.append(", ");
            // Offsets are relative to the centre. Example: centre (10,64,-5) and a block at
            // (11,65,-7) give "1 1 -2".
            b.append(q.getX() - m.getX()).append(' ').append(q.getY() - m.getY()).append(' ').append(q.getZ() - m.getZ());
        }
        return b.toString();
    }

    private static void zeg(ServerPlayer p, Component tekst, ChatFormatting kleur) {
        p.sendSystemMessage(tekst.copy().withStyle(kleur));
    }

    // ---------------------------------------------------------------- wat de speler heeft

    private static CompoundTag platforms(ServerPlayer p) {
        CompoundTag saved = GuhQuests.saved(p);
        CompoundTag t = saved.getCompoundOrEmpty(KEY);
        // A fresh tag is put back so that writes into it are kept.
        saved.put(KEY, t);
        return t;
    }

    /** Onthoudt {@code m} als het platform van de speler in deze dimensie. */
    public static void zet(ServerPlayer p, ResourceKey<Level> dim, BlockPos m) {
        // Stored as a long under the dimension id, so each dimension holds at most one platform
        // and setting it again overwrites the old one.
        platforms(p).putLong(dim.identifier().toString(), m.asLong());
    }

    /** Het platform van de speler in die dimensie, of null. */
    @Nullable
    public static BlockPos van(ServerPlayer p, ResourceKey<Level> dim) {
        // Reads without putting the tag back, so a lookup never adds an empty entry to the saved
        // data.
        CompoundTag t = GuhQuests.saved(p).getCompoundOrEmpty(KEY);
        String k = dim.identifier().toString();
        // A dimension with no key gives null rather than position zero.
        return t.contains(k) ? BlockPos.of(t.getLongOr(k, 0L)) : null;
    }

    /** Vergeet het platform van de speler in die dimensie. */
    public static void vergeet(ServerPlayer p, ResourceKey<Level> dim) {
        platforms(p).remove(dim.identifier().toString());
    }

    /** Alle platforms van de speler, per dimensie. */
    public static Map<ResourceKey<Level>, BlockPos> alle(ServerPlayer p) {
        Map<ResourceKey<Level>, BlockPos> uit = new LinkedHashMap<>();
        CompoundTag t = GuhQuests.saved(p).getCompoundOrEmpty(KEY);
        // Keys that do not parse as an identifier are skipped, and the map keeps the tag's key
        // order.
        for (String k : t.keySet()) {
            Identifier id = Identifier.tryParse(k);
            if (id != null) uit.put(ResourceKey.create(Registries.DIMENSION, id), BlockPos.of(t.getLongOr(k, 0L)));
        }
        return uit;
    }

    /**
     * Het platformblok is neergezet. Pas na het einde van het verhaal wordt het het platform van
     * de speler in deze dimensie; daarna hoort hij wat er nog mist.
     */
    public static void geplaatst(ServerPlayer p, Level level, BlockPos m) {
        // Before the finale the placement is ignored. After it, the placement becomes the platform
        // and is checked at once, so the player hears what is missing.
        if (!E2Verhaal.finaleKlaar(p)) return;
        zet(p, level.dimension(), m);
        meld(p, level, m, controleer(level, m));
    }

    /** Na het einde van het verhaal krijgt de speler eenmaal een Appa-platformblok. */
    public static void geschenkTick(ServerPlayer p) {
        CompoundTag saved = GuhQuests.saved(p);
        // Returns early if the block was already given or the story is not finished. The flag is
        // set before the item is handed out, so it is given once.
        if (saved.getBooleanOr(GESCHENK, false) || !E2Verhaal.finaleKlaar(p)) return;
        saved.putBoolean(GESCHENK, true);
        Minigames.give(p, new ItemStack(E2ReizenFeature.APPA_PLATFORM_ITEM.get()));
        zeg(p, Component.translatable("gui.guhs.einde2_reizen.platform.geschenk"), ChatFormatting.AQUA);
    }

    // ---------------------------------------------------------------- de fluit

    /**
     * De haak van de fluit ({@link Appa#FLUIT}). In de Guheinde neemt hij niets over. Daarbuiten
     * komt Appa alleen naar een eigen, volledig platform binnen {@link #BEREIK} blokken: hij
     * verschijnt dan in de lucht boven het midden.
     */
    public static boolean fluit(ServerPlayer p) {
        ServerLevel level = p.level();
        // Returns false only in the Guheinde. Every other path sends a message or calls Appa and
        // returns true.
        if (level.dimension() == GuheindeFeature.GUHEINDE) return false;
        BlockPos m = van(p, level.dimension());
        if (m == null) {
            zeg(p, Component.translatable("gui.guhs.einde2_reizen.platform.geen"), ChatFormatting.LIGHT_PURPLE);
            return true;
        }
        // Distance runs from the player to the bottom centre of the centre block and is compared
        // squared: 20 blocks gives 400.
        if (p.distanceToSqr(Vec3.atBottomCenterOf(m)) > BEREIK * BEREIK) {
            zeg(p, Component.translatable("gui.guhs.einde2_reizen.platform.te_ver"), ChatFormatting.LIGHT_PURPLE);
            return true;
        }
        // The platform is checked again on every call, so blocks broken or placed since it was set
        // are caught here.
        Controle c = controleer(level, m);
        if (!c.ok()) {
            meld(p, level, m, c);
            return true;
        }
        // Appa appears seven blocks above the centre block, clear of the three air blocks.
        // Example: centre (10,64,-5) gives (10.5, 71, -4.5).
        Appa.roepNaar(p, new Vec3(m.getX() + 0.5, m.getY() + 1 + HOOG * 2, m.getZ() + 0.5));
        return true;
    }

    /** Waar Appa op het platform landt: midden op de vloer. */
    public static Appa.Landing landing(BlockPos m) {
        // Appa lands on top of the centre block, one above its y, and the call passes staanBij(m)
        // along.
        return new Appa.Landing(new Vec3(m.getX() + 0.5, m.getY() + 1, m.getZ() + 0.5), Float.NaN, staanBij(m), null, true);
    }

    /** Waar de passagier neerkomt: twee blokken ten noorden van het midden, op de vloer. */
    public static Vec3 staanBij(BlockPos m) {
        // North is minus z, so HALF = 2 gives the floor's northern edge row. Example: centre
        // (10,64,-5) gives (10.5, 65, -6.5).
        return new Vec3(m.getX() + 0.5, m.getY() + 1, m.getZ() + 0.5 - HALF);
    }

    // ---------------------------------------------------------------- de rij in Appa's menu

    /** Het id van de perron-rij voor een dimensie. */
    public static String rijId(ResourceKey<Level> dim) {
        // Example: the overworld gives "#platform:minecraft:overworld", which dimVan turns back
        // into its key.
        return RIJ + dim.identifier();
    }

    /** De vertaalsleutel van een dimensie-id ("guhs:guheinde" wordt "dimension.guhs.guheinde"). */
    public static String dimSleutel(String dim) {
        Identifier id = Identifier.tryParse(dim);
        // A string that does not parse as an identifier is appended as it is.
        return id == null ? "dimension." + dim : "dimension." + id.getNamespace() + "." + id.getPath();
    }

    /** De dimensie van een perron-rij, of null als het id geen perron-rij is. */
    @Nullable
    public static ResourceKey<Level> dimVan(String rij) {
        // Null, or any id without the prefix such as other menu rows, gives null.
        if (rij == null || !rij.startsWith(RIJ)) return null;
        Identifier id = Identifier.tryParse(rij.substring(RIJ.length()));
        return id == null ? null : ResourceKey.create(Registries.DIMENSION, id);
    }

    /** "Joosts Appa-platform": de naam van het platform, met de bezitsvorm van de spelernaam. */
    public static Component naam(String speler) {
        String v = vorm(speler);
        // Example: "Max" gives "a" and "Max'", "Anna" gives "as" and "Anna's", and "Joost" gives
        // "s" and "Joosts".
        String bezit = switch (v) {
            case "a" -> speler + "'";
            case "as" -> speler + "'s";
            default -> speler + "s";
        };
        return Component.translatable("gui.guhs.einde2_reizen.platform.naam", bezit);
    }

    /**
     * De bezitsvorm van een naam: {@code "s"} (Joosts), {@code "as"} (Anna's, Steve_'s) of
     * {@code "a"} (Max', Thomas'). Na een sisklank alleen een apostrof; na een klinker
     * (behalve een stomme e) of een teken dat geen letter is apostrof-s; anders een s.
     */
    public static String vorm(String naam) {
        // Only the last character counts, lower-cased. An empty or null name gets "as".
        if (naam == null || naam.isEmpty()) return "as";
        char c = Character.toLowerCase(naam.charAt(naam.length() - 1));
        if (c == 's' || c == 'x' || c == 'z') return "a";
        // Digits, underscores and other non-letters get apostrophe-s, so "Steve_" gives
        // "Steve_'s".
        if (!Character.isLetter(c)) return "as";
        // The vowel set leaves out e, so names ending in e fall through to a plain s.
        if ("aiouy".indexOf(c) >= 0) return "as";
        return "s";
    }
}
