package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Item;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.nfel.core.registries.RegistryErro;
import java.util.Collection;

/**
 * Persists fiscal notes. It loads both parties, validates the note, reserves its numbering, and
 * inserts it as an entrada or a saída.
 */
public class NotaFiscalDao extends ObjetoDAO {

    public NotaFiscalDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Validates the note data by default.
     */
    public boolean addNotaFiscal(NotaFiscal nf) throws RetornoException {
        return addNotaFiscal(nf, true);
    }

    /**
     * Returns true when the note was numbered and inserted. Returns false when an error is
     * registered under its hash key, in which case nothing is reserved or inserted.
     */
    public boolean addNotaFiscal(NotaFiscal nf, boolean validarDados) throws RetornoException {
        MovimentoOperacao movimentoOperacao = nf.getMovimentoOperacao();

        UtilDao utilDao = new UtilDao(conexao);
        
        // :: Carrega dados das pessoas da nota
        long startTimeLocal = System.currentTimeMillis();
        utilDao.setDadosPessoas(nf);
        
        long endTimeLocal = System.currentTimeMillis();
        if (nf.getNotaSaida() != null) {
            // Milliseconds divided by 1000F give seconds, e.g. 1250 ms prints as [1.250]. The line
            // is logged only for notes with a notaSaida, since its CdPed labels the output.
            System.out.println(String.format("Tempo gasto para obtenção dos dados das pessoas da nota. Pré-fatura %d: [%.3f] segundos",
                    nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000F));
        }

        // :: Valida os dados da nota conforme o tipo de movimento
        if (movimentoOperacao.getFlagMovOpNfeCpl() != 1 && movimentoOperacao.getTpMov() != 58) {
            // :: Inicia o monitoramento do tempo gasto
            startTimeLocal = System.currentTimeMillis();

            // :: Valida os dados da nota
            if (validarDados) {
                // Reached only when flagMovOpNfeCpl is not 1 and tpMov is not 58. With
                // validarDados false the check is skipped, but the elapsed time is still logged.
                validarDadosNota(nf);
            }

            // :: Verifica o tempo que foi gasto
            endTimeLocal = System.currentTimeMillis();
            if (nf.getNotaSaida() != null) {
                System.out.println(String.format("Tempo gasto para validar os dados dados da nota. Pré-fatura %d: [%.3f] segundos",
                        nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000F));
            }
        }

        // :: Se não houve erro ao gerar a nota fiscal, então gera a numeração e grava o registro
        if (!RegistryErro.isErrorForChave(nf.getHashErro())) {
            // Numbering is reserved only when no error is registered under the note's hash key. A
            // failed validation therefore returns false before any NR_NF, CD_NF or CD_NFE_LOTE is
            // consumed. A tpMovOpTransa of 0 takes the entrada path; any other value is treated as
            // saída.
            if (nf.getMovimentoOperacao().getTpMovOpTransa() == 0) {
                /**
                 * Grava a nota no sistema >> NOTA DE ENTRADA <<
                 */
                // :: Atualiza o valor do ICMS Retido conforme foi calculado
                if (nf.isFlagIcmsRetidoCalculado()) {
                    // Runs before the insert, so each item stored carries the retained ICMS base
                    // and value calculated in its impostoItem. Items without an impostoItem keep
                    // the values they already had.
                    Collection<Item> itens = nf.getItens();
                    for (Item item : itens) {
                        Imposto impostoItem = item.getImpostoItem();
                        if (impostoItem != null) {
                            item.setVlrBaseIcmsRet(impostoItem.getVlrBaseIcmsRetido());
                            item.setVlrIcmsRet(impostoItem.getVlrIcmsRetido());
                        }
                    }
                }

                // :: Reserva NR_NF somente se tiver configurado para tanto
                if (nf.isControlaNrNota() && !nf.isCte()) {
                    startTimeLocal = System.currentTimeMillis();
                    // Reserved only when the note controls its own numbering and is not a CT-e.
                    // Otherwise the entrada is inserted with whatever NR_NF creditoNotaFiscal
                    // already holds.
                    nf.getCreditoNotaFiscal().setNrNf(utilDao.doReservarNumeracoes(nf, "EF_NF_CTR_NR", "NR_NF"));
                    endTimeLocal = System.currentTimeMillis();
                    // This timing prints even when the note has no notaSaida, because it is
                    // labelled with the reserved NR_NF rather than a CdPed.
                    System.out.println(String.format("Tempo gasto para adicionar o controle de numeração para a NF de Entrada %d: [%.3f] segundos",
                            nf.getCreditoNotaFiscal().getNrNf(), (endTimeLocal - startTimeLocal) / 1000F));
                }

                // :: Reseva o número do CdNfeLote
                if (nf.getNfeInfo() != null) {
                    // CD_NFE_LOTE is reserved only for notes that have NfeInfo, in both the
                    // entrada and saída paths.
                    startTimeLocal = System.currentTimeMillis();

                    // :: Código do lote de envio
                    nf.getNfeInfo().setCdNfeLote(utilDao.doReservarNumeracoes(nf, "EST_NFE_LOTE", "CD_NFE_LOTE"));

                    endTimeLocal = System.currentTimeMillis();
                    if (nf.getNotaSaida() != null) {
                        System.out.println(String.format("Tempo gasto para reservar CD_NFE_LOTE da nota. NF de Entrada %d: [%.3f] segundos",
                                nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000F));
                    }
                }

                // :: Insere a nota fiscal de entrada
                addEntradaNotaFiscal(nf);
            } else {
                /**
                 * Grava a nota no sistema >> NOTA DE SAÍDA <<
                 */
                // :: Reserva o número da nota
                startTimeLocal = System.currentTimeMillis();
                // Saída always reserves NR_NF from the same control table as the entrada path,
                // whatever isControlaNrNota says. It also reserves CD_NF from EST_NF_SAI, which
                // the entrada path never does.
                nf.getCreditoNotaFiscal().setNrNf(utilDao.doReservarNumeracoes(nf, "EF_NF_CTR_NR", "NR_NF"));
                endTimeLocal = System.currentTimeMillis();
                if (nf.getNotaSaida() != null) {
                    System.out.println(String.format("Tempo gasto para reservar Número da nota. Pré-fatura %d: [%.3f] segundos",
                            nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000F));
                }

                // :: Reserva o valor do CD_NF
                startTimeLocal = System.currentTimeMillis();

                // :: Código da nota constante no sistema
                nf.getCreditoNotaFiscal().setCdNf(utilDao.doReservarNumeracoes(nf, "EST_NF_SAI", "CD_NF"));

                endTimeLocal = System.currentTimeMillis();
                if (nf.getNotaSaida() != null) {
                    System.out.println(String.format("Tempo gasto para reservar CD_NF da nota. Pré-fatura %d: [%.3f] segundos",
                            nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000F));
                }

                // :: Reseva o número do CdNfeLote
                if (nf.getNfeInfo() != null) {
                    startTimeLocal = System.currentTimeMillis();

                    // :: Código do lote de envio
                    nf.getNfeInfo().setCdNfeLote(utilDao.doReservarNumeracoes(nf, "EST_NFE_LOTE", "CD_NFE_LOTE"));

                    endTimeLocal = System.currentTimeMillis();
                    if (nf.getNotaSaida() != null) {
                        System.out.println(String.format("Tempo gasto para reservar CD_NFE_LOTE da nota. Pré-fatura %d: [%.3f] segundos",
                                nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000F));
                    }
                }

                // :: Insere a nota fiscal de saída
                addSaidaNotaFiscal(nf);
            }

            // :: Retorna sucesso
            return true;
        }

        // :: Retorna falha
        return false;
    }

    public void setDestinatarioRemetenteCliente(Pessoa destinatario) throws RetornoException {
        new UtilDao(conexao).setDestinatarioRemetenteCliente(destinatario);
    }

    public void setDestinatarioRemetenteFornecedor(Pessoa destinatario) throws RetornoException {
        new UtilDao(conexao).setDestinatarioRemetenteFornecedor(destinatario);
    }

    public void setDestinatarioRemetenteEmitenteFilial(Pessoa destinatario) throws RetornoException {
        new UtilDao(conexao).setDestinatarioRemetenteEmitenteFilial(destinatario);
    }
}
