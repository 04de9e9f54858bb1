// Stand-in for the amulyakhare TextDrawable library's ColorGenerator
// (com.amulyakhare.textdrawable.util.ColorGenerator). Not served by the package registries here, so this
// is a plain stand-in holding only what the app uses: the MATERIAL field (no colour is read from it).
package com.amulyakhare.textdrawable.util;

public class ColorGenerator {

    public static ColorGenerator MATERIAL = new ColorGenerator();

    private ColorGenerator() {
    }
}
