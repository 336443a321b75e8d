/*
 * Tests DarDao, which computes DIFAL and FECOP for an outgoing note and stores them in
 * EST_NF_SAI_DAR and its items. nota() seeds a note and its items, loads the note through
 * FaturamentoNotaFiscalDao as billing would, and points the credit note at the same code, so the
 * DAO's writes can be read back by CD_NF. Every item has ICMS 12% at origin and 18% at
 * destination, so DIFAL is 6% of each base, unless the UF uses the double base configured in
 * PRC_EMP_CONFIG.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.entidades.NotaSaida;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.persistencia.write.FaturamentoNotaFiscalDao;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.junit.jupiter.api.Test;

class DarDaoTest extends BancoTeste {

    /**
     * A pre-invoice of branch 2 to a recipient in the UF, loaded as the billing loads it: one item
     * a base, of products 10 and 11 in turn, each flagged GERAR_DIFAL with ICMS at 12% of its
     * base, destination rate 18% and FECOP 1.5%.
     */
    private NotaFiscal nota(int cdPed, String uf, int... bases) throws Exception {
        inserir("EST_NF_SAI", "CD_EMP", 1, "CD_FILIAL", 2, "CD_NF", cdPed, "OBS4", null);
        for (int i = 0; i < bases.length; i++) {
            BigDecimal base = BigDecimal.valueOf(bases[i]);
            // Products alternate 10, 11, 10 through i % 2, giving two items of product 10 on one
            // note.
            inserir("EST_NF_SAI_IT", "CD_EMP", 1, "CD_FILIAL", 2, "CD_NF", cdPed, "CD_PROD", 10 + i % 2, "SEQ_ITEM", i + 1);
            // The view row repeats the same item with its tax figures, the ICMS computed as 12% of
            // the base.
            inserir("V_EST_PED_VD_FATURAMENTO_AUTOMATICO", "CD_EMP", 1, "CD_FILIAL", 2, "CD_PED", cdPed, "CD_CLI", 50,
                    "DT_EMI_NF", "20261201", "DT_CAD", "20261201", "END_DESTINATARIO", "RUA B", "UF_DESTINATARIO", uf,
                    "CD_PROD", 10 + i % 2, "CD_IT", i + 1, "CD_TRIB", 7, "QT_IT", 1, "VLR_IT", base, "VLR_TOT_IT", base,
                    "VLR_BASE_ICMS_IT", base, "ALIQ_ICMS_IT", 12, "VLR_ICMS_IT", base.multiply(new BigDecimal("0.12")),
                    "GERAR_DIFAL", 1, "PERC_ICMS_DESTINO_DIFAL", 18, "PERC_ICMS_ORIGEM_DIFAL", 12, "IT_PERC_FECOP", new BigDecimal("1.5"));
        }
        NotaFiscal preFatura = new NotaFiscal();
        preFatura.setCdEmp(1);
        preFatura.setCdFilial(2);
        preFatura.setNotaSaida(new NotaSaida());
        preFatura.getNotaSaida().setCdPed(cdPed);
        NotaFiscal nf = new FaturamentoNotaFiscalDao(conexao).getNotaFiscalByPreFatura(preFatura);
        // The credit note code is set to the order code, so the rows written for it can be read
        // back by that same number.
        nf.getCreditoNotaFiscal().setCdNf(cdPed);
        return nf;
    }

    private BigDecimal dare(String coluna, int cdNf) throws Exception {
        // Rounds half-even to 2 decimals, so the stored value compares equal to two-decimal
        // literals.
        return ((BigDecimal) valor("SELECT " + coluna + " FROM EST_NF_SAI_DAR WHERE CD_NF = ?", cdNf)).setScale(2, RoundingMode.HALF_EVEN);
    }

    @Test
    void dareDaNotaDeSaida() throws Exception {
        NotaFiscal nf = nota(41, "MG", 1000, 500, 200);
        assertTrue(nf.isItemForDareDifal());

        new DarDao(conexao).addDareSaida(nf, 5);

        // 6% of 1000, 500 and 200 is 60 + 30 + 12 = 102.00, and FECOP is 1.5% of the 1700 total,
        // 25.50.
        assertEquals(new BigDecimal("102.00"), dare("VLR_DAR_DIF", 41));
        assertEquals(new BigDecimal("25.50"), dare("VLR_FECOP", 41));
        // Product 11's DAR item carries the 30 that comes from its base of 500.
        assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) valor("SELECT VLR_ICMS FROM EST_NF_SAI_DAR_IT WHERE CD_DAR = 5 AND CD_PROD = 11")));
        // Product 10 stands in items 1 and 3, each row with its own DIFAL.
        assertEquals(0, new BigDecimal("60").compareTo((BigDecimal) valor("SELECT VALOR_ICMS_DESTINO_DIFAL FROM EST_NF_SAI_IT WHERE CD_NF = 41 AND SEQ_ITEM = 1")));
        assertEquals(0, new BigDecimal("12").compareTo((BigDecimal) valor("SELECT VALOR_ICMS_DESTINO_DIFAL FROM EST_NF_SAI_IT WHERE CD_NF = 41 AND SEQ_ITEM = 3")));
        // The note's OBS4 receives the destination ICMS total formatted with two decimals.
        assertTrue(((String) valor("SELECT OBS4 FROM EST_NF_SAI WHERE CD_NF = 41")).contains("Valor ICMS UF destino R$ 102.00,"));
    }

    /** Each UF's base, with the FECOP at 1.5% of that base. */
    @Test
    void difalPelaBaseDaUf() throws Exception {
        sql("INSERT INTO PRC_EMP_CONFIG (CD_EMP, CD_CHAVE, VALOR) VALUES (1, 'DIFAL_UF_BASE_DUPLA', 'BA|PR'), (1, 'DIFAL_UF_BASE_DUPLA_CONV', 'GO')");
        DarDao dao = new DarDao(conexao);

        // MG is in neither list, so its base of 1000 gives the simple 60.00 and a FECOP of 15.00.
        dao.addDare(nota(41, "MG", 1000), 5);
        dao.addDare(nota(42, "BA", 1000), 6);
        dao.addDare(nota(43, "GO", 1000), 7);

        assertEquals(new BigDecimal("60.00"), dare("VLR_DAR_DIF", 41));
        assertEquals(new BigDecimal("15.00"), dare("VLR_FECOP", 41));
        // For BA the expected figures fit a double base: 1000 less origin ICMS 120 is 880, which
        // divided by 0.82 gives 1073.17; 18% of that is 193.17, less 120 gives 73.17, and FECOP is
        // 1.5% of 1073.17, or 16.10.
        assertEquals(new BigDecimal("73.17"), dare("VLR_DAR_DIF", 42));
        assertEquals(new BigDecimal("16.10"), dare("VLR_FECOP", 42));
        // GO, listed under the _CONV key, gets the same figures as BA for this base.
        assertEquals(new BigDecimal("73.17"), dare("VLR_DAR_DIF", 43));
        assertEquals(new BigDecimal("16.10"), dare("VLR_FECOP", 43));
    }
}
