/*
 * Loads every invoice series from the series table into a list of SerieNotaFiscal, ordered by ESPC
 * and then SERIE. It uses the main connection of the inherited conexao and wraps any SQLException
 * in a RetornoException.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.SerieNotaFiscal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SerieNotaFiscalDao extends ObjetoDAO {

    public SerieNotaFiscalDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Retornar as series das notas fiscais
     *
     * @throws RetornoException
     */
    public List<SerieNotaFiscal> getSerieNotaFiscal() throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT EST_NF_SERIE.CD_NF_SERIE, EST_NF_SERIE.ESPC, EST_NF_SERIE.SERIE FROM EST_NF_SERIE ");
            // Sorting by ESPC first keeps all series of one kind together, with SERIE setting the
            // order within each group.
            sql.append(" ORDER BY EST_NF_SERIE.ESPC, EST_NF_SERIE.SERIE ");


            pstmt = connection.prepareStatement(sql.toString());
            resultSet = pstmt.executeQuery();

            return setObjetoSerieNotaFiscal(resultSet);

        } catch (SQLException ex) {
            throw new RetornoException("Erro carregar as series das notas fiscais!", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Builds one object per row, with CD_NF_SERIE read as int and ESPC and SERIE as strings. No
     * rows give an empty list, never null. A NULL in either string column stays null, while a NULL
     * CD_NF_SERIE becomes 0.
     */
    private List<SerieNotaFiscal> setObjetoSerieNotaFiscal(ResultSet rs) throws SQLException {

        List<SerieNotaFiscal> series = new ArrayList<SerieNotaFiscal>();
        while (rs.next()) {
            SerieNotaFiscal serie = new SerieNotaFiscal();
            serie.setCdNfSerie(rs.getInt("CD_NF_SERIE"));
            serie.setEspc(rs.getString("ESPC"));
            serie.setSerie(rs.getString("SERIE"));
            series.add(serie);
        }

        return series;
    }
}
