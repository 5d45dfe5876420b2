/*
 * Turns scanned text starting with "BIZCARD:" into an address-book result. Single-letter prefixed
 * fields are extracted with the DoCoMo-style matchers inherited from the parent class. N and X are
 * joined into one name, T gives the title, C the organization and A the addresses. B, M and F are
 * collected into a phone list, and E is the email; every other slot of the result is passed as
 * null.
 */
package com.google.zxing.result;

import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ResultParser;

import java.util.ArrayList;
import java.util.List;

public final class BizcardResultParser extends AbstractDoCoMoResultParser {
    private static String buildName(String firstName, String lastName) {
        // Returns whichever part is present. For example, ("Ann", null) gives "Ann", ("Ann",
        // "Lee") gives "Ann Lee", and two nulls give null.
        return firstName == null ? lastName : lastName == null ? firstName : firstName + ' ' + lastName;
    }

    /**
     * Keeps non-null numbers in argument order. For example, (null, "555", "777") yields ["555",
     * "777"].
     */
    private static String[] buildPhoneNumbers(String number1, String number2, String number3) {
        List<String> numbers = new ArrayList<>(3);
        if (number1 != null) {
            numbers.add(number1);
        }
        if (number2 != null) {
            numbers.add(number2);
        }
        if (number3 != null) {
            numbers.add(number3);
        }
        int size = numbers.size();
        // Returns null rather than an empty array when none of the three numbers was present.
        if (size == 0) {
            return null;
        }
        return numbers.toArray(new String[size]);
    }

    @Override
    public AddressBookParsedResult parse(Result result) {
        String rawText = ResultParser.getMassagedText(result);
        // Text without the exact case-sensitive prefix is rejected with null before any field
        // matching.
        if (!rawText.startsWith("BIZCARD:")) {
            return null;
        }
        String firstName = AbstractDoCoMoResultParser.matchSingleDoCoMoPrefixedField("N:", rawText, true);
        String lastName = AbstractDoCoMoResultParser.matchSingleDoCoMoPrefixedField("X:", rawText, true);
        String fullName = buildName(firstName, lastName);
        String title = AbstractDoCoMoResultParser.matchSingleDoCoMoPrefixedField("T:", rawText, true);
        String org = AbstractDoCoMoResultParser.matchSingleDoCoMoPrefixedField("C:", rawText, true);
        // A is matched as a multi-value field, so several address entries are kept as an array;
        // the other fields take a single match each.
        String[] addresses = AbstractDoCoMoResultParser.matchDoCoMoPrefixedField("A:", rawText, true);
        String phoneNumber1 = AbstractDoCoMoResultParser.matchSingleDoCoMoPrefixedField("B:", rawText, true);
        String phoneNumber2 = AbstractDoCoMoResultParser.matchSingleDoCoMoPrefixedField("M:", rawText, true);
        String phoneNumber3 = AbstractDoCoMoResultParser.matchSingleDoCoMoPrefixedField("F:", rawText, true);
        String email = AbstractDoCoMoResultParser.matchSingleDoCoMoPrefixedField("E:", rawText, true);
        // Constructor arguments are positional; only name, phones, email, addresses, org and title
        // are filled, and the name and email are passed through maybeWrap.
        return new AddressBookParsedResult(ResultParser.maybeWrap(fullName), null, null, buildPhoneNumbers(phoneNumber1, phoneNumber2, phoneNumber3), null, ResultParser.maybeWrap(email), null, null, null, addresses, null, org, null, title, null, null);
    }
}
