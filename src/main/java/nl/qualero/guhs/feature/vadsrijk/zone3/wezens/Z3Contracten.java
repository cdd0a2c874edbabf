package nl.qualero.guhs.feature.vadsrijk.zone3.wezens;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.mob.Z3Wezen;

/**
 * Contracten van zone 3: unieke versterkte wezens die bij hun hol verschijnen
 * voor een speler en diens partij.
 */
public final class Z3Contracten {

    /**
     * One contract: the creature type, its level and the two affixes it gets. The type is a
     * supplier that is only resolved in maak, when the creature is actually made.
     */
    public record Doelwit(String id,
            Supplier<? extends EntityType<? extends Z3Wezen>> type, int level,
            Affix a, Affix b) {}

    /** Alle contracten op id, in vaste volgorde. */
    public static final Map<String, Doelwit> DOELWITTEN = new LinkedHashMap<>();

    private static void register(String id,
            Supplier<? extends EntityType<? extends Z3Wezen>> type, int level,
            Affix a, Affix b) {
        // A repeated id replaces the earlier contract but keeps its first place in the
        // LinkedHashMap order.
        DOELWITTEN.put(id, new Doelwit(id, type, level, a, b));
    }

    public static final List<String> IDS;

    static {
        // The registration order here sets the order of DOELWITTEN and IDS. Two contracts may
        // share one creature type. Equal affixes a and b collapse to a single affix in maak.
        register("ouwe_rotkeiler", Z3WezensRegistry.ROTZWIJN, 48, Affix.SNEL, Affix.GLOEIEND);
        register("moeder_wesp", Z3WezensRegistry.GRAUWE_WESP, 46, Affix.SCHILDEND, Affix.SNEL);
        register("de_harsreus", Z3WezensRegistry.HARSGOLEM, 47, Affix.SCHILDEND, Affix.GLOEIEND);
        register("kapitein_kaaskop", Z3WezensRegistry.KAASSCHUTTER, 46, Affix.SNEL, Affix.SCHILDEND);
        register("grootvader_rups", Z3WezensRegistry.GRAUWE_RUPS, 45, Affix.SCHILDEND, Affix.GLOEIEND);
        register("de_stille_ziener", Z3WezensRegistry.DOVE_ZIENER, 50, Affix.GLOEIEND, Affix.SCHILDEND);
        register("slangenkoningin_sapsie", Z3WezensRegistry.WORTELSLANG, 49, Affix.SNEL, Affix.GLOEIEND);
        register("bramzwijn_de_brede", Z3WezensRegistry.ROTZWIJN, 48, Affix.GLOEIEND, Affix.SCHILDEND);
        // This must stay after the last register call. IDS is an unmodifiable snapshot, so
        // contracts registered later never show up in it.
        IDS = List.copyOf(DOELWITTEN.keySet());
    }

    /** Extra maximale vads voor een contractwezen. */
    public static final double EXTRA_VADS = 2.4;

    /** Luisteraars, per helper aangeroepen wanneer een contractwezen verslagen is. */
    public static final List<BiConsumer<ServerPlayer, String>> VERSLAGEN = new CopyOnWriteArrayList<>();

    /** Luisteraars, aangeroepen met het contract en de eigenaars wanneer een contractwezen vertrokken is. */
    public static final List<BiConsumer<String, List<UUID>>> VERTROKKEN = new CopyOnWriteArrayList<>();

    /** "contractId|UUID" → het actieve contractwezen van die eigenaar. */
    private static final Map<String, UUID> ACTIEF = new HashMap<>();

    private Z3Contracten() {}

    /** Het hol van dit contract, of {@code null} als er geen is. */
    @Nullable
    public static BlockPos hol(String id) {
        return Z3WezensPlekken.HOLEN.get(id);
    }

