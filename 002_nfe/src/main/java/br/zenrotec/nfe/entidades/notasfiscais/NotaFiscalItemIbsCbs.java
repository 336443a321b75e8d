/*
 * Holds the IBS and CBS figures of one invoice item as plain getter and setter pairs, with no
 * calculation, check or link between fields. Every BigDecimal field starts at BigDecimal.ZERO and
 * the three String fields start null, so a fresh object can be summed before any setter runs.
 * Setters store whatever they get, including null. Nothing here keeps vlrIbs equal to vlrIbsUf
 * plus vlrIbsMun, or any value equal to a base times a percentage; that consistency is the job of
 * whoever fills the object.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.math.BigDecimal;

/**
 * IBS e CBS (reforma tributária) de um item.
 */
public class NotaFiscalItemIbsCbs {

    /**
     * Plain int with Java's default of 0, and this class never reads it, so a 0 only shows that no
     * setter has run.
     */
    private int cdTribIbsCbsVd;
    /**
     * cstIbsCbs and classTribIbsCbs stay null until set, so callers that build text from them must
     * handle null themselves.
     */
    private String cstIbsCbs;
    private String classTribIbsCbs;
    /**
     * Nothing here multiplies this base by the perc fields. A caller that sets vlrBcIbsCbs to 1000
     * and percCbs to 0.9 still reads vlrCbs as 0 until it sets that too.
     */
    private BigDecimal vlrBcIbsCbs = BigDecimal.ZERO;
    /**
     * The UF group (percIbsUf through vlrIbsUf) has the same seven-field pattern as the Mun group
     * and the Cbs group below: percentage, Diferimento percentage and value, DevTrib value, Red
     * and RedEfet percentages, and final value.
     */
    private BigDecimal percIbsUf = BigDecimal.ZERO;
    private BigDecimal percIbsUfDiferimento = BigDecimal.ZERO;
    private BigDecimal vlrIbsUfDiferimento = BigDecimal.ZERO;
    private BigDecimal vlrIbsUfDevTrib = BigDecimal.ZERO;
    private BigDecimal percIbsUfRed = BigDecimal.ZERO;
    private BigDecimal percIbsUfRedEfet = BigDecimal.ZERO;
    private BigDecimal vlrIbsUf = BigDecimal.ZERO;
    private BigDecimal percIbsMun = BigDecimal.ZERO;
    private BigDecimal percIbsMunDiferimento = BigDecimal.ZERO;
    private BigDecimal vlrIbsMunDiferimento = BigDecimal.ZERO;
    private BigDecimal vlrIbsMunDevTrib = BigDecimal.ZERO;
    private BigDecimal percIbsMunRed = BigDecimal.ZERO;
    private BigDecimal percIbsMunRedEfet = BigDecimal.ZERO;
    private BigDecimal vlrIbsMun = BigDecimal.ZERO;
    /**
     * Set independently of the two parts above. With vlrIbsUf at 30 and vlrIbsMun at 20 it still
     * reads 0 until a setter stores 50 or another value.
     */
    private BigDecimal vlrIbs = BigDecimal.ZERO;
    private BigDecimal percCbs = BigDecimal.ZERO;
    private BigDecimal percCbsDiferimento = BigDecimal.ZERO;
    private BigDecimal vlrCbsDiferimento = BigDecimal.ZERO;
    private BigDecimal vlrCbsDevTrib = BigDecimal.ZERO;
    private BigDecimal percCbsRed = BigDecimal.ZERO;
    private BigDecimal percCbsRedEfet = BigDecimal.ZERO;
    private BigDecimal vlrCbs = BigDecimal.ZERO;
    /**
     * The Reg fields repeat the CST and class pair and hold one percEfet and one vlrTrib for each
     * part (IbsUf, IbsMun, Cbs), independent of the main fields above.
     */
    private String cstReg;
    private String classTribReg;
    private BigDecimal percEfetRegIbsUf = BigDecimal.ZERO;
    private BigDecimal vlrTribRegIbsUf = BigDecimal.ZERO;
    private BigDecimal percEfetRegIbsMun = BigDecimal.ZERO;
    private BigDecimal vlrTribRegIbsMun = BigDecimal.ZERO;
    private BigDecimal percEfetRegCbs = BigDecimal.ZERO;
    private BigDecimal vlrTribRegCbs = BigDecimal.ZERO;

    public int getCdTribIbsCbsVd() {
        return cdTribIbsCbsVd;
    }

