/*
 * Gives zone 8's small posts their NPC dialogue options and keeps their per-player state up to
 * date through a per-tick call. registreer binds each NPC id to a handler and a visibility
 * predicate through Z8VerhaalRegistry.optie. Handlers read and write one per-player CompoundTag
 * obtained through data. Once-a-day actions go through vandaag, which compares a stored "dag_"
 * string with Z3Data.dag(). tik runs for each player and drives four things: the stand-still
 * countdown kept in memory in STREEP, the honey drips until the "snor" deadline, the chapel flame,
 * and the visited-post flags in the quest log map "z8_posten".
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.verhaal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcHaken;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Data;
import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * Zone 8 · de posten: kleine NPC-opties en de tik die de posten bijhoudt.
 */
final class Z8Posten {

    /**
     * Counts consecutive tik calls each player spends on the line point. It lives in memory only,
     * is never saved, and loses its entry as soon as the player steps off.
     */
    private static final Map<UUID, Integer> STREEP = new HashMap<>();

    private Z8Posten() {}

    /**
     * All post state sits in the "z8verhaal" extra tag from Spelers.data. Handlers fetch it again
     * on each call instead of holding on to it.
     */
    private static CompoundTag data(ServerPlayer p) {
        return Spelers.data(p).extra("z8verhaal");
    }

    /** true als dit vandaag de eerste keer is; de dag wordt dan vastgelegd. */
    static boolean vandaag(ServerPlayer p, String wat) {
        // The check comes first, so a second call on the same day writes nothing. The save through
        // Spelers.opgeslagen follows the write, so the claimed day is persisted.
        if (isVandaag(p, wat)) return false;
        data(p).putString("dag_" + wat, Z3Data.dag());
        Spelers.opgeslagen(p);
        return true;
    }

    private static boolean isVandaag(ServerPlayer p, String wat) {
        // A missing key reads as "". A player who never did wat therefore does not match today.
        return data(p).getStringOr("dag_" + wat, "").equals(Z3Data.dag());
    }

    // ---------- registreren ----------

    static void registreer() {
        // This is the shared translation prefix for the seven always-visible post options. The
        // last three options use their own keys and are shown only after a finished quest or when
        // Z8Haken.wil allows it.
        String o = "vadsrijk.z8verhaal.post.";
        Z8VerhaalRegistry.optie("z8_plakpoot", o + "honing.optie", p -> true, Z8Posten::honing);
        Z8VerhaalRegistry.optie("z8_nietsaandehand", o + "wacht.optie", p -> true, Z8Posten::bel);
        // The first call passes fout as false, so the opening round shows only the question.
        Z8VerhaalRegistry.optie("z8_porselein", o + "thee.optie", p -> true, p -> thee(p, false));
        Z8VerhaalRegistry.optie("z8_plonsveer", o + "boot.optie", p -> true, Z8Posten::boot);
        Z8VerhaalRegistry.optie("z8_blaadje", o + "boomhut.optie", p -> true, Z8Posten::kijk);
        Z8VerhaalRegistry.optie("z8_vonkstil", o + "kapel.optie", p -> true, Z8Posten::lantaarn);
        Z8VerhaalRegistry.optie("z8_gepast", o + "tol.optie", p -> true, Z8Posten::tol);
        Z8VerhaalRegistry.optie("z8_korstje", "vadsrijk.z8verhaal.zwaard.optie",
                p -> Questlog.klaar(p, "z8_zw3_broodmes"), Z8Posten::brood);
        Z8VerhaalRegistry.optie("z8_rechtdoor", "vadsrijk.z8verhaal.mol.gang.optie",
                p -> Questlog.klaar(p, "z8_mol3_boven"), Z8Posten::molgang);
        Z8VerhaalRegistry.optie("z8_leermeester_naaien", "vadsrijk.z8verhaal.naai.optie",
                p -> Z8Haken.wil(p, "guhs:vr_z8_npc_zadelriem"), Z8Posten::naai);
    }

