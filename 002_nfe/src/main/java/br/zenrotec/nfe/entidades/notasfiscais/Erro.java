package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.intefaces.IProcessaGravaErroExtra;

/**
 * Um erro de validação: o item do catálogo, a mensagem e se é uma divergência de valores.
 */
public class Erro {

    private final ECatalogoError catalogo;
    private final String mensagem;
    private final boolean divergencia;
    private IProcessaGravaErroExtra<?> processaGravaErroExtra;

    public Erro(ECatalogoError catalogo, String mensagem) {
        this(catalogo, mensagem, false);
    }

    /** Um erro com a gravação extra que deve acompanhá-lo. */
    public Erro(ECatalogoError catalogo, IProcessaGravaErroExtra<?> processaGravaErroExtra, String mensagem) {
        this(catalogo, mensagem, false);
        this.processaGravaErroExtra = processaGravaErroExtra;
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
