package br.zenrotec.nfe.entidades.notasfiscais;

/**
 * Natureza de operação (GLB_NT_OP): o código e o CFOP; duas naturezas são iguais quando têm o
 * mesmo CFOP.
 */
public class NaturezaOperacao {

    private int cdNtOp;
    private final int cfop;

    public NaturezaOperacao(int cfop) {
        this.cfop = cfop;
    }

    public int getCdNtOp() {
        return cdNtOp;
    }

    public void setCdNtOp(int cdNtOp) {
        this.cdNtOp = cdNtOp;
    }

    public int getCfop() {
        return cfop;
    }

    @Override
    public boolean equals(Object outro) {
        return outro instanceof NaturezaOperacao && ((NaturezaOperacao) outro).cfop == cfop;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(cfop);
    }
}
