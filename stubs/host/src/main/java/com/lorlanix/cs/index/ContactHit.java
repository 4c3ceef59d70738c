// Stand-in for the host server's search hit on a contact.
package com.lorlanix.cs.index;

import com.lorlanix.cs.mailbox.Contact;

public class ContactHit extends LorlanixHit {

    public ContactHit(Contact contact) {
        super(contact);
    }

    public Contact getContact() {
        return (Contact) getMailItem();
    }
}