    /**
     * Roept het contractwezen op bij zijn hol, met de speler en zijn partijleden
     * als eigenaars. Leeft er al een exemplaar van deze speler, dan komt dat terug;
     * {@code null} als het contract of hol onbekend is of het oproepen mislukt.
     */
    @Nullable
    public static Z3Wezen spawnElite(ServerPlayer based, String id) {
        Doelwit d = DOELWITTEN.get(id);
        if (d == null || !(based.level() instanceof ServerLevel sl)) {
            return null;
        }
        // The key format "contractId|UUID" allows one active creature per contract per owner.
        String sleutel = id + "|" + based.getUUID();
        UUID bestaand = ACTIEF.get(sleutel);
        // A stored creature counts only if this level can find it, it is alive and it is not
        // geplofd. Otherwise a new one is made and overwrites the key.
        if (bestaand != null && sl.getEntity(bestaand) instanceof Z3Wezen bestaande
                && bestaande.isAlive() && !bestaande.geplofd()) {
            return bestaande;
        }
        BlockPos hol = hol(id);
        if (hol == null) {
            return null;
        }
        // The caller is always the first owner. Party members are added once each, so a member
        // listed twice is not duplicated.
        List<UUID> eigen = new ArrayList<>();
        eigen.add(based.getUUID());
        if (Partijen.party(based) != null) {
            for (ServerPlayer lid : Partijen.leden(based)) {
                if (!eigen.contains(lid.getUUID())) {
                    eigen.add(lid.getUUID());
                }
            }
        }
        // maak registers the creature under every owner, so a party member calling later gets this
        // same creature back.
        return maak(sl, d, plek(sl, hol), eigen);
    }

    /** Maakt het contractwezen op deze plek en registreert het bij alle eigenaars. */
    @Nullable
    public static Z3Wezen maak(ServerLevel sl, Doelwit d, BlockPos plek, List<UUID> eigen) {
        // If create returns null, nothing is registered and no particles or sound are sent.
        Z3Wezen wezen = d.type().get().create(sl, EntitySpawnReason.EVENT);
        if (wezen == null) {
            return null;
        }
        // The +0.5 centres the creature on the block, and the yaw is random.
        wezen.snapTo(plek.getX() + 0.5, plek.getY(), plek.getZ() + 0.5,
                sl.getRandom().nextFloat() * 360.0F, 0.0F);
        // EnumSet.of keeps one copy when a and b are the same affix.
        wezen.stelIn(d.level(), null, true, EnumSet.of(d.a(), d.b()));
        wezen.zetMaxVadsContract(EXTRA_VADS);
        wezen.maakContract(d.id(), eigen);
        sl.addFreshEntity(wezen);
        for (UUID u : eigen) {
            // put replaces any earlier creature an owner had under this contract.
            ACTIEF.put(d.id() + "|" + u, wezen.getUUID());
        }
        sl.sendParticles(ParticleTypes.POOF, wezen.getX(), wezen.getY() + 1.0, wezen.getZ(),
                30, 0.8, 0.8, 0.8, 0.05);
        sl.playSound(null, plek, SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 0.6F, 1.4F);
        return wezen;
    }

    /** Een plek met vaste vloer en drie vrije blokken erboven dicht bij het hol;
     *  lukt dat niet, dan het hol zelf. */
    static BlockPos plek(ServerLevel sl, BlockPos hol) {
        // Attempt 0 tries the hol column itself. Attempts 1 to 9 shift x and z by -4..4 each, from
        // nextInt(9) - 4.
        for (int poging = 0; poging < 10; poging++) {
            int x = hol.getX() + (poging == 0 ? 0 : sl.getRandom().nextInt(9) - 4);
            int z = hol.getZ() + (poging == 0 ? 0 : sl.getRandom().nextInt(9) - 4);
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            // The scan runs from 12 above to 24 below the hol, and the highest fit wins. For a hol
            // at y 70 it scans y 82 down to 46.
            for (int y = hol.getY() + 12; y >= hol.getY() - 24; y--) {
                // The floor needs a collision shape and no fluid. The feet block must be free of
                // both. The two blocks above only need no collision, so fluid is allowed there.
                m.set(x, y - 1, z);
                if (sl.getBlockState(m).getCollisionShape(sl, m).isEmpty()
                        || !sl.getFluidState(m).isEmpty()) {
                    continue;
                }
                m.set(x, y, z);
                boolean vrij1 = sl.getBlockState(m).getCollisionShape(sl, m).isEmpty()
                        && sl.getFluidState(m).isEmpty();
                m.set(x, y + 1, z);
                boolean vrij2 = sl.getBlockState(m).getCollisionShape(sl, m).isEmpty();
                m.set(x, y + 2, z);
                boolean vrij3 = sl.getBlockState(m).getCollisionShape(sl, m).isEmpty();
                if (vrij1 && vrij2 && vrij3) {
                    return new BlockPos(x, y, z);
                }
            }
        }
        // The fallback is the hol itself, with no check that it is free.
        return hol;
    }

