/*
 * Flattens a contact from a data message into its name parts, phone number values in order, and
 * organization. The numbers list built by toList cannot be modified.
 */
package io.pelvilin.equation.model;

import java.util.List;

import org.whispersystems.signalservice.internal.SignalServiceProtos;

public record ContactRecord(String givenName, String familyName, String nickname, List<String> numbers,
        String organization) {
    public static ContactRecord create(SignalServiceProtos.DataMessage.Contact contact) {
        var name = contact.getName();
        return new ContactRecord(name.getGivenName(), name.getFamilyName(), name.getNickname(),
                contact.getNumberList().stream().map(SignalServiceProtos.DataMessage.Contact.Phone::getValue).toList(),
                contact.getOrganization());
    }
}
