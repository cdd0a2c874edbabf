/*
 * Runs the cooking side line through three NPC roles that all read and advance one shared
 * Verhaallijn, whose per-player step decides every reply. The fortress cook starts the line and
 * takes the listed ingredients, the fortress captain is distracted at step 2, and the cook then
 * leaves for the harbour. At step 4 the harbour cook gives the recipe and a one-time reward, then
 * one bowl per game day, tracked by a day stored in the player's saved data. houdHavenkok keeps
 * one tagged harbour cook spawned while the harbour area is entity-ticking.
 */
package nl.qualero.guhs.feature.einde2.zij;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.einde2.Bewoners;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.gids.VerhaalStand;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.feature.wereld.QuestRol;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.world.GuhTime;

/**
 * Mika's kook-zijlijn: ingrediënten inleveren, de vestingkapitein afleiden, en in
 * de Leegtehaven het Spijtsoep-recept en een beloning; daarna één kom per dag.
 */
public final class MikaKok {

    private MikaKok() {}

    /**
     * Prefix for every translation key of this line; keys are built by appending a suffix, as in Q
     * + "welkom".
     */
    static final String Q = "quest.guhs.einde2_zij.kok.";

    /**
     * Persistent-data key on the spawned harbour cook; its value is the location tag that
     * houdHavenkok matches to find its own copies.
     */
    public static final String HAVENKOK = "guhs_einde2_zij_havenkok";
    /** De laatst uitgegeven kom-dag, zodat je er maar één per dag neemt. */
    static final String DAG = "guhs_einde2_zij_soep_dag";
    /** De recept-sleutel van de Spijtsoep. */
    static final String RECEPT = "einde2_zij_spijtsoep";

    /** De ingrediënten met hun benodigde aantallen. */
    public static final List<Object[]> INGREDIENTEN = List.of(
            new Object[] {"guhs:schimmelpaddenstoel", 2},
            new Object[] {"guhs:kristalkaas_brokje", 2},
            new Object[] {"guhs:knabbelkoorvrucht", 2},
            new Object[] {"guhs:kruimelwolk", 1});

    /**
     * Every role reads and advances the player's step through this one line, so a step change by
     * one NPC is seen by the others.
     */
    static Verhaallijn ln() {
        return ZijLijnen.KOK;
    }

    static void register() {
        // rollen voor de vestingkok, de vestingkapitein en de havenkok.
        NpcRollen.zet(GuhNpcEntity.Kind.MIKA_KOK, "mika_vesting/kok", new KokRol());
        NpcRollen.zet(GuhNpcEntity.Kind.VESTINGKAPITEIN_MIKA, "mika_vesting/kapitein", new KapiteinRol());
        // MIKA_KOK gets two roles under different place names, so which role answers depends on
        // the place the NPC was made for.
        NpcRollen.zet(GuhNpcEntity.Kind.MIKA_KOK, "leegtehaven/mika_kok", new HavenRol());
        // zicht is added to the creation hooks, so it runs for each resident that Bewoners
        // creates.
        Bewoners.BIJ_MAKEN.add(MikaKok::zicht);
    }

    /** De vestingkok is alleen zichtbaar bij de vroege stappen van de kook-lijn. */
    static void zicht(Entity e, String plek) {
        // Only the fortress kitchen spot gets the step range 0 to 3 here; the harbour cook gets
        // its own range when houdHavenkok spawns it.
        if (plek.equals("mika_vesting/kok")) Zicht.alleenBij(e, ln().id(), 0, 3);
    }

    static Item item(String id) {
        return BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
    }

    /** Per ingrediënt: hoeveel de speler heeft en hoeveel er nodig is. */
    public static List<VerhaalStand.Nodig> nodig(ServerPlayer p) {
        List<VerhaalStand.Nodig> uit = new ArrayList<>();
        // Each entry becomes (id, count held, count needed); a player holding one
        // schimmelpaddenstoel yields that id with 1 held and 2 needed.
        for (var r : INGREDIENTEN)
            uit.add(Verhaallijn.nodig((String) r[0], GuhQuests.count(p, item((String) r[0])), (int) r[1]));
        return uit;
    }

    static boolean alles(ServerPlayer p) {
        // Stops at the first ingredient that falls short, so true means every listed count is met.
        for (var r : INGREDIENTEN) if (GuhQuests.count(p, item((String) r[0])) < (int) r[1]) return false;
        return true;
    }

    /** Mika's vestingrol: ingrediënten inleveren en daarna de soep wegbrengen. */
    static final class KokRol extends QuestRol {

        KokRol() {
            super(ZijLijnen.KOK);
        }

