/*
 * Finds zone-9 items for one player by nearness: zoekAlles walks every kind of find spot, shows a
 * sparkle at spots not yet found and hands any spot the player stands close to on to vind. vind
 * records the id in the player's Questlog map for that kind, which is the same map zoek reads. It
 * then gives treasure loot or a found message and adds one to the matching quest counter. Strips
 * follow their own path, recorded in both Z9Stand and Questlog, and end in the all-32 check;
 * leesVoor reads the same Z9Stand flags back as a scene.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.verhaal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcHaken;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Stand;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.quest.GuhAdvancements;

public final class Z9Vondsten {

    private Z9Vondsten() {}

    /** Glinster bij elke nog niet gevonden vondst + vinden als de speler dichtbij is. */
    static void zoekAlles(ServerPlayer p, ServerLevel sl) {
        // Only kinds whose linked quest is active are handled; a kind with no quest in
        // VONDST_QUEST is skipped entirely.
        for (var e : Z9VerhaalPlekken.VONDST.entrySet()) {
            String quest = Z9VerhaalPlekken.VONDST_QUEST.get(e.getKey());
            if (quest == null || !Questlog.actief(p, quest)) {
                continue;
            }
            // appels opnieuw vrijgeven als alles gevonden is en het npc-doel nog openstaat
            if (e.getKey().equals("z9_appel")
                    && Questlog.map(p, "z9_appel").size() >= e.getValue().size()
                    && Z9Haken.wil(p, "guhs:vr_z9_npc_appel")) {
                Questlog.data(p).remove("z9_appel");
            }
            // vondsten die via een klik gaan, worden hier niet door nabijheid gevonden
            if (Z9Vindbaar.klik(e.getKey())) {
                continue;
            }
            zoek(p, sl, e.getValue(), e.getKey(), kleur(e.getKey()));
        }
        strookjes(p, sl);
        // schatten
        zoek(p, sl, Z9VerhaalPlekken.SCHAT, "z9_schatten", ParticleTypes.WAX_ON);
        // brieven
        for (var e : Z9VerhaalPlekken.BRIEF.entrySet()) {
            // Only letters the player doesn't have yet sparkle; a letter is not handed over while
            // a Praat dialogue is running.
            if (!Z9Verhaal.heeftBrief(p, e.getKey())) {
                glinster(p, sl, e.getValue(), new DustParticleOptions(0x8A8A9A, 1.2F), 10);
                if (!Praat.bezig(p) && NpcHaken.bij(p, e.getValue(), 2.2, 4)) {
                    Z9Verhaal.brief(p, e.getKey());
                    // Returning here skips the secrets for this call, so at most one letter starts
                    // per call.
                    return;
                }
            }
        }
        // geheimen
        for (String id : GEHEIMEN) {
            // z9_duim triggers from 9 blocks away, the other secrets from 4; the found flag stops
            // the text and advancement from repeating.
            if (!Questlog.map(p, "z9_geheim").getBooleanOr(id, false)
                    && Z9Haken.bij(p, id, id.equals("z9_duim") ? 9f : 4f)) {
                Questlog.map(p, "z9_geheim").putBoolean(id, true);
                Z9Verhaal.zeg(p, "geheim.tekst." + id, ChatFormatting.AQUA);
                nl.qualero.guhs.quest.GuhAdvancements.grant(p, "vr_" + id);
            }
        }
    }

    /** Het strookje dat pas open is na het dutje-spel. */
    static final int STROOK_DUTJE = 9;
    /** De geheimen: gevonden geeft een tekst en een advancement. */
    static final List<String> GEHEIMEN = List.of("z9_duim", "z9_letter_e", "z9_rug");

    /**
     * Used both for the sparkle in zoekAlles and for the burst in vind, so the two colours match
     * per kind.
     */
    private static ParticleOptions kleur(String soort) {
        return switch (soort) {
            case "z9_klit" -> ParticleTypes.HAPPY_VILLAGER;
            case "z9_appel" -> new DustParticleOptions(0xE0322A, 1.3F);
            case "z9_pompoen" -> new DustParticleOptions(0xFF8A1E, 1.3F);
            // warmgouden glinstering
            case "z9_bouwkoek", "z9_kruimel" -> new DustParticleOptions(0xFFD84A, 1.3F);
            default -> new DustParticleOptions(0xFFFFFF, 1.2F);
        };
    }

    /** Lichte glinstering boven een plek, alleen als de speler binnen de straal is. */
    private static void glinster(ServerPlayer p, ServerLevel sl, BlockPos b, ParticleOptions soort, double straal) {
        // Distance is horizontal and measured from the block centre. Example: dx 3, dz 4 gives 25,
        // inside a radius of 10 (100); the height must also differ by less than 10.
        double dx = p.getX() - (b.getX() + 0.5);
        double dz = p.getZ() - (b.getZ() + 0.5);
        if (dx * dx + dz * dz < straal * straal && Math.abs(p.getY() - b.getY()) < 10) {
            // Particles go only to this player, so each player sees only their own unfound spots.
            sl.sendParticles(p, soort, false, false, b.getX() + 0.5, b.getY() + 0.8, b.getZ() + 0.5,
                    2, 0.25, 0.3, 0.25, 0.01);
        }
    }

    /** De generieke "dichtbij-zoeken"-loop: glinster + vastpakken. */
    private static void zoek(ServerPlayer p, ServerLevel sl, Map<String, BlockPos> plekken, String soort,
            ParticleOptions glinster) {
        CompoundTag gevonden = Questlog.map(p, soort);
        for (var d : plekken.entrySet()) {
            // Ids already true in the player's map get neither a sparkle nor a find.
            if (gevonden.getBooleanOr(d.getKey(), false)) continue;
            glinster(p, sl, d.getValue(), glinster, 14);
            if (NpcHaken.bij(p, d.getValue(), 3.0, 4)) {
                vind(p, sl, soort, d.getKey(), d.getValue());
            }
        }
    }

    /** Eén vondst pakken: een schat geeft buit, de rest een melding; telt mee voor de quest. */
    public static void vind(ServerPlayer p, ServerLevel sl, String soort, String id, BlockPos b) {
        CompoundTag gevonden = Questlog.map(p, soort);
        // Marking before any reward makes a second call for the same id do nothing, whether it
        // comes from proximity or from a click.
        if (gevonden.getBooleanOr(id, false)) return;
        gevonden.putBoolean(id, true);
        // n counts the ids marked so far, this one included, and is shown as "n of total" in the
        // message.
        int n = gevonden.size();
        Vec3 c = Vec3.atCenterOf(b);
        String Z = "vadsrijk.z9verhaal.";
        if (soort.equals("z9_schatten")) {
            p.level().playSound(null, b, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 1.3F);
            RijkScenes.titel(p, Component.translatable(Z + "schat.titel").withStyle(ChatFormatting.GOLD),
                    Component.translatable(Z + "schat." + id), 60, 0xFFD24A);
            var bt = stukVoor(p);
            // Item level is at least 1; ezelsoor rolls epic, every other treasure rare. With no
            // base type the loot list is empty but the drop still happens.
            List<ItemStack> buit = bt == null ? List.of()
                    : List.of(Rollen.stack(Rollen.rol(bt, Math.max(1, Spelers.level(p)),
                    id.equals("ezelsoor") ? Zeldzaamheid.EPISCH : Zeldzaamheid.ZELDZAAM, p.getRandom())));
            LootBundel.laatVallen(p, c.add(0, 0.8, 0), new LootTabel.Resultaat(buit, 26000L), 2);
            GuhAdvancements.grant(p, "vr_z9_schat_" + id);
        } else {
            Z9Verhaal.deeltjes(p, sl, kleur(soort), c.add(0, 0.8, 0), 14, 0.4, 0.05);
            p.level().playSound(null, b, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.6F);
            // een gevonden appel komt ook als echte appel in de tas
            if (soort.equals("z9_appel")) {
                Questlog.geef(p, new ItemStack(Z9VerhaalRegistry.item("appel")));
            }
            // A kind missing from VONDST shows n as its own total.
            var plekken = Z9VerhaalPlekken.VONDST.get(soort);
            p.sendSystemMessage(Component.translatable(Z + "vondst." + soort,
                    n, plekken == null ? n : plekken.size()).withStyle(ChatFormatting.LIGHT_PURPLE));
            // The key suffix is the id part after the last underscore, so "appel_3" gives "3"; an
            // id with no underscore uses the whole id. The extra line is sent only if that key has
            // a translation.
            String key = Z + "vondst." + soort + "." + id.substring(id.lastIndexOf('_') + 1);
            if (net.minecraft.locale.Language.getInstance().has(key)) {
                p.sendSystemMessage(Component.translatable(key)
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            }
        }
        // The "teller:"+soort goal matches the fallback goal id that Z9Vindbaar.doel gives kinds
        // without a fixed goal.
        Questlog.tel(p, Quest.Doel.Type.GEHEIM, d -> d.doel().equals("teller:" + soort), 1);
        Questlog.kijkLive(p);
    }

    /** Het eerste basistype uit de zone-pools 9 t/m 7 voor de klasse van de speler. */
    @javax.annotation.Nullable
    static BasisType stukVoor(ServerPlayer p) {
        // Tries zone 9, then 8, then 7, and returns the first pool piece for the player's class;
        // null if all three give none.
        for (int z = 9; z >= 7; z--) {
            BasisType bt = ZonePools.stuk(z, Spelers.data(p).klasse, p.getRandom());
            if (bt != null) return bt;
        }
        return null;
    }

    /** De strookjes: glinster, af en toe bladergeluid in de buurt, vinden als je er vlakbij bent. */
    private static void strookjes(ServerPlayer p, ServerLevel sl) {
        for (var e : Z9VerhaalPlekken.STROOK.entrySet()) {
            // Strip keys must be numeric; any other key throws here.
            int k = Integer.parseInt(e.getKey());
            if (!strookOpen(p, k) || Z9Stand.strook(p, k)) continue;
            BlockPos b = e.getValue();
            glinster(p, sl, b, new DustParticleOptions(0xFFD24A, 1.0F), 12);
            // Within 12 blocks a page-turn sound plays with a 1-in-12 chance on each call.
            if (NpcHaken.bij(p, b, 12.0, 6) && p.getRandom().nextInt(12) == 0) {
                Z9Verhaal.geluid(p, SoundEvents.BOOK_PAGE_TURN, 0.4F, 1.5F);
            }
            if (NpcHaken.bij(p, b, 2.5, 3)) {
                vindStrook(p, k);
            }
        }
    }

    /** Mag je strook k pakken? Strook {@link #STROOK_DUTJE} pas na het dutje-spel (als z9_spel er is). */
    static boolean strookOpen(ServerPlayer p, int k) {
        // Only strip 9 is ever closed, and only while z9_spel exists and the nap game is not yet
        // played.
        return k != STROOK_DUTJE
                || !Z9Verhaal.heeft("z9_spel") || Z9Haken.spel(p).getBooleanOr("dutje:gespeeld", false);
    }

    /** Strookje k vinden: melding, tekst van het strookje, quest-telling en de check op alle 32. */
    static void vindStrook(ServerPlayer p, int k) {
        // Guard first, so a found strip is not counted twice; Z9Stand holds the strip flag while
        // the Questlog map mirrors it for quest data.
        if (Z9Stand.strook(p, k)) return;
        Z9Stand.zetStrook(p, k, true);
        Questlog.map(p, "z9_strook").putBoolean("strook_" + k, true);
        Z9Verhaal.geluid(p, SoundEvents.BOOK_PAGE_TURN, 1.0F, 1.2F);
        String Z = "vadsrijk.z9verhaal.";
        // The count shown comes from Z9Stand after the flag is set, so it already includes this
        // strip.
        p.sendSystemMessage(Component.translatable(Z + "strook.gevonden", Z9Stand.strookjes(p), 32)
                .withStyle(ChatFormatting.GOLD));
        p.sendSystemMessage(Component.translatable(Z + "strook." + k)
                .withStyle(ChatFormatting.YELLOW, ChatFormatting.ITALIC));
        Questlog.tel(p, Quest.Doel.Type.GEHEIM, d -> d.doel().equals("teller:z9_strook"), 1);
        alleStrookjes(p);
    }

    /** Alle 32: eenmalig de advancement en titel, en het boekenwurmpje als z9_huisdier er is. */
    static void alleStrookjes(ServerPlayer p) {
        // Nothing happens below 32. Each reward is gated by its own eenmalig key, so title and
        // advancement come once, and the bookworm is checked on its own.
        if (Z9Stand.strookjes(p) < 32) return;
        if (Z9Haken.eenmalig(p, "strookjes_alle")) {
            GuhAdvancements.grant(p, "vr_z9_strookjes_alle");
            RijkScenes.titel(p, Component.translatable("vadsrijk.z9verhaal.strook.titel")
                            .withStyle(ChatFormatting.GOLD),
                    Component.translatable("vadsrijk.z9verhaal.strook.onder"), 80, 0xFFD24A);
            Z9Verhaal.zeg(p, "strook.alle", ChatFormatting.GOLD);
        }
        if (Z9Verhaal.heeft("z9_huisdier") && Z9Haken.eenmalig(p, "wurmpje")) {
            Z9Verhaal.doe(p, "z9_huisdier:boekenwurmpje");
        }
    }

    /** Alle strookjes voorlezen; een reeks ontbrekende strookjes wordt één gat, met aan het eind
     * het aantal dat mist. */
    static void leesVoor(ServerPlayer p) {
        List<Praat.Regel> l = new ArrayList<>();
        String Z = "vadsrijk.z9verhaal.";
        boolean gat = false;
        int mist = 0;
        // Example: strips 1 and 2 found, 3 to 5 missing, 6 found gives lines strip 1, strip 2, one
        // gap, strip 6, with mist at 3.
        for (int k = 1; k <= 32; k++) {
            if (Z9Stand.strook(p, k)) {
                l.add(new Praat.Regel(null, Z + "strook.naam", Z + "strook." + k));
                gat = false;
            } else {
                mist++;
                if (!gat) l.add(new Praat.Regel(null, Z + "strook.naam", Z + "strook.gat"));
                gat = true;
            }
        }
        // The closing line switches to the no-missing text when mist is 0; otherwise it passes the
        // count as an argument.
        l.add(new Praat.Regel(null, "vadsrijk.npc.naam.z9_kantlijn",
                mist == 0 ? Z + "strook.mist.geen" : Z + "strook.mist", mist));
        Praat.scene(p, "vr_z9_verhaal", l);
    }

}
