package com.lorlanix.storemanagers.storeprofile;

import com.lorlanix.common.service.ServiceException;

import java.util.Properties;

import org.json.JSONException;

/**
 * To read store Properties from a properly formatted JSON file or Ldap configuration (or other configuration backends)
 */
public interface StorePropertiesReader {

    /**
     * reads store properties for given volumeId
     * @return store properties
     */
    Properties getProperties(int volumeId) throws ServiceException, JSONException;

}
