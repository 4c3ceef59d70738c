/*
 * Adds the five S3 bucket configuration admin handlers to a SOAP document dispatcher, each keyed
 * by its request name, and removes them again. The dispatcher owns the handler instances after
 * registration.
 */
package com.lorlanix.cs.service;

import com.lorlanix.common.soap.AdminConstants;
import com.lorlanix.cs.admin.soap.CreateS3BucketConfig;
import com.lorlanix.cs.admin.soap.DeleteS3BucketConfig;
import com.lorlanix.cs.admin.soap.EditS3BucketConfig;
import com.lorlanix.cs.admin.soap.GetS3BucketConfig;
import com.lorlanix.cs.admin.soap.ValidateS3BucketConfig;
import com.lorlanix.soap.DocumentDispatcher;
import com.lorlanix.soap.RemovableDocumentService;

/**
 * Responsible for handling storemanager related requests.
 * Register and Deregister all S3 bucket config related Hanlders.
 */
public class StoreManagerSoapService implements RemovableDocumentService {

    /**
     * A new handler instance is created for each request name on every call.
     */
    @Override
    public void registerHandlers(DocumentDispatcher dispatcher) {
        dispatcher.registerHandler(AdminConstants.GET_S3_BUCKET_CONFIG_REQUEST, new GetS3BucketConfig());
        dispatcher.registerHandler(AdminConstants.CREATE_S3_BUCKET_CONFIG_REQUEST, new CreateS3BucketConfig());
        dispatcher.registerHandler(AdminConstants.DELETE_S3_BUCKET_CONFIG_REQUEST, new DeleteS3BucketConfig());
        dispatcher.registerHandler(AdminConstants.VALIDATE_S3_BUCKET_REACHABLE_REQUEST, new ValidateS3BucketConfig());       
        dispatcher.registerHandler(AdminConstants.EDIT_S3_BUCKET_CONFIG_REQUEST, new EditS3BucketConfig());
    }

    /**
     * Removes the same five request names registered above, so the two lists must be kept in step
     * when a handler is added or removed.
     */
    @Override
    public void deregisterHandlers(DocumentDispatcher dispatcher) {
        dispatcher.unRegisterHandler(AdminConstants.GET_S3_BUCKET_CONFIG_REQUEST);
        dispatcher.unRegisterHandler(AdminConstants.CREATE_S3_BUCKET_CONFIG_REQUEST);
        dispatcher.unRegisterHandler(AdminConstants.DELETE_S3_BUCKET_CONFIG_REQUEST);
        dispatcher.unRegisterHandler(AdminConstants.VALIDATE_S3_BUCKET_REACHABLE_REQUEST);
        dispatcher.unRegisterHandler(AdminConstants.EDIT_S3_BUCKET_CONFIG_REQUEST);
    }
}
