/*
 * Checks that UtilVersion reports exactly the build.versao and build.stamp system properties; no
 * database is used.
 */
package br.zenrotec.nfe.persistencia.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UtilVersionTest {

    @Test
    void versaoECompilacaoSaoAsDoBuild() {
        assertEquals(System.getProperty("build.versao"), UtilVersion.getVersao());
        assertEquals(System.getProperty("build.stamp"), UtilVersion.getCompilacao());
    }
}
