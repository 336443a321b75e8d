package br.zenrotec.nfe.entidades.notasfiscais;

/**
 * Tributação IBS/CBS (reforma tributária) de um item.
 */
public class TributacaoIbsCbs {

    private int cdTribIbsCbs;

    public int getCdTribIbsCbs() {
        return cdTribIbsCbs;
    }

    public void setCdTribIbsCbs(int cdTribIbsCbs) {
        this.cdTribIbsCbs = cdTribIbsCbs;
    }
}
