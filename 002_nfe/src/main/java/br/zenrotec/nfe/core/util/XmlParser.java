/*
 * Turns objects into XML strings through one shared Jackson XmlMapper, which maps each object by
 * its bean properties. Serialization failures come back as UncheckedIOException, so callers have
 * no checked exception to handle.
 */
package br.zenrotec.nfe.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.UncheckedIOException;
import java.util.List;

/**
 * Converte objetos para XML (pelas suas propriedades), como são gravados junto dos erros.
 */
public final class XmlParser {

    /**
     * Objects with no readable properties become empty elements instead of failing, and dates are
     * written as text rather than as numeric timestamps.
     */
    private static final XmlMapper MAPPER = XmlMapper.builder()
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .build();

    private XmlParser() {
    }

    public static String toXml(Object objeto) {
        try {
            return MAPPER.writeValueAsString(objeto);
        } catch (JsonProcessingException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static String listToXml(List<?> lista) {
        try {
            return MAPPER.writer().withRootName("lista").writeValueAsString(lista);
        } catch (JsonProcessingException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
