package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.enums.ERegimeTributarioFilial;
import br.zenrotec.nfe.core.enums.ETipoPessoa;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.ProdutoComplFilial;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfel.core.registries.RegistryErro;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class NotaFiscalDao extends ObjetoDAO {

    /**
     * Checks each positively valued item against the stored product data for the note's company
     * and filial. Problems are registered under the note's error key instead of being thrown, so
     * one call reports every product. Only a SQLException aborts the check.
     */
    public void validarVendaCusto(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        List<NotaFiscalItem> items = (List<NotaFiscalItem>) nf.getNotaFiscalItens();
        List<Integer> cdProd = new ArrayList<>();

        for (NotaFiscalItem nfi : items) {
            // Items with zero or negative unit value never enter the IN list, so they get no
            // status or cost check.
            if (nfi.getVlrIt().compareTo(BigDecimal.ZERO) > 0) {
                cdProd.add(nfi.getCdProd());
            }
        }

        // Without this return an empty list would build "IN ()", which is not valid SQL, so a note
        // with no positively valued item skips the whole check.
        if (cdProd.isEmpty()) {
            return;
        }

        // Arrays.toString gives "[12, 40, 7]", and stripping the brackets leaves "12, 40, 7" for
        // the IN clause. The codes are Integers, so only digits, signs and commas reach the SQL.
        String toString = Arrays.toString(cdProd.toArray());
        toString = toString
                .replace("[", "")
                .replace("]", "");

        CadastraParAplicacao cpa = new CadastraParAplicacao(this.conexao);
        // The limit is a percentage with a default of 40.
        BigDecimal barrarCustoVariacao = new BigDecimal(cpa.getParamEmpresa(1, "VLR_CUSTO_PERC_ACIMA_BARRAR", "40"));
        Boolean validaPrecoVendaCusto = Boolean.parseBoolean(cpa.getParamFilial(1, nf.getCdFilial(), "FLAG_VALIDA_PRECO_ENTRADA", "false"));
        // 1 selects average cost, 2 managerial cost, and 0 or any other value selects last cost.
        Integer tipoCustoValidar = Integer.parseInt(cpa.getParamEmpresa(1, "TIPO_VALOR_CUSTO_PARA_VARIACAO_ENTRADA", "0"));

        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            sql.append("SELECT EST_PROD.CD_EMP, ");
            sql.append("       EST_PROD.CD_PROD, ");

            sql.append("       EST_PROD_CPL.CD_FILIAL, ");
            sql.append("       EST_PROD.STS_PROD     AS STS_PROD_EMP, ");
            sql.append("       EST_PROD_CPL.STS_PROD AS STS_PROD_FILIAL, ");
            sql.append("       EST_PROD_PRECO.VLR_TABELA, ");
            sql.append("       EST_PROD_CPL.VLR_CUSTO, ");
            sql.append("       EST_PROD_CPL.VLR_CUSTO_MD, ");
            sql.append("       EST_PROD_CPL.QT_EST, ");
            sql.append("       ISNULL(EST_PROD_CPL.VLR_CUSTO_GER,0) AS VLR_CUSTO_GER ");
            sql.append("FROM   EST_PROD ");
            sql.append("       LEFT OUTER JOIN EST_PROD_CPL ");
            sql.append("                    ON EST_PROD.CD_EMP = EST_PROD_CPL.CD_EMP ");
            sql.append("                       AND EST_PROD.CD_PROD = EST_PROD_CPL.CD_PROD ");
            sql.append("       LEFT OUTER JOIN EST_PROD_PRECO ");
            sql.append("                    ON EST_PROD_CPL.CD_EMP = EST_PROD_PRECO.CD_EMP ");
            sql.append("                       AND EST_PROD_CPL.CD_FILIAL = EST_PROD_PRECO.CD_FILIAL ");
            sql.append("                       AND EST_PROD_CPL.CD_PROD = EST_PROD_PRECO.CD_PROD ");
            // Filtering on EST_PROD_CPL columns drops products that have no row for this filial,
            // so those items are not checked either.
            sql.append("WHERE  EST_PROD_CPL.CD_EMP = ? ");
            sql.append("       AND EST_PROD_CPL.CD_FILIAL = ? ");
            sql.append("       AND ISNULL(EST_PROD.FLAG_NAO_ANALISAR_CUSTO, 0) = 0 ");
            sql.append("       AND EST_PROD_CPL.CD_PROD in (").append(toString).append(") ");

            pstm = connection.prepareStatement(sql.toString());
            pstm.setInt(1, nf.getCdEmp());
            pstm.setInt(2, nf.getCdFilial());

            rs = pstm.executeQuery();

            while (rs.next()) {
                ProdutoComplFilial pcf = new ProdutoComplFilial();
                pcf.setCdEmp(rs.getInt("CD_EMP"));
                pcf.setCdFilial(rs.getInt("CD_FILIAL"));
                pcf.setCdProd(rs.getInt("CD_PROD"));
                // A status of 0 means active.
                pcf.setStsProdEmp(rs.getInt("STS_PROD_EMP") == 0); // Sim se for zero
                pcf.setStsProdFilial(rs.getInt("STS_PROD_FILIAL") == 0); // Sim se for zero
                pcf.setVlrTabela(rs.getBigDecimal("VLR_TABELA"));
                pcf.setVlrCustoFilial(rs.getBigDecimal("VLR_CUSTO"));
                pcf.setVlrCustoMedioFilial(rs.getBigDecimal("VLR_CUSTO_MD"));
                pcf.setQtdeProdFilial(rs.getBigDecimal("QT_EST"));
                pcf.setVlrCustoGer(rs.getBigDecimal("VLR_CUSTO_GER"));

                NotaFiscalItem iTmp = new NotaFiscalItem(pcf.getCdProd());

                // indexOf returns the first item equal to a probe built from the product code.
                // With repeated product codes, only that first item gets the complement and the
                // checks.
                if (items.contains(iTmp)) {
                    iTmp = items.get(items.indexOf(iTmp));
                    iTmp.setProdutoCompl(pcf);

                    // Notes that are not DANFE skip the status check by forcing both flags to
                    // active.
                    if (!nf.isDanfe()) {
                        pcf.setStsProdEmp(true);
                        pcf.setStsProdFilial(true);
                    }

                    if (pcf.isStsProdEmp()) {
                        if (pcf.isStsProdFilial()) {
                            if (!nf.isFlagNaoBarrarPbmCriticasEntrada() && !nf.isIgnorarValidacao() && iTmp.getVlrPrcCusto().compareTo(BigDecimal.ZERO) > 0) {
                                // Valida variação de custo.
                                BigDecimal custoUtilizado;
                                StringBuilder tipoCustoValidarMensagem = new StringBuilder();
                                switch (tipoCustoValidar) {
                                    case 1:
                                        custoUtilizado = pcf.getVlrCustoMedioFilial();
                                        tipoCustoValidarMensagem.append("Custo médio");
                                        break;
                                    case 2:
                                        custoUtilizado = pcf.getVlrCustoGer();
                                        tipoCustoValidarMensagem.append("Custo gerencial");
                                        break;
                                    case 0:
                                    default:
                                        custoUtilizado = pcf.getVlrCustoFilial();
                                        tipoCustoValidarMensagem.append("Último custo");
                                }

                                if (custoUtilizado.compareTo(BigDecimal.ZERO) > 0) {
                                    BigDecimal variacaoCusto;
                                    BigDecimal diffCusto;
                                    // An equal cost counts as superior and gives a variation of
                                    // zero.
                                    boolean novoCustoSuperior = iTmp.getVlrPrcCusto().compareTo(custoUtilizado) >= 0;
                                    boolean variacaoSuperiorLimit = false;
                                    boolean VariacaoPositiva = true;

                                    if (novoCustoSuperior) {
                                        // Previous cost 10.0000 and new cost 14.5000 give diff
                                        // 4.5000, then 4.5000 / 10.0000 = 0.4500, times 100 =
                                        // 45.0000. With the default limit of 40 this is blocked.
                                        diffCusto = iTmp.getVlrPrcCusto().subtract(custoUtilizado).setScale(4, RoundingMode.HALF_EVEN);
                                        // The divisor is never zero here because of the check
                                        // above.
                                        variacaoCusto = diffCusto.divide(custoUtilizado, 4, RoundingMode.HALF_EVEN).multiply(new BigDecimal(100));
                                    } else {
                                        // Previous cost 10.0000 and new cost 5.0000 give 50.0000,
                                        // negated to -50.0000. Its absolute value is compared with
                                        // the same limit.
                                        diffCusto = custoUtilizado.subtract(iTmp.getVlrPrcCusto()).setScale(4, RoundingMode.HALF_EVEN);
                                        // Custo novo inferior: variação negativa
                                        variacaoCusto = diffCusto.divide(custoUtilizado, 4, RoundingMode.HALF_EVEN).multiply(new BigDecimal(100)).negate();
                                    }
                                    // The comparison is strict, so a variation of exactly the
                                    // limit passes.
                                    variacaoSuperiorLimit = variacaoCusto.abs().compareTo(barrarCustoVariacao) > 0;
                                    VariacaoPositiva = variacaoCusto.compareTo(BigDecimal.ZERO) >= 0;

                                    if (variacaoSuperiorLimit) {
                                        StringBuilder msgError = new StringBuilder();
                                        // For a drop the limit is printed negated, for example
                                        // "inferior à -40".
                                        msgError.append(String.format("Variação de custo do produto %s à %s", VariacaoPositiva ? "superior" : "inferior", barrarCustoVariacao.multiply(new BigDecimal(VariacaoPositiva ? 1 : -1)))).append("\n");
                                        msgError.append(String.format("Tipo de validação              : %s", tipoCustoValidarMensagem.toString())).append("\n");
                                        msgError.append(String.format("Produto.                       : %s", iTmp)).append("\n");
                                        msgError.append(String.format("Custo anterior                 : R$ %s", custoUtilizado)).append("\n");
                                        msgError.append(String.format("Custo novo                     : R$ %s", iTmp.getVlrPrcCusto())).append("\n");
                                        msgError.append(String.format("Variação de                    :    %s", variacaoCusto)).append("\n");
                                        msgError.append(String.format("Quantidade produto convertido  :    %s", iTmp.getQtIt())).append("\n");
                                        msgError.append(String.format("Quantidade embalagem           :    %s", iTmp.getQtEmb()));

                                        RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(ECatalogoError.PRODUTO_VARIACAO_CUSTO, msgError.toString(), true));
                                    } else if (validaPrecoVendaCusto && iTmp.getVlrPrcCusto().compareTo(pcf.getVlrTabela()) > 0) {
                                        RegistryErro.setErrorForChave(
                                                nf.getHashErro(),
                                                new Erro(ECatalogoError.PRODUTO_CUSTO_SUPERIOR_PRECO_TABELA,
                                                String.format("Produto %s com preço '%f' de custo superior ao preço de tabela '%f'",
                                                        iTmp, iTmp.getVlrPrcCusto(), pcf.getVlrTabela()),
                                                true)
                                        );
                                    }
                                }
                            }
                        } else {
                            RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(ECatalogoError.PRODUTO_INATIVO, String.format("Produto %s inativo/bloqueado na filial %d", iTmp, iTmp.getCdFilial())));
                        }
                    } else {
                        RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(ECatalogoError.PRODUTO_INATIVO, String.format("Produto %s inativo/bloqueado na empresa", iTmp)));
                    }
                }
            }
        } catch (SQLException ex) {
            // The SQLException is kept as the cause. The cursors are still closed in finally.
            throw new RetornoException("Não foi possivel validar custo do produto", ex);
        } finally {
            super.fecharCursores(rs, pstm);
        }
    }

    /**
     * Recalculates item cost by the tax regime, then clamps it and derives the managerial cost.
     */
    public void calculaCusto(NotaFiscal nf) throws RetornoException {
        Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
        MovimentoOperacao mo = nf.getMovimentoOperacao();
        Pessoa pessoa = nf.getDestinatario();
        CadastraParAplicacao cpa = new CadastraParAplicacao(this.conexao);
        ERegimeTributarioFilial regimeTributario = pessoa.getRegimeTributario();
        // Com o parâmetro FLAG_VALOR_CUSTO_DEVOLUCAO_COMPRA_IGUAL_ENTRADA igual a "1" na filial e a nota marcada
        // para não recalcular imposto, o custo não é recalculado.
        boolean isFlagValorCustoDevolucaoCompraIgualEntrada
                = cpa.existeParamFilialEquals(1, nf.getCdFilial(), "FLAG_VALOR_CUSTO_DEVOLUCAO_COMPRA_IGUAL_ENTRADA", "1");
        // Parâmetro FLAG_GERA_RESSARCIMENTO_ICMS_ST_RET
        boolean deduzRessacimento = false;

        // For tpMovOpTransa 1 the regime comes from the emitente. Otherwise it comes from the
        // destinatário, and the ressarcimento flag is read with that person's code in the filial
        // position.
        if (mo.getTpMovOpTransa() == 1) {
            pessoa = nf.getEmitente();
            regimeTributario = pessoa.getRegimeTributario();
        } else {
            deduzRessacimento = cpa.existeParamFilialEquals(nf.getCdEmp(), pessoa.getCodigo(), "FLAG_GERA_RESSARCIMENTO_ICMS_ST_RET", "1");
        }

        // Both conditions must hold to skip the recalculation.
        if (!(nf.isNaoRecalcularImposto() && isFlagValorCustoDevolucaoCompraIgualEntrada)) {
            if (regimeTributario.equals(ERegimeTributarioFilial.SIMPLES_NACIONAL)
                    || regimeTributario.equals(ERegimeTributarioFilial.SIMPLES_NACIONAL_EXCESSO)) {
                this.calculaCustoSimples(nf);
            } else if (regimeTributario.equals(ERegimeTributarioFilial.LUCRO_PRESUMIDO)) {
                this.calculaCustoLucroPresumido(nf, deduzRessacimento);
            } else if (regimeTributario.equals(ERegimeTributarioFilial.LUCRO_REAL)) {
                this.calculaCustoLucroReal(nf, deduzRessacimento);
            } else if (pessoa.getTipoPessoa().equals(ETipoPessoa.FILIAL)) {
                RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(ECatalogoError.TRIB_REGIME_TRIBUTARIO_INCOMPATIVEL, "Filial sem configuração de regime tributário"));
                return;
            }
        }

        // The deduction runs before the loop, so a cost pushed to zero or below by it is reset and
        // flagged.
        if (mo.getTpMovOpTransa() == 0) {
            this.abaterVlrIcmsDesoneradoNoCusto(nf);
        }

        for (NotaFiscalItem item : itens) {
            // A non-positive cost is stored as zero. The error is raised unless the note is an
            // integration or ignores validation.
            if (item.getVlrPrcCusto().compareTo(BigDecimal.ZERO) <= 0) {
                item.setVlrPrcCusto(BigDecimal.ZERO);

                if (!nf.isIntegracao() && !nf.isIgnorarValidacao()) {
                    RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(ECatalogoError.PRODUTO_SEM_VALOR_DE_CUSTO, String.format("Protudo %s com valor de custo menor ou igual a zero", item), true));
                }
            }

            if ((nf.getMovimentoOperacao().getTpMovOpTransa() == 0)) {
                if (item.getVlrPrcCusto().compareTo(BigDecimal.ZERO) > 0) {
                    // Managerial cost is cost minus financial discount at scale 4. For example,
                    // 12.5 - 0.75 = 11.7500.
                    item.setVlrCustoGer(item.getVlrPrcCusto().subtract(item.getVlrDescFinan()).setScale(4, RoundingMode.HALF_EVEN));
                } else {
                    item.setVlrCustoGer(BigDecimal.ZERO);
                }
            }
        }
    }

    /**
     * Faz o abatimento do valor do icms desonerado no custo do item, se estiver
     * habilitado.
     */
    private void abaterVlrIcmsDesoneradoNoCusto(NotaFiscal nf) {
        // A flag of 0 enables the deduction.
        if (nf.getFlagNaoAbaterIcmsDesonerado() == 0) {
            Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();

            for (NotaFiscalItem item : itens) {
                if (item.getVlrIcmsDesonerado().compareTo(BigDecimal.ZERO) > 0) {
                    // The ICMS total is spread per unit. For example, 30.00 / 12 = 2.5000. A zero
                    // quantity makes divide throw ArithmeticException.
                    BigDecimal vlrDesoneradoIt = item.getVlrIcmsDesonerado().divide(item.getQtIt(), 4, RoundingMode.HALF_EVEN);

                    item.setVlrPrcCusto(item.getVlrPrcCusto().subtract(vlrDesoneradoIt));
                }
            }
        }
    }

    /**
     * Registers value mismatches and marks substitution items so they generate no tax.
     */
    private void validarValorItem(NotaFiscal nf) throws RetornoException {
        Collection<NotaFiscalItem> items = nf.getNotaFiscalItens();
        for (NotaFiscalItem item : items) {
            // Validar a quantidade e o valor do item vezes a quantidade contra o total líquido do item
            if (!nf.isIgnorarValidacao() && item.getVlrTotalProd().subtract(item.getQtIt().multiply(item.getVlrIt())).compareTo(new BigDecimal(0.01)) >= 0) {
                RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(ECatalogoError.PRODUTO_VLR_TOT_IT_DIVER_TOT_PEDIDO, String.format("Protudo %s com quantidade vezes o valor unitário divergente do valor total.\nQtde  %f\nVlr U %f\nVlr T %f\nVlr N %f", item, item.getQtIt(), item.getVlrIt(), item.getQtIt().multiply(item.getVlrIt()), item.getVlrTotalProd()), true));

            }

            // Operação interna (emitente e destinatário da mesma UF): itens com substituição tributária
            // ficam marcados para não gerar imposto.
            if (nf.isDanfe() && nf.getEmitente().getUf().equalsIgnoreCase(nf.getDestinatario().getUf()) && !nf.getEmitente().isFlagUtilizarTribGeraDar()) {
                Tributacao t = item.getTributacao();
                // Either substitution flag set to 1 is enough.
                if (t.getSubsTribAnt() == 1 || t.getSubsTrib() == 1) {
                    item.setFlagNaoGerarImposto(true);
                }
            }
        }
    }

}
