package br.zenrotec.nfe.core.intefaces;

import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;

/**
 * Documento tributado (nota fiscal, pedido de venda, validação de imposto do DANFE): a operação e
 * as duas pessoas, emitente e destinatário.
 */
public interface INotaTributacao {

    MovimentoOperacao getMovimentoOperacao();

    Pessoa getEmitente();

    Pessoa getDestinatario();
}