    private static Praat.Regel van(ServerPlayer p, String npc, String key) {
        // The live NPC is looked up only when the level is a ServerLevel, otherwise the speaker is
        // null. The name key falls back to the narrator when Npcs has no definition, and key is
        // appended to "vadsrijk.z8verhaal.".
        RijkGuh g = p.level() instanceof ServerLevel sl ? Npcs.levend(sl, npc) : null;
        NpcDef d = Npcs.van(npc);
        return new Praat.Regel(g, d == null ? "vadsrijk.npc.verteller" : d.naamKey(), "vadsrijk.z8verhaal." + key);
    }

    /** Honingsnor: druppelt een half uur lang (zie tik). */
    static void honing(ServerPlayer p) {
        // Stores an absolute deadline in game time. 36000 ticks at 20 per second is 30 minutes.
        // Using the option again moves the deadline, and tik deletes the key once the time has
        // passed.
        data(p).putLong("snor", p.level().getGameTime() + 36000L);
        p.level().playSound(null, p.blockPosition(), SoundEvents.HONEY_BLOCK_STEP, SoundSource.PLAYERS, 1.0F, 1.0F);
        Z8Verhaal.zeg(p, "post.honing", ChatFormatting.GOLD);
    }

    /** De bel: eens per dag een hapje. */
    static void bel(ServerPlayer p) {
        // The bell sounds on every use, including when today's snack has already been given.
        p.level().playSound(null, p.blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.PLAYERS, 0.8F, 1.4F);
        if (!vandaag(p, "bel")) {
            Z8Verhaal.zeg(p, "post.wacht.morgen", ChatFormatting.GRAY);
            return;
        }
        Z8Verhaal.zeg(p, "post.wacht", ChatFormatting.GOLD);
        Questlog.geef(p, new ItemStack(Z8VerhaalRegistry.item("hapje")));
    }

