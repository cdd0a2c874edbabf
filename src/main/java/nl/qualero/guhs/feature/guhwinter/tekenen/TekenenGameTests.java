/*
 * Game test that round-trips the drawing storage, the pixel packing and the drawing item's
 * component. It fills a TekeningenData with two drawings and per-player tree, album and taken
 * marks, encodes it with its NBT codec, decodes it again and checks that each value came back. It
 * then feeds TekenPixels.pakUit packed, garbage, oversized and small-but-inflating input. Finally
 * it builds an item for a drawing and round-trips its TekeningRef. A failing assertion ends the
 * test before helper.succeed is reached.
 */
package nl.qualero.guhs.feature.guhwinter.tekenen;

import java.util.Arrays;
import java.util.Random;
import java.util.UUID;
import java.util.zip.Deflater;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gametests voor het tekenen.
 */
public class TekenenGameTests {

    private static final String EMPTY = "empty";

    /** Een wat interessantere pixel-set: krabbels wat ruis, deterministisch. */
    private static int[] krabbel(long seed) {
        // A fixed seed makes krabbel return the same pixels for the same seed, so the expected
        // values can be rebuilt.
        Random r = new Random(seed);
        int[] px = TekenPixels.leeg();
        for (int i = 0; i < 600; i++) {
            // There are 600 random writes over 4096 indexes, and repeats overwrite each other, so
            // at most 600 pixels differ from leeg. Each written value has its high byte forced to
            // all ones.
            px[r.nextInt(4096)] = 0xFF000000 | r.nextInt(0xFFFFFF);
        }
        return px;
    }

    @GuhTest(template = EMPTY)
    public static void opslagRondje(GameTestHelper helper) {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();

        TekeningenData d = new TekeningenData();
        Tekening t1 = new Tekening(UUID.randomUUID(), a, "Annie", Doel.KERSTBOOM, 3, 1000, 2000,
            krabbel(1));
        Tekening t2 = new Tekening(UUID.randomUUID(), b, "Bert", Doel.LOOTJE, 1, 1500, 1500,
            TekenPixels.leeg());
        d.zet(t1);
        d.zet(t2);
        d.zetKerstboom(a, t1.id());
        d.markeerAlbum(b);
        // Marks t1 as taken by b. The later pak on the decoded data must return false, which shows
        // the mark survived the round trip.
        d.pak(b, t1.id());

        // getOrThrow turns any encode or parse error into an immediate test failure.
        Tag tag = TekeningenData.CODEC.encodeStart(NbtOps.INSTANCE, d).getOrThrow();
        TekeningenData terug = TekeningenData.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();

        helper.assertTrue(terug.aantal() == 2, "two drawings back");
        helper.assertTrue(terug.get(t1.id()) != null && terug.get(t1.id()).zelfde(t1),
            "drawing 1 the same (pixels too)");
        helper.assertTrue(terug.get(t2.id()) != null && terug.get(t2.id()).zelfde(t2),
            "drawing 2 the same");
        helper.assertTrue(t1.id().equals(terug.kerstboomVan(a))
                && terug.kerstboomVan(b) == null,
            "kerstboom per player");
        helper.assertTrue(terug.albumGekregen(b) && !terug.albumGekregen(a),
            "album given");
        helper.assertTrue(terug.gepakt(b, t1.id()) && !terug.gepakt(a, t1.id())
                && !terug.pak(b, t1.id()),
            "taken once");
        helper.assertTrue(terug.kerstboomTekeningen().size() == 1,
            "one drawing in the tree");

        // pixels inpakken en weer uitpakken
        int[] px = krabbel(7);
        // Pixel 5 gets a value the test expects to unpack as 0. An ordinary pixel such as 6 must
        // come back as TekenPixels.schoon of itself.
        px[5] = 0x40FF0000;
        int[] uit = TekenPixels.pakUit(TekenPixels.pak(px));
        helper.assertTrue(uit != null && uit[5] == 0
                && uit[6] == TekenPixels.schoon(px[6]),
            "pack/unpack");
        helper.assertTrue(TekenPixels.pakUit(new byte[]{1, 2, 3}) == null, "junk refused");

        // This is one byte more than 20000, and pakUit must refuse it without unpacking.
        byte[] te_groot = new byte[20001];
        helper.assertTrue(TekenPixels.pakUit(te_groot) == null, "too big refused");

        // een klein pakket dat uitgepakt te groot wordt, wordt ook geweigerd
        Deflater def = new Deflater();
        // 32768 zero bytes compress to far fewer than 20000 bytes. The input is therefore small,
        // but it unpacks past what pakUit accepts.
        def.setInput(new byte[32768]);
        def.finish();
        byte[] dubbel = new byte[20000];
        int n = def.deflate(dubbel);
        def.end();
        // copyOf trims the buffer to the n bytes deflate actually wrote.
        helper.assertTrue(TekenPixels.pakUit(Arrays.copyOf(dubbel, n)) == null,
            "a too big picture refused");

        // het item zelf
        var s = Tekeningen.maakItem(t1.id(), "Annie");
        var ref = s.get(TekenenFeature.TEKENING_REF.get());
        helper.assertTrue(ref != null && ref.id().equals(t1.id()) && ref.maker().equals("Annie"),
            "item carries the drawing");
        // Encodes and then parses the item component. Record equals is enough here, since both
        // fields are a UUID and a String.
        TekeningRef terug_ref = TekeningRef.CODEC
            .parse(NbtOps.INSTANCE, TekeningRef.CODEC.encodeStart(NbtOps.INSTANCE, ref).getOrThrow())
            .getOrThrow();
        helper.assertTrue(terug_ref.equals(ref), "item component round trip");

        helper.succeed();
    }
}
