/*
 * Registers a fixed size entry for each named figure kind by passing the name and four float
 * values to Z9Figuren.soort. Every call goes through the single static method vul, in source
 * order, and this class holds no state of its own. The same name strings appear as keys in
 * Z9Figuur's DEELTJES and STAAT tables and in Z9Wissels.ALLE, so a name changed here must also be
 * changed there.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.figuren;

/**
 * De doosjes-maat per figuur, apart van de hoofd-index ({@link Z9Figuren}).
 */
final class Z9FigurenMaten {
    /**
     * The constructor is private and empty, so the class cannot be instantiated and vul is its
     * only entry point.
     */
    private Z9FigurenMaten() {
    }

    /**
     * Makes one Z9Figuren.soort call per kind, 64 calls in total, and all names are distinct.
     * Everything beyond that call happens inside Z9Figuren, so what an unused name or a repeated
     * run of vul does depends on that method.
     */
    static void vul() {
        // The four floats are passed positionally, so each row must keep the argument order that
        // Z9Figuren.soort expects. Swapping two columns would silently give a figure the wrong
        // measurements.
        Z9Figuren.soort("kantlijn", 0.88F, 1.0F, 1.95F, 2.2F);
        Z9Figuren.soort("voetnoot", 0.62F, 0.9F, 1.4F, 1.45F);
        Z9Figuren.soort("zetfout", 0.86F, 1.0F, 1.95F, 2.14F);
        Z9Figuren.soort("garen", 0.86F, 1.0F, 1.95F, 2.17F);
        Z9Figuren.soort("leeslamp", 0.86F, 1.0F, 1.95F, 2.48F);
        Z9Figuren.soort("kolom", 0.9F, 1.2F, 1.95F, 2.41F);
        Z9Figuren.soort("hoofdletter", 0.9F, 1.2F, 1.95F, 2.5F);
        Z9Figuren.soort("vlechtje", 0.92F, 1.1F, 1.95F, 2.24F);
        Z9Figuren.soort("optijd", 0.9F, 1.0F, 1.95F, 2.01F);
        Z9Figuren.soort("huurder", 0.62F, 0.9F, 1.2F, 1.19F);
        Z9Figuren.soort("geeuw", 0.92F, 1.2F, 1.95F, 2.27F);
        Z9Figuren.soort("wekker", 0.55F, 0.8F, 1.0F, 1.02F);
        Z9Figuren.soort("doornguhsje", 0.95F, 1.8F, 1.8F, 1.99F);
        Z9Figuren.soort("wafel", 0.85F, 1.0F, 1.95F, 2.28F);
        Z9Figuren.soort("peperkoek", 0.85F, 1.0F, 1.95F, 1.97F);
        Z9Figuren.soort("kaas", 0.85F, 1.0F, 1.95F, 2.14F);
        Z9Figuren.soort("wolf", 1.35F, 2.2F, 4.8F, 4.86F);
        Z9Figuren.soort("guhbin", 0.9F, 1.1F, 1.95F, 2.63F);
        Z9Figuren.soort("kleinejan", 1.75F, 2.4F, 4.2F, 4.18F);
        Z9Figuren.soort("tukje", 0.9F, 1.1F, 1.8F, 2.21F);
        Z9Figuren.soort("guhcinderella", 0.9F, 1.2F, 1.95F, 2.14F);
        Z9Figuren.soort("schoenlepel", 0.9F, 1.0F, 1.95F, 2.02F);
        Z9Figuren.soort("poef", 0.9F, 1.2F, 1.95F, 2.51F);
        Z9Figuren.soort("truffel", 0.85F, 2.0F, 1.95F, 2.07F);
        Z9Figuren.soort("roodguhpje", 0.85F, 1.0F, 1.95F, 2.09F);
        Z9Figuren.soort("wolfbed", 1.615F, 3.0F, 3.2F, 4.17F);
        Z9Figuren.soort("stamppot", 0.88F, 1.0F, 1.95F, 2.19F);
        Z9Figuren.soort("kiek", 0.9F, 1.0F, 1.95F, 2.31F);
        Z9Figuren.soort("sneeuwguhtje", 0.9F, 1.1F, 1.95F, 2.06F);
        Z9Figuren.soort("spiegel", 0.85F, 1.2F, 1.95F, 2.2F);
        Z9Figuren.soort("kijkmij", 0.9F, 1.2F, 2.7F, 2.76F);
        Z9Figuren.soort("kikkerblub", 1.3F, 1.8F, 2.3F, 2.78F);
        Z9Figuren.soort("stuiter", 0.85F, 1.2F, 2.4F, 2.66F);
        Z9Figuren.soort("hein", 0.95F, 1.3F, 1.95F, 2.36F);
        Z9Figuren.soort("kwaak", 0.95F, 1.2F, 1.6F, 1.72F);
        Z9Figuren.soort("koor", 0.72F, 2.0F, 1.2F, 1.18F);
        Z9Figuren.soort("reiger", 0.85F, 1.2F, 3.2F, 3.42F);
        Z9Figuren.soort("guheizer", 1.15F, 1.5F, 2.6F, 2.85F);
        Z9Figuren.soort("sleep", 0.8F, 1.0F, 1.9F, 2.01F);
        Z9Figuren.soort("niks", 0.85F, 1.0F, 1.95F, 2.17F);
        Z9Figuren.soort("noppes", 0.85F, 1.0F, 1.9F, 1.86F);
        Z9Figuren.soort("zegthet", 0.75F, 0.9F, 1.3F, 1.26F);
        Z9Figuren.soort("alice", 0.8F, 0.9F, 1.75F, 1.8F);
        Z9Figuren.soort("haas", 0.85F, 1.0F, 1.95F, 2.49F);
        Z9Figuren.soort("hoedenguh", 0.85F, 1.0F, 3.2F, 3.26F);
        Z9Figuren.soort("grijnsguh", 0.85F, 1.4F, 1.9F, 2.11F);
        Z9Figuren.soort("hartenguhgin", 0.95F, 1.5F, 2.4F, 2.46F);
        Z9Figuren.soort("remise", 0.9F, 1.1F, 1.95F, 2.36F);
        Z9Figuren.soort("pietje", 0.62F, 0.7F, 1.0F, 0.95F);
        Z9Figuren.soort("gelaarsd", 0.9F, 1.1F, 1.95F, 2.67F);
        Z9Figuren.soort("markies", 0.88F, 1.2F, 1.95F, 2.18F);
        Z9Figuren.soort("grootspraak", 1.75F, 2.6F, 4.1F, 4.22F);
        Z9Figuren.soort("links", 0.85F, 1.0F, 1.8F, 1.85F);
        Z9Figuren.soort("repelguhtje", 0.78F, 0.9F, 1.9F, 2.1F);
        Z9Figuren.soort("vlasje", 0.85F, 1.4F, 1.8F, 1.88F);
        Z9Figuren.soort("nogmeer", 0.95F, 1.2F, 1.95F, 2.43F);
        Z9Figuren.soort("lelijk", 0.9F, 1.1F, 1.5F, 1.36F);
        // Six of the seven kinds from nat through handdoek share exactly the same four values.
        // drup differs only in its last value, 1.35 instead of 0.8.
        Z9Figuren.soort("nat", 0.95F, 0.8F, 1.0F, 0.8F);
        Z9Figuren.soort("natter", 0.95F, 0.8F, 1.0F, 0.8F);
        Z9Figuren.soort("natst", 0.95F, 0.8F, 1.0F, 0.8F);
        Z9Figuren.soort("plons", 0.95F, 0.8F, 1.0F, 0.8F);
        Z9Figuren.soort("spetter", 0.95F, 0.8F, 1.0F, 0.8F);
        Z9Figuren.soort("drup", 0.95F, 0.8F, 1.0F, 1.35F);
        Z9Figuren.soort("handdoek", 0.95F, 0.8F, 1.0F, 0.8F);
    }
}
