/*
 * Parses a BIZCARD text with BizcardResultParser and checks each field of the address book result.
 * It also checks that text of another format gives null.
 */
package com.google.zxing.result;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class BizcardResultParserTest {

    private static AddressBookParsedResult parse(String text) {
        return new BizcardResultParser().parse(new Result(text, null, null, BarcodeFormat.QR_CODE));
    }

    @Test
    public void parsesABizcard() {
        // N and X are joined with a space into one name. The backslash before the semicolon in A
        // escapes it, so the semicolon stays in the address instead of ending the field.
        AddressBookParsedResult card = parse("BIZCARD:N:Sean;X:Owen;T:Software Engineer;C:Google;"
                + "A:76 9th Avenue\\; New York;B:+12125551212;F:+12125551213;E:sean@example.com;;");
        assertArrayEquals(new String[]{"Sean Owen"}, card.getNames());
        assertEquals("Software Engineer", card.getTitle());
        assertEquals("Google", card.getOrg());
        assertArrayEquals(new String[]{"76 9th Avenue; New York"}, card.getAddresses());
        // B and F both become phone numbers, in that order.
        assertArrayEquals(new String[]{"+12125551212", "+12125551213"}, card.getPhoneNumbers());
        assertArrayEquals(new String[]{"sean@example.com"}, card.getEmails());
        assertNull(parse("MECARD:N:Sean;;"));
    }
}