    /** Thee: alleen het eerste antwoord is goed, de andere vragen opnieuw. */
    static void thee(ServerPlayer p, boolean fout) {
        // After a wrong answer the list opens with the "fout" line before the question. Choices 2
        // and 3 call thee again with fout set to true, so the player is asked until choice 1 is
        // picked.
        List<Praat.Regel> l = new ArrayList<>();
        if (fout) l.add(van(p, "z8_porselein", "post.thee.fout"));
        l.add(van(p, "z8_porselein", "post.thee.vraag"));
        Z8Keuze.vraag(p, l, 0,
                new Z8Keuze.Keus("vadsrijk.z8verhaal.post.thee.1", x -> {
                    Praat.scene(x, "vr_z8_verhaal", List.of(van(x, "z8_porselein", "post.thee.goed")));
                    // Regeneration lasts 200 ticks (10 seconds) at amplifier 0.
                    x.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 0, false, false));
                    x.level().playSound(null, x.blockPosition(), SoundEvents.GENERIC_DRINK.value(), SoundSource.PLAYERS, 0.8F, 1.2F);
                }),
                new Z8Keuze.Keus("vadsrijk.z8verhaal.post.thee.2", x -> thee(x, true)),
                new Z8Keuze.Keus("vadsrijk.z8verhaal.post.thee.3", x -> thee(x, true)));
    }

    /** Bootje: een camerarit rond de veerman, of rond de speler als die ver weg is. */
    static void boot(ServerPlayer p) {
        BlockPos b = Z8VerhaalPlekken.NPC.get("z8_plonsveer");
        // The ferryman's block is used only when it is known and within 100 blocks (distSqr ≤
        // 10000). For example, 120 blocks away gives 14400 > 10000, so the ride circles the player
        // instead.
        Vec3 c = b != null && !(b.distSqr(p.blockPosition()) > 10000) ? Vec3.atCenterOf(b) : p.position();
        // A 160-tick scene with camera keys at 0, 80 and 160. Every point is an offset from c, so
        // the whole path follows whichever centre was chosen.
        RijkScenes.speel(p, RijkScene.maak("npc:z8_bootje", 160)
                .camera(0, c.add(-4, 2.2, 3), c.add(-12, 0, 8))
                .camera(80, c.add(-22, 2.6, 18), c.add(-34, 1, 2))
                .camera(160, c.add(-8, 2.2, -6), c)
                .bouw());
        Z8Verhaal.zeg(p, "post.boot", ChatFormatting.AQUA);
        Z8Verhaal.geluid(p, SoundEvents.BOAT_PADDLE_WATER, 0.8F, 0.9F);
    }

    /** Boomhut: vier regels om de beurt. */
    static void kijk(ServerPlayer p) {
        int n = data(p).getIntOr("blaadje", 0) % 4;
        data(p).putInt("blaadje", n + 1);
        Praat.scene(p, "vr_z8_verhaal", List.of(van(p, "z8_blaadje", "post.boomhut." + n)));
    }

    /** Kapel: eens per dag een lantaarn aansteken, voor iedereen of voor een partijlid. */
    static void lantaarn(ServerPlayer p) {
        // Once the lantern is lit today, this only reports whom it burns for.
        if (isVandaag(p, "lantaarn")) {
            Z8Verhaal.zeg(p, "post.kapel.brandt", ChatFormatting.GOLD, naam(p));
            return;
        }
        List<Z8Keuze.Keus> k = new ArrayList<>();
        // An empty name means "for everyone". naam turns that into the translated label instead of
        // a literal.
        k.add(new Z8Keuze.Keus("vadsrijk.z8verhaal.post.kapel.iedereen", x -> steekAan(x, "")));
        for (ServerPlayer v : Partijen.leden(p)) {
            // Skips the asking player and caps the list at six choices, which is "everyone" plus
            // at most five party members.
            if (v != p && k.size() < 6) {
                String naam = v.getGameProfile().name();
                k.add(new Z8Keuze.Keus(naam, x -> steekAan(x, naam)));
            }
        }
        Z8Keuze.vraag(p, List.of(van(p, "z8_vonkstil", "post.kapel.vraag")), 0, k.toArray(new Z8Keuze.Keus[0]));
    }

    private static Component naam(ServerPlayer p) {
        String n = data(p).getStringOr("lantaarn", "");
        return n.isEmpty() ? Component.translatable("vadsrijk.z8verhaal.post.kapel.iedereen") : Component.literal(n);
    }

    private static void steekAan(ServerPlayer p, String naam) {
        // Claims today first, ignoring the result, so that both lantaarn and tik see the lantern
        // as lit. The dedicatee's name is then stored under "lantaarn".
        vandaag(p, "lantaarn");
        data(p).putString("lantaarn", naam);
        p.level().playSound(null, p.blockPosition(), SoundEvents.FLINTANDSTEEL_USE, SoundSource.PLAYERS, 0.7F, 1.2F);
        Z8Verhaal.zeg(p, "post.kapel", ChatFormatting.GOLD, naam(p));
    }

    /** Tol: een bon per minuut; de tiende levert een bonnenrol op. */
    static void tol(ServerPlayer p) {
        CompoundTag d = data(p);
        long nu = p.level().getGameTime();
        // The default of -9999 puts a first use far in the past, so it always passes the cooldown.
        long was = d.getLongOr("tol", -9999);
        // The cooldown is 1200 ticks, one minute. For example, was 5000 and nu 5600 gives 600 <
        // 1200, which is refused, while nu 6200 is accepted. A stored time later than nu is not
        // blocked.
        if (nu >= was && nu - was < 1200L) {
            Z8Verhaal.zeg(p, "post.tol.net", ChatFormatting.GRAY);
            return;
        }
        d.putLong("tol", nu);
        int n = d.getIntOr("bon", 0) + 1;
        d.putInt("bon", n);
        Spelers.opgeslagen(p);
        Z8Verhaal.zeg(p, "post.tol", ChatFormatting.GRAY,
                1000 + Math.floorMod(p.getUUID().hashCode(), 900) * 10 + n, Math.min(10, n));
        // Only exactly the tenth ticket gives the roll, so it is handed out once.
        if (n == 10) {
            Z8Verhaal.zeg(p, "post.tol.rol", ChatFormatting.GOLD);
            Questlog.geef(p, new ItemStack(Z8VerhaalRegistry.item("bonnenrol")));
        }
    }

    /** Brood: eens per dag een willekeurig ding; het broodmes is zeldzaam. */
    static void brood(ServerPlayer p) {
        if (!vandaag(p, "brood")) {
            Z8Verhaal.zeg(p, "zwaard.morgen", ChatFormatting.GRAY);
            return;
        }
        int r = p.getRandom().nextInt(40);
        // r runs over 0..39. r = 0 gives 4, the bread knife, at 1 in 40. r = 1..17 gives 5, a
        // sandwich, at 17 in 40. r = 18..39 gives r % 4, which is 0..3. All four of those are the
        // same "broodding" item and differ only in message key.
        int n = r == 0 ? 4 : r < 18 ? 5 : r % 4;
        Questlog.geef(p, new ItemStack(Z8VerhaalRegistry.item(n == 4 ? "broodmes" : n == 5 ? "boterham" : "broodding")));
        p.level().playSound(null, p.blockPosition(), SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 1.0F, 1.2F);
        Z8Verhaal.zeg(p, "zwaard.dag", ChatFormatting.YELLOW, Component.translatable("vadsrijk.z8verhaal.zwaard.ding." + n));
    }

    /** Molgang: komt uit bij een willekeurige plek; alleen de eerste geldt als goed. */
    static void molgang(ServerPlayer p) {
        // Only index 0 counts as the right exit, so the right outcome comes up 1 time in 5.
        String[] uit = {"z8_lijst", "z8_post_honing", "z8_herberg", "z8_pension", "z8_zwaard"};
        int n = p.getRandom().nextInt(uit.length);
        p.level().playSound(null, p.blockPosition(), SoundEvents.ROOTED_DIRT_BREAK, SoundSource.PLAYERS, 1.0F, 0.6F);
        // Keeps the player's current yaw at the destination.
        Z8Verhaal.zet(p, Z8WereldPlekken.plek(uit[n]), p.getYRot());
        Z8Verhaal.zeg(p, n == 0 ? "mol.gang.goed" : "mol.gang.fout", ChatFormatting.LIGHT_PURPLE);
    }

    /** Naaien: drie bast en twee vlas worden een zadelriem. */
    static void naai(ServerPlayer p) {
        Item bast = Z8VerhaalRegistry.item("taaie_bast");
        Item vlas = Z8VerhaalRegistry.item("vlas");
        // Both counts are checked over the whole inventory before anything is removed, so a player
        // missing either material loses nothing.
        if (tel(p, bast) >= 3 && tel(p, vlas) >= 2) {
            neem(p, bast, 3);
            neem(p, vlas, 2);
            Questlog.geef(p, new ItemStack(Z8VerhaalRegistry.item("zadelriem")));
            p.level().playSound(null, p.blockPosition(), SoundEvents.UI_LOOM_TAKE_RESULT, SoundSource.PLAYERS, 1.0F, 1.0F);
            Z8Verhaal.zeg(p, "naai.klaar", ChatFormatting.GREEN);
            Questlog.kijkLive(p);
            return;
        }
        Z8Verhaal.zeg(p, "naai.mist", ChatFormatting.GRAY);
    }

    private static int tel(ServerPlayer p, Item item) {
        int n = 0;
        // Adds up matching stacks in every slot of the inventory container.
        for (int s = 0; s < p.getInventory().getContainerSize(); s++) {
            ItemStack st = p.getInventory().getItem(s);
            n += st.is(item) ? st.getCount() : 0;
        }
        return n;
    }

    private static void neem(ServerPlayer p, Item item, int n) {
        // Removes from the lowest slots first and stops once n reaches 0. naai calls tel
        // beforehand, so n does reach 0 there.
        for (int s = 0; s < p.getInventory().getContainerSize() && n > 0; s++) {
            ItemStack st = p.getInventory().getItem(s);
            if (st.is(item)) {
                int weg = Math.min(n, st.getCount());
                st.shrink(weg);
                n -= weg;
            }
        }
    }

    static void tik(ServerPlayer p, ServerLevel sl) {
        // stilstaan op de streep: telt af, bij 20 tikken volgt een scene
        BlockPos streep = Z8VerhaalPlekken.poi("z8_streep");
        if (streep != null && NpcHaken.bij(p, streep, 1.6, 2.0)) {
            // merge counts consecutive ticks. n = 20 plays the scene once. Even counts below 20
            // show the remaining count: n = 2 shows 9 and n = 18 shows 1. Past 20 the count keeps
            // rising silently until the player leaves.
            int n = STREEP.merge(p.getUUID(), 1, Integer::sum);
            if (n == 20) Praat.scene(p, "vr_z8_verhaal", List.of(van(p, "z8_stram", "post.streep")));
            else if (n < 20 && n % 2 == 0) {
                p.sendOverlayMessage(Component.translatable("vadsrijk.z8verhaal.post.streep.tel", 10 - n / 2)
                        .withStyle(ChatFormatting.GRAY));
            }
        } else STREEP.remove(p.getUUID());
        // honingsnor: druppels zolang hij nog niet verlopen is
        CompoundTag d = data(p);
        if (d.contains("snor")) {
            // Once the deadline has passed, the key is removed and the drips stop. Otherwise, on
            // roughly one tick in three, a drop spawns 0.35 blocks ahead along the horizontal look
            // direction and 0.2 below the eyes.
            if (p.level().getGameTime() > d.getLongOr("snor", 0)) d.remove("snor");
            else if (p.getRandom().nextInt(3) == 0) {
                Vec3 k = p.getLookAngle();
                sl.sendParticles(ParticleTypes.FALLING_HONEY, p.getX() + k.x * 0.35, p.getEyeY() - 0.2, p.getZ() + k.z * 0.35,
                        1, 0.08, 0.02, 0.08, 0);
            }
        }
        // de lantaarn bij de kapel brandt de dag dat hij aangestoken is
        BlockPos kapel = Z8WereldPlekken.plek("z8_post_kapel");
        // The flame shows only on the day it was lit, inside the 24/16 range given to
        // NpcHaken.bij, and is sent to this player alone.
        if (kapel != null && isVandaag(p, "lantaarn") && NpcHaken.bij(p, kapel, 24, 16)) {
            sl.sendParticles(p, ParticleTypes.SMALL_FLAME, false, false, kapel.getX() + 2.5, kapel.getY() + 2.2,
                    kapel.getZ() + 1.5, 1, 0.1, 0.1, 0.1, 0);
            // The overlay needs the closer 8/8 range and also depends on Z8Haken.probeer with key
            // "lantaarn" and 1200.
            if (NpcHaken.bij(p, kapel, 8, 8) && Z8Haken.probeer(p, "lantaarn", 1200)) {
                p.sendOverlayMessage(Component.translatable("vadsrijk.z8verhaal.post.kapel.brandt", naam(p))
                        .withStyle(ChatFormatting.GOLD));
            }
        }
        // bezochte posten bijhouden
        for (String post : Z8VerhaalPlekken.POSTEN.keySet()) bezocht(p, post, 12, 24);
        bezocht(p, "z8_nl_tapijtrust", 14, 12);
        bezocht(p, "z8_nl_schildknaap", 10, 12);
    }

    static void bezocht(ServerPlayer p, String post, double straal, double hoogte) {
        BlockPos b = Z8WereldPlekken.plek(post);
        CompoundTag m = Questlog.map(p, "z8_posten");
        // A flag is set at most once and never cleared here, so saving happens only on the first
        // visit.
        if (b != null && !m.getBooleanOr(post, false) && NpcHaken.bij(p, b, straal, hoogte)) {
            m.putBoolean(post, true);
            Spelers.opgeslagen(p);
        }
    }
}
