// Stand-in for the amulyakhare TextDrawable library's ColorGenerator
// (com.amulyakhare.textdrawable.util.ColorGenerator). Not served by the package registries here, so this
// is a plain stand-in: MATERIAL, a generator over a few material colours (the app only takes the field).
package com.amulyakhare.textdrawable.util;

import java.util.Arrays;
import java.util.List;

public class ColorGenerator {

    public static ColorGenerator MATERIAL = new ColorGenerator(Arrays.asList(
            0xffe57373, 0xff64b5f6, 0xff81c784, 0xffffd54f, 0xff9575cd, 0xff4db6ac, 0xffff8a65, 0xff90a4ae));

    private final List<Integer> colors;

    private ColorGenerator(List<Integer> colors) {
        this.colors = colors;
    }
}
