/*
 * Encrypts and decrypts text with AES-GCM, turning any passphrase into a 256-bit key through
 * SHA-256. The stored form is Base64 of a random 12-byte IV followed by the ciphertext with its
 * 128-bit tag, so encrypting the same text twice gives different results.
 */
package br.zenrotec.nfe.persistencia.license;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Forma gravada da situação da licença (PRC_REGUA): AES-GCM com a chave derivada (SHA-256) do
 * texto que o DAO informa; com outra chave a decifragem falha.
 */
final class CryptoUtil {

    private static final int TAMANHO_IV = 12;
    private static final int TAMANHO_TAG = 128;
    /**
     * One shared generator supplies a fresh IV for each encrypt call; GCM needs a new IV for every
     * message under the same key.
     */
    private static final SecureRandom ALEATORIO = new SecureRandom();

    private CryptoUtil() {
    }

    static String encrypt(String texto, String chave) throws GeneralSecurityException {
        byte[] iv = new byte[TAMANHO_IV];
        ALEATORIO.nextBytes(iv);
        Cipher cipher = cifra(Cipher.ENCRYPT_MODE, chave, iv);
        byte[] cifrado = cipher.doFinal(texto.getBytes(StandardCharsets.UTF_8));
        // Lays out IV then ciphertext in a single buffer; decrypt relies on exactly this order and
        // on the IV being TAMANHO_IV bytes.
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cifrado.length).put(iv).put(cifrado).array());
    }

    static String decrypt(String texto, String chave) throws GeneralSecurityException {
        byte[] dados = Base64.getDecoder().decode(texto);
        // The first 12 bytes are read back as the IV and only the remainder is decrypted; a wrong
        // key or altered data fails the tag check and throws.
        Cipher cipher = cifra(Cipher.DECRYPT_MODE, chave, java.util.Arrays.copyOf(dados, TAMANHO_IV));
        return new String(cipher.doFinal(dados, TAMANHO_IV, dados.length - TAMANHO_IV), StandardCharsets.UTF_8);
    }

    private static Cipher cifra(int modo, String chave, byte[] iv) throws GeneralSecurityException {
        // SHA-256 always yields 32 bytes, so any passphrase length gives a valid AES-256 key.
        byte[] chaveAes = MessageDigest.getInstance("SHA-256").digest(chave.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(modo, new SecretKeySpec(chaveAes, "AES"), new GCMParameterSpec(TAMANHO_TAG, iv));
        return cipher;
    }
}
