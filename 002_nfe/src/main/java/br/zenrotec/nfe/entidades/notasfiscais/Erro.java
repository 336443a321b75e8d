package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.enums.ECatalogoError;

/**
 * Um erro de validação: o item do catálogo, a mensagem e se é uma divergência de valores.
 */
public class Erro {

    private final ECatalogoError catalogo;
    private final String mensagem;
    private final boolean divergencia;

    public Erro(ECatalogoError catalogo, String mensagem) {
        this(catalogo, mensagem, false);
    }

    public Erro(ECatalogoError catalogo, String mensagem, boolean divergencia) {
        this.catalogo = catalogo;
        this.mensagem = mensagem;
        this.divergencia = divergencia;
    }

    public ECatalogoError getCatalogo() {
        return catalogo;
    }

    public String getMensagem() {
        return mensagem;
    }

    public boolean isDivergencia() {
        return divergencia;
    }
}
