package br.zenrotec.nfe.persistencia.notasfiscais;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DarDaoTest extends BancoTeste {

    /** An exit note of branch 2 to a recipient in the UF, one item of 1000.00 with ICMS 120.00 at 12%, destination rate 18%. */
    private NotaFiscal nota(int cdNf, String uf) throws Exception {
        inserir("EST_NF_SAI", "CD_EMP", 1, "CD_FILIAL", 2, "CD_NF", cdNf, "OBS4", null);
        inserir("EST_NF_SAI_IT", "CD_EMP", 1, "CD_FILIAL", 2, "CD_NF", cdNf, "CD_PROD", 10);
        NotaFiscal nf = new NotaFiscal();
        nf.setCdEmp(1);
        nf.setCdFilial(2);
        nf.setDestinatario(new Pessoa(50));
        nf.getDestinatario().setUf(uf);
        nf.setCreditoNotaFiscal(new PagamentoCreditoNotaFiscal());
        nf.getCreditoNotaFiscal().setCdNf(cdNf);
        NotaFiscalItem item = new NotaFiscalItem(10);
        item.setGerarDifal(true);
        item.setTributacao(new Tributacao(7));
        item.setVlrTotalProd(new BigDecimal("1000"));
        item.setPercIcmsDestinoDifal(new BigDecimal("18"));
        item.setPercIcmsOrigemDifal(new BigDecimal("12"));
        item.setImposto(new Imposto());
        item.getImposto().setVlrBaseIcms(new BigDecimal("1000"));
        item.getImposto().setVlrIcms(new BigDecimal("120"));
        nf.setNotaFiscalItens(new ArrayList<>(List.of(item)));
        return nf;
    }

    private BigDecimal difal(int cdNf) throws Exception {
        return (BigDecimal) valor("SELECT VLR_DAR_DIF FROM EST_NF_SAI_DAR WHERE CD_NF = ?", cdNf);
    }

    @Test
    void dareDaNotaDeSaida() throws Exception {
        NotaFiscal nf = nota(41, "MG");

        new DarDao(conexao).addDareSaida(nf, 5);

        assertEquals(0, new BigDecimal("60").compareTo(difal(41)));
        assertEquals(0, new BigDecimal("60").compareTo((BigDecimal) valor("SELECT VLR_ICMS FROM EST_NF_SAI_DAR_IT WHERE CD_DAR = 5")));
        assertEquals(0, new BigDecimal("60").compareTo((BigDecimal) valor("SELECT VALOR_ICMS_DESTINO_DIFAL FROM EST_NF_SAI_IT WHERE CD_NF = 41")));
        assertTrue(((String) valor("SELECT OBS4 FROM EST_NF_SAI WHERE CD_NF = 41")).contains("Valor ICMS UF destino R$ 60.00,"));
    }

    @Test
    void difalPelaBaseDaUf() throws Exception {
        sql("INSERT INTO PRC_EMP_CONFIG (CD_EMP, CD_CHAVE, VALOR) VALUES (1, 'DIFAL_UF_BASE_DUPLA', 'BA|PR'), (1, 'DIFAL_UF_BASE_DUPLA_CONV', 'GO')");
        DarDao dao = new DarDao(conexao);

        dao.addDare(nota(41, "MG"), 5);
        dao.addDare(nota(42, "BA"), 6);
        dao.addDare(nota(43, "GO"), 7);

        assertEquals(0, new BigDecimal("60").compareTo(difal(41)));
        assertEquals(0, new BigDecimal("73.17").compareTo(difal(42)));
        assertEquals(0, new BigDecimal("73.17").compareTo(difal(43)));
    }
}