    /**
     * No range check, so zero or negative codes are stored as given.
     */
    public void setCdTribIbsCbsVd(int cdTribIbsCbsVd) {
        this.cdTribIbsCbsVd = cdTribIbsCbsVd;
    }

    public String getCstIbsCbs() {
        return cstIbsCbs;
    }

    public void setCstIbsCbs(String cstIbsCbs) {
        this.cstIbsCbs = cstIbsCbs;
    }

    public String getClassTribIbsCbs() {
        return classTribIbsCbs;
    }

    public void setClassTribIbsCbs(String classTribIbsCbs) {
        this.classTribIbsCbs = classTribIbsCbs;
    }

    /**
     * Returns the stored reference. BigDecimal is immutable, so a caller cannot change this field
     * through the returned value.
     */
    public BigDecimal getVlrBcIbsCbs() {
        return vlrBcIbsCbs;
    }

    /**
     * Accepts null, which replaces the ZERO default; a later BigDecimal sum over this field would
     * then throw NullPointerException.
     */
    public void setVlrBcIbsCbs(BigDecimal vlrBcIbsCbs) {
        this.vlrBcIbsCbs = vlrBcIbsCbs;
    }

    public BigDecimal getPercIbsUf() {
        return percIbsUf;
    }

    public void setPercIbsUf(BigDecimal percIbsUf) {
        this.percIbsUf = percIbsUf;
    }

    public BigDecimal getPercIbsUfDiferimento() {
        return percIbsUfDiferimento;
    }

    public void setPercIbsUfDiferimento(BigDecimal percIbsUfDiferimento) {
        this.percIbsUfDiferimento = percIbsUfDiferimento;
    }

    public BigDecimal getVlrIbsUfDiferimento() {
        return vlrIbsUfDiferimento;
    }

    public void setVlrIbsUfDiferimento(BigDecimal vlrIbsUfDiferimento) {
        this.vlrIbsUfDiferimento = vlrIbsUfDiferimento;
    }

    public BigDecimal getVlrIbsUfDevTrib() {
        return vlrIbsUfDevTrib;
    }

    public void setVlrIbsUfDevTrib(BigDecimal vlrIbsUfDevTrib) {
        this.vlrIbsUfDevTrib = vlrIbsUfDevTrib;
    }

    public BigDecimal getPercIbsUfRed() {
        return percIbsUfRed;
    }

    public void setPercIbsUfRed(BigDecimal percIbsUfRed) {
        this.percIbsUfRed = percIbsUfRed;
    }

    public BigDecimal getPercIbsUfRedEfet() {
        return percIbsUfRedEfet;
    }

    public void setPercIbsUfRedEfet(BigDecimal percIbsUfRedEfet) {
        this.percIbsUfRedEfet = percIbsUfRedEfet;
    }

    public BigDecimal getVlrIbsUf() {
        return vlrIbsUf;
    }

    /**
     * Does not update vlrIbs; after changing this value, vlrIbs must be set separately if the two
     * are meant to agree.
     */
    public void setVlrIbsUf(BigDecimal vlrIbsUf) {
        this.vlrIbsUf = vlrIbsUf;
    }

    public BigDecimal getPercIbsMun() {
        return percIbsMun;
    }

    public void setPercIbsMun(BigDecimal percIbsMun) {
        this.percIbsMun = percIbsMun;
    }

    public BigDecimal getPercIbsMunDiferimento() {
        return percIbsMunDiferimento;
    }

    public void setPercIbsMunDiferimento(BigDecimal percIbsMunDiferimento) {
        this.percIbsMunDiferimento = percIbsMunDiferimento;
    }

    public BigDecimal getVlrIbsMunDiferimento() {
        return vlrIbsMunDiferimento;
    }

    public void setVlrIbsMunDiferimento(BigDecimal vlrIbsMunDiferimento) {
        this.vlrIbsMunDiferimento = vlrIbsMunDiferimento;
    }

    public BigDecimal getVlrIbsMunDevTrib() {
        return vlrIbsMunDevTrib;
    }

    public void setVlrIbsMunDevTrib(BigDecimal vlrIbsMunDevTrib) {
        this.vlrIbsMunDevTrib = vlrIbsMunDevTrib;
    }

    public BigDecimal getPercIbsMunRed() {
        return percIbsMunRed;
    }

    public void setPercIbsMunRed(BigDecimal percIbsMunRed) {
        this.percIbsMunRed = percIbsMunRed;
    }

    public BigDecimal getPercIbsMunRedEfet() {
        return percIbsMunRedEfet;
    }

