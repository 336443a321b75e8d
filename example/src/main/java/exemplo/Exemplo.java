/*
 * The rows go in through the raw main connection and are committed before the DAOs read them. The
 * lot insert gets its own commit before its code is printed. With the rows inserted, payment 7
 * leads to order 10, then budget 20, then PBM client 900.
 */
package exemplo;

import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ConnectViaServer;
import br.zenrotec.nfe.entidades.Lote;
import br.zenrotec.nfe.persistencia.notasfiscais.ClienteDao;
import br.zenrotec.nfe.persistencia.notasfiscais.LoteDao;
import br.zenrotec.nfe.persistencia.read.VendaTelevendasDao;
import br.zenrotec.nfe.persistencia.utils.UtilVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Starts the host (the servlet container of stubs/, which loads the Spring context), inserts a
 * few rows, runs some jobs through ConnectViaServer as the web application's services do, prints
 * what came back and stops.
 */
public class Exemplo {

    public static void main(String[] args) throws Exception {
        // The host is loaded by name and started by reflection, so this class compiles without the
        // stubs classes.
        Class<?> host = Class.forName("stubs.Host");
        host.getMethod("start").invoke(null);
        IConexao conexao = new ConnectViaServer();
        try {
            inserir(conexao, "INSERT INTO RC_CLI (CD_EMP, CD_CLI, MARKETPLACE_ID) VALUES (1, 501, 'LOJA-A')");
            inserir(conexao, "INSERT INTO EST_PED_VD_PAG (CD_EMP, CD_FILIAL, CD_PED, CD_ORC_PAG) VALUES (1, 1, 10, 7)");
            inserir(conexao, "INSERT INTO TELE_ORC_EST_PED_VD (CD_EMP, CD_FILIAL, CD_PED, CD_ORC) VALUES (1, 1, 10, 20)");
            inserir(conexao, "INSERT INTO TELE_ORC (CD_EMP, CD_FILIAL, CD_ORC, CD_CLI_PBM) VALUES (1, 1, 20, 900)");
            // Commits the seeded rows before any DAO call reads them.
            conexao.commit();

            System.out.println("Versão " + UtilVersion.getVersao() + ", compilação " + UtilVersion.getCompilacao());
            System.out.println("Cliente do marketplace LOJA-A: " + new ClienteDao(conexao).getClienteByMarketPlaceId("LOJA-A", 0));
            System.out.println("Cliente PBM do pagamento 7: " + new VendaTelevendasDao(conexao).findCdCliConvenioPBM(1, 1, 7));

            Lote lote = new Lote();
            lote.setCodigoEmp(1);
            lote.setCodigoFilial(1);
            lote.setCodigoItem(10);
            lote.setNumeroLote("L-2026");
            lote.setQuantidade(12);
            // The lot sets company, branch, item, number and quantity, but no code; the code is
            // read back from the same object after the insert and commit.
            new LoteDao(conexao).addLote(lote);
            conexao.commit();
            System.out.println("Lote L-2026 gravado com o código " + lote.getCodigoLote());
        } finally {
            conexao.fecharConexao();
            host.getMethod("stop").invoke(null);
        }
    }

    /**
     * Runs one statement on the main connection without committing; the caller decides when to
     * commit.
     */
    private static void inserir(IConexao conexao, String sql) throws Exception {
        Connection connection = conexao.getConexaoPrincipal();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.executeUpdate();
        }
    }
}
