package nl.qualero.guhs.feature.vadsrijk.piep.wezens;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.ambacht.Eten;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;

/**
 * Het plonsje: zit onder water, komt op een plek in het water boven, dobbert rond en duikt weer
 * onder. Het komt naar de speler toe voor lekkers in de hand of als de speler lang kalm is.
 */
final class PpPlonsje {

    /* Toestanden. */
    static final int ONDER = 0;   // onder water
    static final int OP = 1;      // komt boven
    static final int BOVEN = 2;   // dobbert aan de oppervlakte
    static final int NADER = 3;   // zwemt naar de speler
    static final int DUIK = 4;    // duikt onder

    /** Dichterbij dan dit zwemt hij niet naar de speler toe. */
    static final double DICHT = 2.3;

    /** Ticks tussen twee bah-berichten per speler. */
    private static final int LUST_PAUZE = 50;

    /** Aantal bah-regels om uit te kiezen. */
    static final int LUST_REGELS = 3;

    private PpPlonsje() {
    }

    /** De groepen beginnen onder het water. */
    static void begin(PpBewoners.Groep g) {
        for (PpBewoners.Lid l : g.leden) {
            l.toestand = ONDER;
            // 60 ticks under water before the first attempt to surface.
            l.t = 60;
            l.d.anim("onder");
            l.d.setPos(l.pos.x, g.waterY, l.pos.z);
        }
    }

    /** Duikt onder met een plons, tenzij hij al onder is of al duikt. */
    static void duik(PpBewoners.Groep g, PpBewoners.Lid l) {
        // Skipping here avoids a second splash and a reset of the dive timer.
        if (l.toestand == ONDER || l.toestand == DUIK) {
            return;
        }
        l.toestand = DUIK;
        l.t = 22;
        l.d.eenmalig("duik", 24, "onder");
        g.level.sendParticles(ParticleTypes.SPLASH, l.pos.x, g.waterY + 0.1, l.pos.z,
                24, 0.5, 0.1, 0.5, 0.1);
        g.level.playSound(null, BlockPos.containing(l.pos), SoundEvents.GENERIC_SPLASH, SoundSource.NEUTRAL, 0.5f, 1.2f);
    }

    /** Na een aai blijft hij langer boven. */
    static void geaaid(PpBewoners.Lid l) {
        l.t = Math.max(l.t, 300);
    }

    /** Of het plonsje dit item lust. */
    static boolean lekkers(ItemStack s) {
        if (s.isEmpty()) {
            return false;
        }
        String id = BuiltInRegistries.ITEM.getKey(s.getItem()).getPath();
        Consumable c = s.get(DataComponents.CONSUMABLE);
        // Alles wat eetbaar is, behalve parelkoi.
        return !id.contains("parelkoi") && (s.has(DataComponents.FOOD)
                || id.equals("kaas_knabbels") || id.equals("kelp") || id.equals("seagrass")
                || id.endsWith("piepkaasje") || id.endsWith("piepkers")
                || id.endsWith("paradijshoning")
                || s.getItem() instanceof Eten.EtenItem
                || c != null && c.animation() == ItemUseAnimation.EAT);
    }

    /* Laatste game-tijd waarop een speler een bah-bericht kreeg. */
    private static final Map<UUID, Long> GEZEGD = new ConcurrentHashMap<>();

