/*
 * Collects validation errors in a shared static map keyed by an int document hash. Errors are only
 * added here, and a key counts as having errors once its list holds one.
 */
package br.zenrotec.nfel.core.registries;

import br.zenrotec.nfe.entidades.notasfiscais.Erro;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registro dos erros de validação, pela chave (hash) do documento a que pertencem.
 */
public final class RegistryErro {

    private static final Map<Integer, List<Erro>> ERROS = new ConcurrentHashMap<>();

    private RegistryErro() {
    }

    public static void setErrorForChave(int chave, Erro erro) {
        // computeIfAbsent creates each key's list atomically, so concurrent first errors for one
        // key land in the same list.
        ERROS.computeIfAbsent(chave, k -> new CopyOnWriteArrayList<>()).add(erro);
    }

    public static boolean isErrorForChave(int chave) {
        List<Erro> erros = ERROS.get(chave);
        return erros != null && !erros.isEmpty();
    }
}
