/*
 * Holds directory attribute names, object class names and enum types shared by the license usage
 * collector entities.
 */
package com.lorlanix.cs.license.constants;

public class UsageCollectorConstants {
    public static String OBJECT_CLASS = "objectClass";
    public static String LORLANIX_COS_ID = "lorlanixCOSId";
    public static String LORLANIX_DOMAIN_DEFUALT_COS_ID = "lorlanixDomainDefaultCOSId";
    public static String LORLANIX_DOMAIN_NAME = "lorlanixDomainName";
    public static String TRUE_STR = "TRUE";
    public static String DEFAULT_COS_NAME = "default";
    public static String LORLANIX_ID = "lorlanixId";
    public static String CN = "cn";
    public static String A_MAIL = "mail";
    public static String A_LORLANIX_MAIL_HOST  = "lorlanixMailHost";
    public static String ORPHAN_COS = "orphan_cos";


    /**
     * Edition tiers an entity can be classed as. determineCosType returns only PE, SE, BEP or BE,
     * never TBD.
     */
    public enum COS_TYPE {
        PE,
      SE,
      BEP,
      BE,
      TBD
    }

    /**
     * Three-valued result where CANT_DETERMINE sits beside TRUE and FALSE.
     */
    public enum COS_RESULT {
        TRUE, FALSE, CANT_DETERMINE
    }

    /**
     * Maps each entity kind to the objectClass value it carries, which getValue returns.
     */
    public enum OBJECT_CLASSES {

        ACCOUNT ("lorlanixAccount"),
        COS ("lorlanixCOS"),
        DOMAIN ("lorlanixDomain"),
        GLOBAL_CONFIG ("lorlanixGlobalConfig"),

        CAL_RESOURCE ("lorlanixCalendarResource");

        private String value;

         OBJECT_CLASSES(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Attribute names that flag an account as a system account, a system resource or an external
     * virtual account. getValue returns the attribute name.
     */
    public enum ACCOUNT_TYPE_ATTRS {

        SYSTEM_ACCOUNT ("lorlanixIsSystemAccount"),
        SYSTEM_RES ("lorlanixIsSystemResource"),
        EXT_VIRTUAL_ACCOUNT("lorlanixIsExternalVirtualAccount");


        private String value;

        ACCOUNT_TYPE_ATTRS(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
