// Stand-in for the host server's account SOAP handler: needs an account's auth token.
package com.lorlanix.cs.service.account;

import com.lorlanix.soap.DocumentHandler;

public abstract class AccountDocumentHandler extends DocumentHandler {
}
