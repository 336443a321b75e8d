package br.zenrotec.nfe.core.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Arredondamento de valores.
 */
public final class Round {

    private Round() {
    }

    /** O valor com 2 casas, metade para cima. */
    public static BigDecimal round2(BigDecimal valor) {
        return valor.setScale(2, RoundingMode.HALF_UP);
    }

    /** O valor com 4 casas, metade para cima. */
    public static BigDecimal round4(BigDecimal valor) {
        return valor.setScale(4, RoundingMode.HALF_UP);
    }
}
