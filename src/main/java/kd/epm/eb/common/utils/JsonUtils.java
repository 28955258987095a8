package kd.epm.eb.common.utils;

import java.io.IOException;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.lang3.StringUtils;

/** Reads the JSON columns; a blank one reads as an empty object. */
public class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static <T> T parse(String json, TypeReference<T> type) {
        try {
            return MAPPER.readValue(StringUtils.defaultIfBlank(json, "{}"), type);
        } catch (IOException e) {
            throw new IllegalArgumentException(json, e);
        }
    }
}
