/*
 * Seeds cities, a company, two branches and company config rows, then reads them through
 * CadastraEmpresa: company with branch, company alone and company parameters.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.entidades.Empresa;

import org.junit.jupiter.api.Test;

class CadastraEmpresaTest extends BancoTeste {

    @Test
    void empresaFilialEParametros() throws Exception {
        // City 10 is in SP and city 20 in PE; the branch uses 10 and the company 20, which shows
        // where each UF below comes from.
        sql("INSERT INTO GLB_CID (CD_CID, DS_CID, UF) VALUES (10, 'CAMPINAS', 'SP'), (20, 'RECIFE', 'PE')");
        sql("INSERT INTO PRC_EMP (CD_EMP, RZ_EMP, NM_FANT, CD_CID, FLAG_TRANSF_ORC, FLAG_PESQ_CARTAO_FIDEL, FLAG_N_DESC_VRB_PRC_OFERTA) "
                + "VALUES (1, 'DROGARIA LTDA', 'DROGARIA', 20, 1, 2, 1)");
        sql("INSERT INTO PRC_FILIAL (CD_EMP, CD_FILIAL, NM_FANT, CGC, CD_CID, END_FILILAL, BAIRRO, FILIAL_MTZ, FLAG_DESC_VLR, VLR_VENDA_DESC) "
                + "VALUES (1, 3, 'LOJA 3', '11222333000144', 10, 'RUA A 10', 'CENTRO', 0, 1, 50), (1, 9, 'MATRIZ', '1', 10, 'R', 'B', 1, 0, 0)");
        // UF_MED is stored as MG, and the SEM_CAMPO key sits beside it without stopping
        // getParEmpresa(1) from loading.
        sql("INSERT INTO PRC_EMP_CONFIG (CD_EMP, CD_CHAVE, VALOR) VALUES (1, 'UF_MED', 'MG'), (1, 'SEM_CAMPO', 'x')");
        CadastraEmpresa dao = new CadastraEmpresa(conexao);

        Empresa empresa = dao.getEmpresaFilial(1, 3);
        assertEquals("DROGARIA", empresa.getNmFant());
        assertEquals("LOJA 3", empresa.getFilial().getNomeFantasia());
        // The branch address is joined as street, district and city-UF from the branch row and its
        // city.
        assertEquals("RUA A 10, CENTRO, CAMPINAS-SP", empresa.getFilial().getEndFililal());
        assertTrue(empresa.getFilial().isFlagDescVlr());
        // Through the branch lookup UF_MED is the branch city's SP, not the configured MG, which
        // only getParEmpresa returns.
        assertEquals("SP", empresa.getParEmpresa().getUfMed());
        assertEquals(1, empresa.getDescontoVerbaEmPrecoDeOferta());
        // The lookup rejects branch 9 with RetornoException.
        assertThrows(RetornoException.class, () -> dao.getEmpresaFilial(1, 9));

        Empresa semFilial = dao.getEmpresa(1);
        // Without a branch the company's UF comes from its own city 20, PE, and
        // FLAG_PESQ_CARTAO_FIDEL 2 is returned as-is.
        assertEquals("PE", semFilial.getUfEmpresa());
        assertTrue(semFilial.isFlagTransfOrc());
        assertEquals(2, semFilial.getFlagNumrCartaoFidelidade());
        // An unknown company gives null from getEmpresa, while getParEmpresa still returns an
        // object whose UF_MED is null.
        assertNull(dao.getEmpresa(2));

        assertEquals("MG", dao.getParEmpresa(1).getUfMed());
        assertNull(dao.getParEmpresa(2).getUfMed());
    }
}
