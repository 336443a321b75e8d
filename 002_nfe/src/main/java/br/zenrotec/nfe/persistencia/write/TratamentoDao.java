/*
 * Declares only a constructor that passes the connection to ObjetoDAO, adding no queries or writes
 * of its own.
 */
package br.zenrotec.nfe.persistencia.write;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;

public class TratamentoDao extends ObjetoDAO {

    public TratamentoDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

}
