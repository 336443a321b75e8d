package br.zenrotec.nfe.core.enums;

import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCartao;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoConvenio;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCrediario;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoDuplicata;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoTelevendas;

/**
 * Moeda de um pagamento de televendas, reconhecida pelo documento que o pagamento traz; o PBM não
 * traz documento e é a moeda 9 (EST_PED_VD_PAG.CD_TIPO_MOEDA).
 */
public enum EMoeda {
    CARTAO(PagamentoCartao.class),
    CONVENIO(PagamentoConvenio.class),
    CREDIARIO(PagamentoCrediario.class),
    DUPLICATA(PagamentoDuplicata.class),
    PBM(null);

    private final Class<?> documento;

    EMoeda(Class<?> documento) {
        this.documento = documento;
    }

    public boolean isMoeda(PagamentoTelevendas pagamento) {
        return documento == null ? pagamento.getCdTipoMoeda() == 9 : pagamento.getPagamentos().stream().anyMatch(documento::isInstance);
    }
}