    public void setPercIbsMunRedEfet(BigDecimal percIbsMunRedEfet) {
        this.percIbsMunRedEfet = percIbsMunRedEfet;
    }

    public BigDecimal getVlrIbsMun() {
        return vlrIbsMun;
    }

    /**
     * Like setVlrIbsUf, this leaves vlrIbs untouched.
     */
    public void setVlrIbsMun(BigDecimal vlrIbsMun) {
        this.vlrIbsMun = vlrIbsMun;
    }

    public BigDecimal getVlrIbs() {
        return vlrIbs;
    }

    public void setVlrIbs(BigDecimal vlrIbs) {
        this.vlrIbs = vlrIbs;
    }

    public BigDecimal getPercCbs() {
        return percCbs;
    }

    public void setPercCbs(BigDecimal percCbs) {
        this.percCbs = percCbs;
    }

    public BigDecimal getPercCbsDiferimento() {
        return percCbsDiferimento;
    }

    public void setPercCbsDiferimento(BigDecimal percCbsDiferimento) {
        this.percCbsDiferimento = percCbsDiferimento;
    }

    public BigDecimal getVlrCbsDiferimento() {
        return vlrCbsDiferimento;
    }

    public void setVlrCbsDiferimento(BigDecimal vlrCbsDiferimento) {
        this.vlrCbsDiferimento = vlrCbsDiferimento;
    }

    public BigDecimal getVlrCbsDevTrib() {
        return vlrCbsDevTrib;
    }

    public void setVlrCbsDevTrib(BigDecimal vlrCbsDevTrib) {
        this.vlrCbsDevTrib = vlrCbsDevTrib;
    }

    public BigDecimal getPercCbsRed() {
        return percCbsRed;
    }

    public void setPercCbsRed(BigDecimal percCbsRed) {
        this.percCbsRed = percCbsRed;
    }

    public BigDecimal getPercCbsRedEfet() {
        return percCbsRedEfet;
    }

    public void setPercCbsRedEfet(BigDecimal percCbsRedEfet) {
        this.percCbsRedEfet = percCbsRedEfet;
    }

    public BigDecimal getVlrCbs() {
        return vlrCbs;
    }

    /**
     * Stores the value without comparing it to vlrBcIbsCbs or percCbs.
     */
    public void setVlrCbs(BigDecimal vlrCbs) {
        this.vlrCbs = vlrCbs;
    }

    public String getCstReg() {
        return cstReg;
    }

    /**
     * cstReg and classTribReg are free Strings; no format or length is checked.
     */
    public void setCstReg(String cstReg) {
        this.cstReg = cstReg;
    }

    public String getClassTribReg() {
        return classTribReg;
    }

    public void setClassTribReg(String classTribReg) {
        this.classTribReg = classTribReg;
    }

    public BigDecimal getPercEfetRegIbsUf() {
        return percEfetRegIbsUf;
    }

    public void setPercEfetRegIbsUf(BigDecimal percEfetRegIbsUf) {
        this.percEfetRegIbsUf = percEfetRegIbsUf;
    }

    public BigDecimal getVlrTribRegIbsUf() {
        return vlrTribRegIbsUf;
    }

    public void setVlrTribRegIbsUf(BigDecimal vlrTribRegIbsUf) {
        this.vlrTribRegIbsUf = vlrTribRegIbsUf;
    }

    public BigDecimal getPercEfetRegIbsMun() {
        return percEfetRegIbsMun;
    }

    public void setPercEfetRegIbsMun(BigDecimal percEfetRegIbsMun) {
        this.percEfetRegIbsMun = percEfetRegIbsMun;
    }

    public BigDecimal getVlrTribRegIbsMun() {
        return vlrTribRegIbsMun;
    }

    public void setVlrTribRegIbsMun(BigDecimal vlrTribRegIbsMun) {
        this.vlrTribRegIbsMun = vlrTribRegIbsMun;
    }

    public BigDecimal getPercEfetRegCbs() {
        return percEfetRegCbs;
    }

    public void setPercEfetRegCbs(BigDecimal percEfetRegCbs) {
        this.percEfetRegCbs = percEfetRegCbs;
    }

    /**
     * Last of the Reg values; like every getter here, it returns exactly what the setter last
     * stored, or ZERO if none ran.
     */
    public BigDecimal getVlrTribRegCbs() {
        return vlrTribRegCbs;
    }

    public void setVlrTribRegCbs(BigDecimal vlrTribRegCbs) {
        this.vlrTribRegCbs = vlrTribRegCbs;
    }
}
