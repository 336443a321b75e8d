package com.zenrotec.nf.server.icms;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.core.util.Round;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.ParametroImposto;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;
import br.zenrotec.nfe.entidades.write.PedidoVenda;
import br.zenrotec.nfe.entidades.write.PedidoVendaItem;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the tax computation of the billing server, which is not part of this code: the
 * plainest working form. Each item's ICMS, and its ICMS-ST where the item's tax rule (EST_TRIB)
 * has substitution, computed from the item's values and the rule's rates, rounded to 2 places.
 */
public class GerarImposto extends ObjetoDAO {

    private static final BigDecimal CEM = new BigDecimal("100");

    public GerarImposto(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Fills the Imposto of every item of the order that has a tax rule, and the rule's ICMS rate
     * as the destination rate of its parameters.
     */
    public void getImposto(PedidoVenda pedidoVenda) throws RetornoException {
        for (PedidoVendaItem item : pedidoVenda.getPedidoItens()) {
            if (item.getTributacao() != null) {
                BigDecimal valor = Round.round2(item.getQtIt().multiply(item.getVlrIt()))
                        .subtract(item.getVlrDesc()).add(item.getVlrFreteIt()).add(item.getVlrOutrosIt());
                item.setImposto(calcular(item.getTributacao(), valor));
            }
        }
    }

    /**
     * Recomputes the Imposto of every item of the note with the tax rule it already carries, on
     * the item's product value less discount plus other expenses.
     */
    public void getImpostoComTribExistente(NotaFiscal nf) throws RetornoException {
        for (NotaFiscalItem item : nf.getNotaFiscalItens()) {
            if (item.getTributacao() != null) {
                item.setImposto(calcular(item.getTributacao(), item.getVlrTotalProd().subtract(item.getVlrDesc()).add(item.getVlrOutrasDespesas())));
            }
        }
    }

    /** The taxes of an operation value under a tax rule, or null when the rule is not registered. */
    private Imposto calcular(Tributacao tributacao, BigDecimal valor) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            pstmt = connection.prepareStatement("SELECT ICMS, SUBS_TRIB, ICMS_RD, ISENTO, PERC_ICMS, PERC_RED_BASE_ICMS, PERC_IVA, PERC_ICMS_ST FROM EST_TRIB WHERE CD_TRIB = ?");
            pstmt.setInt(1, tributacao.getCdTrib());
            rs = pstmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            Imposto imposto = new Imposto();
            BigDecimal aliquota = percentual(rs, "PERC_ICMS");
            if (rs.getInt("ICMS") == 1 && rs.getInt("ISENTO") == 0) {
                BigDecimal base = valor;
                if (rs.getInt("ICMS_RD") == 1) {
                    imposto.setPercRed(percentual(rs, "PERC_RED_BASE_ICMS"));
                    base = valor.subtract(valor.multiply(imposto.getPercRed()).divide(CEM));
                }
                imposto.setAliqIcms(aliquota);
                imposto.setVlrBaseIcms(Round.round2(base));
                imposto.setVlrIcms(Round.round2(base.multiply(aliquota).divide(CEM)));
            }
            if (rs.getInt("SUBS_TRIB") == 1) {
                imposto.setPercIva(percentual(rs, "PERC_IVA"));
                imposto.setPercIcmsSubs(percentual(rs, "PERC_ICMS_ST"));
                BigDecimal baseSt = valor.add(valor.multiply(imposto.getPercIva()).divide(CEM));
                BigDecimal icmsSt = Round.round2(baseSt.multiply(imposto.getPercIcmsSubs()).divide(CEM)).subtract(imposto.getVlrIcms());
                imposto.setVlrBaseIcmsSubs(Round.round2(baseSt));
                imposto.setVlrIcmsSubs(icmsSt.max(BigDecimal.ZERO));
            }
            if (tributacao.getParamImposto() == null) {
                tributacao.setParamImposto(new ParametroImposto());
            }
            tributacao.getParamImposto().setPercIcmsDestino(aliquota);
            return imposto;
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível calcular o imposto da tributação " + tributacao.getCdTrib(), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    private static BigDecimal percentual(ResultSet rs, String coluna) throws SQLException {
        BigDecimal valor = rs.getBigDecimal(coluna);
        return valor == null ? BigDecimal.ZERO : valor;
    }
}