    /** Leeft het contractwezen van {@code based} voor dit contract nog? */
    public static boolean actief(ServerPlayer based, String id) {
        // This only looks in the player's current level. A creature in another level, or one this
        // level cannot find, reads as not active.
        UUID u = ACTIEF.get(id + "|" + based.getUUID());
        return u != null && based.level() instanceof ServerLevel sl
                && sl.getEntity(u) instanceof Z3Wezen w && w.isAlive() && !w.geplofd();
    }

    /** De trofee van een contract, of een lege stack als die er niet is. */
    public static ItemStack trofee(String id) {
        // Unknown ids return early, so only registered ids are ever parsed. For example
        // "moeder_wesp" looks up guhs:vr_z3_mob_trofee_moeder_wesp, and a missing item also gives
        // EMPTY.
        if (!DOELWITTEN.containsKey(id)) {
            return ItemStack.EMPTY;
        }
        return BuiltInRegistries.ITEM
                .getOptional(Identifier.parse("guhs:vr_z3_mob_trofee_" + id))
                .map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    /** Het contractwezen is verslagen: wis het bij de eigenaars en meld het aan de helpers. */
    public static void verslagen(Z3Wezen wezen, Set<ServerPlayer> helpers) {
        String id = wezen.contract();
        // A creature without a known contract id, including a null one, is ignored.
        if (!DOELWITTEN.containsKey(id)) {
            return;
        }
        for (UUID u : wezen.eigenaars()) {
            ACTIEF.remove(id + "|" + u);
        }
        // Helpers need not be the owners. With an empty set the registrations are still cleared,
        // but nobody is messaged and no listener runs.
        for (ServerPlayer helper : helpers) {
            helper.sendSystemMessage(Component.translatable(
                    "vadsrijk.z3wezens.contract.verslagen",
                    Component.translatable("vadsrijk.z3wezens.contract." + id)));
            for (BiConsumer<ServerPlayer, String> h : VERSLAGEN) {
                h.accept(helper, id);
            }
        }
    }

    /** Het contractwezen is vertrokken: wis het bij de eigenaars en meld het aan wie in het Vadsrijk is. */
    public static void vertrokken(Z3Wezen wezen) {
        String id = wezen.contract();
        if (!DOELWITTEN.containsKey(id)) {
            return;
        }
        List<UUID> eigen = wezen.eigenaars();
        for (UUID u : eigen) {
            ACTIEF.remove(id + "|" + u);
            // Only owners in the same level who are in the Vadsrijk get the message.
            // getPlayerByUUID does not search other levels.
            if (wezen.level() instanceof ServerLevel sl
                    && sl.getPlayerByUUID(u) instanceof ServerPlayer p && Vadsrijk.in(p)) {
                p.sendSystemMessage(Component.translatable(
                        "vadsrijk.z3wezens.contract.vertrokken",
                        Component.translatable("vadsrijk.z3wezens.contract." + id)));
            }
        }
        // Listeners run once with every owner, whether or not anyone received the message.
        for (BiConsumer<String, List<UUID>> h : VERTROKKEN) {
            h.accept(id, eigen);
        }
    }

    /** Wist alle actieve contractregistraties. */
    public static void vergeet() {
        // This clears only the lookup. Living contract creatures stay in the world, and the next
        // spawnElite call makes a new one.
        ACTIEF.clear();
    }
}
