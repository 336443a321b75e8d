package br.zenrotec.core.exececao;

/**
 * Falha de um repositório, não verificada; os DAOs a devolvem como RetornoException.
 */
public class RepositorioException extends RuntimeException {
}
