package br.zenrotec.gestao.nfe.write;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItemIbsCbs;

import com.zenrotec.nf.server.icms.GerarImposto;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Regras de imposto aplicadas à nota fiscal: na gravação da saída e na leitura do DANFE.
 */
public class TratamentoNotaFiscal {

    private static final BigDecimal CEM = new BigDecimal("100");

    private final IConexao conexao;

    public TratamentoNotaFiscal(IConexao conexao) {
        this.conexao = conexao;
    }

    /**
     * O ICMS retido só é destacado com crédito de ICMS-ST das entradas: um item cuja tributação
     * controla o ICMS-ST retido e que não tem crédito fica sem base e sem ICMS retido.
     */
    public void validaRegraCreditoIcmsSt(NotaFiscal nf) {
        for (NotaFiscalItem item : nf.getNotaFiscalItens()) {
            if (item.getTributacao() != null && item.getTributacao().isFlagCtrlIcmsStRet() && item.getCreditoIcmsST() == null) {
                item.setVlrBaseIcmsRet(BigDecimal.ZERO);
                item.setVlrIcmsRet(BigDecimal.ZERO);
            }
        }
    }

    /**
     * O IBS e a CBS dos itens que os têm: a base é o total do item com desconto e cada valor é a
     * base pelo seu percentual, com duas casas.
     */
    public void gerarDadosIbsCbs(NotaFiscal nf) {
        for (NotaFiscalItem item : nf.getNotaFiscalItens()) {
            NotaFiscalItemIbsCbs ibsCbs = item.getIbsCbs();
            if (ibsCbs == null) {
                continue;
            }
            BigDecimal base = item.getVlrTotalProd().subtract(item.getVlrDesc());
            ibsCbs.setVlrBcIbsCbs(base);
            ibsCbs.setVlrIbsUf(base.multiply(ibsCbs.getPercIbsUf()).divide(CEM, 2, RoundingMode.HALF_UP));
            ibsCbs.setVlrIbsMun(base.multiply(ibsCbs.getPercIbsMun()).divide(CEM, 2, RoundingMode.HALF_UP));
            ibsCbs.setVlrIbs(ibsCbs.getVlrIbsUf().add(ibsCbs.getVlrIbsMun()));
            ibsCbs.setVlrCbs(base.multiply(ibsCbs.getPercCbs()).divide(CEM, 2, RoundingMode.HALF_UP));
        }
    }

    /** O imposto dos itens pela tributação que cada um já tem. */
    public void setImposto(NotaFiscal nf) throws RetornoException {
        new GerarImposto(conexao).getImpostoComTribExistente(nf);
    }
}
