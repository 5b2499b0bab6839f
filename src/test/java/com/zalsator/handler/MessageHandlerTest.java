/*
 * Checks how MessageHandler turns one flat-message JSON string into a CommonMessage. The ts field
 * in epoch milliseconds becomes a local date-time string, row keys become camel case, a null data
 * array stays null, and on UPDATE each old row is filled out from its data row before keys are
 * renamed.
 */
package com.zalsator.handler;

import com.zalsator.model.message.CommonMessage;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class MessageHandlerTest {

    private final MessageHandler handler = new MessageHandler();

    @Test
    void insertGetsCamelCaseKeysAndFormattedTime() {
        CommonMessage message = handler.handler("{\"type\":\"INSERT\",\"database\":\"shop\",\"table\":\"user\","
                + "\"ts\":1700000000123,\"data\":[{\"USER_NAME\":\"ann\",\"a__b\":\"1\",\"_id\":\"7\"},"
                + "{\"USER_NAME\":\"bob\",\"age\":\"30\"}],\"old\":null}");

        // The expected string uses the system zone and the same pattern, so the test holds in any
        // time zone.
        String expected = LocalDateTime.ofInstant(Instant.ofEpochMilli(1700000000123L), ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        assertEquals(expected, message.getDateTime());
        // Key examples: USER_NAME gives userName, a__b gives aB, and _id gives Id, so a leading
        // underscore capitalizes the letter after it.
        assertEquals(List.of(Map.of("userName", "ann", "aB", "1", "Id", "7"),
                Map.of("userName", "bob", "age", "30")), message.getData());
        assertNull(message.getOld());
    }

    @Test
    void ddlEventWithoutDataKeepsDataNull() {
        CommonMessage message = handler.handler("{\"type\":\"ALTER\",\"isDdl\":\"true\",\"ts\":1700000000000,"
                + "\"data\":null,\"old\":null}");

        assertNull(message.getData());
    }

    @Test
    void updateCompletesOldRowsFromDataBeforeCamelCase() {
        CommonMessage message = handler.handler("{\"type\":\"UPDATE\",\"ts\":1700000000000,"
                + "\"data\":[{\"ID\":\"1\",\"USER_NAME\":\"ann\",\"AGE\":\"31\"},{\"ID\":\"2\",\"USER_NAME\":\"bob\"}],"
                + "\"old\":[{\"AGE\":\"30\"},{\"USER_NAME\":\"rob\"}]}");

        assertEquals(List.of(Map.of("id", "1", "userName", "ann", "age", "31"),
                Map.of("id", "2", "userName", "bob")), message.getData());
        // Old rows hold only the changed columns; the expected old rows take the other columns
        // from the data row at the same index, e.g. AGE 30 joined with ID 1 and USER_NAME ann, and
        // are then camel-cased.
        assertEquals(List.of(Map.of("id", "1", "userName", "ann", "age", "30"),
                Map.of("id", "2", "userName", "rob")), message.getOld());
    }
}
