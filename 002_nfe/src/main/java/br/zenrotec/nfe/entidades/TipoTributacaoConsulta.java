/*
 * Pairs an ETipoTributacao with a String value, both taken from the constructor; the setters can
 * replace either part afterwards, and neither is checked for null.
 */
package br.zenrotec.nfe.entidades;

import br.zenrotec.nfe.core.enums.ETipoTributacao;

/**
 * Consulta de tributação: a coluna de EST_TRIB e o valor procurado.
 */
public class TipoTributacaoConsulta {

    private ETipoTributacao tipo;
    private String valor;

    /**
     * There is no no-argument constructor, so every instance starts with both parts given.
     */
    public TipoTributacaoConsulta(ETipoTributacao tipo, String valor) {
        this.tipo = tipo;
        this.valor = valor;
    }

    public ETipoTributacao getTipo() {
        return tipo;
    }

    public void setTipo(ETipoTributacao tipo) {
        this.tipo = tipo;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }
}
