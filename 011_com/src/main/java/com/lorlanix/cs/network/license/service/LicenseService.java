/*
 * Registers the account-facing handlers: CheckLicense for feature checks, and the same
 * license-aware GetInfo that the admin service binds.
 */
package com.lorlanix.cs.network.license.service;

import com.lorlanix.common.soap.AccountConstants;
import com.lorlanix.soap.DocumentDispatcher;
import com.lorlanix.soap.DocumentService;

public class LicenseService implements DocumentService {

    @Override
    public void registerHandlers(DocumentDispatcher dispatcher) {
        dispatcher.registerHandler(AccountConstants.CHECK_LICENSE_REQUEST, new CheckLicense());
        dispatcher.registerHandler(AccountConstants.GET_INFO_REQUEST, new GetInfo());
    }
}
