package br.zenrotec.nfe.entidades;

/**
 * Dados de saída da nota fiscal.
 */
public class NotaSaida {
}
