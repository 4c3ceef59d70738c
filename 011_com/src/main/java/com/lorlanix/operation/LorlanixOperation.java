/*
 * Base class for operation classes. It holds the account, mailbox, operation context and auth
 * object, which subclasses set and then read, as AvailabilityOperation does in its constructor.
 */
package com.lorlanix.operation;

import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.ews.auth.LorlanixAuth;

public abstract class LorlanixOperation {
    
	protected Account account; //Account object
    protected Mailbox mailbox; //Mailbox object
    protected OperationContext octxt; //OperationContext object
    protected LorlanixAuth lorlanixAuth; //LorlanixAuth object
}
