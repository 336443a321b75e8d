package br.zenrotec.core.exececao;

/**
 * Falha de uma operação de persistência, devolvida ao chamador com a sua mensagem.
 */
public class RetornoException extends Exception {

    public RetornoException(String message) {
        super(message);
    }

    public RetornoException(String message, Throwable cause) {
        super(message, cause);
    }

    public RetornoException(Throwable cause) {
        super(cause);
    }
}
