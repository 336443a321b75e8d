package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa;

import java.sql.SQLException;

/**
 * Divergências do DANFE provisório (EST_NF_ENT_DANFE_PROVISORIO_DIVERGENCIA), que um usuário
 * libera depois.
 */
public class DanfeProvisorioDao extends ObjetoDAO {

    /** A divergência de um DANFE sem o pedido de compra que a movimentação exige. */
    private static final int DIVERGENCIA_PEDIDO = 1;

    public DanfeProvisorioDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    public void addDivergenciaPedido(DanfeProvisorioEtapa etapa) throws RetornoException {
        try {
            executar("INSERT INTO [EST_NF_ENT_DANFE_PROVISORIO_DIVERGENCIA] ([CD_EMP], [CD_FORN], [CD_CTR], [TP_DIVERGENCIA], [DT_CAD]) VALUES (?, ?, ?, ?, GETDATE())",
                    etapa.getCdEmp(), etapa.getCdForn(), etapa.getCdCtr(), DIVERGENCIA_PEDIDO);
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao incluir a divergência de pedido do DANFE %d", etapa.getCdCtr()), ex);
        }
    }
}
