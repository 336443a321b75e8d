package br.zenrotec.nfe.entidades;

/**
 * Resultado de uma gravação do check-in.
 */
public class Resultado {

    private boolean sucesso;

    public boolean isSucesso() {
        return sucesso;
    }

    public void setSucesso(boolean sucesso) {
        this.sucesso = sucesso;
    }
}
