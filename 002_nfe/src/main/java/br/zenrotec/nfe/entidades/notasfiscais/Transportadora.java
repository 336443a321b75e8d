package br.zenrotec.nfe.entidades.notasfiscais;

/**
 * Transporte do documento: a transportadora.
 */
public class Transportadora {

    private Pessoa transportadora;

    public Pessoa getTransportadora() {
        return transportadora;
    }

    public void setTransportadora(Pessoa transportadora) {
        this.transportadora = transportadora;
    }
}