        @Override
        protected void praat(GuhNpcEntity npc, ServerPlayer p, int stap) {
            switch (stap) {
                case 0 -> {
                    npc.speel("spijt");
                    ln().begin(p);
                    scherm(p, npc, Q + "welkom",
                            new Praat.Optie(1, Q + "optie.help"),
                            new Praat.Optie(2, Q + "optie.waarom"));
                }
                case 1 -> {
                    npc.speel("roer");
                    // All counts are checked before anything is taken, so a player who is short of
                    // any ingredient loses nothing.
                    if (!alles(p)) {
                        zeg(p, npc, Q + "ingredienten_nog");
                        hint(p, Q + "hint.ingredienten");
                        return;
                    }
                    // The items are removed first and the step is advanced from 1 afterwards; the
                    // done message and captain hint show only when verder reports success.
                    for (var r : INGREDIENTEN)
                        GuhQuests.take(p, item((String) r[0]), (int) r[1]);
                    if (verder(p, 1)) {
                        zeg(p, npc, Q + "ingredienten_klaar");
                        hint(p, Q + "hint.kapitein");
                    }
                }
                // At step 2 the cook only repeats the reminder; the step moves on only through
                // KapiteinRol.
                case 2 -> {
                    // wachten tot de kapitein is afgeleid.
                    npc.speel("spijt");
                    zeg(p, npc, Q + "kapitein_nog");
                    hint(p, Q + "hint.kapitein");
                }
                case 3 -> {
                    // de kapitein is afgeleid.
                    npc.speel("roer");
                    scherm(p, npc, Q + "soep", new Praat.Optie(1, Q + "optie.ga"));
                }
                // Covers step 4 and beyond, after the cook has left the fortress.
                default -> zeg(p, npc, Q + "weg");
            }
        }

        @Override
        protected void antwoord(GuhNpcEntity npc, ServerPlayer p, int stap, int optie) {
            if (stap == 0) {
                // The explanation screen offers only the help option, which comes back here as
                // option 1 and advances the line from 0 to 1.
                if (optie == 2) scherm(p, npc, Q + "uitleg", new Praat.Optie(1, Q + "optie.help"));
                else if (optie == 1 && verder(p, 0)) {
                    zeg(p, npc, Q + "ingredienten");
                    hint(p, Q + "hint.ingredienten");
                }
            } else if (stap == 3 && optie == 1 && verder(p, 3)) {
                // plof en ei-geluid bij het vertrek.
                ServerLevel level = p.level();
                // Twenty poof particles spread around the NPC, one block above its feet.
                level.sendParticles(p, ParticleTypes.POOF, true, false, npc.getX(), npc.getY() + 1.0,
                        npc.getZ(), 20, 0.4, 0.6, 0.4, 0.03);
                Zij.geluid(p, SoundEvents.CHICKEN_EGG, 0.8f, 0.7f);
                zeg(p, npc, Q + "vertrek");
                hint(p, Q + "hint.haven");
                // zichtbaarheid even later opnieuw bepalen, na de stapwissel.
                ZijEvents.later(30, () -> Zicht.kijkOpnieuw(p));
            }
        }
    }

    /**
     * De vestingkapitein: in stap 2 kun je hem afleiden, anders krijg je een praatje.
     */
    static final class KapiteinRol implements NpcRole {

        @Override
        public void talk(GuhNpcEntity npc, ServerPlayer p) {
            Verhaallijn kok = ln();
            int s = kok.stap(p);
            // Outside step 2 the captain gives random small talk, with key suffix 0 or 1.
            if (s != 2) {
                npc.speel("brul");
                GuhQuests.say(p, npc, "quest.guhs.einde2_cast_schurk.praatje.vestingkapitein_mika."
                        + p.getRandom().nextInt(2));
                return;
            }
            npc.speel("tuur");
            Praat.open(p, npc, null, Q + "kapitein", new Object[0],
                    new Praat.Optie(1, Q + "afleiding.1"),
                    new Praat.Optie(2, Q + "afleiding.2"),
                    new Praat.Optie(3, Q + "afleiding.3"));
        }

        @Override
        public void antwoord(GuhNpcEntity npc, ServerPlayer p, int optie) {
            Verhaallijn kok = ln();
            // The step is checked again here, so an answer arriving when the line is no longer at
            // step 2 does nothing.
            if (kok.stap(p) != 2 || optie < 1) return;
            switch (optie) {
                case 1 -> {
                    npc.speel("tuur");
                    GuhQuests.say(p, npc, Q + "afgeleid");
                    // Only option 1 advances the line from 2 to 3; option 2 gives a remark and the
                    // step stays at 2.
                    if (kok.verder(p, 2)) Zij.hint(p, Q + "hint.terug");
                }
                case 2 -> GuhQuests.say(p, npc, Q + "hoed");
                // Option 3, and any higher number, gets a refusal.
                default -> {
                    npc.speel("brul");
                    GuhQuests.say(p, npc, Q + "nee");
                }
            }
        }
    }

