package br.zenrotec.nfe.entidades;

/**
 * Stand-in for the "password of the day" with which user 1 signs in: its rule is not part of this
 * code, and it is a sign-in check, so this stand-in gives no password at all. Nothing that can be
 * typed matches it, and user 1 is refused.
 */
public final class SenhaDia {

    private SenhaDia() {
    }

    public static String getSenhaDia() {
        return null;
    }
}
