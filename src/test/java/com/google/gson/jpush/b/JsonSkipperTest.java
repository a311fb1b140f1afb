/*
 * Checks how the shared u.INSTANCE turns a peeked object name into a value token. Each kind of
 * name maps to its matching string kind, and an already peeked kind is used as it is. A tree
 * reader h gets its own handling, and any other token is refused with its position.
 */
package com.google.gson.jpush.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.gson.jpush.internal.a.h;
import com.google.gson.jpush.internal.u;

import java.util.Collections;

import org.junit.Test;

public class JsonSkipperTest {

    /**
     * Constructing the reader first runs a's static initializer, which sets u.INSTANCE before it
     * is called.
     */
    private static a promoted(String json) {
        a reader = new a(json);
        u.INSTANCE.a(reader);
        return reader;
    }

    @Test
    public void promotesEachKindOfNameToTheSameKindOfValue() {
        // The test expects name kinds 13, 12 and 14 to turn into 9, 8 and 10, each of which TOKENS
        // names "STRING".
        assertEquals(9, promoted("{\"key\": 1}").i);
        assertEquals(8, promoted("{'key': 1}").i);
        assertEquals(10, promoted("{key: 1}").i);
    }

    @Test
    public void promotesANameAlreadyPeekedWithoutPeekingAgain() {
        a reader = new a("{1: 2}");
        // Peeking "{1: 2}" afresh would give 16, a number, so a result of 9 shows that the preset
        // 13 was used.
        reader.i = 13;
        u.INSTANCE.a(reader);
        assertEquals(9, reader.i);
    }

    @Test
    public void handsATreeReaderToItsOwnPromotion() {
        h reader = new h(Collections.singletonMap("key", 1));
        assertEquals("NAME", reader.f());
        u.INSTANCE.a(reader);
        assertEquals("STRING", reader.f());
    }

    @Test
    public void refusesATokenThatIsNotAName() {
        assertRefused("{\n  42: 1}", "NUMBER" + 2 + 3 + "$.");
        assertRefused("{ }", "END_OBJECT" + 1 + 3 + "$.");
    }

    private static void assertRefused(String json, String message) {
        try {
            promoted(json);
            fail("promoted a token that is not a name");
        } catch (IllegalStateException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