    /**
     * Mika in de Leegtehaven: bij stap 4 het recept en de beloning, daarna één kom per dag.
     */
    static final class HavenRol extends QuestRol {

        HavenRol() {
            super(ZijLijnen.KOK);
        }

        @Override
        protected void praat(GuhNpcEntity npc, ServerPlayer p, int stap) {
            npc.speel("roer");
            if (stap == 4) {
                // The recipe, the three bowls and the level-up sound depend on verder(p, 4)
                // succeeding, so they come with the step change from 4; the reward is also wrapped
                // in Zij.eenmalig under the key "beloning".
                if (verder(p, 4)) {
                    scherm(p, npc, Q + "haven", new Praat.Optie(9, Q + "optie.smakelijk"));
                    recept(p);
                    Zij.eenmalig(ln(), p, "beloning",
                            new ItemStack((ItemLike) E2ZijFeature.SPIJTSOEP.get(), 3));
                    Zij.geluid(p, SoundEvents.PLAYER_LEVELUP, 0.8f, 1.1f);
                }
                return;
            }
            // Before step 4 the harbour cook has only a puzzled line.
            if (stap < 4) {
                zeg(p, npc, Q + "haven_vreemd");
                return;
            }
            long dag = GuhTime.day(p.level());
            // The -1 default makes the first check differ from the current day. With a stored day
            // of 5 and today 5, the player gets a "later" line with suffix 0 to 2. On day 6, 6 is
            // stored and a bowl is given.
            if (GuhQuests.saved(p).getLongOr(DAG, -1L) != dag) {
                GuhQuests.saved(p).putLong(DAG, dag);
                Zij.geef(p, new ItemStack((ItemLike) E2ZijFeature.SPIJTSOEP.get()));
                zeg(p, npc, Q + "dagsoep");
            } else zeg(p, npc, Q + "later." + p.getRandom().nextInt(3));
        }
    }

    /** Geeft de speler het Spijtsoep-recept. */
    static void recept(ServerPlayer p) {
        // Grants the recipe under the mod's own id for RECEPT, looked up in the recipe registry.
        p.awardRecipesByKey(java.util.List.of(ResourceKey.create(Registries.RECIPE, Guhs.id(RECEPT))));
    }

    /**
     * Zorgt dat er precies één havenkok bij de Leegtehaven staat zolang die plek geladen is.
     */
    static void houdHavenkok(ServerPlayer p) {
        // Looks for a harbour copy within 32 of the player and takes the position of its mika_kok
        // marker.
        ZijPlek.Kopie k = ZijPlek.bij(p, "leegtehaven", 32);
        BlockPos pos = k == null ? null : k.pos("mika_kok");
        ServerLevel level = p.level();
        // Nothing is spawned without a copy or marker, or while the marker's chunk is not
        // entity-ticking.
        if (pos == null || !level.isPositionEntityTicking(pos)) return;
        // The packed chunk position of the copy's start goes into the tag, so cooks of different
        // harbour copies are told apart.
        String tag = "einde2_leegtehaven_mika_kok@" + k.start().getChunkPos().pack();
        // Only living cooks within 12 blocks of the marker that carry this exact tag count as
        // copies.
        List<GuhNpcEntity> er = level.getEntitiesOfClass(GuhNpcEntity.class,
                new AABB(pos).inflate(12),
                n -> n.isAlive() && tag.equals(n.getPersistentData().getStringOr(HAVENKOK, "")));
        // dubbele havenkoks opruimen, de eerste blijft.
        for (int i = 1; i < er.size(); i++) er.get(i).discard();
        // One matching cook already standing means nothing more is needed.
        if (!er.isEmpty()) return;

        var plek = Plekken.plek("leegtehaven", "mika_kok");
        // Falls back to yaw 0 when the place is not listed in Plekken.
        float yaw = plek == null ? 0f : plek.yaw();
        var e = Bewoners.maak(level, Vec3.atBottomCenterOf(pos), Rotation.NONE,
                new Bewoners.Bewoner("leegtehaven", "mika_kok", GuhNpcEntity.Kind.MIKA_KOK,
                        null, -1, true, 0, null, yaw, 12));
        // Bewoners.maak can return null, and then no cook is added.
        if (e == null) return;
        // Writing the tag before the entity is added lets the next call find this cook and not
        // spawn another.
        e.getPersistentData().putString(HAVENKOK, tag);
        e.setInvulnerable(true);
        // Persistence is set only when the entity is a Mob.
        if (e instanceof Mob m) m.setPersistenceRequired();
        // alleen zichtbaar vanaf stap 4 van de kook-lijn.
        Zicht.alleenBij(e, ln().id(), 4, 99);
        // The entity is added to the level only after its tag, protection and visibility range are
        // set.
        level.addFreshEntity(e);
    }
}
