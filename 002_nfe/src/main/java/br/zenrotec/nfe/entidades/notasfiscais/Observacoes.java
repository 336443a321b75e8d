/*
 * Holds ten independent text fields for an invoice's observations, obs1 to obs9 plus
 * obsIntegracao, each with a getter and setter. None are checked for length, trimmed or joined.
 * Every field is null until set, so code that concatenates them must handle null.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

/**
 * Observações da nota fiscal.
 */
public class Observacoes {

    /**
     * The fields are declared out of numeric order, but getters and setters match them by name, so
     * the order has no effect.
     */
    private String obs1;
    private String obs2;
    private String obs5;
    private String obs3;
    private String obs4;
    private String obs9;
    private String obs7;
    private String obsIntegracao;
    private String obs6;
    private String obs8;

    public String getObs1() {
        return obs1;
    }

    public void setObs1(String obs1) {
        this.obs1 = obs1;
    }

    public String getObs2() {
        return obs2;
    }

    public void setObs2(String obs2) {
        this.obs2 = obs2;
    }

    public String getObs5() {
        return obs5;
    }

    public void setObs5(String obs5) {
        this.obs5 = obs5;
    }

    public String getObs3() {
        return obs3;
    }

    public void setObs3(String obs3) {
        this.obs3 = obs3;
    }

    public String getObs4() {
        return obs4;
    }

    public void setObs4(String obs4) {
        this.obs4 = obs4;
    }

    public String getObs9() {
        return obs9;
    }

    public void setObs9(String obs9) {
        this.obs9 = obs9;
    }

    public String getObs7() {
        return obs7;
    }

    public void setObs7(String obs7) {
        this.obs7 = obs7;
    }

    /**
     * obsIntegracao is kept apart from the numbered fields and is not combined with them here.
     */
    public String getObsIntegracao() {
        return obsIntegracao;
    }

    public void setObsIntegracao(String obsIntegracao) {
        this.obsIntegracao = obsIntegracao;
    }

    public String getObs6() {
        return obs6;
    }

    public void setObs6(String obs6) {
        this.obs6 = obs6;
    }

    public String getObs8() {
        return obs8;
    }

    /**
     * Stores the value as given, including null or empty text.
     */
    public void setObs8(String obs8) {
        this.obs8 = obs8;
    }
}
