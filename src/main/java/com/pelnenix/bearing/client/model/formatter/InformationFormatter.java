package com.pelnenix.bearing.client.model.formatter;

import com.pelnenix.bearing.client.model.ContactablePerson;

/**
 * Writes a person's stored details as text to show.
 */
public final class InformationFormatter {

    private InformationFormatter() {
    }

    /**
     * Writes the postal address on up to four lines: the two street lines, "City, State Postal
     * code", and the country. Parts that are missing are left out.
     *
     * @return the address, or "" when there is no person or no address part
     */
    public static String formatAddress(ContactablePerson person) {
        if (person == null) {
            return "";
        }
        // For example, city "Lyon", no state and postal code "69001" give "Lyon, 69001". When the
        // inner join is empty, no trailing comma is added.
        String cityLine = join(", ", person.getCity(), join(" ", person.getState(), person.getPostalCode()));
        return join("\n", person.getAddressLine1(), person.getAddressLine2(), cityLine, person.getCountry());
    }

    private static String join(String separator, String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            // Blank parts are skipped, so a separator never leads or doubles. Kept parts are
            // trimmed.
            if (part == null || part.trim().isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(part.trim());
        }
        return builder.toString();
    }
}
