package br.zenrotec.nfe.persistencia.utils;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.ProdutoCdBarra;
import br.zenrotec.nfe.persistencia.notasfiscais.CheckOutItemDao;

import java.sql.SQLException;
import java.util.Collection;

/**
 * Consultas e reservas comuns aos DAOs de notas, pedidos e check-in.
 */
public class UtilDao extends ObjetoDAO {

    public UtilDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Códigos de barras do produto na empresa 1.
     */
    public Collection<ProdutoCdBarra> getCodigoBarra(int cdProd) throws SQLException, RetornoException {
        return new CheckOutItemDao(conexao).getCdBarraProduto(1, cdProd);
    }
}