    /** Of de speler een actieve quest heeft met een open doel om een plonsje te voeren. */
    static boolean moetVoeren(ServerPlayer p) {
        for (Quest q : Questlog.actieve(p)) {
            for (int i = 0; i < q.doelen().size(); i++) {
                if (q.doelen().get(i).doel().equals("pp:plonsje_gevoerd")
                        && !Questlog.doelKlaar(p, q, i)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Meldt dat het plonsje het item in de hand niet lust. {@code true} als er een bericht ging. */
    static boolean lustNiet(ServerPlayer p) {
        ItemStack s = p.getMainHandItem();
        long nu = p.level().getGameTime();
        Long vorige = GEZEGD.get(p.getUUID());
        // At most one message per 50 ticks per player, and only while a feeding goal is open and
        // the hand holds something he refuses. nu < vorige lets a player whose stored time is
        // ahead of the current game time get a message at once.
        if (!s.isEmpty() && !lekkers(s) && moetVoeren(p)
                && (vorige == null || nu < vorige || nu - vorige >= LUST_PAUZE)) {
            GEZEGD.put(p.getUUID(), nu);
            // The key suffix runs from 1 to LUST_REGELS, so a translation must exist for each of
            // those numbers.
            p.sendSystemMessage(Component.translatable("vadsrijk.pp_wezens.plonsje.bah."
                    + (1 + p.getRandom().nextInt(LUST_REGELS)), s.getHoverName()).withStyle(ChatFormatting.AQUA));
            return true;
        }
        return false;
    }

    static void vergeet(ServerPlayer p) {
        GEZEGD.remove(p.getUUID());
    }

    /** Je voert lekkers aan een plonsje. {@code true} als het lukte. */
    static boolean voer(ServerPlayer p, PpBewoners.Lid l) {
        ItemStack s = p.getMainHandItem();
        // Checked before consuming, so a refused, busy or hidden plonsje leaves the item in the
        // hand.
        if (!lekkers(s) || l.d.bezig() || l.d.verstopt()) {
            return false;
        }
        s.consume(1, p);
        l.d.kijk(p.position());
        l.d.eenmalig("eet", 34, "idle");
        // Keeps him up at least 400 ticks after eating. A longer remaining time is kept.
        l.t = Math.max(l.t, 400);
        ServerLevel sl = p.level();
        sl.playSound(null, l.d.blockPosition(), SoundEvents.DOLPHIN_EAT, SoundSource.NEUTRAL, 0.7f, 1.4f);
        sl.sendParticles(ParticleTypes.HEART, l.d.getX(), l.d.getY() + 1.9, l.d.getZ(),
                4, 0.3, 0.2, 0.3, 0.01);
        p.sendOverlayMessage(Component.translatable("vadsrijk.pp_wezens.plonsje.lust").withStyle(ChatFormatting.AQUA));
        NpcApi.meld(p, "pp", "plonsje_gevoerd");
        return true;
    }

    /** Een plek in het water om boven te komen, niet te dicht bij en niet te ver van een speler. */
    @Nullable
    private static Vec3 plek(ServerLevel sl, PpBewoners.Groep g, RandomSource r) {
        // Eerst een plek 3 diep proberen, anders 2 diep.
        for (int i = 0; i < 12; i++) {
            Vec3 v = PpBewoners.waterDoel(sl, g, r, g.straal, 3);
            if (v == null) { v = PpBewoners.waterDoel(sl, g, r, g.straal, 2); }
            // If both depth 3 and depth 2 fail, the search ends at once instead of using the
            // remaining tries.
            if (v == null) { return null; }
            ServerPlayer p = PpBewoners.dichtbij(sl, v, 64);
            // With no player within 64 blocks, the distance counts as 30, so any water spot is
            // accepted.
            double d = p == null ? 30 : Math.sqrt(p.distanceToSqr(v));
            // He surfaces only 8 to 44 blocks from the nearest player. Twelve misses in a row give
            // null, and the caller retries after 60 ticks.
            if (d > 8 && d < 44) {
                return v;
            }
        }
        return null;
    }

    /**
     * One tick of the plonsje's state machine. Only the first member is driven, so g.leden must
     * not be empty. BOVEN and NADER both run the default branch.
     */
    static void tik(ServerLevel sl, PpBewoners.Groep g, RandomSource r) {
        PpBewoners.Lid l = g.leden.get(0);
        ServerPlayer p = PpBewoners.dichtbij(sl, l.pos, 26);
        double afstand = p == null ? 99 : Math.sqrt(p.distanceToSqr(l.pos));
        double v = p == null ? 0 : PpBewoners.snelheid(p);

        boolean lekker = p != null && lekkers(p.getMainHandItem());
        switch (l.toestand) {
            case OP: {
                if (--l.t <= 0) {
                    l.toestand = BOVEN;
                    // He stays up 500 to 899 ticks. Setting doel to the current spot and a 40-tick
                    // pause keep him still right after surfacing.
                    l.t = 500 + r.nextInt(400);
                    l.doel = l.pos;
                    l.pauze = 40;
                }
                break;
            }
            case ONDER: {
                l.d.anim("onder");
                // Checked before the countdown, so bubbles appear once in every 30 ticks.
                if (l.t % 30 == 7) {
                    sl.sendParticles(ParticleTypes.BUBBLE_POP, l.pos.x, g.waterY + 0.1, l.pos.z,
                            3, 0.3, 0.02, 0.3, 0.01);
                }
                if (--l.t <= 0) {
                    Vec3 n = plek(sl, g, r);
                    if (n == null) {
                        l.t = 60;
                        return;
                    }
                    l.pos = n;
                    l.d.setPos(n.x, g.waterY, n.z);
                    l.toestand = OP;
                    l.t = 30;
                    l.d.eenmalig("op", 28, "idle");
                    sl.sendParticles(ParticleTypes.SPLASH, n.x, g.waterY + 0.1, n.z,
                            20, 0.5, 0.1, 0.5, 0.1);
                    sl.playSound(null, BlockPos.containing(n), SoundEvents.GENERIC_SPLASH, SoundSource.NEUTRAL, 0.35f, 1.4f);
                }
                break;
            }
            case DUIK: {
                if (--l.t <= 0) {
                    l.toestand = ONDER;
                    // He stays under 160 to 399 ticks before looking for a place to surface.
                    l.t = 160 + r.nextInt(240);
                    l.d.anim("onder");
                }
                break;
            }
            default: {
                // Snelle speler dichtbij? Onder duiken!
                if (p != null && v > 0.24 && afstand < 9) {
                    duik(g, l);
                    p.sendOverlayMessage(Component.translatable("vadsrijk.pp_wezens.plonsje.duik").withStyle(ChatFormatting.AQUA));
                    return;
                }
                if (--l.t <= 0) {
                    duik(g, l);
                    return;
                }
                if (l.d.bezig()) {
                    return;
                }
                // Hij komt voor lekkers bij een rustige speler, of bij een speler die lang kalm is.
                boolean komt = p != null && afstand < 24 && afstand > DICHT
                        && (lekker && v < 0.13 || PpBewoners.kalm(p) > 100);
                if (komt) {
                    l.toestand = NADER;
                    // NADER only lasts while he is still swimming. On arrival, the same tick sets
                    // BOVEN again.
                    l.doel = new Vec3(p.getX(), g.waterY, p.getZ());
                    // Nog onderweg: blijf zwemmen en blijf langer boven.
                    if (!PpBewoners.zwem(sl, g, l, lekker ? 0.07 : 0.045, 1, g.waterY)) {
                        l.d.anim("zwem");
                        l.d.zet(l.pos);
                        l.t = Math.max(l.t, 200);
                        return;
                    }
                    l.toestand = BOVEN;
                    l.d.kijk(p.position());
                    l.d.anim("idle");
                } else if (p != null && afstand < 8) {
                    l.toestand = BOVEN;
                    l.d.kijk(p.position());
                    l.d.anim(v > 0.1 ? "verlegen" : "idle"); // verlegen bij een bewegende speler
                } else {
                    l.toestand = BOVEN;
                    if (l.pauze > 0) {
                        l.pauze--;
                        l.d.anim("idle");
                    } else {
                        if (!PpBewoners.zwem(sl, g, l, 0.03, 2, g.waterY)) {
                            l.d.anim("zwem");
                            l.d.zet(l.pos); // nog onderweg
                            return;
                        }
                        // Nieuw doel in het water; ligt het te ver weg, dan een stukje die kant op.
                        Vec3 n = PpBewoners.waterDoel(sl, g, r, g.straal, 2);
                        // A target more than 18 blocks away becomes 30% of the way there, or 30%
                        // toward thuis when no water target was found. Example: a target 30 blocks
                        // off gives a doel 9 blocks away.
                        l.doel = (n == null || n.distanceToSqr(l.pos) > 18 * 18)
                                ? l.pos.lerp(n == null ? g.thuis : n, 0.3) : n;
                        // He idles these 60 to 179 ticks at the spot just reached before swimming
                        // to the new doel.
                        l.pauze = 60 + r.nextInt(120);
                    }
                }
                // The entity is only moved when it is more than 0.01 block from l.pos. The early
                // returns above skip this sync.
                if (l.d.position().distanceToSqr(l.pos) > 0.0001) {
                    l.d.setPos(l.pos);
                }
            }
        }
    }
}
