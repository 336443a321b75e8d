package br.zenrotec.nfe.core.enums;

/**
 * Tabelas de códigos de produto que têm um código padrão, procurado pela descrição.
 */
public enum EDefaultTables {

    PRATELEIRA("SELECT CD_PRT AS CODIGO FROM EST_PROD_PRT WHERE DS_PRT LIKE ?"),
    GAVETA("SELECT CD_GVT AS CODIGO FROM EST_PROD_GVT WHERE DS_GVT LIKE ?"),
    UNIDADE_MEDIDA("SELECT CD_CTR_UN AS CODIGO FROM EST_PROD_UN_MED WHERE DS_UN LIKE ?");

    private final String sql;

    EDefaultTables(String sql) {
        this.sql = sql;
    }

    public String getSQL() {
        return sql;
    }
}
